/*
 * Builds, decodes, signs and reads PKCS#10 certificate requests by delegating to a native library
 * through the handle in hCertReq. An object starts either empty or from DER bytes. Subject fields
 * and string attributes go through one native setter keyed by the private ATTRIBUTE_ codes, and
 * extra OID attributes go through addAttribute. One of the sign overloads then produces the signed
 * encoding, while the getters, derEncode and verify read the native state back. Text crosses the
 * native boundary as UTF-8 bytes, and lists are packed as zero-terminated runs; free releases the
 * handle.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;

/**
 * PKCS#10证书请求
 * 
 */
public final class CertReq implements Freeable {

    /**
     * Selector codes passed to the native get and set attribute calls. Each code picks one field
     * of the native request, so these values must stay in step with what the native library
     * expects.
     */
    private static final int ATTRIBUTE_VERSION = 1;
    private static final int ATTRIBUTE_SIGNALGO = 2;
    private static final int ATTRIBUTE_SUBJECT = 3;
    private static final int ATTRIBUTE_SUBJECT_REVERSE = 4;
    private static final int ATTRIBUTE_SUBJECT_C = 5;
    private static final int ATTRIBUTE_SUBJECT_ST = 6;
    private static final int ATTRIBUTE_SUBJECT_L = 7;
    private static final int ATTRIBUTE_SUBJECT_O = 8;
    private static final int ATTRIBUTE_SUBJECT_OU = 9;
    private static final int ATTRIBUTE_SUBJECT_CN = 10;
    private static final int ATTRIBUTE_SUBJECT_EMAIL = 11;
    /**
     * The two MULTI codes are written only by the array setters. getMultipleCN and getMultipleOU
     * read back through the plain CN and OU codes.
     */
    private static final int ATTRIBUTE_SUBJECT_MULTI_OU = 12;
    private static final int ATTRIBUTE_SUBJECT_MULTI_CN = 13;
    private static final int ATTRIBUTE_SUBJECT_ENCODE_PARAM = 14;
    /**
     * Read through getIntegerAttribute, not through the string calls.
     */
    private static final int ATTRIBUTE_ATTRIBUTE_COUNT = 15;
    private static final int ATTRIBUTE_SMIMECAPABILITIES = 16;

    /**
     * Native request handle. A value of 0 means there is no request, and free resets it to 0 so
     * the native release runs only once.
     */
    private long hCertReq = 0;
    
    private final Logger logger = LoggerFactory.getLogger(CertReq.class);

    static {
        // Loads the native library on first use, before any of the native methods below can run.
        Util.loadNativeLibrary();
    }

    /**
     * 构造函数
     * <p>
     * 该方法创建PKCS#10证书请求对象，由对象重载方法可以看出，该对象有两种创建方法，一种是直接构造，另一种是把一个已存在的编码好的PKCS#10证书请求解码成PKCS#10证书请求对象。
     * </p>
     * <p>
     * 下面是直接构造一个PKCS#10证书请求对象的例子：
     * </p>
     * 
     * <pre>
     * CertReq certReq = new CertReq();
     * // 使用OID_PKCS9_SMIMECAPABILITIES值生成SMIMECAPABILITIES属性
     * certReq.setSmimeCapabities(SMIMECAPABILITIES_VALUE);
     * certReq.addAttribute(OID_PKCS9_CHALLENGEPASSWORD,CHALLENGE_PASSWORD.getBytes());
     * certReq.setCN(&quot;Java测试证书&quot;);
     * certReq.setC(&quot;CN&quot;);
     * </pre>
     * 
     * 
     * @throws PkiException 当创建该对象时发生错误抛出此异常
     */
    public CertReq() throws PkiException {
        logger.debug("Enter CertReq()");
        hCertReq = newCertReq();
        // A 0 handle means the native side could not allocate a request, so the constructor throws
        // instead of leaving an unusable object.
        if (hCertReq == 0) {
            logger.debug("Leave CertReq(),newCertReq return null");
            throw new PkiException("New CertReq Fail");
        }
        logger.debug("Leave CertReq(),hCertReq={}", new Long(hCertReq));
    }

    /**
     * 构造函数
     * <p>
     * 该方法把一个已存在的编码好的PKCS#10证书请求解码成PKCS#10证书请求对象。
     * </p>
     * <p>
     * 下面是用一个已存在的编码好的PKCS#10证书请求构造一个PKCS#10证书请求对象的例子：
     * </p>
     * 
     * <pre>
     * CertReq certReq = new CertReq(derReq);
     * </pre>
     * 
     * 
     * 
     * @param derCertReq DER编码的PKCS#10证书请求
     * @throws PkiException 当创建该对象时发生错误抛出此异常
     */
    public CertReq(byte[] derCertReq) throws PkiException {
        // Decodes the whole array. A null array throws NullPointerException here, before any
        // native call is made.
        this(derCertReq, 0, derCertReq.length);
    }

