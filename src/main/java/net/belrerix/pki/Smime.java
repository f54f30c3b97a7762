/*
 * A Java wrapper around a native MIME entity handle. It can build entities, decode them from text,
 * bytes or streams, and encode them back. It also edits header fields, nests child entities and
 * signs, encrypts, verifies or decrypts entities. Nearly every public method logs, turns String
 * arguments into UTF-8 bytes, calls a private native method with the handle hSmime, and turns
 * returned bytes back into Strings, or null when the native side returns null. Operations that
 * yield a new entity (encrypt, sign, getSubEntity, newAttachment) wrap the new handle in a
 * separate Smime that frees it on its own free() or finalization. Static helpers encode and decode
 * quoted-printable text and header extension fields without needing an instance.
 */
package net.belrerix.pki;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Smime类
 */
public final class Smime implements Freeable {

    /**
     * Mime基本类型
     */
    public static final int MIME_TYPE_BASIC = 0;

    /**
     * Mime容器类型
     */
    public static final int MIME_TYPE_MULTIPART = 1;

    /**
     * Mime容器类型
     */
    public static final int MIME_TYPE_MESSAGE = 2;

    /**
     * Mime头对象扩展域编码类型 - Quoted-printable
     */
    public static final int MIME_HEADER_EXTS_ENCODE_Q = 1;

    /**
     * Mime头对象扩展域编码类型 - Base64
     */
    public static final int MIME_HEADER_EXTS_ENCODE_B = 2;

    static {
        // Loads the native library when the class initializes, before any native method below can
        // be reached.
        Util.loadNativeLibrary();
    }

    /**
     * Native handle of the wrapped MIME entity; 0 means none was created, decoding failed, or
     * free() has already released it.
     */
    private long hSmime = 0;
    /**
     * Set only through the private constructor; sign passes its detach flag here so that
     * isDetachedSign on the returned entity reports it. The public constructors leave it false.
     */
    private boolean isDetached = false;
    /**
     * Raw enveloped-data handle owned by this object; getEnvelopedData hands it off to a new
     * EnvelopedData and clears it, otherwise free() releases it.
     */
    private long hEnvelopedData = 0;
    /**
     * Raw signed-data handle owned by this object; getSignedData hands it off and clears it,
     * otherwise free() releases it.
     */
    private long hSignedData = 0;
    /**
     * EnvelopedData last passed to decrypt(EnvelopedData), held with an extra reference taken by
     * addRef; free() and the next such decrypt drop that reference.
     */
    private EnvelopedData envObj = null;

    /**
     * Per-instance logger; the static methods fetch their own logger for the same class because
     * they have no instance.
     */
    private final Logger logger = LoggerFactory.getLogger(Smime.class);

    /**
     * 创建一个新的Mime类（通常用于设置Mime对象头及子实体）
     * 
     * @param type Mime类型
     * @throws PkiException 新建Mime出错
     */
    public Smime(int type) throws PkiException {
        logger.debug("Enter Smime(int type),type={}", type);

        // type is expected to be one of the MIME_TYPE_* constants: 0 basic, 1 multipart, 2
        // message; a 0 handle from newMime is turned into an exception, so a constructed object
        // never holds 0 here.
        hSmime = newMime(type);
        if (hSmime == 0) {
            logger.debug("Leave Smime(int type),newMime=0");

            throw new PkiException("New Mime Fail");
        }

        logger.debug("Leave Smime(int type),hSmime={}", hSmime);
    }

    /**
     * Wraps a handle that the caller already checked against 0; the new object takes over freeing
     * it, and no check is repeated here.
     */
    private Smime(long hMime, boolean detached) {
        hSmime = hMime;
        isDetached = detached;
    }

    /**
     * 构造函数，从编码后的字符串流构造Mime对象
     * 
     * @param stream 编码后字符串流
     * @throws IOException 读取流失败
     * @throws PkiException 解码Mime出错
     */
    @Deprecated
    public Smime(InputStream stream) throws IOException, PkiException {
        // Reads the stream into a MemoryInputStream so the native decoder can work from its
        // buffer() handle rather than from Java bytes.
        MemoryInputStream memInput = new MemoryInputStream(stream);
        try {
            // If decoding fails the exception leaves hSmime at 0, so a later free() or
            // finalization skips freeMime.
            hSmime = decodeMimeFromBuffer(memInput.buffer());
            if (hSmime == 0) {
                logger.debug("Leave Smime(InputStream stream),decodeMimeFromBuffer fail");

                throw new PkiException("Decode Mime Fail");
            }
        } finally {
            // Runs whether decoding succeeds or throws, so the MemoryInputStream is closed on both
            // paths.
            memInput.close();
        }

        logger.debug("Leave Smime(InputStream stream),hSmime={}", hSmime);
    }

    /**
     * 构造函数，从编码后的字符串构造Mime对象
     * 
     * @param encodeData 编码后字符串
     * @throws PkiException 解码Mime出错
     */
    public Smime(String encodeData) throws PkiException {
        logger.debug("Enter Smime(String str),str={}", encodeData);

        byte[] data = null;
        try {
            // Every Java platform must support UTF-8, so the catch branch does not run in
            // practice; a null encodeData throws NullPointerException here instead.
            data = encodeData.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.debug("Leave Smime(String str),Bad str,not utf-8 encode", e);

            throw new PkiException("Bad str,not utf-8 encode");
        }
        // Decodes the whole UTF-8 byte form, from offset 0 for data.length bytes.
        hSmime = decodeMime(data, 0, data.length);
        if (hSmime == 0) {
            logger.debug("Leave Smime(String str),decodeMime fail");

            throw new PkiException("Decode Mime Fail");
        }

        logger.debug("Leave Smime(String str),hSmime={}", hSmime);
    }

    /**
     * 构造函数，从编码后的字节数组构造Mime对象
     * 
     * @param encodeData 编码后字节数组
     * @throws PkiException 解码Mime出错
     */
    public Smime(byte[] encodeData) throws PkiException {
        // A null array fails on .length with NullPointerException before the decoding constructor
        // runs.
        this(encodeData, 0, encodeData.length);
    }

    /**
     * 构造函数，从编码后的字节数组构造Mime对象
     * 
     * @param encodeData 编码后字节数组
     * @param offset 偏移地址
     * @param dataLen 字节长度
     * @throws PkiException 解码Mime出错
     */
    public Smime(byte[] encodeData, int offset, int dataLen) throws PkiException {
        logger.debug("Enter Smime(byte[] data,int offset,int length),offset={},length={}", offset, dataLen);

        // offset and dataLen are handed to native decodeMime unchecked; for example offset 4 and
        // dataLen 10 decode bytes 4 to 13 of encodeData.
        hSmime = decodeMime(encodeData, offset, dataLen);
        if (hSmime == 0) {
            logger.debug("Leave Smime(byte[] data,int offset,int length),decodeMime fail");

            throw new PkiException("Decode Mime Fail");
        }

        logger.debug("Leave Smime(byte[] data,int offset,int length),hSmime={}", hSmime);
    }

