// Stand-in for Tencent SOTER (not served): SOTER is unavailable here, so the app takes its own platform-fingerprint path.
package com.tencent.soter.wrapper;

import android.content.Context;

import com.tencent.soter.wrapper.wrap_callback.SoterProcessAuthenticationResult;
import com.tencent.soter.wrapper.wrap_callback.SoterProcessCallback;
import com.tencent.soter.wrapper.wrap_callback.SoterProcessKeyPreparationResult;
import com.tencent.soter.wrapper.wrap_callback.SoterProcessNoExtResult;
import com.tencent.soter.wrapper.wrap_net.IWrapUploadKeyNet;
import com.tencent.soter.wrapper.wrap_task.AuthenticationParam;
import com.tencent.soter.wrapper.wrap_task.InitializeParam;

public class SoterWrapperApi {
    /** SOTER's own codes: the device does not support SOTER; a call made before a successful init. */
    public static final int ERR_SOTER_NOT_SUPPORTED = 2;
    public static final int ERR_NOT_INIT_WRAPPER = 14;

    public static void init(Context context, SoterProcessCallback<SoterProcessNoExtResult> callback, InitializeParam param) {
        if (callback != null) {
            callback.onResult(new SoterProcessNoExtResult(ERR_SOTER_NOT_SUPPORTED, "SOTER is not supported on this device"));
        }
    }

    public static void prepareAppSecureKey(SoterProcessCallback<SoterProcessKeyPreparationResult> callback,
                                           boolean isAutoDeleteIfAlreadyExists, IWrapUploadKeyNet appSecureKeyNetWrapper) {
        callback.onResult(new SoterProcessKeyPreparationResult(ERR_NOT_INIT_WRAPPER, "SOTER is not initialized"));
    }

    public static void prepareAuthKey(SoterProcessCallback<SoterProcessKeyPreparationResult> callback,
                                      boolean isAutoDeleteIfAlreadyExists, boolean isAutoPrepareASKWhenNotFound, int scene,
                                      IWrapUploadKeyNet authKeyNetWrapper, IWrapUploadKeyNet appSecureKeyNetWrapper) {
        callback.onResult(new SoterProcessKeyPreparationResult(ERR_NOT_INIT_WRAPPER, "SOTER is not initialized"));
    }

    public static void requestAuthorizeAndSign(SoterProcessCallback<SoterProcessAuthenticationResult> callback, AuthenticationParam param) {
        callback.onResult(new SoterProcessAuthenticationResult(ERR_NOT_INIT_WRAPPER, "SOTER is not initialized"));
    }

    public static boolean removeAuthKeyByScene(int scene) {
        return false;
    }
}
