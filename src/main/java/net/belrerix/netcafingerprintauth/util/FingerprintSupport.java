/*
 * Static helpers for fingerprint setup. checkFingerprintAvailable tests the platform prerequisites
 * in a fixed order and reports the first one missing as an exception message. initSoter starts
 * SOTER initialization with the scene from AuthConstants and delivers the outcome to the given
 * callback.
 */
package net.belrerix.netcafingerprintauth.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.tencent.soter.wrapper.SoterWrapperApi;
import com.tencent.soter.wrapper.wrap_callback.SoterProcessCallback;
import com.tencent.soter.wrapper.wrap_callback.SoterProcessNoExtResult;
import com.tencent.soter.wrapper.wrap_task.InitializeParam;

import net.belrerix.netcafingerprintauth.auth.soter.AuthConstants;

public class FingerprintSupport {

    /**
     * 检查指纹认证硬件和功能是否可用
     */
    public static boolean checkFingerprintAvailable(Context context) throws Exception {
        //API23以下不支持指纹识别功能，必须大于/等于Android 23(6.0)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new Exception("当前系统版本不支持指纹认证功能");
        }
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Always true after the version check above; this block holds the API 23
        // FingerprintManager calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            try {
                // Checks run in order: hardware, then enrolled fingerprints, then a secure lock
                // screen. A device lacking several of these gets only the first message.
                if (!fingerprintManager.isHardwareDetected()) {
                    throw new Exception("当前设备不支持指纹认证功能");
                }
                //录入的指纹信息为空
                if (!fingerprintManager.hasEnrolledFingerprints()) {
                    throw new Exception("当前设备没有录入指纹信息");
                }
                //A secure lock screen must be set up to enable the fingerprint sensor
                if (!keyguardManager.isKeyguardSecure()) {
                    throw new Exception("当前设备没有设置锁屏密码");
                }
            } catch (Exception e) {
                // Every failure, including any other exception raised by these calls, is logged
                // and rethrown as a plain Exception carrying only its message.
                e.printStackTrace();
                throw new Exception(e.getMessage());
            }
        }
        // Returns true only when every check passed; failure is never signalled by false.
        return true;
    }

    /**
     * 初始化SOTER
     */
    public static boolean initSoter(Context context, SoterProcessCallback<SoterProcessNoExtResult> callback) {
        // The outcome arrives through callback, not through this method's return value.
        SoterWrapperApi.init(context, callback, new InitializeParam.InitializeParamBuilder()
                .setScenes(AuthConstants.scene)
                .build());
        // Always true, whatever the initialization outcome.
        return true;
    }
}
