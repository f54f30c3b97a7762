/*
 * Encodes and decodes Base64 and Base64URL through a native library that the static block loads.
 * The static decode, encode and decodeToStream methods convert a whole input in one native call.
 * An instance instead wraps a native streaming context: construct it for one direction and flag
 * set, feed chunks through update, collect the leftover output with doFinal, then call free. The
 * flag constants are separate bits and may be ORed; for example BASE64URL | NOPADDING is 384,
 * which asks for unpadded URL-safe output.
 */
package net.belrerix.pki;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base64编码与解码对象
 * 
 */
public final class Base64 implements Freeable {

    /**
     * 编码、解码参数BASE64URL表示使用BASE64URL算法,该宏值可能和其他宏按位或使用,编码时生成不包含任何换行符的Base64URL字符串，Base64URL是Base64的另外一种形式，Base64中可能出现的字符+、/会被分别替换为-、_.
     */
    public static final int BASE64URL = 256;

    /**
     * 解码参数DECODE_STRICT表示使用DECODE_STRICT算法,该宏值可能和其他宏按位或使用,解码时使用严格模式，即标准Base64解码模式，此宏值应仅用于解码。
     */
    public static final int DECODE_STRICT = 2;

    /**
     * 编码参数ENCODE_NO_NL表示使用ENCODE_NO_NL算法,该宏值可能和其他宏按位或使用,编码时输出不包含换行符的Base64字符串，此宏值应仅用于编码。
     */
    public static final int ENCODE_NO_NL = 1;

    /**
     * 编码参数NOPADDING表示使用NOPADDING算法,该宏值可能和其他宏按位或使用,编码时生成不包含结尾处'='号的字符串，此宏值应仅用于编码。
     */
    public static final int NOPADDING = 128;

    private final Logger logger = LoggerFactory.getLogger(Base64.class);

    /**
     * Native context handle. A value of 0 means the context was never created or has already been
     * freed, and free relies on this to release it only once.
     */
    private long hBase64 = 0;

    static {
        // Runs on first use of the class, so the library is loaded before any native method here
        // is called.
        Util.loadNativeLibrary();
    }

    /**
     * 创建Base64对象
     * 
     * @param enc 是否编码，值true为编码，false为解码
     * @param flag 编码解码参数，支持的值请参见本类中的常量定义，也可以是多个宏按位或得到的值，若为0表示使用标准Base64算法
     * @throws PkiException 当创建时发生错误抛出此异常
     */
    public Base64(boolean enc, int flag) throws PkiException {
        logger.debug("Enter Base64(boolean enc,int flag),enc={},flag={}",
                enc ? "true" : "false", new Integer(flag));
        hBase64 = newBase64(enc, flag);
        // A 0 handle means the native side could not create a context. Throwing here guarantees
        // that no instance ever holds an unusable handle.
        if (hBase64 == 0) {
            logger.debug("Leave Base64(boolean enc,int flag),newBase64 return null");
            throw new PkiException("New Base64 Fail");
        }
        logger.debug("Leave Base64(boolean enc,int flag),hBase64={}", new Long(
                hBase64));
    }

    private static native byte[] base64(boolean enc, int flag, byte[] data,
            int offset, int len);

    private static native void freeBase64(long hBase64);

    private static native long newBase64(boolean enc, int flag);

    private static native byte[] doFinal(long hBase64);

    private static native byte[] update(long hBase64, byte[] data, int offset,
            int len);

    private static native long decodeToStream(int flag, long inBuffer);

    /**
     * 使用参数flag指定的算法把Base64字符串解码
     * 
     * @param flag 解码参数,支持的值请参见本类中的常量定义，也可以是多个宏按位或得到的值，若为0表示使用标准Base64算法
     * @param data Base64字符串
     * @return 函数执行成功返回解码结果，否则抛出异常
     * @throws PkiException 当执行过程中发生错误抛出此异常
     */
    public static byte[] decode(int flag, String data) throws PkiException {
        Logger logger = LoggerFactory.getLogger(Base64.class);
        logger.debug("Enter decode(int flag,String b64str),flag={}", new Integer(
                flag));
        byte[] resultData = null;
        try {
            // Only a null string or an unsupported charset reaches the catch. Non-ASCII characters
            // are not rejected here; getBytes replaces them, and the result goes on to the native
            // decoder.
            resultData = data.getBytes("ASCII");
        } catch (Exception e) {
            logger
                    .debug("Level decode(int flag,String b64str),fail，bad base64 string");
            throw new PkiException("Base64 Decode Fail");
        }
        resultData = base64(false, flag, resultData, 0, resultData.length);
        // The native decoder signals input it cannot decode by returning null, which is turned
        // into a PkiException.
        if (resultData == null) {
            logger.debug("Level decode(int flag,String b64str),fail");
            throw new PkiException("Base64 Decode Fail");
        }
        logger.debug("Level decode(int flag,String b64str)");
        return resultData;

    }

