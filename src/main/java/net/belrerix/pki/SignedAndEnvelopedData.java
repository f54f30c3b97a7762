/*
 * Wraps a native signed-and-enveloped message handle: the constructor allocates it, and the
 * setters register certificates, a certificate store, the cipher, the clear text and the sign or
 * decrypt-key callbacks. After that, signAndEncrypt produces the encoded message, or
 * decryptAndVerify consumes one, and the getters then read the decrypt certificate, the signer
 * certificates and their count. Each native call receives hSignedAndEnvelopedData as its first
 * argument. free releases the handle and zeroes it, and finalize also calls free, so configuration
 * and the main operations have to happen before that. When either main operation fails, the native
 * error code decides whether the registered callback's own message replaces the native exception.
 */
package net.belrerix.pki;

public class SignedAndEnvelopedData implements Freeable
{

    /**
     * AES-128，CBC模式加密消息
     */
    public final static int AES128CBC = 1;

    /**
     * AES-192，CBC模式加密消息
     */
    public final static int AES192CBC = 2;

    /**
     * AES-256，CBC模式加密消息
     */
    public final static int AES256CBC = 3;

    /**
     * SM4，CBC模式加密消息
     */
    public final static int SM4CBC = 4;

    /**
     * 签名时不包含证书
     */
    public final static int INCLUDE_CERT_OPTION_NONE = 1;

    /**
     * 签名时包含签名者自身的证书
     */
    public final static int INCLUDE_CERT_OPTION_SELF = 2;

    /**
     * Native handle owned by this instance; a nonzero value means it is live, and zero means
     * creation failed or free already released it.
     */
    private long hSignedAndEnvelopedData = 0;
    /**
     * Held so a failed signAndEncrypt can ask this callback for its own error text via
     * ErrorMessageProvider.
     */
    private ISignHash signHashObj = null;
    /**
     * Held so a failed decryptAndVerify can ask this callback for its own error text via
     * ErrorMessageProvider.
     */
    private EnvelopedDataDecryptKey decryptKeyObj = null;

    private final Logger logger = LoggerFactory.getLogger(SignedAndEnvelopedData.class);

    /**
     * All operations are delegated to these static natives, keyed by the handle; the constructor
     * treats a zero return from newSignedAndEnvelopedData as failure.
     */
    private native static long newSignedAndEnvelopedData(boolean enc);
    private native static void freeSignedAndEnvelopedData(long hP7);
    private native static void setSignCallback(long hP7, ISignHash callback);
    private native static void setDecryptKeyCallback(long hP7, EnvelopedDataDecryptKey callback);
    private native static void addCert(long hP7, long hCert);
    private native static void addEncCert(long hP7, long hCert);
    private native static void addStore(long hP7, long hStore);
    private native static long getDecryptCert(long hP7);
    private native static void setClearText(long hP7, byte[] data, int offset, int dataLen);
    private native static int  getSignerInfoCount(long hP7);
    private native static long getSignCert(long hP7, int index);
    private native static void setEncAlgorithm(long hP7, int algo);
    private native static byte[] signAndEncrypt(long hP7, int signAlgorithm, long hCert, int includeCertOption);
    private native static byte[] decryptAndVerify(long hP7, int checkTm, byte[] data, int offset, int dataLen);
    private native static boolean isContentInfo(long hP7);
    private native static void setUseContentInfo(long hP7, int value);

    static { Util.loadNativeLibrary(); }

    /**
     * 构造SignedAndEnvelopedData对象。
     * @param enc 是否使用加密功能，传true时开启加密功能
     * @throws PkiException 创建对象失败的时候会抛出异常
     */
    public SignedAndEnvelopedData(boolean enc) throws PkiException
    {
        logger.debug("Enter SignedAndEnvelopedData(boolean enc),enc={}",Boolean.valueOf(enc));
        // A zero handle aborts construction with PkiException, so a constructed object starts with
        // a live handle until free is called.
        hSignedAndEnvelopedData = newSignedAndEnvelopedData(enc);
        if(hSignedAndEnvelopedData == 0)
        {
            throw new PkiException("New SignedAndEnvelopedData Fail");
        }
        logger.debug("Leave SignedAndEnvelopedData(boolean enc),hSignedAndEnvelopedData={}",Long.valueOf(hSignedAndEnvelopedData));
    }

