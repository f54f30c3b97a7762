/*
 * Runs a QR code login or decryption against the server named in the scanned JSON. startQrLogin
 * parses the payload and asks the caller's CryptoService to sign the random value. The signature
 * goes to qrCodeLogin on a new thread, which ends a type 1 login. Type 2 then polls getEncryptData
 * about once a second until ciphertext arrives or the server-given time runs out, decrypts it
 * through CryptoService and uploads the plain text. Each reported outcome goes through
 * notifyResult, which stops polling, closes the loading dialog and calls ResultCallback on the UI
 * thread. The fields hold one login's state, and each startQrLogin overwrites them.
 */
package net.belrerix.loginsdk.login;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import net.belrerix.loginsdk.dialog.LoadingDialogHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 二维码参数：JSON格式
 * {
 * q: 随机数,
 * j: 任务ID,
 * u: 认证接口地址,
 * t: 二维码类型：0=无效码 1=扫码登录 2=扫码解密
 * }
 * 获取密文返回 10021 时按 decryptExpireTime 继续轮询。
 */
public class QrLoginClient implements LoginClient {

    /**
     * Copied from the payload's t field: 1 logs in, and 2 also fetches and decrypts ciphertext; it
     * is passed back unchanged in every result callback.
     */
    private int loginType = 0;
    /**
     * Polling deadline in seconds, reset to 0 before polling so that the first 10021 response sets
     * it.
     */
    private int expireSeconds = 0;
    private String verifyId;
    private String serverUrl;
    private String qrContent;

    private CryptoService cryptoService;
    private ResultCallback resultCallback;
    private Dialog progressDialog;

    /**
     * Weak so a pending login does not keep the activity alive; once the activity is collected,
     * notifyResult drops the result.
     */
    private WeakReference<Activity> activityRef;

    private Timer pollTimer;
    /**
     * Set just before the first poll; elapsed time is measured from here, not from each retry.
     */
    private long pollStartMillis;

    private String readResponse(BufferedReader reader) throws IOException {
        String line;
        StringBuffer buffer = new StringBuffer("");

        // Lines are joined without separators, so line breaks in the body are lost.
        while ((line = reader.readLine()) != null) {
            buffer.append(line);
        }
        System.out.println("响应数据：" + buffer);

        System.out.println("request complete");
        reader.close();
        return buffer.toString();
    }

    private HttpURLConnection openConnection(String urlStr) throws IOException {
        System.out.println("request begin");
        System.out.println("请求地址：" + urlStr);
        URL url = new URL(urlStr);

        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
        // Connecting and reading each time out after 15 seconds, and the failure surfaces as an
        // IOException.
        httpConn.setConnectTimeout(15000);
        httpConn.setReadTimeout(15000);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);

        httpConn.setRequestMethod("POST");
        httpConn.setUseCaches(false);
        httpConn.setInstanceFollowRedirects(true);
        httpConn.setRequestProperty("Content-Type", "application/json");