    /**
     * Native bindings: the first long is a MIME handle, and strings cross as UTF-8 byte arrays.
     * Each public wrapper below checks results for 0 or null before use.
     */
    private static native void addHeader(long hMime, int pos, byte[] header);

    private static native void addHeader(long hMime, int pos, byte[] name, byte[] value, byte[][] params);

    private static native void addSubEntity(long hParentMime, long hSubMime);

    /**
     * Returns a new MIME handle or 0 on failure; the public constructors turn 0 into PkiException.
     */
    private static native long decodeMime(byte[] buf, int offset, int len);

    private static native long decodeMimeFromBuffer(long hBuffer);

    /**
     * 静态方法，解码Mime头对象中的扩展域
     * 
     * @param encodeData 编码后字符串
     * @return 解码后字节数组
     * @throws PkiException 解码Mime头对象扩展域出错
     */
    public static byte[] decodeMimeHeaderExts(String encodeData) throws PkiException {
        // Static, so it fetches a logger instead of using the instance field.
        Logger logger = LoggerFactory.getLogger(Smime.class);
        logger.debug("Enter decodeMimeHeaderExts(String str),str={}", encodeData);

        byte[] data = null;
        try {
            data = encodeData.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new PkiException("Bad str,not utf-8 encode");
        }
        // Calls the private byte[] overload; overload resolution picks it because the argument is
        // byte[], not String.
        byte[] decodeData = decodeMimeHeaderExts(data);

        logger.debug("Leave decodeMimeHeaderExts(String str)");

        return decodeData;
    }

    private static native byte[] decodeMimeHeaderExts(byte[] encodeData);

    /**
     * 静态方法，根据编码后字符串获取Mime头对象扩展域的Charset
     * 
     * @param encodeData 编码后字符串
     * @return Mime头对象扩展域的Charset
     * @throws PkiException 获取Mime头对象扩展域的Charset出错
     */
    public static String decodeMimeHeaderExtsCharset(String encodeData) throws PkiException {
        Logger logger = LoggerFactory.getLogger(Smime.class);
        logger.debug("Enter decodeMimeHeaderExtsCharset(String str),str={}", encodeData);

        byte[] data = null;
        try {
            data = encodeData.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new PkiException("Bad str,not utf-8 encode");
        }
        // Gets the charset name as bytes; a null result would fail in the String constructor below
        // with NullPointerException.
        byte[] dataCharset = decodeMimeHeaderExtsCharset(data);
        try {
            // The charset name comes back as bytes and is read as UTF-8 text.
            String decodeCharset = new String(dataCharset, "UTF-8");

            logger.debug("Leave decodeMimeHeaderExtsCharset(String str),return {}", decodeCharset);

            return decodeCharset;
        } catch (UnsupportedEncodingException e) {
            throw new PkiException("Bad charset,not utf-8 encode");
        }
    }

    private static native byte[] decodeMimeHeaderExtsCharset(byte[] encodeData);

    /**
     * 静态方法，根据编码后字符串获取Mime头对象扩展域的编码方式
     * 
     * @param encodeData 编码后字符串
     * @return 编码方式
     * @throws PkiException 获取Mime头对象扩展域的编码方式出错
     */
    public static int decodeMimeHeaderExtsEncode(String encodeData) throws PkiException {
        Logger logger = LoggerFactory.getLogger(Smime.class);
        logger.debug("Enter decodeMimeHeaderExtsEncode(String str),str={}", encodeData);

        byte[] data = null;
        try {
            data = encodeData.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new PkiException("Bad str,not utf-8 encode");
        }
        // The int is returned exactly as the native code produces it; MIME_HEADER_EXTS_ENCODE_Q
        // (1) and MIME_HEADER_EXTS_ENCODE_B (2) are the encoding values this class names.
        int encode = decodeMimeHeaderExtsEncode(data);

        logger.debug("Enter decodeMimeHeaderExtsEncode(String str),return {}", encode);

        return encode;
    }

    private static native int decodeMimeHeaderExtsEncode(byte[] encodeData);

    /**
     * 静态方法，解码采用Quoted-printable编码方式编码后的字符串
     * 
     * @param encodeData 编码后的字符串
     * @return 解码后字节数组
     * @throws PkiException 解码Quoted-printable出错
     */
    public static byte[] decodeQuotedPrintable(String encodeData) throws PkiException {
        Logger logger = LoggerFactory.getLogger(Smime.class);
        logger.debug("Enter decodeQuotedPrintable(String str),str={}", encodeData);

        byte[] data = null;
        try {
            data = encodeData.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new PkiException("Bad str,not utf-8 encode");
        }
        // Returns the decoded raw bytes without applying any charset; callers turn them into text
        // themselves.
        byte[] decodeData = decodeQuotedPrintable(data);

        logger.debug("Leave decodeQuotedPrintable(String str)");

        return decodeData;
    }

    private static native byte[] decodeQuotedPrintable(byte[] encodeData);

    /**
     * Unlike most bindings, decrypt, isSign, verify and verifyBySignedDataHandle are instance
     * natives, so the native side also receives this object.
     */
    private native byte[] decrypt(long hSmime, long hEnvelopedData);

    private native byte[] decrypt(long hSmime, long hDevice, long hCert);

    private static native void deleteHeader(long hMime, int pos);

    private static native byte[] encode(long hMime);

    /**
     * 静态方法，编码Mime头对象中的扩展域
     * 
     * @param charset 扩展域的Charset
     * @param originEncode 扩展域的编码方式
     * @param originData 原始字节数组
     * @return 编码后字符串
     * @throws PkiException 编码Mime头对象扩展域出错
     */
    public static String encodeMimeHeaderExts(String charset, int originEncode, byte[] originData) throws PkiException {
        // Example: a 12-byte originData is encoded as offset 0 and dataLen 12; a null array throws
        // NullPointerException here.
        return encodeMimeHeaderExts(charset, originEncode, originData, 0, originData.length);
    }

