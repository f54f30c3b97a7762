/*
 * Wraps a native cloud-key library behind a Java object that owns one native handle: newInstance
 * creates the handle, the instance methods pass it to each native call, and free releases it.
 * Login runs in steps: optionally setCloudKeyConfig, then getLoginSignTbs returns the bytes to
 * sign, the caller signs them elsewhere, and loginCloudKey submits that signature. The static
 * methods take no handle and cover logout, logging setup, and reading or clearing the last error
 * code and message. Strings cross the native boundary as UTF-8 bytes in both directions.
 */
package net.belrerix.pki.clouddevice;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import net.belrerix.pki.Freeable;

/**
 * YST云KEY接口
 */
public class YSTCloudDevice implements Freeable {

    /**
     * Charset name used for every String converted to or from native byte arrays; getBytes and new
     * String throw UnsupportedEncodingException only if the platform lacks it.
     */
    private static final String CHAR_SET = "utf8";

    public static final int CODE_SUCCESS = 1;

    /**
     * Log levels ordered by severity, from 1 for debug up to 5 for fatal.
     */
    public static final int LOG_LEVEL_DEBUG = 1;
    public static final int LOG_LEVEL_INFO = 2;
    public static final int LOG_LEVEL_WARN = 3;
    public static final int LOG_LEVEL_ERROR = 4;
    public static final int LOG_LEVEL_FATAL = 5;

    private static native long nativeYSTCreateCloudKeyHandle();

    private static native void nativeYSTFreeCloudKeyHandle(long handle);

    private static native byte[] nativeYSTLoginCloudKey(
            long handle, byte[] bPriKey);

    private static native int nativeYSTCheckOrgCertsExist(
            long handle, byte[] bPriKey);

    private static native byte[] nativeYSTGetLoginSignTbs(
            long handle, byte[] cert);

    private static native void nativeYSTLogoutCloudKey();

    private static native void nativeYSTCloudKeySetLog(int level, int size,
            byte[] logPath);

    private static native void nativeYSTSetCloudKeyConfig(long handle,
            byte[] configInfo);

    private static native byte[] nativeYSTGetLastErrorMsg();

    private static native int nativeYSTGetLastErrorCode();

    private static native void nativeYSTClearLastErrorCode();

    /**
     * Native handle owned by this object; zero marks it as released, which free checks before
     * calling the native release.
     */
    protected long mHandle;

    /**
     * Private, so instances come only from newInstance, which supplies the handle.
     */
    private YSTCloudDevice(long handle) {
        this.mHandle = handle;
    }

    /**
     * 清除YSTCloudKey API错误状态。
     */
    public static void clearLastErrorCode() {
        nativeYSTClearLastErrorCode();
    }

    /**
     * 获取最后一次YSTCloudKey API执行时的错误码。
     *
     * @return 错误码信息
     */
    public static int getLastErrorCode() {
        return nativeYSTGetLastErrorCode();
    }

    /**
     * <p>
     * 获取最后一次YSTCloudKey API执行时的错误信息描述。
     *
     * @return 错误信息
     * @throws UnsupportedEncodingException 当系统不支持 {@link YSTCloudDevice#CHAR_SET}
     *         形式的编码方式时抛出 (一般来说不会抛出)
     */
    public static String getLastErrorMsg() throws UnsupportedEncodingException {
        // Decodes the native message bytes as UTF-8; an empty array yields an empty string, while
        // a null array would make the String constructor throw NullPointerException.
        return new String(nativeYSTGetLastErrorMsg(), CHAR_SET);
    }

    /**
     * 登出云KEY设备
     */
    public static void logoutCloudKey() {
        // Takes no handle, so it does not act on a particular instance; mHandle is left untouched
        // and still needs free afterwards.
        nativeYSTLogoutCloudKey();
    }

    /**
     * 设置日志记录选项及日志记录级别
     *
     * @param options 日志记录选项
     * @param level 日志级别
     * @param logPath 日志所保存的路径，不能为空字符串
     * @throws UnsupportedEncodingException 当系统不支持 {@link YSTCloudDevice#CHAR_SET}
     *         形式的编码方式时抛出 (一般来说不会抛出)
     * @throws YSTCloudKeyException 如果日志保存路径为空
     */
    public static void setCloudKeyLog(int options, int level, String logPath)
            throws UnsupportedEncodingException, YSTCloudKeyException {
        // TextUtils.isEmpty treats both null and "" as empty, so either is rejected before any
        // native call; the two int arguments are passed through unchanged and in order.
        if (TextUtils.isEmpty(logPath)) {
            throw new YSTCloudKeyException("路径不能为空");
        } else {
            nativeYSTCloudKeySetLog(options, level, logPath.getBytes(CHAR_SET));
        }
    }

    /**
     * 创建云KEY接口句柄
     *
     * @return 云KEY接口对象
     */
    public static YSTCloudDevice newInstance() {
        // The returned handle is wrapped without a check; if it were zero, free would skip the
        // native release.
        long handle = nativeYSTCreateCloudKeyHandle();
        return new YSTCloudDevice(handle);
    }

    /**
     * {@inheritDoc}
     *
     * @see net.belrerix.pki.Freeable#free()
     */
    @Override
    public void free() {
        // Checking for zero and then zeroing makes a second free call a no-op, so the native
        // release runs at most once per handle.
        if (mHandle != 0) {
            nativeYSTFreeCloudKeyHandle(mHandle);
            mHandle = 0;
        }
    }

    /**
     * 获取待签名的登录原文
     *
     * @param bCertCode 登录证书编码
     * @return 待签名的登录原文
     * @throws Exception 如果证书为空
     */
    public byte[] getLoginSignTbs(byte[] bCertCode) throws Exception {
        // Only null is rejected here; an empty array is still forwarded to native code.
        if (bCertCode == null) {
            throw new Exception("证书编码不能为空");
        } else {
            return nativeYSTGetLoginSignTbs(mHandle, bCertCode);
        }
    }

    /**
     * 登录YSTKey
     *
     * @param bLoginSignTbsSignature 待签名原文进行数字签名后的数据
     * @return 登录返回的信息
     * @throws UnsupportedEncodingException 当系统不支持 {@link YSTCloudDevice#CHAR_SET}
     *         形式的编码方式时抛出 (一般来说不会抛出)
     * @throws Exception 如果签名数据为空
     */
    public String loginCloudKey(byte[] bLoginSignTbsSignature)
            throws Exception {
        if (bLoginSignTbsSignature == null) {
            throw new Exception("签名数据不能为空");
        } else {
            // The native reply is decoded as UTF-8 text; the signature passed in is meant to be
            // over the bytes getLoginSignTbs returned for this handle.
            return new String(nativeYSTLoginCloudKey(mHandle,
                    bLoginSignTbsSignature), CHAR_SET);
        }
    }

    /**
     * 设置云Key配置参数
     *
     * @param configInfo 配置信息
     * @throws UnsupportedEncodingException 当系统不支持 {@link YSTCloudDevice#CHAR_SET}
     *         形式的编码方式时抛出 (一般来说不会抛出)
     * @throws Exception 如果配置信息为空
     */
    public void setCloudKeyConfig(String configInfo)
            throws Exception {
        // Null and "" are both rejected; otherwise the text goes to native code as UTF-8 bytes for
        // this handle.
        if (TextUtils.isEmpty(configInfo)) {
            throw new Exception("配置不能为空");
        } else {
            nativeYSTSetCloudKeyConfig(mHandle,
                    configInfo.getBytes(CHAR_SET));
        }
    }
}