        httpConn.connect();
        return httpConn;
    }

    private void schedulePoll() {
        if (pollTimer == null) {
            pollTimer = new Timer();
        }

        // Schedules a one-shot task one second later on the shared timer thread. The task polls
        // synchronously, and the next task is scheduled only after its response, so polls never
        // overlap. With a decryptExpireTime of 60, tasks keep coming until more than 60 whole
        // seconds have passed since pollStartMillis.
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                int secondsElapsed = (int) ((now - pollStartMillis) / 1000);
                if (secondsElapsed > expireSeconds) {
                    notifyResult(activityRef.get(), resultCallback, 0, "获取密文超时");
                } else {
                    pollEncryptData();
                }
            }
        }, 1000);
    }

    private void notifyResult(Activity activity, final ResultCallback callback, final Integer resultCode, final String msg) {
        // Cancelling first means no further poll runs, even when the activity is gone and no
        // callback is made.
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        if (activity == null) {
            return;
        }
        // Dismissal and callback run on the UI thread, queued after the show posted by
        // handleQrPayload, so the show runs before the dismiss.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadingDialogHelper.dismissLoadingDialog(progressDialog);
                callback.onResult(loginType, resultCode, msg);
            }
        });
    }

    /**
     * Uploads the decryption outcome (0 means success, 1 means failure) with the plain text to
     * submitPlainTextData; the callback result depends on both the server code and that outcome.
     */
    private void submitPlainText(final Integer decryptResult, final String msg, String strPlainText) {
        try {
            String url = serverUrl + "/caauthservice/api/ca/submitPlainTextData";
            JSONObject params = new JSONObject();
            params.put("decryptResult", decryptResult);
            params.put("resultMsg", msg);
            params.put("verifyId", verifyId);
            params.put("data", strPlainText);

            String responseStr = post(url, params.toString());
            JSONObject response = new JSONObject(responseStr);
            String responseMsg = response.getString("msg");
            String responseCode = response.getString("code");
            int code = Integer.parseInt(responseCode);

            // A code other than 200 is reported with the server message, whatever the decryption
            // outcome.
            if (code != 200) {
                notifyResult(activityRef.get(), resultCallback, 0, "响应码：" + code + ", 响应信息：" + responseMsg);
                return;
            }

            // Only 1 is treated as failure, so 0 and the -1 used for unknown decrypt codes both
            // report success once the server accepts.
            if (decryptResult == 1) {
                notifyResult(activityRef.get(), resultCallback, 0, "解密失败: " + msg);
                return;
            }

            notifyResult(activityRef.get(), resultCallback, 1, responseMsg);

        } catch (Exception e) {
            e.printStackTrace();
            notifyResult(activityRef.get(), resultCallback, 0, "上传明文时，客户端发生错误：" + e.getMessage());
        }
    }

    /**
     * Posts the signature and certificate to qrCodeLogin; it runs on its own thread because
     * Android forbids network calls on the main thread.
     */
    private void submitQrSignature(String strCert, String strSignData) {
        //type 1 : 扫码登录 2 : 扫码解密
        try {
            String url = serverUrl + "/caauthservice/api/ca/qrCodeLogin";
            JSONObject params = new JSONObject();
            params.put("verifyId", verifyId);
            params.put("certContent", strCert);
            params.put("signature", strSignData);

            String responseStr = post(url, params.toString());
            JSONObject response = new JSONObject(responseStr);
            String responseMsg = response.getString("msg");
            String responseCode = response.getString("code");
            int code = Integer.parseInt(responseCode);

            if (code != 200) {
                notifyResult(activityRef.get(), resultCallback, 0, "响应码：" + code + ", 响应信息：" + responseMsg);
                return;
            }

            String verifyId = response.getString("verifyId");

            // The response must echo the same verifyId; the local variable shadows the field,
            // hence this.verifyId.
            if (!this.verifyId.equals(verifyId)) {
                notifyResult(activityRef.get(), resultCallback, 0, "服务端返回的验证ID和请求时的验证ID不一致");
                return;
            }

            switch (loginType) {
                case 1:
                    notifyResult(activityRef.get(), resultCallback, 1, "登录成功：" + responseMsg);
                    break;
                // Resets the deadline and start time before the first poll, so expireSeconds is
                // taken from this login's first 10021 response; types other than 1 and 2 stop here
                // with no callback.
                case 2:
                    expireSeconds = 0;
                    pollStartMillis = System.currentTimeMillis();
                    pollEncryptData();
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
            notifyResult(activityRef.get(), resultCallback, 0, "客户端提交签名信息错误: " + e.getMessage());
        }
    }

    /**
     * Writes the body with the platform default charset and always disconnects; an HTTP status of
     * 400 or above makes getInputStream throw, and callers report that as a client error.
     */
    private String post(String url, String data) throws IOException {
        HttpURLConnection httpConn = openConnection(url);
        System.out.println("请求参数长度：" + data.length());

        try {
            DataOutputStream out = new DataOutputStream(httpConn.getOutputStream());
            out.write(data.getBytes());
            out.flush();
            out.close();

            BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
            return readResponse(reader);
        } finally {
            httpConn.disconnect();
        }
    }

    /**
     * Asks getEncryptData for ciphertext: 200 moves on to decryption, 10021 means not ready yet
     * and schedules another try, and any other code ends the login.
     */
    private void pollEncryptData() {
        try {
            String url = serverUrl + "/caauthservice/api/ca/getEncryptData";
            JSONObject params = new JSONObject();
            params.put("verifyId", verifyId);

            String responseStr = post(url, params.toString());
            JSONObject response = new JSONObject(responseStr);
            String responseMsg = response.getString("msg");
            String responseCode = response.getString("code");

            int code = Integer.parseInt(responseCode);

            if (code != 200) {
                if (code == 10021) {
                    if (!response.has("decryptExpireTime")) {
                        notifyResult(activityRef.get(), resultCallback, 0, "服务端未提供轮询超时时间");
                        return;
                    }

                    int decryptExpireTime = response.getInt("decryptExpireTime");

                    // Only the first 10021 response sets the deadline, and later values are
                    // ignored. A decryptExpireTime of 0 leaves it at 0, so the next timer run,
                    // with 1 second elapsed, times out.
                    if (expireSeconds == 0) {
                        expireSeconds = decryptExpireTime;
                    }

                    schedulePoll();
                    return;
                }

                notifyResult(activityRef.get(), resultCallback, 0, "错误信息：" + responseMsg);
                return;
            }

            String verifyId = response.getString("verifyId");

            if (!this.verifyId.equals(verifyId)) {
                notifyResult(activityRef.get(), resultCallback, 0, "服务端返回的验证ID和请求时的验证ID不一致");
                return;
            }

            // 首次请求即拿到密文时还没有创建定时器
            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer = null;
            }

            String strEncCode = response.getString("encData");
            String strEncCert = response.getString("encCert");
            String encCertSn = response.getString("encCertSn");

            System.out.println("密文[" + strEncCode + "],\n 加密证书[" + strEncCert + "],\n 加密证书序列号[" + encCertSn + "]");

            // The callback maps the CryptoService codes (1 is success, 0 is failure) to the
            // server's inverted 0 for success and 1 for failure; any other code becomes -1.
            cryptoService.decrypt(strEncCode, strEncCert, encCertSn, new CryptoService.DecryptCallback() {
                @Override
                public void onDecrypted(Integer resultCode, String msg, String plainText) {
                    // 上传给服务端的解密结果：0=成功 1=失败
                    int decryptResult;
                    switch (resultCode) {
                        case 0:
                            decryptResult = 1;
                            break;
                        case 1:
                            decryptResult = 0;
                            break;
                        default:
                            decryptResult = -1;
                            break;
                    }

                    submitPlainText(decryptResult, msg, plainText);
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
            notifyResult(activityRef.get(), resultCallback, 0, "获取密文时，客户端发生错误：" + e.getMessage());
        }
    }

    /**
     * Shows the loading dialog, validates the inputs, stores the login state and parses the
     * payload; without an activity or callback it returns silently, with no dialog and no result.
     */
    private void handleQrPayload(final Activity activity, final String dataContent, final CryptoService cryptoService, final ResultCallback callback) {
        if (activity == null || callback == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = LoadingDialogHelper.showLoadingDialog(activity, "请稍候...");
            }
        });

        // These early failures use the given activity directly, since activityRef is not yet set.
        if (TextUtils.isEmpty(dataContent)) {
            notifyResult(activity, callback, 0, "二维码内容不能为空");
            return;
        }

        if (cryptoService == null) {
            notifyResult(activity, callback, 0, "二维码接口类对象不能为空");
            return;
        }

        activityRef = new WeakReference<>(activity);
        this.cryptoService = cryptoService;
        this.resultCallback = callback;

        try {
            // getString and getInt throw JSONException when q, j, u or t is missing, and that is
            // reported below.
            JSONObject qrContent = new JSONObject(dataContent);
            this.qrContent = qrContent.getString("q");
            this.verifyId = qrContent.getString("j");
            this.serverUrl = qrContent.getString("u");
            this.loginType = qrContent.getInt("t");

            // Proceeds only when q, j and u are non-empty and t is not 0; otherwise the message
            // below echoes all four values.
            if (!TextUtils.isEmpty(this.qrContent) && !TextUtils.isEmpty(this.verifyId) && !TextUtils.isEmpty(this.serverUrl)) {
                if (this.loginType != 0) {
                    this.cryptoService.sign(this.qrContent, new CryptoService.SignCallback() {

                        @Override
                        public void onSigned(Integer resultCode, String msg, final String certContent, final String signature) {
                            if (resultCode != 1) {
                                notifyResult(activity, callback, 0, "签名失败: " + msg);
                                return;
                            }

                            // The sign callback may arrive on the UI thread, so the network submit
                            // is moved to a new thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    submitQrSignature(certContent, signature);
                                }
                            }).start();
                        }

                    });
                    return;
                }
            }

            String message = "二维码内容错误：" + "随机数[" + this.qrContent + "], 任务ID[" + this.verifyId + "], 认证接口地址[" + this.serverUrl + "], 二维码类型：[" + this.loginType + "]";
            notifyResult(activity, callback, 0, message);

        } catch (JSONException e) {
            e.printStackTrace();
            notifyResult(activity, callback, 0, "解析二维码时，客户端发生错误: " + e.getMessage());
        }

    }

    // dataString is qr payload, signer is the crypto service implemented by client, callback will pass out the complete result
    @Override
    public void startQrLogin(Activity activity, String dataString, CryptoService signer, ResultCallback callback) {
        handleQrPayload(activity, dataString, signer, callback);
    }

}