    /**
     * 静态方法，编码Mime头对象中的扩展域
     * 
     * @param charset 扩展域的Charset
     * @param originEncode 扩展域的编码方式
     * @param originData 原始字节数组
     * @param offset 偏移地址
     * @param dataLen 字节长度
     * @return 编码后字符串
     * @throws PkiException 编码Mime头对象扩展域出错
     */
    public static String encodeMimeHeaderExts(String charset, int originEncode, byte[] originData, int offset, int dataLen) throws PkiException {
        Logger logger = LoggerFactory.getLogger(Smime.class);
        logger.debug("Enter encodeMimeHeaderExts(String charset, int encode, byte[] buf, int offset, int len),charset={},encode={},offset={},len={}",
                     new Object[]{charset,
                                  originEncode,
                                  offset,
                                  dataLen});

        byte[] encodeCharset = null;
        try {
            // charset must be non-null; a null value throws NullPointerException rather than
            // PkiException.
            encodeCharset = charset.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new PkiException("Bad charset,not utf-8 encode");
        }

        // originEncode is passed through unchanged and is meant to be MIME_HEADER_EXTS_ENCODE_Q or
        // MIME_HEADER_EXTS_ENCODE_B; the result bytes are read back as UTF-8 text below.
        byte[] encodeDataBytes = encodeMimeHeaderExts(encodeCharset, originEncode, originData, offset, dataLen);

        try {
            String encodeData = new String(encodeDataBytes, "UTF-8");

            logger.debug("Leave encodeMimeHeaderExts(String charset, int encode, byte[] buf, int offset, int len),return {}",
                         encodeData);

            return encodeData;
        } catch (UnsupportedEncodingException e) {
            throw new PkiException("Bad encodeData,not utf-8 encode");
        }
    }

    private static native byte[] encodeMimeHeaderExts(byte[] charset, int originEncode, byte[] originData, int offset, int dataLen);

    /**
     * 静态方法，将字节数组采用Quoted-printable编码方式编码
     * 
     * @param originData 原始数据
     * @return 编码后字符串
     * @throws PkiException 编码Quoted-printable出错
     */
    public static String encodeQuotedPrintable(byte[] originData) throws PkiException {
        // Covers the whole array: a 10-byte input becomes offset 0 and dataLen 10.
        return encodeQuotedPrintable(originData, 0, originData.length);
    }

    /**
     * 静态方法，将字节数组采用Quoted-printable编码方式编码
     * 
     * @param originData 原始数据
     * @param offset 偏移地址
     * @param dataLen 字节长度
     * @return 编码后字符串
     * @throws PkiException 编码Quoted-printable出错
     */
    public static String encodeQuotedPrintable(byte[] originData, int offset, int dataLen) throws PkiException {
        Logger logger = LoggerFactory.getLogger(Smime.class);
        logger.debug("Enter encodeQuotedPrintable(byte[] buf, int offset, int len),offset={},len={}", offset, dataLen);

        // The native encoder returns bytes, which are then read as UTF-8 text; offset and dataLen
        // are not range-checked on the Java side.
        byte[] encodeDataBytes = encodeQuotedPrintableToByteArray(originData, offset, dataLen);

        try {
            String encodeData = new String(encodeDataBytes, "UTF-8");

            logger.debug("Leave encodeQuotedPrintable(byte[] buf, int offset, int len),return {}", encodeData);

            return encodeData;
        } catch (UnsupportedEncodingException e) {
            throw new PkiException("Bad encodeData,not utf-8 encode");
        }
    }

    private static native byte[] encodeQuotedPrintableToByteArray(byte[] originData, int offset, int dataLen);

    private static native long encodeToBuffer(long hMime);

    private static native long encrypt(long hMime, long hEnvelopedData);

    private static native void freeMime(long hMime);

    private static native byte[] getBody(long hMime);

    private static native long getBodyToBuffer(long hMime);

    private static native byte[] getBoundary(long hMime);

    private static native byte[] getHeaderName(long hMime, int pos);

    private static native byte[][] getHeaderParam(long hMime, int pos);

    private static native int getHeaderCount(long hMime);

    private static native byte[] getHeaderValue(long hMime, int pos);

    private static native byte[][] getHeaderString(long hMime);

    private static native long[] getSubEntity(long hMime);

    private static native int getType(long hMime);

    private static native boolean isEncrypt(long hMime);

    private native boolean isSign(long hMime);

    private static native long newAttachment(int isBinary, byte[] contentType, byte[] charset, byte[] fileName, byte[] fileContent, int offset, int fileLen);

    private static native long newAttachmentFromBuffer(int isBinary, byte[] contentType, byte[] charset, byte[] fileName, long hBuffer);

    private static native long newMime(int type);

    private static native void setBody(long hMime, byte[] val);

    private static native void setBodyFromBuffer(long hMime, long hBuffer);

    /**
     * Name kept as it stands; called only from setBoundary.
     */
    private static native void SetBoundary(long hMime, byte[] val);

    /**
     * The native side returns a new handle for the signed entity, or 0 on failure; this entity's
     * own handle stays owned here.
     */
    private static native long sign(long hMime, long hSignedData, boolean isDetached);

    private native byte[] verify(long hMime, long hCert);

    private native byte[] verifyBySignedDataHandle(long hMime, long hSignedData);

    /**
     * 添加一个工作在头部段中的域，如head.addHeader(pos, "Content-Type:
     * text/plain");
     * 
     * @param pos 新增域在头部域列表中的位置（此位置在新增之前）
     * @param header 要添加到头部域列表中的新域
     * @throws PkiException 添加Mime头对象域出错
     */
    public void addHeader(int pos, String header) throws PkiException {
        logger.debug("Enter addHeader(int pos, String header),hSmime={},pos={},header={}", new Object[]{hSmime, pos, header});

        byte[] data = null;
        try {
            data = header.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new PkiException("Bad header,not utf-8 encode");
        }
        // pos is passed through unchanged; the String-only overload uses Integer.MAX_VALUE here,
        // and how far-off positions are placed is left to the native side.
        addHeader(hSmime, pos, data);

        logger.debug("Leave addHeader(int pos, String header)");

        return;
    }

    /**
     * 添加一个工作在头部段中的域，如head.addHeader(pos, "Content-Type",
     * "text/plain");
     * 
     * @param pos 新增域在头部域列表中的位置（此位置在新增之前）
     * @param name 要添加到头部域列表中的新域的名称
     * @param value 要添加到头部域列表中的新域的值
     * @throws PkiException 添加Mime头对象域出错
     */
    public void addHeader(int pos, String name, String value) throws PkiException {
        // Delegates with param null, so the native call below receives a null parameter array.
        addHeader(pos, name, value, null);
    }