    /**
     * 构造函数
     * <p>
     * 该方法把一个已存在的编码好的PKCS#10证书请求解码成PKCS#10证书请求对象。
     * </p>
     * <p>
     * 下面是用一个已存在的编码好的PKCS#10证书请求构造一个PKCS#10证书请求对象的例子：
     * </p>
     * 
     * <pre>
     * CertReq certReq = new CertReq(derReq,0,derReq.length);
     * </pre>
     * 
     * 
     * 
     * @param derCertReq DER编码的PKCS#10证书请求
     * @param offset DER编码的PKCS#10证书请求的起始位置
     * @param length DER编码的PKCS#10证书请求的长度
     * @throws PkiException 当创建该对象时发生错误抛出此异常
     */
    public CertReq(byte[] derCertReq, int offset, int length)throws PkiException {
        logger
                .debug(
                        "Enter CertReq(byte[] data,int offset,int length),offset={},length={}",
                        new Integer(offset), new Integer(length));
        // Only the bytes from offset for length are decoded. A 0 result means the native decoder
        // rejected them, and the constructor throws.
        hCertReq = decodeCertReq(derCertReq, offset, length);
        if (hCertReq == 0) {
            logger
                    .debug("Leave CertReq(byte[] data,int offset,int length),decodeCertReq return null");
            throw new PkiException("Decode CertReq Fail");
        }
        logger.debug("Leave CertReq(byte[] data,int offset,int length),hCertReq={}",
                new Long(hCertReq));
    }

    private static native long newCertReq();

    private static native long decodeCertReq(byte[] derCertReq, int offset,int length);

    private static native void freeCertReq(long hCertReq);

    private static native int getIntegerAttribute(long hCertReq, int dwAttribute);

    private static native byte[] getStringAttribute(long hCertReq,int dwAttribute);

    private static native void setStringAttribute(long hCertReq,int dwAttribute, byte[] data);

    private static native byte[] getAttributeValue(long hCertReq, int dwIndex);

    private static native String getAttributeType(long hCertReq, int dwIndex);

    private static native byte[] sign(long hCertReq, long hKeyPair, int dwHashAlg);

    private static native void addAttribute(long hCertReq, byte[] oid,byte[] data);

    private static native byte[] getEncode(long hCertReq);

    private static native boolean verify(long hCertReq);

    private static native byte[] signCallback(long hCertReq,CertReqSignHash signObj, byte[] subjectPublicKeyInfo, int hashAlg, Object param) throws PkiException;

    private static native long getPublicKey(long hCertReq);

    private static native byte[] rsaPssSign(long hCertReq, long hKeyPair,int dwHashAlg, int dwMgfAlg, int dwSaltLen);

    private static native byte[] getSubjectEncode(long hCertReq);

    private static native void setSubjectEncode(long hCertReq, byte[] subject);

