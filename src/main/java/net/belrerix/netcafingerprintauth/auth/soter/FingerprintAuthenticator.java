/*
 * Runs a fingerprint-backed register or login against a server whose address, challenge and
 * algorithm come from a scanned QR code. Registration first generates the app secure key and then
 * the auth key through SOTER, with each key handed to its upload task, which keeps the key JSON
 * and signature. It then asks for a fingerprint and signs the QR challenge; login skips key
 * generation and goes straight to signing. After a successful signature, sendRequest builds a
 * RegisterRequest from the captured sign data, plus both keys when registering, and posts it on a
 * pool thread. isRegister, qrCode, callback and the task objects are instance state shared by
 * these asynchronous steps, so starting a second flow before the first ends overwrites them.
 */
package net.belrerix.netcafingerprintauth.auth.soter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tencent.soter.wrapper.SoterWrapperApi;
import com.tencent.soter.wrapper.wrap_callback.SoterProcessAuthenticationResult;
import com.tencent.soter.wrapper.wrap_callback.SoterProcessCallback;
import com.tencent.soter.wrapper.wrap_callback.SoterProcessKeyPreparationResult;
import com.tencent.soter.wrapper.wrap_callback.SoterProcessResultBase;
import com.tencent.soter.wrapper.wrap_fingerprint.SoterFingerprintCanceller;
import com.tencent.soter.wrapper.wrap_fingerprint.SoterFingerprintStateCallback;
import com.tencent.soter.wrapper.wrap_net.IWrapUploadSignature;
import com.tencent.soter.wrapper.wrap_task.AuthenticationParam;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.belrerix.netcafingerprintauth.callback.AuthListener;
import net.belrerix.netcafingerprintauth.auth.soter.task.AskKeyUploadTask;
import net.belrerix.netcafingerprintauth.auth.soter.task.AuthKeyUploadTask;
import net.belrerix.netcafingerprintauth.auth.soter.task.SignUploadTask;
import net.belrerix.netcafingerprintauth.util.NetworkChecker;
import net.belrerix.netcafingerprintauth.util.SignatureAlgorithms;
import net.belrerix.netcafingerprintauth.bean.QRCode;
import net.belrerix.netcafingerprintauth.bean.Response;
import net.belrerix.netcafingerprintauth.bean.register.RegisterRequest;
import net.belrerix.netcafingerprintauth.http.OkHttpManager;

/**
 * Callers pick startRegister or startLogin, and may call cancel while the fingerprint prompt is
 * up; every result, hint and progress message goes to the AuthListener passed to the start method.
 */
public class FingerprintAuthenticator implements net.belrerix.netcafingerprintauth.callback.FingerprintAuthenticator {
    private static final String TAG = "b";
    /**
     * Created fresh for each authorization and cleared on success or reset; cancel() only acts
     * while it is non-null.
     */
    private SoterFingerprintCanceller canceller;
    /**
     * Supplies the challenge (getN), the server base URL (getU) and the algorithm field (getA) for
     * the current flow.
     */
    private QRCode qrCode;
    private AuthListener callback;
    /**
     * Created per registration and passed to SOTER as the key upload hook; sendRequest later reads
     * the key it captured.
     */
    private AskKeyUploadTask askKeyTask;
    private AuthKeyUploadTask authKeyTask;
    private Context context;
    /**
     * Receives the signed challenge from SOTER; its sign data becomes the request data in
     * sendRequest.
     */
    private SignUploadTask signTask;
    OkHttpManager httpManager;
    /**
     * Selects the register or login endpoint and message text, and whether key params go into the
     * request.
     */
    private boolean isRegister = false;
    /**
     * Cached pool so the blocking HTTP post in sendRequest runs off the caller's thread.
     */
    ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * The context is kept for the SOTER authentication params and the network check; signTask must
     * exist before any flow because both start methods pass it to SOTER.
     */
    public FingerprintAuthenticator(Context context) {
        this.context = context;
        httpManager = new OkHttpManager();
        signTask = new SignUploadTask();
    }