    /**
     * 添加一个工作在头部段中的域，如head.addHeader(pos, "Content-Type",
     * "text/plain");
     * 
     * @param pos 新增域在头部域列表中的位置（此位置在新增之前）
     * @param name 要添加到头部域列表中的新域的名称
     * @param value 要添加到头部域列表中的新域的值
     * @param param 要添加到头部域列表中的新域的参数
     * @throws PkiException 添加Mime头对象域出错
     */
    public void addHeader(int pos, String name, String value, String[] param) throws PkiException {
        // The parameter branch logs the count and then each parameter on its own line.
        if (param != null) {
            logger.debug("Enter addHeader(int pos,String name,String value,String[] param),hSmime={},pos={},name={},value={},paramCount={}",
                         new Object[]{hSmime,
                                      pos,
                                      name,
                                      param.length});

            for (int i = 0; i < param.length; i++) {
                logger.debug("param {}:{}", i, param[i]);
            }
        } else {
            logger.debug("Enter addHeader(int pos,String name,String value,String[] param),hSmime={},pos={},name={},value={},param=null",
                         new Object[]{hSmime,
                                      pos,
                                      name,
                                      value});
        }

        byte[] bname = null;
        try {
            bname = name.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new PkiException("Bad name,not utf-8 encode");
        }

        byte[] bvalue = null;
        try {
            bvalue = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new PkiException("Bad value,not utf-8 encode");
        }

        if (param != null) {
            // Each parameter is converted to UTF-8 in order, so bparam[i] corresponds to param[i].
            byte[][] bparam = new byte[param.length][];
            for (int i = 0; i < param.length; ++i) {
                try {
                    bparam[i] = param[i].getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new PkiException("Bad param,not utf-8 encode");
                }
            }
            addHeader(hSmime, pos, bname, bvalue, bparam);
        } else {
            // Without parameters a null array is sent instead of an empty one.
            addHeader(hSmime, pos, bname, bvalue, null);
        }

        logger.debug("Leave addHeader(int pos,String name,String value,String[] param)");

        return;
    }

    /**
     * 添加一个工作在头部段中的域，如head.addHeader("Content-Type:
     * text/plain");
     * 
     * @param header 要添加到头部域列表中的新域
     * @throws PkiException 添加Mime头对象域出错
     */
    public void addHeader(String header) throws PkiException {
        // Uses Integer.MAX_VALUE as the position, a number no header list reaches, for an add
        // without a chosen index.
        addHeader(Integer.MAX_VALUE, header);
    }

    /**
     * 添加一个工作在头部段中的域，如head.addHeader("Content-Type",
     * "text/plain");
     * 
     * @param name 要添加到头部域列表中的新域的名称
     * @param value 要添加到头部域列表中的新域的值
     * @throws PkiException 添加Mime头对象域出错
     */
    public void addHeader(String name, String value) throws PkiException {
        // Trace: addHeader("Content-Type", "text/plain") goes to addHeader(MAX_VALUE, name,
        // value), then to the four-argument form with null params, then to native addHeader.
        addHeader(Integer.MAX_VALUE, name, value);
    }

    /**
     * 添加一个工作在头部段中的域，如head.addHeader("Content-Type",
     * "text/plain");
     * 
     * @param name 要添加到头部域列表中的新域的名称
     * @param value 要添加到头部域列表中的新域的值
     * @param param 要添加到头部域列表中的新域的参数
     * @throws PkiException 添加Mime头对象域出错
     */
    public void addHeader(String name, String value, String[] param) throws PkiException {
        // Same as the two-argument form, but the parameter strings go along to the native call.
        addHeader(Integer.MAX_VALUE, name, value, param);
    }

    /**
     * 添加一个子Mime对象到Mime对象中
     * 
     * @param subEntity 子Mime对象
     */
    public void addSubEntity(Smime subEntity) {
        logger.debug("Enter addSubEntity(Smime subMime),hSmime={},subMime={}", hSmime, subEntity.hSmime);

        // Only the raw child handle is passed; subEntity stays a separate wrapper that still frees
        // its own handle on free() or finalization.
        addSubEntity(hSmime, subEntity.hSmime);

        logger.debug("Leave addSubEntity(Smime subMime)");

        return;
    }

    /**
     * 解密Mime
     * 
     * @param alternatePrivateKeyOut （输入）解密Mime的证书对象
     * @return 解密Mime后字节数组
     */
    public byte[] decrypt(Certificate alternatePrivateKeyOut) {
        // Resolves to decrypt(Device, Certificate) with a null device, so the native call gets
        // device handle 0.
        return decrypt(null, alternatePrivateKeyOut);
    }

    /**
     * 解密Mime
     * 
     * @param device （输入）解密Mime的硬件对象
     * @return 解密Mime后字节数组
     */
    public byte[] decrypt(Device device) {
        // With a null certificate the native call gets certificate handle 0; example
        // decrypt(device) becomes native decrypt(hSmime, device.hDevice, 0).
        return decrypt(device, null);
    }

    /**
     * 解密Mime
     * 
     * @param device （输入）解密Mime的硬件对象
     * @param alternatePrivateKeyOut （输入）解密Mime的证书对象
     * @return 解密Mime后字节数组
     */
    public byte[] decrypt(Device device, Certificate alternatePrivateKeyOut) {
        logger.debug("Enter decrypt(Device device, Certificate cert),hSmime={}", hSmime);

        if (device != null) {
            device.log(logger, true);
        }
        if (alternatePrivateKeyOut != null) {
            alternatePrivateKeyOut.log(logger);
        }
        // Null arguments become handle 0, which tells the native side that this input is absent.
        byte[] decodeData = decrypt(hSmime, device != null ? device.hDevice : 0, alternatePrivateKeyOut != null ? alternatePrivateKeyOut.hCert : 0);

        logger.debug("Leave decrypt(Device device, Certificate cert)");

        return decodeData;
    }

    /**
     * 解密加密封装包
     * 
     * @param envelopedData （输入）加密封装包
     * @return 解密加密封装包后的明文数据字节数组
     */
    public byte[] decrypt(EnvelopedData envelopedData) {
        logger.debug("Enter decrypt(EnvelopedData envelopedData),hSmime={}", hSmime);

        // envelopedData must be non-null; its handle is used directly by the native decrypt.
        byte[] decodeData = decrypt(hSmime, envelopedData.hEnvelopedData);

        // Drops the reference held for an EnvelopedData kept by an earlier decrypt before storing
        // the new one, so only one is held at a time.
        if (envObj != null) {
            envObj.free();
        }

        // Takes an extra reference so the object stays usable while stored in envObj after the
        // caller frees its own copy; this runs whatever the decrypt result.
        envelopedData.addRef();
        envObj = envelopedData;

        logger.debug("Leave decrypt(EnvelopedData envelopedData)");

        return decodeData;
    }

    /**
     * 删除头部段中的域
     * 
     * @param pos 要删除域在头部段中的位置
     */
    public void deleteHeader(int pos) {
        logger.debug("Enter deleteHeader(int index),hSmime={},index={}", hSmime, pos);

        deleteHeader(hSmime, pos);

        logger.debug("Leave deleteHeader(int index)");

        return;
    }