    /**
     * 设置签名操作的回调对象接口
     * @param callback 签名操作的回调对象实现ISignHash接口
     */
    public void setSignHashObject(ISignHash callback)
    {
        logger.debug("Enter setSignHashObject(ISignHash signHashObj),hSignedAndEnvelopedData={}",Long.valueOf(hSignedAndEnvelopedData));
        // The callback is registered natively first and then stored, so the error path in
        // signAndEncrypt always consults the most recently set callback.
        setSignCallback(hSignedAndEnvelopedData, callback);
        this.signHashObj = callback;
        logger.debug("Leave setSignHashObject(ISignHash signHashObj)");
    }

    /**
     * 设置解密密钥操作的回调对象
     * @param callback 解密密钥操作的回调对象
     */
    public void setDecryptKeyObject(EnvelopedDataDecryptKey callback)
    {
        logger.debug("Enter setDecryptKeyObject(IEnvelopedDataDecryptKey decryptKeyObj),hSignedAndEnvelopedData={}",Long.valueOf(hSignedAndEnvelopedData));
        // Like setSignHashObject, this keeps the field matching the native registration so that
        // decryptAndVerify can ask this object for its error text.
        setDecryptKeyCallback(hSignedAndEnvelopedData, callback);
        this.decryptKeyObj = callback;
        logger.debug("Leave setDecryptKeyObject(IEnvelopedDataDecryptKey decryptKeyObj)");
    }

    /**
     * 添加证书信息到数字信封中，以便对方用来验证签名。
     * @param cert 证书
     * @throws PkiException 证书为null的时候会抛出异常
     */
    public void addCert(Certificate cert) throws PkiException
    {
        logger.debug("Enter addCert(Certificate cert),hSignedAndEnvelopedData={}",Long.valueOf(hSignedAndEnvelopedData));
        // Rejecting null here turns what would be a NullPointerException on cert.hCert into a
        // PkiException with a readable message.
        if(null == cert)
        {
            logger.debug("Leave addCert(Certificate cert) fail,cert is null");
            throw new PkiException("cert is null");
        }

        cert.log(logger);
        // Only the raw certificate handle crosses to native code; the Certificate wrapper itself
        // is not kept by this class.
        addCert(hSignedAndEnvelopedData, cert.hCert);
        logger.debug("Leave addCert(Certificate cert)");
    }

    /**
     * 添加用来加密的证书到数字信封中
     * @param cert 证书
     * @throws PkiException 证书为null的时候会抛出异常
     */
    public void addEncCert(Certificate cert) throws PkiException
    {
        logger.debug("Enter addEncCert(Certificate cert),hSignedAndEnvelopedData={}",Long.valueOf(hSignedAndEnvelopedData));
        if(null == cert)
        {
            logger.debug("Leave addEncCert(Certificate cert) fail,cert is null");
            throw new PkiException("cert is null");
        }

        cert.log(logger);
        // Certificates added here are the encryption recipients, kept apart from the verification
        // certificates passed to addCert.
        addEncCert(hSignedAndEnvelopedData, cert.hCert);
        logger.debug("Leave addEncCert(Certificate cert)");
    }

    /**
     * 为用来验签的证书设置证书库，用以建立验签证书的证书链。
     * @param store 证书库
     */
    public void addStore(CertStore store)
    {
        logger.debug("Enter addStore(CertStore store),hSignedAndEnvelopedData={}",Long.valueOf(hSignedAndEnvelopedData));
        // There is no null check here, unlike addCert, so a null store fails with
        // NullPointerException when store.hStore is read.
        addStore(hSignedAndEnvelopedData, store.hStore);
        logger.debug("Leave addStore(CertStore store)");
    }