    /**
     * 使用参数flag指定的算法把Base64输入流解码
     * 
     * @param flag 解码参数,支持的值请参见本类中的常量定义，也可以是多个宏按位或得到的值，若为0表示使用标准Base64算法
     * @param inStream 要解码的Base64字符串输入流
     * @return 返回解码结果输入流
     * @throws IOException 当读输入流失败时抛出此异常
     * @throws PkiException 当执行解码过程中发生错误抛出此异常
     */
    @Deprecated
    public static InputStream decodeToStream(int flag, InputStream inStream)
            throws IOException, PkiException {
        // Reads the whole input stream into a native buffer before any decoding starts.
        MemoryInputStream in = new MemoryInputStream(inStream);
        long hResultBuffer = 0;
        try {
            // If the native call throws, hResultBuffer stays 0, and the finally block then
            // releases only the input buffer.
            hResultBuffer = decodeToStream(flag, in.buffer());
            return new MemoryInputStream(hResultBuffer);
        } finally {
            // Both native buffers are released whether decoding succeeds or fails. This happens
            // after the result stream has been built from hResultBuffer.
            if (hResultBuffer != 0) {
                Util.freeBuffer(hResultBuffer);
            }
            in.close();
        }

    }

    /**
     * 使用参数flag指定的算法对数据缓冲区data进行编码，返回结果字符串
     * 
     * @param flag 编码参数，支持的值请参见本类中的常量定义，也可以是多个宏按位或得到的值，若为0表示使用标准Base64算法
     * @param data 要编码的数据缓冲区
     * @return 返回Base64字符串结果
     * @throws PkiException 当执行编码过程中发生错误抛出此异常
     */
    public static String encode(int flag, byte[] data) throws PkiException {
        return encode(flag, data, 0, data.length);
    }

    /**
     * 使用参数flag指定的算法对数据缓冲区data（从下标offset开始，长度为len）进行编码，返回结果字符串
     * 
     * @param flag 编码参数，支持的值请参见本类中的常量定义，也可以是多个宏按位或得到的值，若为0表示使用标准Base64算法
     * @param data 要编码的数据缓冲区
     * @param offset 数据缓冲区中的起始位置
     * @param len 数据缓冲区中的数据长度
     * @return 返回Base64字符串结果
     * @throws PkiException 当执行编码过程中发生错误抛出此异常
     */
    public static String encode(int flag, byte[] data, int offset, int len)
            throws PkiException {
        Logger logger = LoggerFactory.getLogger(Base64.class);
        logger
                .debug(
                        "Enter encode(int flag,byte[] data,int offset,int length),flag={},offset={},length={}",
                        new Object[] { new Integer(flag), new Integer(offset),
                                new Integer(len) });
        byte[] result = base64(true, flag, data, offset, len);
        try {
            // If the native encoder returned null, the String constructor throws, and the catch
            // turns that into a PkiException.
            String strResult = new String(result, "ASCII");
            logger.debug("Level encode(int flag,byte[] data,int offset,int length)");
            return strResult;
        } catch (Exception e) {
            logger
                    .debug("Level encode(int flag,byte[] data,int offset,int length),fail");
            throw new PkiException("Base64 Encode Fail");
        }
    }

    /**
     * 处理Base64编码或解码的任何剩余数据
     * 
     * @return 返回剩余数据的编码或解码结果
     */
    public byte[] doFinal() {
        logger.debug("Enter doFinal(),hBase64={}", new Long(hBase64));
        byte[] result = doFinal(hBase64);
        logger.debug("Level doFinal()");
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
        if (hBase64 != 0) {
            logger.debug("hBase64={}", new Long(hBase64));
            freeBase64(hBase64);
            // Zeroing the handle makes repeated free calls harmless.
            hBase64 = 0;
        }
        logger.debug("Leave free()");
    }

    /**
     * 提供字节流用于编码或解码
     * 
     * @param data 提供的字节流
     * @return 返回编码或解码结果
     */
    public byte[] update(byte[] data) {
        return update(data, 0, data.length);
    }

    /**
     * 提供字节流用于编码或解码
     * 
     * @param data 提供的字节流
     * @param offset 字节流的起始位置
     * @param len 字节流的长度
     * @return 返回编码或解码结果
     */
    public byte[] update(byte[] data, int offset, int len) {
        logger
                .debug(
                        "Enter update(byte[] data,int offset,int length),hBase64={},offest={},length={}",
                        new Object[] { new Long(hBase64), new Integer(offset),
                                new Integer(len) });
        // Uses the context made by the constructor, so the direction and flags fixed there apply
        // to every chunk.
        byte[] result = update(hBase64, data, offset, len);
        logger.debug("Level update(byte[] data,int offset,int length)");
        return result;
    }

}