    /**
     * 编码Mime为字节数组
     * 
     * @return 编码后字节数组
     */
    public byte[] encode() {
        logger.debug("Enter encode(),hSmime={}", hSmime);

        // Returns what native encode gives, possibly null, without conversion.
        byte[] encodeData = encode(hSmime);

        logger.debug("Leave encode()");

        return encodeData;
    }

    /**
     * 编码Mime为字符串
     * 
     * @return 编码后字符串
     * @throws PkiException 编码Mime为字符串出错
     */
    public String encodeString() throws PkiException {
        logger.debug("Enter encodeString(),hSmime={}", hSmime);

        // Reuses encode(); a null byte array from it would make the String constructor throw
        // NullPointerException.
        byte[] buf = encode();
        try {
            String encodeData = new String(buf, "UTF-8");

            logger.debug("Leave encodeString(),return {}", encodeData);

            return encodeData;
        } catch (UnsupportedEncodingException e) {
            throw new PkiException("Bad encode,not utf-8 encode");
        }
    }

    /**
     * 编码Mime为字符串流
     * 
     * @return 编码后字符串流
     * @throws PkiException 编码Mime为字符串流出错
     */
    @Deprecated
    public InputStream encodeToStream() throws PkiException {
        logger.debug("Enter encodeToStream(),hSmime={}", hSmime);

        // A 0 buffer handle means the native encoder failed.
        long hBuffer = encodeToBuffer(hSmime);
        if (hBuffer == 0) {
            throw new PkiException("encodeToBuffer fail");
        }

        try {
            // The stream is built from the native buffer handle; any construction error is
            // rethrown as PkiException.
            return new MemoryInputStream(hBuffer);
        } catch (Exception e) {
            throw new PkiException("encodeToStream fail");
        } finally {
            // Frees the native buffer after the stream has been built from it and before the
            // stream reaches the caller, and also when construction throws.
            Util.freeBuffer(hBuffer);
        }
    }