    /**
     * Starts SOTER fingerprint authorization and signing of the QR challenge under the shared
     * scene; the signed data goes to the given upload hook and the outcome to resultCallback.
     */
    private void requestAuthorization(SoterProcessCallback<SoterProcessAuthenticationResult> resultCallback, IWrapUploadSignature signature) {
        if (null != canceller) {
            canceller = null;
        }
        // A new canceller per attempt, so cancel() targets the current prompt.
        canceller = new SoterFingerprintCanceller();
        SoterWrapperApi.requestAuthorizeAndSign(resultCallback, new AuthenticationParam.AuthenticationParamBuilder()
                .setScene(AuthConstants.scene)
                .setContext(context)
                .setFingerprintCanceller(canceller)
                .setPrefilledChallenge(qrCode.getN())
                .setIWrapUploadSignature(signature)
                .setSoterFingerprintStateCallback(new SoterFingerprintStateCallback() {
                    @Override
                    public void onStartAuthentication() {
                        // Tells the listener to show the prompt; the result handlers send
                        // onHint(false, "") once signing succeeds.
                        callback.onHint(true, "请将手指放于指纹传感器上认证");
                    }

                    @Override
                    public void onAuthenticationCancelled() {

                    }

                    @Override
                    public void onAuthenticationSucceed() {
                        // Clearing the canceller here makes a later cancel() do nothing once the
                        // finger is accepted.
                        canceller = null;
                        callback.onHint(true, "指纹认证成功");
                    }

                    @Override
                    public void onAuthenticationFailed() {

                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {

                    }

                    @Override
                    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                    }
                }).build());
    }

    /**
     * Drops the key tasks and canceller and replaces signTask and httpManager with fresh
     * instances, so the next attempt starts without the previous sign data; the login cancellation
     * path is its only caller.
     */
    private void reset() {
        if (null != askKeyTask) {
            askKeyTask = null;
        }
        if (null != authKeyTask) {
            authKeyTask = null;
        }
        if (null != signTask) {
            signTask = new SignUploadTask();
        }
        if (null != httpManager) {
            httpManager = new OkHttpManager();
        }
        if (null != canceller) {
            canceller = null;
        }
        isRegister = false;
    }