    /**
     * Converts a native string attribute to Java text by cutting the bytes at the first zero and
     * decoding them as UTF-8. Any exception, including a null array from the native side failing
     * at temp.length, becomes a null result. This is how every single-value getter reports a
     * missing field.
     */
    private String getStringAttribute(int dwAttribute) {
        try {
            byte[] temp = getStringAttribute(hCertReq, dwAttribute);
            int len = 0;
            // For example, native bytes 'C','N',0,0 give len 2 and the string "CN". Bytes with no
            // zero at all are used in full.
            while (len < temp.length && temp[len] != 0) {
                len += 1;
            }
            return new String(temp, 0, len, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sends the value as UTF-8 bytes. A null value throws NullPointerException, which is not
     * caught here and reaches the caller.
     */
    private void setStringAttribute(int dwAttribute, String sValue)
            throws PkiException {
        try {
            setStringAttribute(hCertReq, dwAttribute, sValue.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new PkiException("UTF-8编码出错");
        }
    }

    /**
     * Packs several strings into one byte run for the native setter. Each value is followed by a
     * zero byte, and one more zero closes the list.
     */
    private void setMultiStringAttribute(int dwAttribute, String[] value)
            throws PkiException {
        // An empty array is rejected before anything reaches the native side.
        if (value.length == 0) {
            throw new PkiException("空属性数组");
        }
        try {

            // Sizes the buffer at six bytes per Java char plus one terminator per value, plus one
            // closing zero. UTF-8 needs at most three bytes per char, so the encoded values always
            // fit. For {"A","B"}, totalLen is 7 + 7 + 1 = 15.
            int totalLen = 0;
            for (int i = 0; i < value.length; i++) {
                totalLen += (value[i].length() * 6) + 1;
            }
            totalLen += 1;
            byte[] temp = new byte[totalLen];
            int index = 0;
            // Values are written from last to first, so {"A","B"} becomes 'B',0,'A',0. index ends
            // at 4, where the closing zero goes, and the unused tail of the buffer stays zero.
            for (int i = value.length - 1; i >= 0; i--) {
                byte[] tempValue = value[i].getBytes("UTF-8");
                for (int j = 0; j < tempValue.length; j++) {
                    temp[index] = tempValue[j];
                    index += 1;
                }
                temp[index] = 0;
                index += 1;
            }
            // This extra zero after the last terminator leaves a double zero that ends the list.
            temp[index] = 0;
            setStringAttribute(hCertReq, dwAttribute, temp);
        } catch (UnsupportedEncodingException e) {
            throw new PkiException("UTF-8编码出错");
        }
    }

    private String[] getMultipleValueAttribute(int dwAttribute)
            throws PkiException {
        // Passes the raw native bytes unchanged, so the list is parsed by
        // Certificate.getMultipleValueAttribute and not by the zero-trimming helper above.
        return Certificate
                .getMultipleValueAttribute(getStringAttribute(hCertReq,
                        dwAttribute));
    }

    /**
     * 把属性对象添加到PKCS#10证书请求中
     * <p>
     * 除了该类中提供的对常见属性的设置外，该类还提供了对其他属性的添加方法
     * </p>
     * 下面是属性添加的例子：
     * <pre>
     * CertReq certReq = new CertReq();
     * certReq.addAttribute(PkiDef.OID_PKCS9_CHALLENGEPASSWORD,&quot;changeit&quot;.getBytes());
     * </pre>
     * @param oid 属性标识
     * @param value 属性值
     * @throws PkiException 添加时发生错误抛出此异常
     */
    public void addAttribute(String oid, byte[] value) throws PkiException {
        byte[] oidByte;
        try {
            // The OID string is sent as UTF-8 bytes, and the value bytes are passed to the native
            // side as given.
            oidByte = oid.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new PkiException("UTF-8编码出错");
        }

        addAttribute(hCertReq, oidByte, value);
    }


    /**
     * 把对象编码为DER格式
     * @return 返回编码结果
     */
    public byte[] derEncode() {
        logger.debug("Enter derEncode(),hCertReq={}", new Long(hCertReq));
        // Returns the native encoding of the request as it stands when called, so any setters must
        // run before this.
        byte[] result = getEncode(hCertReq);
        logger.debug("Leave derEncode()");
        return result;
    }

    /**
     * Acts as a fallback for callers that never call free. Because free zeroes the handle, an
     * earlier explicit free makes this call do nothing.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            synchronized (this) {
                free();
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * 释放由该对象持有的本地资源
     */
    @Override
    public void free() {
        logger.debug("Enter free()");
        if (hCertReq != 0) {
            logger.debug("hCertReq={}", new Long(hCertReq));
            freeCertReq(hCertReq);
            // Zeroing the handle makes repeated free calls harmless.
            hCertReq = 0;
        }
        logger.debug("Leave free()");
    }

    /**
     * 此方法获取指定证书请求的属性个数。
     * @return 证书请求中所包含的属性个数
     */
    public int getAttributeCount() {
        // Gives the upper bound for the indexes accepted by getAttributeType and
        // getAttributeValue, which run from 0 to the count minus one.
        return getIntegerAttribute(hCertReq, ATTRIBUTE_ATTRIBUTE_COUNT);
    }

    /**
     * 返回属性类型
     * <p>以十进制点分形式返回指定属性的类型，比如公用名类型返回为"2.5.4.3"，
     * 电子邮件类型返回为"1.2.840.113549.1.9.1"</p>
     * <p>显示指定证书请求中分别包含"公用名"、"国家"、"省份"的下面例子：</p>
     * 
     * <pre>
     * CertReq certReq=...;
     * 
     * for(int i=0;i&lt;certReq.getAttributeCount();i++)
     * {
     *     if(certReq.getAttributeType(i).equals("2.5.4.3"))
     *         System.out.println("公用名");
     *     else if(certReq.getAttributeType(i).equals("2.5.4.6"))
     *         System.out.println("国家");
     *     else if(certReq.getAttributeType(i).equals("2.5.4.8"))
     *         System.out.println("省份");
     *     else
     *         System.out.println("其它类型");
     * }
     * </pre>
     * @param dwIndex 属性索引
     * @return 返回属性类型
     */
    public String getAttributeType(int dwIndex) {
        // The type string comes from the native side for the given index; the index must fall
        // below getAttributeCount.
        return getAttributeType(hCertReq, dwIndex);
    }

    /**
     * 返回属性值
     * <p>此方法若成功执行时，将返回指定的属性的属性值（DER编码），否则抛出异常。
     * </p>
     * @param dwIndex 属性索引
     * @return 返回属性值
     */
    public byte[] getAttributeValue(int dwIndex) {
        // The value is returned as native DER bytes, with no UTF-8 conversion, unlike the subject
        // getters.
        return getAttributeValue(hCertReq, dwIndex);
    }

    /**
     * 获取国家
     * @return 返回国家代码，若无此项，则返回null
     */
    public String getC() {
        logger.debug("Enter getC(),hCertReq={}", new Long(hCertReq));
        // Returns null for a missing country because the helper's catch turns a missing native
        // value into null. The other single-field getters behave the same way.
        String result = getStringAttribute(ATTRIBUTE_SUBJECT_C);
        logger.debug("Leave getC()");
        return result;
    }

    /**
     * 获取公用名
     * @return 返回公用名，若无此项，则返回null
     */
    public String getCN() {
        logger.debug("Enter getCN(),hCertReq={}", new Long(hCertReq));
        String result = getStringAttribute(ATTRIBUTE_SUBJECT_CN);
        logger.debug("Leave getCN()");
        return result;
    }

    /**
     * 获取电子邮箱
     * @return 返回电子邮箱，若无此项，则返回null
     */
    public String getEmail() {
        logger.debug("Enter getEmail(),hCertReq={}", new Long(hCertReq));
        String result = getStringAttribute(ATTRIBUTE_SUBJECT_EMAIL);
        logger.debug("Leave getEmail()");
        return result;
    }

    /**
     * 获取市或县
     * @return 返回市或县，若无此项，则返回null
     */
    public String getL() {
        logger.debug("Enter getL(),hCertReq={}", new Long(hCertReq));
        String result = getStringAttribute(ATTRIBUTE_SUBJECT_L);
        logger.debug("Leave getL()");
        return result;
    }

    /**
     * 获取多个公用名
     * @return 返回公用名数组
     */
    public String[] getMultipleCN() throws PkiException {
        logger.debug("Enter getMultipleCN(),hCertReq={}", new Long(hCertReq));
        // Reads through ATTRIBUTE_SUBJECT_CN, while the array setter writes
        // ATTRIBUTE_SUBJECT_MULTI_CN.
        String[] result = getMultipleValueAttribute(ATTRIBUTE_SUBJECT_CN);
        // The per-value logging runs only when debug is on, so the loop costs nothing otherwise.
        if (logger.isDebugEnabled()) {
            logger.debug("Leave getMultipleCN(),Count={}", new Integer(result.length));
            for (int i = 0; i < result.length; i++) {
                logger.debug(result[i]);
            }
        }
        return result;
    }

    /**
     * 获取多个部门名称
     * @return 返回使用部门名称的数组
     */
    public String[] getMultipleOU() throws PkiException {
        logger.debug("Enter getMultipleOU(),hCertReq={}", new Long(hCertReq));
        // Reads through ATTRIBUTE_SUBJECT_OU, while the array setter writes
        // ATTRIBUTE_SUBJECT_MULTI_OU.
        String[] result = getMultipleValueAttribute(ATTRIBUTE_SUBJECT_OU);
        if (logger.isDebugEnabled()) {
            logger.debug("Leave getMultipleOU(),Count={}", new Integer(result.length));
            for (int i = 0; i < result.length; i++) {
                logger.debug(result[i]);
            }
        }
        return result;
    }

    /**
     * 获取组织名
     * @return 返回组织名，若无此项，则返回null
     */
    public String getO() {
        logger.debug("Enter getO(),hCertReq={}", new Long(hCertReq));
        String result = getStringAttribute(ATTRIBUTE_SUBJECT_O);
        logger.debug("Leave getO()");
        return result;
    }

    /**
     * 获取部门名称
     * @return 返回部门名称，若无此项，则返回null
     */
    public String getOU() {
        logger.debug("Enter getOU(),hCertReq={}", new Long(hCertReq));
        String result = getStringAttribute(ATTRIBUTE_SUBJECT_OU);
        logger.debug("Leave getOU()");
        return result;
    }

    /**
     * 返回证书请求中包含的公钥对象
     * @return 执行成功返回证书请求中的公钥对象，否则放回null
     */
    public PublicKey getPublicKey() {
        logger.debug("Enter getPublicKey(),hCertReq={}", new Long(hCertReq));
        long hPublicKey = getPublicKey(hCertReq);
        // A 0 handle means the request yields no public key, which the method reports as null.
        if (hPublicKey == 0) {
            logger.debug("Leave getPublicKey(),return null");
            return null;
        } else {
            PublicKey result = null;
            try {
                // On success, the PublicKey object takes ownership of the native handle.
                result = new PublicKey(hPublicKey);
                logger.debug("Leave getPublicKey(),hPublicKey={}", new Long(
                        hPublicKey));
                return result;
            } catch (Exception e) {
                logger.error("getPublicKey() catch exception", e);
            }
            logger.debug("Leave getPublicKey(),return null");
            // If wrapping failed, the handle is freed here so the native key is not left behind,
            // and null is returned just as for a missing key.
            PublicKey.freePublicKey(hPublicKey);
            return null;
        }
    }

    /**
     * 获取省份
     * @return 返回两位省份代码，若无此项，则返回null
     */
    public String getST() {
        logger.debug("Enter getST(),hCertReq={}", new Long(hCertReq));
        String result = getStringAttribute(ATTRIBUTE_SUBJECT_ST);
        logger.debug("Leave getST()");
        return result;
    }

    /**
     * 获取签名算法
     * @return 返回签名算法，见PkiDef类中的定义
     */
    public int getSignAlgorithm() {
        logger.debug("Enter getSignAlgorithm(),hCertReq={}", new Long(hCertReq));
        // The result is an algorithm code as defined in PkiDef, read through the integer selector.
        int result = getIntegerAttribute(hCertReq, ATTRIBUTE_SIGNALGO);
        logger.debug("Leave getSignAlgorithm(),return {}", new Integer(result));
        return result;
    }

    /**
     * 获取SMIME支持算法
     * @return 功能算法组合的DER编码，若无此项，则返回null
     */
    public String getSmimeCapabities() {
        logger.debug("Enter getSmimeCapabities(),hCertReq={}", new Long(hCertReq));
        // Read as UTF-8 text and cut at the first zero byte, like the subject fields.
        String result = getStringAttribute(ATTRIBUTE_SMIMECAPABILITIES);
        logger.debug("Leave getSmimeCapabities()");
        return result;
    }

    /**
     * 获取主体
     * <p>用户由多个标识构成，标识用逗号分割，比如测试用户能够得到字符串构成为
     * "CN=Java测试证书,C=CN"
     * </p>
     * @return 返回主体字符串
     */
    public String getSubject() {
        logger.debug("Enter getSubject(),hCertReq={}", new Long(hCertReq));
        // The native side returns the whole subject as one comma-separated string.
        String result = getStringAttribute(ATTRIBUTE_SUBJECT);
        logger.debug("Leave getSubject()");
        return result;
    }

    /**
     * 获取主体项字段值
     * 
     * @return 若发生错误抛出异常，否则返回值值
     */
    public byte[] getSubjectEncode() {
        logger.debug("Enter getSubjectEncode(),hCertReq={}", new Long(hCertReq));
        // Returns the subject as raw native bytes, whereas getSubject returns the formatted text.
        byte[] result = getSubjectEncode(hCertReq);
        logger.debug("Leave getSubjectEncode()");
        return result;
    }

    /**
     * 获取证书请求的版本
     * @return 返回证书请求的版本
     */
    public int getVersion() {
        logger.debug("Enter getVersion(),hCertReq={}", new Long(hCertReq));
        int result = getIntegerAttribute(hCertReq, ATTRIBUTE_VERSION);
        logger.debug("Leave getVersion(),return {}", new Integer(result));
        return result;
    }

    /**
     * 设置国家
     * 
     * @param c 国家
     * @throws PkiException 当设置过程中发生错误抛出此异常
     */
    public void setC(String c) throws PkiException {
        logger.debug("Enter setC(String value),hCertReq={},value={}", new Long(hCertReq), c);
        // Each single-field setter goes through the same UTF-8 string setter, differing only in
        // the selector code.
        setStringAttribute(ATTRIBUTE_SUBJECT_C, c);
        logger.debug("Leave setC(String value)");
    }

    /**
     * 设置公用名
     * 
     * @param cn 公用名
     * @throws PkiException 当设置过程中发生错误抛出此异常
     */
    public void setCN(String cn) throws PkiException {
        logger.debug("Enter setCN(String value),hCertReq={},value={}", new Long(hCertReq),
                cn);
        setStringAttribute(ATTRIBUTE_SUBJECT_CN, cn);
        logger.debug("Leave setCN(String value)");
    }

    /**
     * 设置多个公用名
     * 
     * @param cnArray 公用名数组
     * @throws PkiException 当设置过程中发生错误抛出此异常
     */
    public void setCN(String[] cnArray) throws PkiException {
        if (logger.isDebugEnabled()) {
            if (cnArray != null) {
                logger.debug("Enter setCN(String[] value),hCertReq={},count={}",
                          new Long(hCertReq), new Integer(cnArray.length));
                for (int i = 0; i < cnArray.length; i++) {
                    logger.debug(cnArray[i]);
                }

            } else {
                logger.debug("Enter setCN(String[] value),hCertReq={},value=null");
            }
        }

        // A null array passes the logging branch but then fails at value.length inside
        // setMultiStringAttribute with a NullPointerException. An empty array raises PkiException
        // instead.
        setMultiStringAttribute(ATTRIBUTE_SUBJECT_MULTI_CN, cnArray);
        logger.debug("Leave setCN(String[] value)");
    }

    /**
     * 设置电子邮箱
     * 
     * @param email 电子邮箱
     * @throws PkiException 当设置过程中发生错误抛出此异常
     */
    public void setEmail(String email) throws PkiException {
        logger.debug("Enter setEmail(String value),hCertReq={},value={}",
                 new Long(hCertReq), email);
        setStringAttribute(ATTRIBUTE_SUBJECT_EMAIL, email);
        logger.debug("Leave setEmail(String value)");
    }

    /**
     * 设置市或县
     * 
     * @param l 市或县
     * @throws PkiException 当设置过程中发生错误抛出此异常
     */
    public void setL(String l) throws PkiException {
        logger.debug("Enter setL(String value),hCertReq={},value={}", new Long(hCertReq), l);
        setStringAttribute(ATTRIBUTE_SUBJECT_L, l);
        logger.debug("Leave setL(String value)");
    }

    /**
     * 设置组织名
     * 
     * @param o 组织名
     * @throws PkiException 当设置过程中发生错误抛出此异常
     */
    public void setO(String o) throws PkiException {
        logger.debug("Enter setO(String value),hCertReq={},value={}", new Long(hCertReq), o);
        setStringAttribute(ATTRIBUTE_SUBJECT_O, o);
        logger.debug("Leave setO(String value)");
    }

    /**
     * 设置部门名称
     * 
     * @param ou 部门名称
     * @throws PkiException 当设置过程中发生错误抛出此异常
     */
    public void setOU(String ou) throws PkiException {
        logger.debug("Enter setOU(String value),hCertReq={},value={}", new Long(hCertReq),
                ou);
        setStringAttribute(ATTRIBUTE_SUBJECT_OU, ou);
        logger.debug("Leave setOU(String value)");
    }

    /**
     * 设置多个部门名称
     * 
     * @param ouArray 部门名称数组
     * @throws PkiException 当设置过程中发生错误抛出此异常
     */
    public void setOU(String[] ouArray) throws PkiException {
        if (logger.isDebugEnabled()) {
            if (ouArray != null) {
                logger.debug("Enter setOU(String[] value),hCertReq={},count={}",new Long(hCertReq), new Integer(ouArray.length));
                for (int i = 0; i < ouArray.length; i++) {
                    logger.debug(ouArray[i]);
                }
            } else {
                logger.debug("Enter setOU(String[] value),hCertReq={},value=null",new Long(hCertReq));
            }
        }
        // Uses the same packing as setCN(String[]): values are written in reverse order, each
        // zero-terminated, with a closing zero.
        setMultiStringAttribute(ATTRIBUTE_SUBJECT_MULTI_OU, ouArray);
        logger.debug("Leave setOU(String[] value)");
    }

    /**
     * 设置省份
     * 
     * @param st 省份
     * @throws PkiException 当设置过程中发生错误抛出此异常
     */
    public void setST(String st) throws PkiException {
        logger.debug("Enter setST(String value),hCertReq={},value={}", new Long(hCertReq),
                st);
        setStringAttribute(ATTRIBUTE_SUBJECT_ST, st);
        logger.debug("Leave setST(String value)");
    }

    /**
     * 设置SMIME算法组合
     * 
     * @param allAlg 功能算法组合，可通过调用SMIMECapabilities类对象的derEncode()方法取得
     * @throws PkiException 当设置过程中发生错误抛出此异常
     */
    public void setSmimeCapabities(String allAlg) throws PkiException {
        logger.debug(
                "Enter setSmimeCapabities(String value),hCertReq={},value={}",
                new Long(hCertReq), allAlg);
        // The capability value travels through the string setter, so it is sent as UTF-8 text
        // under its own selector.
        setStringAttribute(ATTRIBUTE_SMIMECAPABILITIES, allAlg);
        logger.debug("Leave setSmimeCapabities(String value)");
    }

    /**
     * 设置主体项
     * 
     * @param sbjAttr 主体项的值，格式为“type1=value1,type2=value2......"的字符串,type为
     *            C,ST,L,O,OU,CN,EMAIL 其中之一。
     * @throws PkiException 当设置过程中发生错误抛出此异常
     */
    public void setSubject(String sbjAttr) throws PkiException {
        logger.debug("Enter setSubject(String value),hCertReq={},value={}",
                 new Long(hCertReq), sbjAttr);
        setStringAttribute(ATTRIBUTE_SUBJECT, sbjAttr);
        logger.debug("Leave setSubject(String value)");
    }

    /**
     * 设置主体项
     * 
     * @param reverse 是否以逆序方式设置主体项
     * @param sbjAttr 主体项的值，格式为“type1=value1,type2=value2......"的字符串,type为
     *            C,ST,L,O,OU,CN,EMAIL 其中之一。
     * @throws PkiException 当设置过程中发生错误抛出此异常
     */
    public void setSubject(boolean reverse, String sbjAttr) throws PkiException {
        logger.debug(
                "Enter setSubject(boolean reverse,String value),hCertReq={},reverse={},value={}",
                new Object[] { new Long(hCertReq), new Boolean(reverse),
                        sbjAttr });
        // reverse only changes the selector code. The string keeps the same type=value form either
        // way, and the native side applies the ordering.
        if (reverse) {
            setStringAttribute(ATTRIBUTE_SUBJECT_REVERSE, sbjAttr);
        } else {
            setStringAttribute(ATTRIBUTE_SUBJECT, sbjAttr);
        }
        logger.debug("Leave setSubject(String value)");
    }

    /**
     * 设置主体项字段值
     * <p>
     * 通过该方法可以设置主体中的ASN1多值属性，例如在设置一些特殊结构的设备证书时可能需要设置此类多值属性。
     * </p>
     * 下面是一个设置包含多值属性的主体项的例子
     * 
     * <pre>
     * // 设置主体
     * // 构造主体项
     * FakeAsn1NameSingleValue[] tmpValue = new FakeAsn1NameSingleValue[1];
     * tmpValue[0] = new FakeAsn1NameSingleValue();
     * tmpValue[0].flag = 0x0c;
     * tmpValue[0].type = PkiDef.OID_COMMONNAME;
     * tmpValue[0].value = &quot;CN测试证书&quot;.getBytes(&quot;UTF-8&quot;);
     * FakeAsn1NameEncode nameEncode = new FakeAsn1NameEncode();
     * nameEncode.dn[0].value = tmpValue;
     * 
     * tmpValue = new FakeAsn1NameSingleValue[2];
     * tmpValue[0] = new FakeAsn1NameSingleValue();
     * tmpValue[0].flag = 0x0c;
     * tmpValue[0].type = PkiDef.OID_COMMONNAME;
     * tmpValue[0].value = &quot;Test&quot;.getBytes(&quot;UTF-8&quot;);
     * tmpValue[1] = new FakeAsn1NameSingleValue();
     * tmpValue[1].flag = 0x0c;
     * tmpValue[1].type = PkiDef.OID_COMMONNAME;
     * tmpValue[1].value = &quot;不该出现&quot;.getBytes(&quot;UTF-8&quot;);
     * 
     * nameEncode = new FakeAsn1NameEncode();
     * nameEncode.dn[1].value = tmpValue;
     * 
     * CertReq certReq = new CertReq();
     * 
     * // 该字段用来告诉主体项编码参数是什么结构，方便以后对证书里的结构解码
     * certReq.setSubjectEncodeType(&quot;ENDENTITY&quot;);
     * // 设置主体项字段
     * certReq.setSubjectEncode(nameEncode.encode());
     * </pre>
     * 
     * @param subjectEncodeValue 主体项的值，是一个匹配某编码参数结构的ASN1类型的DER编码
     */
    public void setSubjectEncode(byte[] subjectEncodeValue) {
        logger.debug("Enter setSubjectEncode(byte[] value),hCertReq={}",
                new Long(hCertReq));
        // The bytes go straight to the native side. The Javadoc example pairs this call with
        // setSubjectEncodeType so that the structure of these bytes is recorded.
        setSubjectEncode(hCertReq, subjectEncodeValue);
        logger.debug("Leave setSubjectEncode(byte[] value)");
    }

    /**
     * 设置主体项字段值编码参数
     * <p>
     * 该方法与上面的setSubjectEncode配合使用
     * </p>
     * 下面是<b>setSubjectEncode(byte [] subject)</b>的例子中对此方法的使用；
     * 
     * <pre>
     * certReq.setSubjectEncodeType(&quot;ENDENTITY&quot;);
     * </pre>
     * 
     * @param subjectEncodeType 编码参数
     * @throws PkiException 当设置过程中发生错误抛出此异常
     */
    public void setSubjectEncodeType(String subjectEncodeType)
            throws PkiException {
        // Stored through the same UTF-8 string setter as the subject fields, under its own
        // selector.
        setStringAttribute(ATTRIBUTE_SUBJECT_ENCODE_PARAM, subjectEncodeType);
    }

    /**
     * 使用RSA或者SM2算法对证书请求签名
     * 
     * @param keypair 用于签名的密钥对
     * @param hashAlg 签名摘要算法(如PkiDef.ALGID_SHA1)
     * @return 返回签名结果的DER编码,若失败则返回null
     */
    public byte[] sign(KeyPair keypair, int hashAlg) {
        logger.debug("Enter sign(KeyPair keypair,int algo),hCertReq={},algo={}",new Long(hCertReq), new Integer(hashAlg));
        if (keypair != null) {
            keypair.log(logger);
        }

        // Passes the key pair's native handle and the hash algorithm code to the native signer.
        // The native signer returns null to report failure.
        byte[] result = sign(hCertReq, keypair.hKeyPair, hashAlg);
        logger.debug("Leave sign(KeyPair keypair,int algo)");
        return result;
    }

    /**
     * 使用密钥对keypair的私钥对证书请求签名
     * 
     * @param keypair 用于签名的密钥对
     * @param pssParam PSS参数
     * @return 返回签名结果的DER编码,若失败则返回null
     */
    public byte[] sign(KeyPair keypair, RsaPssParam pssParam) {
        logger
                .debug(
                        "Enter sign(KeyPair keypair,RSAPSSParam pssParam),hCertReq={}",
                        new Long(hCertReq));
        if (keypair != null) {
            keypair.log(logger);
        }
        // The PSS parameters are unpacked into three ints for the native RSA-PSS signer: hash
        // algorithm, mask generation algorithm and salt length.
        int hashAlg = pssParam.getHashAlgorithm();
        int mgfAlg = pssParam.getMgfAlgorithm();
        int saltLen = pssParam.getSaltLength();
        // The guard avoids building the Object[] argument when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("hashAlgo={},mgfAlgo={},saltLen={}", new Object[] {
                    new Integer(hashAlg), new Integer(mgfAlg),
                    new Integer(saltLen) });
        }
        byte[] result = rsaPssSign(hCertReq, keypair.hKeyPair, hashAlg,
                mgfAlg, saltLen);

        logger.debug("Leave sign(KeyPair keypair,RSAPSSParam pssParam)");
        return result;
    }

    /**
     * 使用CertReqSignHash实现类，完成证书请求的签名功能 不使用用户自定义参数
     * 
     * @param signObj CertReqSignHash实现类实例
     * @param subjectPublicKeyInfo 主体公钥信息
     * @param hashAlg 签名算法标识
     * @return 证书请求DER编码
     * @throws PkiException 签名过程中发生错误抛出此异常
     */
    public byte[] sign(CertReqSignHash signObj, byte[] subjectPublicKeyInfo,
            int hashAlg) throws PkiException {
        // Delegates with a null user argument.
        return sign(signObj, subjectPublicKeyInfo, hashAlg, null);
    }

    /**
     * 使用CertReqSignHash实现类，完成证书请求的签名功能
     * 
     * @param signObj CertReqSignHash实现类实例
     * @param subjectPublicKeyInfo 主体公钥信息
     * @param hashAlg 签名算法标识
     * @param arg 用户自定义参数
     * @return 证书请求DER编码
     * @throws PkiException 签名过程中发生错误抛出此异常
     */
    public byte[] sign(CertReqSignHash signObj, byte[] subjectPublicKeyInfo,
            int hashAlg, Object arg) throws PkiException {
        logger
                .debug(
                        "Enter sign(ICertReqSignHash signObj,byte[] spki,int algo,Object param),algo={}",
                        new Integer(hashAlg));
        byte[] result;
        try {
            // Hands signObj, the subject public key info, the algorithm code and arg to the native
            // side, which completes the signature through signObj.
            result = signCallback(hCertReq, signObj, subjectPublicKeyInfo,
                    hashAlg, arg);
        } catch (PkiException e) {
            logger.warn("sign(ICertReqSignHash signObj,byte[] spki,int algo,Object param) throw exception",e);
            // on native error -161, report the signer's own error message
            if (Util.getLastError() == -161
                    && signObj instanceof ErrorMessageProvider) {
                // Replaces the native exception with one carrying only the signer's own message,
                // so the original cause is not attached. Any other failure is rethrown unchanged
                // below.
                String errMsg = ((ErrorMessageProvider) signObj)
                        .getErrorMessage();
                logger.warn("errMsg:" + errMsg);
                logger.debug("Leave sign(ICertReqSignHash signObj,byte[] spki,int algo,Object param)");
                throw new PkiException(errMsg);
            }
            logger.debug("Leave sign(ICertReqSignHash signObj,byte[] spki,int algo,Object param)");
            throw e;
        }
        logger.debug("Leave sign(ICertReqSignHash signObj,byte[] spki,int algo,Object param)");
        return result;
    }

    /**
     * 验证证书请求签名
     * 
     * @return 验证成功返回true，否则返回false
     */
    public boolean verify() {
        logger.debug("Enter verify(),hCertReq={}", new Long(hCertReq));
        // Checks the request's own signature natively. A bad signature is reported as false, not
        // as an exception.
        boolean result = verify(hCertReq);
        logger.debug("Leave verify(),return {}", new Boolean(result));
        return result;
    }
}
