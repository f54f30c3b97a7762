/*
 * Sends HTTP GET and POST requests through native code, turning the URL and each header string
 * into UTF-8 bytes first. get3 is get2 with no headers, and post2 forwards the body slice as
 * given. The timeout and the HTTPS certificate check flag are set through static natives, so they
 * are not tied to one instance. getStatus and getText read the status and response fields.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;

/**
 * HTTP访问工具类，不拥有可删除资源
 */
public final class HttpUtil {
    private final Logger logger = LoggerFactory.getLogger(HttpUtil.class);

    /**
     * These start at 0 and null; getText maps a null response to null instead of throwing.
     */
    private int status;
    private byte[] response;

    static {
        Util.loadNativeLibrary();
    }

    private static native void setHttpImplement(byte[] httpImplement);

    private native byte[] httpGet(byte[] url, byte[][] byteHeaders);

    private native byte[] httpPost(byte[] url, byte[][] byteHeaders,
                                   byte[] data, int offset, int length);

    /**
     * 设置HTTP/HTTPS通信超时
     * @param timeout 超时时间
     */
    public static native void setTimeout(int timeout);

    /**
     * 设置HTTPS校验服务端证书标志
     * @param flag HTTPS校验服务端证书标志
     */
    public static native void setHttpsVerifyFlag(int flag);

    /**
     * 获取当前请求的Http状态
     * @return 当前请求的Http状态
     */
    public int getStatus() {
        return status;
    }


    /**
     * 等同于get2(url,null)，参考 {@link #get2(String, String[])}
     * @param url 服务端地址
     * @return 服务端返回的二进制数据，当获取到的数据时非二进制数据时，可以通过 {@link #getText()} 获取文本形式
     * @throws PkiException 错误
     */
    public byte[] get3(String url) throws PkiException {
        // Passes null headers, so no header array is built.
        return get2(url, null);
    }


    /**
     * 发送GET请求
     * @param url 服务端地址
     * @param headers HTTP请求头
     * @return 服务端返回的二进制数据，当获取到的数据时非二进制数据时，可以通过 {@link #getText()} 获取文本形式
     * @throws PkiException 错误
     */
    public byte[] get2(String url, String[] headers) throws PkiException {
        logger.debug("Enter get(String url,String[] headers),url={}", url);

        byte[] byteUrl;
        // Stays null when headers is null, so the native call gets null, not an empty array.
        byte[][] byteHeaders = null;
        try {
            // UTF-8 is a charset every Java platform must support, so the catch below is not
            // expected to run; if it did, the error is wrapped in a PkiException.
            byteUrl = url.getBytes("UTF-8");
            if (headers != null) {
                int size = headers.length;
                byteHeaders = new byte[size][];
                for (int i = 0; i < size; i++) {
                    // Each header is encoded on its own and in order; a null element throws
                    // NullPointerException.
                    byteHeaders[i] = headers[i].getBytes("UTF-8");
                }
            }
        } catch (UnsupportedEncodingException e) {
            logger.error("utf-8 encode fail", e);
            logger.debug("Leave get(String url,String[] headers) fail");
            throw new PkiException("utf-8 encode fail", e);
        }

        byte[] result = httpGet(byteUrl, byteHeaders);

        logger.debug("Leave get(String url,String[] headers)");
        return result;
    }

    /**
     * 发送POST请求
     * @param url 服务端地址
     * @param headers HTTP请求头
     * @param data POST二进制数据
     * @param offset 二进制数据偏移
     * @param length 二进制数据长度
     * @return 服务端返回的二进制数据，当获取到的数据时非二进制数据时，可以通过 {@link #getText()} 获取文本形式
     * @throws PkiException 错误
     */
    public byte[] post2(String url, String[] headers, byte[] data, int offset,
                        int length) throws PkiException {
        logger.debug("Enter post(String url,String[] headers,byte[]data,int offset,int length),url={},offset={},length={}",
                new Object[]{url, new Integer(offset), new Integer(length)});

        byte[] byteUrl;
        byte[][] byteHeaders = null;
        try {
            // Same URL and header conversion as get2, including the null case for headers.
            byteUrl = url.getBytes("UTF-8");
            if (headers != null) {
                int size = headers.length;
                byteHeaders = new byte[size][];
                for (int i = 0; i < size; i++) {
                    byteHeaders[i] = headers[i].getBytes("UTF-8");
                }
            }
        } catch (UnsupportedEncodingException e) {
            logger.error("utf-8 encode fail", e);
            logger.debug("Leave post(String url,String[] headers,byte[]data,int offset,int length) fail");
            throw new PkiException("utf-8 encode fail", e);
        }

        // The body, offset and length go straight to the native call; the data is not copied or
        // encoded here.
        byte[] result = httpPost(byteUrl, byteHeaders, data, offset, length);

        logger.debug("Leave post(String url,String[] headers,byte[]data,int offset,int length) fail");
        return result;
    }

    /**
     * 返回文本形式
     * @return 文本形式
     * @throws PkiException 错误
     */
    public String getText() throws PkiException {
        try {
            // The stored response bytes are decoded as UTF-8 on every call.
            return response == null ? null : new String(response, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new PkiException("utf-8 encode fail", e);
        }
    }
}
