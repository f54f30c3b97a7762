/*
 * Builds a readable error text for a device index from three sources: the device's own error
 * first, then a shared message registry, and for device 71 the cloud client's last error, which
 * replaces the others. clearError resets the same three sources for one device.
 */
package net.belrerix.pki.crypto.android.util;

import android.text.TextUtils;

import net.belrerix.pki.clouddevice.YSTCloudDevice;
import net.belrerix.pki.crypto.android.err.ErrorMessageRegistry;
import net.belrerix.pki.crypto.android.err.InnerDeviceError;

/**
 * 操作设备或者签名验签过程中发生的常规错误
 */
public class DeviceErrorUtils {

    /**
     * 获取指定设备的最后一次错误信息，本友好错误信息不一定准确，应搭配异常对象查看
     * 
     * @param deviceIndex 设备索引
     * @return String 设备最后一次发生的错误信息，仅供参考
     */
    public static String getErrorMessage(int deviceIndex) {
        // Registry messages are one-shot: reading one also removes it, so a second call for the
        // same device no longer gets it.
        String errorMsg = InnerDeviceError.describeError(deviceIndex);
        // The registry is consulted only when the device's own description is null or empty.
        if (TextUtils.isEmpty(errorMsg)) {
            errorMsg = ErrorMessageRegistry.getInstance().getMessage(deviceIndex);
            ErrorMessageRegistry.getInstance().removeMessage(deviceIndex);
        }

        // 云设备错误码
        if (deviceIndex == 71) {
            try {
                int code = YSTCloudDevice.getLastErrorCode();
                // A cloud code of 1 counts as no error, so the message found earlier is kept.
                if (code != 1) {
                    errorMsg = YSTCloudDevice.getLastErrorMsg() + " 错误码:" + code;
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil2.logThrowable("ExtraErrorInfo", e);
            }
        }
        // Callers never get null: with no message from any source they get an empty string.
        return TextUtils.isEmpty(errorMsg) ? "" : errorMsg;
    }

    public static void clearError(int deviceId) {

        // 清除自有错误码
        InnerDeviceError.clear(deviceId);
        ErrorMessageRegistry.getInstance().removeMessage(deviceId);

        // Only device 71 touches the cloud client. A failure there is logged and swallowed, after
        // the local errors are already cleared.
        if (deviceId == 71) {
            // 清除云客户端自定义码
            try {
                YSTCloudDevice.clearLastErrorCode();
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil2.logThrowable("ExtraErrorInfo", e);
            }
        }

    }

}