    /**
     * Builds the server request from signTask's sign data, adds both key params when registering,
     * and posts it asynchronously; each outcome, including exceptions, is reported through
     * callback.onResult.
     */
    private void sendRequest() {
        //发起校验请求
        final RegisterRequest request = new RegisterRequest();
        request.setType(0);
        if (isRegister) {
            // getKeyParam is null unless SOTER passed that task a key during prepareKeys.
            request.setAsk(askKeyTask.getKeyParam());
            request.setAuthkey(authKeyTask.getKeyParam());
        }
        // Sign data is only non-null after SOTER called setRequest on signTask, which the start
        // methods ensure by calling this only on a successful result; the algorithm OID is derived
        // from the QR code's algorithm field.
        signTask.getSignData().setTbs_signature_algo_oid(SignatureAlgorithms.algorithmOid(qrCode.getA()));
        request.setData(signTask.getSignData());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String url;
                    // The path is appended directly, so a base "X/" yields
                    // "X/cloudkeyserver/publickey/register" and the base must end with a slash.
                    if (isRegister) {
                        url = qrCode.getU() + "cloudkeyserver/publickey/register";
                    } else {
                        url = qrCode.getU() + "cloudkeyserver/publickey/login";
                    }
                    String success = (isRegister) ? "绑定手机成功" : "登录成功";
                    if (NetworkChecker.isNetworkAvailable(context)) {
                        // Synchronous post; the body is parsed into Response, status 0 counts as
                        // success and any other status reports the server's msg.
                        Response info = JSON.parseObject(httpManager.postJson(url, JSON.toJSONString(request)).body().string(), Response.class);
                        if (info.getResponseResult().getStatus() == 0) {
                            callback.onResult(true, success);
                        } else {
                            callback.onResult(false, info.getResponseResult().getMsg());
                        }
                    } else {
                        callback.onResult(false, "当前无网络，请检查网络连接");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Connection failures are recognised by their message prefix and replaced with
                    // register- or login-specific text; other exceptions pass their raw message,
                    // which may be null.
                    if (!TextUtils.isEmpty(e.getMessage()) && e.getMessage().toLowerCase().startsWith("failed to connect to")) {
                        String result = (isRegister) ? "绑定失败" : "登录失败";
                        callback.onResult(false, result + "，请检查网络状态");
                    } else {
                        callback.onResult(false, e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Generates the app secure key first and, only if that succeeds, the auth key for the scene;
     * resultCallback gets one success or the first failure message.
     */
    private void prepareKeys(final AuthResultCallback resultCallback) {
        //生成ak ask
        callback.onProgress(true, "正在产生密钥对");
        SoterWrapperApi.prepareAppSecureKey(new SoterProcessCallback<SoterProcessKeyPreparationResult>() {
            @Override
            public void onResult(@NonNull SoterProcessKeyPreparationResult result) {
                // errCode 0 means success; any other value skips auth key generation and reports
                // the error.
                if (result.errCode == 0) {
                    SoterWrapperApi.prepareAuthKey(
                            new SoterProcessCallback<SoterProcessKeyPreparationResult>() {
                                @Override
                                public void onResult(@NonNull SoterProcessKeyPreparationResult result) {
                                    if (result.errCode == 0) {
                                        resultCallback.onAuthResult(true, "密钥生成成功");
                                    } else {
                                        resultCallback.onAuthResult(false, result.errMsg);
                                    }
                                }
                            }, true, true, AuthConstants.scene, authKeyTask, null);
                } else {
                    resultCallback.onAuthResult(false, result.errMsg);
                }
            }
        }, true, askKeyTask);
    }

    /**
     * Registration chain is prepareKeys, then fingerprint signing, then sendRequest with keys;
     * fresh key tasks and isRegister are set before prepareKeys because it hands those tasks to
     * SOTER.
     */
    @Override
    public void startRegister(AuthListener listener, QRCode qrCode) {
        this.callback = listener;
        this.qrCode = qrCode;
        authKeyTask = new AuthKeyUploadTask();
        askKeyTask = new AskKeyUploadTask();
        isRegister = true;
        prepareKeys(new AuthResultCallback() {
            @Override
            public void onAuthResult(boolean success, String msg) {
                if (success) {
                    //请求授权并签名
                    requestAuthorization(new SoterProcessCallback<SoterProcessAuthenticationResult>() {
                        @Override
                        public void onResult(@NonNull SoterProcessAuthenticationResult result) {
                            if (result.isSuccess()) {
                                callback.onHint(false, "");
                                callback.onProgress(true, "正在绑定手机");
                                sendRequest();
                            } else {
                                // These codes remove the scene's auth key before asking the user
                                // to bind again; 25 and 24 are reported as too many failed
                                // attempts and as user cancellation.
                                if (result.errCode == 12
                                        || result.errCode == 11
                                        || result.errCode == 3
                                        || result.errCode == 30) {//4种密钥失效
                                    SoterWrapperApi.removeAuthKeyByScene(AuthConstants.scene);
                                    callback.onResult(false, "指纹失效，请重新绑定手机");
                                } else if (result.errCode == 25) {
                                    callback.onResult(false, "验证指纹失效次数较多，请稍后再试");
                                } else if (result.errCode == 24) {
                                    callback.onResult(false, "用户取消认证");
                                } else {
                                    callback.onResult(false, result.errMsg);
                                }
                            }
                        }
                    }, signTask);
                } else {
                    callback.onResult(false, msg);
                }
            }
        });
    }

    /**
     * Login relies on keys from an earlier registration, so it goes straight to fingerprint
     * signing; isRegister is cleared first so sendRequest targets the login endpoint without key
     * params.
     */
    @Override
    public void startLogin(AuthListener listener, QRCode qrCode) {
        isRegister = false;
        this.callback = listener;
        this.qrCode = qrCode;
        requestAuthorization(new SoterProcessCallback<SoterProcessAuthenticationResult>() {
            @Override
            public void onResult(@NonNull SoterProcessAuthenticationResult result) {
                if (result.isSuccess()) {
                    callback.onHint(false, "");
                    callback.onProgress(true, "正在登录");
                    sendRequest();
                } else {
                    // Unlike registration, codes 12 and 3 are reported as the phone not being
                    // bound while 11 and 30 report an invalid fingerprint; both branches remove
                    // the scene's auth key.
                    if (result.errCode == 12
                            || result.errCode == 3) {
                        SoterWrapperApi.removeAuthKeyByScene(AuthConstants.scene);
                        callback.onResult(false, "该手机未绑定，请使用绑定手机扫描或重绑手机");
                    } else if (result.errCode == 11
                            || result.errCode == 30) {
                        SoterWrapperApi.removeAuthKeyByScene(AuthConstants.scene);
                        callback.onResult(false, "指纹失效，请重新绑定手机");
                    } else if (result.errCode == 25) {
                        callback.onResult(false, "验证指纹失效次数较多，请稍后再试");
                    } else if (result.errCode == 24) {
                        callback.onResult(false, "用户取消认证");
                        // Only cancellation resets state here, after the listener has been told.
                        reset();
                    } else {
                        callback.onResult(false, result.errMsg);
                    }
                }
            }
        }, signTask);

    }

    /**
     * Asks SOTER to cancel the pending fingerprint prompt; does nothing when no prompt is pending
     * or it already succeeded.
     */
    @Override
    public void cancel() {
        if (null != canceller) {
            canceller.asyncCancelFingerprintAuthentication();
        }
    }

    /**
     * One-shot result signal used by prepareKeys to hand control back to startRegister.
     */
    private interface AuthResultCallback {
        void onAuthResult(boolean success, String msg);
    }
}