    /**
     * 加密Mime对象
     * 
     * @param envelopedData （输入）加密封装包
     * @return 加密后的Mime对象
     */
    public Smime encrypt(EnvelopedData envelopedData) {
        logger.debug("Enter encrypt(EnvelopedData envelopedData),hSmime={},envelopedData={}",
                     hSmime,
                     envelopedData.hEnvelopedData);

        // envelopedData must be non-null. A 0 handle from the native side means failure, and null
        // is returned instead of a wrapper.
        long hMime = encrypt(hSmime, envelopedData.hEnvelopedData);
        if (hMime == 0) {
            logger.debug("Leave encrypt(EnvelopedData envelopedData),return null");

            return null;
        }
        // The encrypted entity is a new wrapper with its own handle; isDetached stays false
        // because only sign sets it.
        Smime mime = new Smime(hMime, false);

        logger.debug("Leave encrypt(EnvelopedData envelopedData),return {}", hMime);

        return mime;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Locks this object while free() runs; free() zeroes each handle after releasing it,
            // so a second call does nothing.
            synchronized (this) {
                free();
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * 释放本对象申请的内存资源
     */
    @Override
    public void free() {
        logger.debug("Enter free()");

        // Each resource is released and its field reset to 0 or null, which makes repeated free()
        // calls harmless.
        if (hSmime != 0) {
            logger.debug("hSmime={}", hSmime);

            freeMime(hSmime);
            hSmime = 0;
        }
        // Releases the reference taken in decrypt(EnvelopedData), not the caller's own reference.
        if (envObj != null) {
            envObj.free();
            envObj = null;
        }
        // Only a handle not yet handed off by getEnvelopedData is still nonzero here.
        if (hEnvelopedData != 0) {
            EnvelopedData.freeEnvelopedData(hEnvelopedData);
            hEnvelopedData = 0;
        }
        if (hSignedData != 0) {
            SignedData.freeSignedData(hSignedData);
            hSignedData = 0;
        }

        logger.debug("Leave free()");

        return;
    }

    /**
     * 获取Mime内容
     * 
     * @return Mime内容
     * @throws PkiException 获取Mime内容出错
     */
    public String getBody() throws PkiException {
        logger.debug("Enter getBody(),hSmime={}", hSmime);

        // A null body from the native side is returned as null instead of throwing.
        byte[] body = getBody(hSmime);
        if (body == null) {
            logger.debug("Leave getBody(),return null");

            return null;
        }

        try {
            String bodyStr = new String(body, "UTF-8");

            logger.debug("Leave getBody(),return {}", bodyStr);

            return bodyStr;
        } catch (UnsupportedEncodingException e) {
            throw new PkiException("Bad body,not utf-8 encode");
        }
    }

    /**
     * 获取Mime内容
     * 
     * @return Mime内容字符串流
     * @throws PkiException 获取Mime内容出错
     */
    @Deprecated
    public InputStream getBodyToStream() throws PkiException {
        logger.debug("Enter getBodyToStream(),hSmime={}", hSmime);

        // Same buffer pattern as encodeToStream: 0 means failure, and the buffer is freed in the
        // finally block after the stream is built.
        long hBuffer = getBodyToBuffer(hSmime);
        if (hBuffer == 0) {
            throw new PkiException("getBodyToBuffer fail");
        }

        try {
            return new MemoryInputStream(hBuffer);
        } catch (Exception e) {
            throw new PkiException("getBodyToStream fail");
        } finally {
            Util.freeBuffer(hBuffer);
        }
    }

    /**
     * 获取Mime的boundary参数
     * 
     * @return Mime的boundary参数
     * @throws PkiException 获取Mime的boundary参数出错
     */
    public String getBoundary() throws PkiException {
        logger.debug("Enter getBoundary(),hSmime={}", hSmime);

        byte[] boundary = getBoundary(hSmime);
        if (null == boundary) {
            logger.debug("Leave getBoundary(),return null");

            return null;
        }

        try {
            String boundStr = new String(boundary, "UTF-8");

            logger.debug("Leave getBoundary(),return {}", boundStr);

            return boundStr;
        } catch (UnsupportedEncodingException e) {
            throw new PkiException("Bad boundary,not utf-8 encode");
        }
    }

    /**
     * 获取Mime对象所封装的数字信封对象
     * 
     * @return 数字信封对象
     */
    public EnvelopedData getEnvelopedData() {
        logger.debug("Enter getEnvelopedData(),hSmime={}", hSmime);

        // Returns the same stored object with one more reference, so every caller must free what
        // it gets back once.
        if (envObj != null) {
            // 将数字信封对象引用计数加1
            envObj.addRef();

            logger.debug("Leave getEnvelopedData(),return {}", envObj.hEnvelopedData);

            return envObj;
        }

        // Falls back to a raw handle only when no EnvelopedData object is stored.
        if (hEnvelopedData != 0) {
            try {
                EnvelopedData envelopedData = new EnvelopedData(hEnvelopedData);

                logger.debug("Leave getEnvelopedData(),return {}", hEnvelopedData);

                // Cleared only after the wrapper was built, so ownership moves to the returned
                // object and free() no longer releases it; if construction throws, the handle
                // stays here and null is returned.
                hEnvelopedData = 0;

                return envelopedData;
            } catch (Exception e) {
                logger.error("catch getEnvelopedData() exception", e);
            }
        }

        logger.debug("Leave getEnvelopedData(),return null");

        return null;
    }

    /**
     * 得到头部域的条数
     * 
     * @return 头部域的条数
     */
    public int getHeaderCount() {
        logger.debug("Enter getHeaderCount(),hSmime={}", hSmime);

        int count = getHeaderCount(hSmime);

        logger.debug("Leave getHeaderCount(),return {}", count);

        return count;
    }

    /**
     * 获取头部域中的指定域的名称
     * 
     * @param pos 要获取的头部域位置
     * @return 指定域的名称
     * @throws PkiException 获取Mime头对象域名称出错
     */
    public String getHeaderName(int pos) throws PkiException {
        logger.debug("Enter getHeaderName(int index),hSmime={},index={}", hSmime, pos);

        byte[] name = getHeaderName(hSmime, pos);
        if (name == null) {
            logger.debug("Leave getHeaderName(int index),return null");

            return null;
        }

        try {
            String nameStr = new String(name, "UTF-8");

            logger.debug("Leave getHeaderName(int index),return {}", nameStr);

            return nameStr;
        } catch (UnsupportedEncodingException e) {
            throw new PkiException("Bad name,not utf-8 encode");
        }
    }

    /**
     * 获取头部域中的指定域的参数列表
     * 
     * @param pos 要获取的头部域位置
     * @return 指定域的参数列表
     * @throws PkiException 获取Mime头对象域参数出错
     */
    public String[] getHeaderParam(int pos) throws PkiException {
        logger.debug("Enter getHeaderParam(int index),hSmime={},index={}", hSmime, pos);

        byte[][] param = getHeaderParam(hSmime, pos);
        if (param == null) {
            logger.debug("Leave getHeaderParam(int index),return null");

            return null;
        }

        String[] paramStr = new String[param.length];
        for (int i = 0; i < param.length; ++i) {
            try {
                paramStr[i] = new String(param[i], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new PkiException("Bad header param,not utf-8 encode");
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Leave getHeaderParam(int index)");

            for (int i = 0; i < paramStr.length; i++) {
                logger.debug("param {}:{}", i, paramStr[i]);
            }
        }

        return paramStr;
    }

    /**
     * 获取所有头部字符串
     * 
     * @return 所有头部字符串
     * @throws PkiException 获取Mime头对象字符串出错
     */
    public String[] getHeaderString() throws PkiException {
        logger.debug("Enter getHeaderString(),hSmime={}", hSmime);

        byte[][] headerBytes = getHeaderString(hSmime);
        if (null == headerBytes) {
            logger.debug("Leave getHeaderString(),return null");

            return null;
        }

        String[] headerString = new String[headerBytes.length];
        for (int i = 0; i < headerBytes.length; i++) {
            try {
                headerString[i] = new String(headerBytes[i], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new PkiException("Bad header,not utf-8 encode");
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Leave getHeaderString()");

            for (int i = 0; i < headerString.length; i++) {
                logger.debug("header {}:{}", i, headerString[i]);
            }
        }

        return headerString;
    }

    /**
     * 获取头部域中的指定域的值
     * 
     * @param pos 要获取的头部域位置
     * @return 指定域的值
     * @throws PkiException 获取Mime头对象域值出错
     */
    public String getHeaderValue(int pos) throws PkiException {
        logger.debug("Enter getHeaderValue(int index),hSmime={},index={}", hSmime, pos);

        byte[] value = getHeaderValue(hSmime, pos);
        if (value == null) {
            logger.debug("Leave getHeaderValue(int index),return null");

            return null;
        }

        try {
            String valueStr = new String(value, "UTF-8");

            logger.debug("Leave getHeaderValue(int index),return {}", valueStr);

            return valueStr;
        } catch (UnsupportedEncodingException e) {
            throw new PkiException("Bad value,not utf-8 encode");
        }
    }

    /**
     * 获取Mime对象所封装的数字签名对象
     * 
     * @return 数字签名对象
     */
    public SignedData getSignedData() {
        logger.debug("Enter getSignedData(),hSmime={}", hSmime);

        // Same hand-off as getEnvelopedData: a nonzero handle is wrapped once, and later calls
        // return null.
        if (hSignedData != 0) {
            try {
                SignedData signedData = new SignedData(hSignedData);

                logger.debug("Leave getSignedData(),return {}", hSignedData);

                // The returned SignedData now owns the handle, so free() here skips it.
                hSignedData = 0;

                return signedData;
            } catch (Exception e) {
                logger.error("catch getSignedData() exception", e);
            }
        }

        logger.debug("Leave getSignedData(),return null");

        return null;
    }

    /**
     * 获取该Mime对象下的所有子Mime
     * 
     * @return 该Mime对象下的所有子Mime
     * @throws PkiException 获取该Mime对象下的所有子Mime出错
     */
    public Smime[] getSubEntity() throws PkiException {
        logger.debug("Enter getSubEntity(),hSmime={}", hSmime);

        // A null array from the native side is returned as null, not as an empty array.
        long[] mimePointArray = getSubEntity(hSmime);

        if (null == mimePointArray) {
            logger.debug("Leave getSubEntity(),return null");

            return null;
        }

        Smime[] smimeArray = new Smime[mimePointArray.length];
        try {
            for (int i = 0; i < smimeArray.length; ++i) {
                // Each child gets its own wrapper, which frees that handle on its free() or
                // finalization, independently of this parent.
                smimeArray[i] = new Smime(mimePointArray[i], false);
            }
        } catch (Exception e) {
            // On failure every handle from the native array is passed to freeMime before
            // PkiException is thrown.
            for (int i = 0; i < smimeArray.length; ++i) {
                freeMime(mimePointArray[i]);
            }
            throw new PkiException("new Smime fail");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Leave getSubEntity()");

            for (int i = 0; i < mimePointArray.length; i++) {
                logger.debug("subMime {}:{}", i, mimePointArray[i]);
            }
        }

        return smimeArray;
    }

    /**
     * 获取Mime类型
     * 
     * @return Mime类型
     */
    public int getType() {
        logger.debug("Enter getType(),hSmime={}", hSmime);

        int type = getType(hSmime);

        logger.debug("Leave getType(),return {}", type);

        return type;
    }

    /**
     * 是否为Mime签名刮离签名
     * 
     * @return Mime签名刮离签名标记
     */
    public boolean isDetachedSign() {
        logger.debug("Enter isDetachedSign(),hSmime={}", hSmime);

        logger.debug("Leave isDetachedSign(),return {}", isDetached);

        // Only reports the flag stored at construction; it does not inspect the native entity.
        return isDetached;
    }

    /**
     * Mime对象是否为加密Mime
     * 
     * @return 是否为加密Mime对象标记
     */
    public boolean isEncrypt() {
        logger.debug("Enter isEncrypt(),hSmime={}", hSmime);

        boolean isEnc = isEncrypt(hSmime);

        logger.debug("Leave isEncrypt(),return {}", isEnc);

        return isEnc;
    }

    /**
     * Mime对象是否为签名Mime
     * 
     * @return 是否为签名Mime对象标记
     */
    public boolean isSign() {
        logger.debug("Enter isSign(),hSmime={}", hSmime);

        boolean isSign = isSign(hSmime);

        logger.debug("Leave getSubEntity(),return {}", isSign);

        return isSign;
    }

    /**
     * 设置Mime内容
     * 
     * @param body Mime内容字符串流
     * @throws IOException 读取流失败
     * @throws PkiException 设置Mime内容出错
     */
    @Deprecated
    public void setBody(InputStream body) throws IOException, PkiException {
        logger.debug("Enter setBody(InputStream stream),hSmime={}", hSmime);

        // The stream is read into a MemoryInputStream first so the native side can take the body
        // from its buffer handle; close runs in the finally block either way.
        MemoryInputStream memInput = new MemoryInputStream(body);
        try {
            setBodyFromBuffer(hSmime, memInput.buffer());

            logger.debug("Leave setBody(InputStream stream)");
        } finally {
            memInput.close();
        }
    }

    /**
     * 设置Mime内容
     * 
     * @param body Mime内容
     * @throws PkiException 设置Mime内容出错
     */
    public void setBody(String body) throws PkiException {
        logger.debug("Enter setBody(String body),hSmime={},body={}", hSmime, body);

        byte[] data = null;
        try {
            data = body.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new PkiException("Bad body,not utf-8 encode");
        }
        // Sends the UTF-8 body bytes; a null body throws NullPointerException before this call.
        setBody(hSmime, data);

        logger.debug("Leave setBody(String body)");

        return;
    }

    /**
     * 设置Mime的boundary参数
     * 
     * @param boundary Mime的boundary参数
     * @throws PkiException 设置Mime的boundary参数出错
     */
    public void setBoundary(String boundary) throws PkiException {
        logger.debug("Enter setBoundary(String boundary),hSmime={},boundary={}", hSmime, boundary);

        byte[] bIdentifier = null;
        try {
            bIdentifier = boundary.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new PkiException("Bad boundary,not utf-8 encode");
        }
        // A null boundary throws NullPointerException during the UTF-8 conversion before reaching
        // the native setter.
        SetBoundary(hSmime, bIdentifier);

        logger.debug("Leave setBoundary(String boundary)");

        return;
    }

    /**
     * 签名Mime
     * 
     * @param signedData （输入）签名对象
     * @param detach （输入）true表示刮离签名,false表示附带签名
     * @return 已签名的Mime对象
     */
    public Smime sign(SignedData signedData, boolean detach) {
        logger.debug("Enter sign(SignedData signedData, boolean detached),hSmime={},signedData={},detached={}",
                     new Object[]{hSmime,
                                  signedData.hSignedData,
                                  detach});

        // detach is passed to the native signer and also stored in the returned wrapper; a 0
        // result yields null rather than an exception.
        long hSignedMime = sign(hSmime, signedData.hSignedData, detach);
        if (hSignedMime == 0) {
            logger.debug("Leave sign(SignedData signedData, boolean detached),return null");

            return null;
        }
        // The signed entity owns a new handle and must be freed separately from this one.
        Smime signedSmime = new Smime(hSignedMime, detach);

        logger.debug("Leave sign(SignedData signedData, boolean detached),return {}", hSignedMime);

        return signedSmime;
    }

    /**
     * 验证签名，从Mime对象中得出数据内容
     * 
     * @return Mime中封装的明文
     */
    public byte[] verify() {
        // The cast chooses verify(Certificate) over verify(SignedData), which would otherwise both
        // accept null; the native call then gets certificate handle 0.
        return verify((Certificate) null);
    }

    /**
     * 验证签名，从Mime对象中得出数据内容
     * 
     * @param alternateCertOut 替代数字签名证书
     * @return Mime中封装的明文
     */
    public byte[] verify(Certificate alternateCertOut) {
        logger.debug("Enter verify(Certificate cert),hSmime={}", hSmime);

        if (alternateCertOut != null) {
            alternateCertOut.log(logger);
        }
        // A null certificate becomes handle 0; the plaintext comes back as bytes from the native
        // verify.
        byte[] data = verify(hSmime, alternateCertOut != null ? alternateCertOut.hCert : 0);

        logger.debug("Leave verify(Certificate cert)");

        return data;
    }

    /**
     * 验证签名，从Mime对象中得出数据内容
     * 
     * @param signedData 数字签名对象
     * @return Mime中封装的明文
     */
    public byte[] verify(SignedData signedData) {
        logger.debug("Enter verify(SignedData signedData),hSmime={}", hSmime);

        // signedData must be non-null, since its handle is read directly.
        byte[] data = verifyBySignedDataHandle(hSmime, signedData.hSignedData);

        logger.debug("Leave verify(SignedData signedData)");

        return data;
    }

    /**
     * 静态方法，创建一个MIME对象，用于封装一个文件
     * 
     * @param isBinary 是否为二进制内容
     * @param inputPath 文件名
     * @return MIME对象，失败时返回null
     */
    public static Smime newAttachment(boolean isBinary, String contentType, String charset, String inputPath) {
        Logger logger = LoggerFactory.getLogger(Smime.class);
        try {
            logger.debug("Enter newAttachment(boolean isBinary,String contentType,String charset,String fileName),isBinary={},contentType={},charset={},fileName={}",
                         new Object[]{isBinary,
                                      contentType,
                                      charset,
                                      inputPath});

            // Sends the path bytes with null content, offset 0 and length 0, so the native side
            // gets only the file name to work from; null contentType or charset go through as
            // null.
            long hSmime = newAttachment(isBinary ? 1 : 0,
                                        contentType != null ? contentType.getBytes("UTF-8") : null,
                                        charset != null ? charset.getBytes("UTF-8") : null,
                                        inputPath.getBytes("UTF-8"),
                                        null,
                                        0,
                                        0);
            // A 0 handle returns null here without the leave log line.
            if (hSmime == 0) {
                return null;
            }

            Smime smime = new Smime(hSmime, false);

            logger.debug("Leave newAttachment(boolean isBinary,String contentType,String charset,String fileName),return {}", hSmime);

            return smime;
        } catch (Exception e) {
            // Any exception, including NullPointerException from a null inputPath, is logged and
            // turns into a null return.
            logger.debug("newAttachment catch exception", e);
        }

        logger.debug("Leave newAttachment(boolean isBinary,String contentType,String charset,String fileName),return null");

        return null;
    }

    /**
     * 新建一个MIME对象，用于封装一个文件
     * 
     * @param inputPath 文件名
     * @return MIME对象，失败时返回null
     */
    public static Smime newAttachment(String contentType, String charset, String inputPath) {
        // Delegates with isBinary false, which reaches the native side as 0.
        return newAttachment(false, contentType, charset, inputPath);
    }

    /**
     * 新建一个MIME对象，用于封装一个文件
     * 
     * @param inputStream 文件数据流
     * @return MIME对象，失败时返回null
     */
    public static Smime newAttachment(String contentType, String charset, String fileName, InputStream inputStream) {
        // Delegates to the stream variant with isBinary false.
        return newAttachment(false, contentType, charset, fileName, inputStream);
    }

    /**
     * 新建一个MIME对象，用于封装一个文件
     * 
     * @param isBinary 是否为二进制内容
     * @param inputStream 文件数据流
     * @return MIME对象，失败时返回null
     */
    @Deprecated
    public static Smime newAttachment(boolean isBinary, String contentType, String charset, String fileName, InputStream inputStream) {
        Logger logger = LoggerFactory.getLogger(Smime.class);
        MemoryInputStream memInput = null;
        try {
            logger.debug("Enter newAttachment(boolean isBinary,String contentType,String charset,String fileName,Inpustream stream),isBinary={},contentType={},charset={},fileName={}",
                         new Object[]{isBinary,
                                      contentType,
                                      charset,
                                      fileName});

            byte[] bcontentType = contentType != null ? contentType.getBytes("UTF-8") : null;
            byte[] bcharset = charset != null ? charset.getBytes("UTF-8") : null;
            byte[] bfileName = fileName.getBytes("UTF-8");

            // Reads the whole stream into a native buffer before creating the attachment; a null
            // fileName has already thrown, which is caught and yields null.
            memInput = new MemoryInputStream(inputStream);
            long hSmime = newAttachmentFromBuffer(isBinary ? 1 : 0, bcontentType, bcharset, bfileName, memInput.buffer());
            if (hSmime == 0) {
                logger.debug("Leave newAttachment(boolean isBinary,String contentType,String charset,String fileName,Inpustream stream),return null");

                return null;
            }

            Smime smime = new Smime(hSmime, false);

            logger.debug("Leave newAttachment(boolean isBinary,String contentType,String charset,String fileName,Inpustream stream),return {}", hSmime);

            return smime;
        } catch (Exception e) {
            logger.debug("newAttachment catch exception", e);
        } finally {
            // Closes the buffer stream on every path once it exists; errors from close are ignored
            // so they cannot replace the result.
            if (null != memInput) {
                try {
                    memInput.close();
                } catch (Exception e) {
                }
            }
        }

        logger.debug("Leave newAttachment(boolean isBinary,String contentType,String charset,String fileName,Inpustream stream),return null");

        return null;
    }

    /**
     * 新建一个MIME对象，用于封装一个文件
     * 
     * @param fileContent 文件数据
     * @return MIME对象，失败时返回null
     */
    public static Smime newAttachment(String contentType, String charset, String fileName, byte[] fileContent) {
        // fileContent.length is read before the try block in the target method, so a null array
        // throws NullPointerException to the caller instead of returning null.
        return newAttachment(false, contentType, charset, fileName, fileContent, 0, fileContent.length);
    }

    /**
     * 新建一个MIME对象，用于封装一个文件
     * 
     * @param fileContent 文件数据
     * @param offset 偏移地址
     * @param len 数据长度
     * @return MIME对象，失败时返回null
     */
    public static Smime newAttachment(String contentType, String charset, String fileName, byte[] fileContent, int offset, int len) {
        return newAttachment(false, contentType, charset, fileName, fileContent, offset, len);
    }

    /**
     * 新建一个MIME对象，用于封装一个文件
     * 
     * @param isBinary 是否为二进制内容
     * @param fileContent 文件数据
     * @return MIME对象，失败时返回null
     */
    public static Smime newAttachment(boolean isBinary, String contentType, String charset, String fileName, byte[] fileContent) {
        // Example: a 200-byte fileContent becomes offset 0 and len 200; isBinary true reaches the
        // native side as 1.
        return newAttachment(isBinary, contentType, charset, fileName, fileContent, 0, fileContent.length);
    }

    /**
     * 新建一个MIME对象，用于封装一个文件
     * 
     * @param isBinary 是否为二进制内容
     * @param fileContent 文件数据
     * @param offset 偏移地址
     * @param len 数据长度
     * @return MIME对象，失败时返回null
     */
    public static Smime newAttachment(boolean isBinary, String contentType, String charset, String fileName, byte[] fileContent, int offset, int len) {
        Logger logger = LoggerFactory.getLogger(Smime.class);
        try {
            logger.debug("Enter newAttachment(boolean isBinary,String contentType,String charset,String fileName,byte[] fileContent,int offset,int fileLen),isBinary={},contentType={},charset={},fileName={},offset={},fileLen={}",
                         new Object[]{isBinary,
                                      contentType,
                                      charset,
                                      fileName,
                                      offset,
                                      len});

            byte[] bcontentType = contentType != null ? contentType.getBytes("UTF-8") : null;
            byte[] bcharset = charset != null ? charset.getBytes("UTF-8") : null;
            byte[] bfileName = fileName.getBytes("UTF-8");

            // The Java side does not check offset and len against the array; a 0 handle yields
            // null, while an exception is logged and also yields null.
            long hSmime = newAttachment(isBinary ? 1 : 0, bcontentType, bcharset, bfileName, fileContent, offset, len);
            if (hSmime == 0) {
                logger.debug("Leave newAttachment(boolean isBinary,String contentType,String charset,String fileName,byte[] fileContent,int offset,int fileLen),return null");

                return null;
            }

            Smime smime = new Smime(hSmime, false);

            logger.debug("Leave newAttachment(boolean isBinary,String contentType,String charset,String fileName,byte[] fileContent,int offset,int fileLen),return {}",
                         hSmime);

            return smime;
        } catch (Exception e) {
            logger.debug("newAttachment catch exception", e);
        }

        logger.debug("Leave newAttachment(boolean isBinary,String contentType,String charset,String fileName,byte[] fileContent,int offset,int fileLen),return null");

        return null;
    }
}