    /**
     * 解密并验证签名
     * @param check 是否验证证书的有效性
     * @param content 待解密的数据
     * @param offset 数据的起始位置
     * @param count 数据的长度
     * @return 返回解密后的内容
     * @throws PkiException 解密失败的时候会抛出异常
     */
    public byte[] decryptAndVerify(boolean check, byte[] content, int offset, int count) throws PkiException
    {
        logger.debug("Enter decryptAndVerify(boolean verifyValidity,byte[] data,int offset,int length),hSignedAndEnvelopedData={},offset={},length={}",Long.valueOf(hSignedAndEnvelopedData),Integer.valueOf(offset),Integer.valueOf(count));
        byte[] r = null;
        try
        {
            // The native declaration lists no throws clause, so this unreachable throw is what
            // lets the catch clause below compile while the native code raises PkiException.
            if (false)
                throw (PkiException) null; // decryptAndVerify throws it from native code
            // The boolean is passed to native code as 1 or 0.
            r = decryptAndVerify(hSignedAndEnvelopedData, check?1:0, content, offset, count);
        }
        catch (PkiException e)
        {
            logger.error("decryptAndVerify(boolean verifyValidity,byte[] data,int offset,int length) throw exception",e);
            // The last native error code selects the message. For -148 or -149 with a decrypt
            // callback that implements ErrorMessageProvider, the callback's message is thrown. For
            // -149 without such a callback, "decrypt cert not found" is thrown. For -148 without
            // one, or for any other code, the original exception is rethrown unchanged.
            int err = Util.getLastError();
            if (err == -148 || err == -149)
            {
                if (this.decryptKeyObj instanceof ErrorMessageProvider)
                {
                    String msg = ((ErrorMessageProvider)this.decryptKeyObj).getErrorMessage();
                    logger.error("errMsg:" + msg);
                    logger.debug("Leave decryptAndVerify(boolean verifyValidity,byte[] data,int offset,int length)");
                    throw new PkiException(msg);
                }
                // Reached only when the callback gave no message of its own, so -149 still gets a
                // specific text.
                if (err == -149 )
                {
                    logger.error("decrypt cert not found");
                    logger.debug("Leave decryptAndVerify(boolean verifyValidity,byte[] data,int offset,int length)");
                    throw new PkiException("decrypt cert not found");
                }
            }
            logger.debug("Leave decryptAndVerify(boolean verifyValidity,byte[] data,int offset,int length)");
            // The original exception is rethrown as is, so the native message and stack trace are
            // kept.
            throw e;
        }
        logger.debug("Leave decryptAndVerify(boolean verifyValidity,byte[] data,int offset,int length)");
        return r;
    }

    /**
     * 解密并验证签名
     * @param check 是否验证证书的有效性
     * @param content 待解密的数据
     * @return 返回解密后的内容
     * @throws PkiException 解密失败的时候会抛出异常
     */
    public byte[] decryptAndVerify(boolean check, byte[] content) throws PkiException
    {
        // Convenience overload over the whole array; a null content fails with
        // NullPointerException on content.length before any native call.
        return decryptAndVerify(check, content, 0, content.length);
    }

    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            // free runs under the instance lock; because free zeroes the handle, an earlier
            // explicit free leaves nothing to release here.
            synchronized (this)
            {
                free();
            }
        }
        finally
        {
            // The finally block makes the superclass finalizer run even if free throws.
            super.finalize();
        }
    }

    /**
     * 释放对象所指向的结构空间
     */
    @Override
    public void free()
    {
        logger.debug("Enter free()");
        // The zero check makes repeated calls to free, or free followed by finalize, skip the
        // native release instead of passing the same handle twice.
        if (this.hSignedAndEnvelopedData != 0)
        {
            logger.debug("hSignedAndEnvelopedData={}",Long.valueOf(hSignedAndEnvelopedData));
            freeSignedAndEnvelopedData(this.hSignedAndEnvelopedData);
            // Zeroing the handle right after release is what the guard above depends on.
            this.hSignedAndEnvelopedData = 0;
        }
        logger.debug("Leave free()");
    }

    /**
     * 得到解密用证书的对象。
     * @return 证书对象，有可能为null
     * @throws PkiException 获取证书失败的时候会抛出异常
     */
    public Certificate getDecryptCert() throws PkiException
    {
        logger.debug("Enter getDecryptCert(),hSignedAndEnvelopedData={}",Long.valueOf(hSignedAndEnvelopedData));
        // A zero native result means no decrypt certificate is available, and this is reported as
        // null rather than as an exception.
        long hCert = getDecryptCert(this.hSignedAndEnvelopedData);
        if(hCert == 0)
        {
            logger.debug("Leave getDecryptCert(),return null");
            return null;
        }
        // A nonzero handle is wrapped in a new Certificate object on each call.
        Certificate cert = new Certificate(hCert);
        logger.debug("Leave getDecryptCert()");
        cert.log(logger);
        return cert;
    }

    /**
     * 得到对方（签名用）证书的对象。
     * @param index 签名的序号
     * @return 证书对象，有可能为null
     * @throws PkiException 获取证书失败的时候会抛出异常
     */
    public Certificate getSignCert(int index) throws PkiException
    {
        logger.debug("Enter getSignCert(int index),hSignedAndEnvelopedData={},index={}",Long.valueOf(hSignedAndEnvelopedData),Integer.valueOf(index));
        // The index is forwarded unchecked; a zero result from native code becomes a null return,
        // the same way as in getDecryptCert.
        long hCert = getSignCert(this.hSignedAndEnvelopedData, index);
        if(hCert == 0)
        {
            logger.debug("Leave getSignCert(int index),return null");
            return null;
        }
        Certificate cert = new Certificate(hCert);
        logger.debug("Leave getSignCert(int index)");
        cert.log(logger);
        return cert;
    }

    /**
     * 得到签名信息的数量。
     * @return 签名信息的数量
     */
    public int getSignerInfoCount()
    {
        logger.debug("Enter getSignerInfoCount(),hSignedAndEnvelopedData={}",Long.valueOf(hSignedAndEnvelopedData));
        // The count is read from native state as it stands; it is not cached on the Java side.
        int count = getSignerInfoCount(this.hSignedAndEnvelopedData);
        logger.debug("Leave getSignerInfoCount()，return {}",Integer.valueOf(count));
        return count;
    }

    /**
     * 是否使用ContentInfo封装。
     * @return 是否是ContentInfo包装的数据
     */
    public boolean isContentInfo()
    {
        logger.debug("Enter isContentInfo(),hSignedAndEnvelopedData={}",Long.valueOf(hSignedAndEnvelopedData));
        // The result comes straight from native state and is not cached here.
        boolean is = isContentInfo(this.hSignedAndEnvelopedData);
        logger.debug("Leave isContentInfo(),return {}",Boolean.valueOf(is));
        return is;
    }

    /**
     * 设置加密算法
     * @param algo 取值如下：
     * <ul>
     *   <li>AES128CBC</li>
     *   <li>AES192CBC</li>
     *   <li>AES256CBC</li>
     *   <li>SM4CBC</li>
     * </ul>
     */
    public void setEncAlgorithm(int algo)
    {
        logger.debug("Enter setEncAlgorithm(int algo),hSignedAndEnvelopedData={},algo={}",Long.valueOf(hSignedAndEnvelopedData),Integer.valueOf(algo));
        // The value is forwarded without validation; the documented choices are the constants 1 to
        // 4 defined at the top of the class.
        setEncAlgorithm(this.hSignedAndEnvelopedData, algo);
        logger.debug("Leave setEncAlgorithm(int algo)");
    }

    /**
     * 设置是否嵌入content-info
     * @param value 生成ContentInfo
     */
    public void setUseContentInfo(boolean value)
    {
        logger.debug("Enter setUseContentInfo(boolean value),hSignedAndEnvelopedData={},value={}",Long.valueOf(hSignedAndEnvelopedData),Boolean.valueOf(value));
        // The boolean is converted to 1 or 0 for the native call.
        setUseContentInfo(this.hSignedAndEnvelopedData, value?1:0);
        logger.debug("Leave setUseContentInfo(boolean value)");
    }

    /**
     * 设置明文
     * @param clearText 要签名加密的明文
     */
    public void setClearText(byte[] clearText)
    {
        // Convenience overload covering the whole array; a null array fails with
        // NullPointerException on clearText.length.
        setClearText(clearText, 0, clearText.length);
    }

    /**
     * 设置明文
     * @param clearText 要签名加密的明文
     * @param offset 明文起始位置
     * @param count 明文中有效数据长度
     */
    public void setClearText(byte[] clearText, int offset, int count)
    {
        logger.debug("Enter setClearText(byte[] data,int offset,int length),hSignedAndEnvelopedData={},offset={},length={}",Long.valueOf(hSignedAndEnvelopedData),Integer.valueOf(offset),Integer.valueOf(count));
        // offset and count are passed to native code without Java-side bounds checks.
        setClearText(this.hSignedAndEnvelopedData, clearText, offset, count);
        logger.debug("Leave setClearText(byte[] data,int offset,int length)");
    }

    /**
     * 采用指定签名算法签名并加密，签名中包含签名者自身的证书。
     * @param signAlgo 采用的签名算法
     * @param signCert 签名证书
     * @return 加密后的pkcs7编码
     * @throws PkiException 签名加密失败的时候会抛出异常
     */
    public byte[] signAndEncrypt(int signAlgo, Certificate signCert) throws PkiException
    {
        // Defaults includeCertOption to INCLUDE_CERT_OPTION_SELF (2), so the signer's own
        // certificate is embedded in the output.
        return signAndEncrypt(signAlgo, signCert, INCLUDE_CERT_OPTION_SELF);
    }

    /**
     * 采用指定签名算法签名并加密。
     * @param signAlgo 采用的签名算法
     * @param signCert 签名证书
     * @param includeCertOption 签名中包含证书的方式，取值如下：
     * <ul>
     *    <li>INCLUDE_CERT_OPTION_NONE</li>
     *    <li>INCLUDE_CERT_OPTION_SELF</li>
     * </ul>
     * @return byte[]，加密后的pkcs7编码
     * @throws PkiException 签名加密失败的时候会抛出异常
     */
    public byte[] signAndEncrypt(int signAlgo, Certificate signCert, int includeCertOption) throws PkiException
    {
        logger.debug("Enter signAndEncrypt(int signAlgo,Certificate signCert,int includeCertOption),hSignedAndEnvelopedData={},signAlgo={},includeCertOption={}",
                Long.valueOf(hSignedAndEnvelopedData),Integer.valueOf(signAlgo),Integer.valueOf(includeCertOption));
        // This check runs before signCert.hCert is read, so a null certificate gives PkiException
        // instead of NullPointerException.
        if(null == signCert)
        {
            logger.debug("Leave signAndEncrypt(int signAlgo,Certificate signCert,int includeCertOption) fail,signCert is null");
            throw new PkiException("signCert is null");
        }
        signCert.log(logger);
        byte[] r = null;
        try
        {
            // As in decryptAndVerify, this dead throw lets PkiException raised by the native
            // method be caught below.
            if (false)
                throw (PkiException) null; // signAndEncrypt throws it from native code
            r = signAndEncrypt(this.hSignedAndEnvelopedData, signAlgo, signCert.hCert, includeCertOption);
        }
        catch (PkiException e)
        {
            logger.error("signAndEncrypt(int signAlgo,Certificate signCert,int includeCertOption) throw exception", e);
            // The error code has to be read in the catch block right after the failure, because it
            // is what decides whether the callback message replaces the exception.
            int err = Util.getLastError();
            // Only code -171 is replaced, and only when the sign callback implements
            // ErrorMessageProvider. All other failures rethrow the original exception.
            if (err == -171 && this.signHashObj instanceof ErrorMessageProvider)
            {
                String msg = ((ErrorMessageProvider)this.signHashObj).getErrorMessage();
                logger.error("errMsg:" + msg);
                logger.debug("Leave signAndEncrypt(int signAlgo,Certificate signCert,int includeCertOption)");
                throw new PkiException(msg);
            }
            logger.debug("Leave signAndEncrypt(int signAlgo,Certificate signCert,int includeCertOption)");
            throw e;
        }
        logger.debug("Leave signAndEncrypt(int signAlgo,Certificate signCert,int includeCertOption)");
        return r;
    }
}
