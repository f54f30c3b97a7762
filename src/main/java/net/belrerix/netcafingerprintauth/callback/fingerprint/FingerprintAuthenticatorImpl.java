/*
 * Runs fingerprint-gated registration or login against a server, using a signing key held in the
 * keystore. startRegister deletes and recreates the key, while startLogin needs an existing one.
 * Both build a Signature crypto object and start FingerprintManager authentication with this
 * object as the callback. On success the signature signs a JSON wrapper of the QR code's n value.
 * sendToServer then posts it on a background thread to the QR code's base URL, adding the Base64
 * public key when binding. The listener, qrCode and binding fields are shared state that each
 * start call overwrites and the callbacks read.
 */
package net.belrerix.netcafingerprintauth.callback.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.belrerix.netcafingerprintauth.util.NetworkChecker;
import net.belrerix.netcafingerprintauth.util.SignatureAlgorithms;
import net.belrerix.netcafingerprintauth.bean.QRCode;
import net.belrerix.netcafingerprintauth.bean.Response;
import net.belrerix.netcafingerprintauth.bean.SignDataInfo;
import net.belrerix.netcafingerprintauth.bean.SignDataPram;
import net.belrerix.netcafingerprintauth.bean.register.KeyInfo;
import net.belrerix.netcafingerprintauth.bean.register.KeyParam;
import net.belrerix.netcafingerprintauth.bean.register.RegisterRequest;
import net.belrerix.netcafingerprintauth.callback.AuthListener;
import net.belrerix.netcafingerprintauth.callback.FingerprintAuthenticator;
import net.belrerix.netcafingerprintauth.http.OkHttpManager;

@RequiresApi(api = Build.VERSION_CODES.M)
public class FingerprintAuthenticatorImpl extends FingerprintManager.AuthenticationCallback implements FingerprintAuthenticator {

    private Context context;
    private FingerprintKeyStore keyStore;
    OkHttpManager httpManager;
    /**
     * Server posts run on this pool, so the listener.onResult calls made from sendToServer arrive
     * off the main thread.
     */
    ExecutorService executor = Executors.newCachedThreadPool();
    private boolean binding = false;
    private CancellationSignal cancellationSignal;
    private QRCode qrCode;
    private AuthListener listener;

    /**
     * Set after a failed match, so the error callback caused by the cancel that follows is not
     * reported a second time.
     */
    private boolean ignoreAuthError = false;

    public FingerprintAuthenticatorImpl(Context context) {
        this.context = context;
        httpManager = new OkHttpManager();
        try {
            keyStore = FingerprintKeyStore.getInstance();
        } catch (KeyStoreException e) {
            // A KeyStoreException is only printed, and keyStore then stays null.
            e.printStackTrace();
        }
    }

    private void sendToServer(String signedBase64Data, String signSource) throws IOException,
            KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
        final RegisterRequest request = new RegisterRequest();
        request.setType(1);
        // When binding, the request also carries the public key wrapped as JSON for the register
        // endpoint.
        if (binding) {
            // publickey/register
            KeyInfo keyInfo = new KeyInfo();
            keyInfo.setPub_key(keyStore.getPublicKeyBase64());
            KeyParam authKey = new KeyParam();
            authKey.setKeyjson(JSON.toJSONString(keyInfo));
            request.setAuthkey(authKey);
        }
        SignDataPram signDataInfo = new SignDataPram();
        signDataInfo.setTbs(signSource);
        // The oid sent here and the algorithm name used for signing both come from the QR code's a
        // value through SignatureAlgorithms, so they describe the same algorithm.
        signDataInfo.setTbs_signature_algo_oid(SignatureAlgorithms.algorithmOid(qrCode.getA()));
        signDataInfo.setTbs_signature(signedBase64Data);
        request.setData(signDataInfo);

        // Copies binding and the base URL before the task runs, because cancel or a new start call
        // can change the fields in the meantime.
        final boolean isBinding = binding;
        final String baseUrl = qrCode.getU();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Paths are appended directly to the QR code's u value, so that value has to
                    // end with a path separator.
                    final String url = isBinding ? baseUrl + "cloudkeyserver/publickey/register" :
                            baseUrl + "cloudkeyserver/publickey/login";
                    String msg = isBinding ? "绑定手机成功" : "登录成功";
                    if (!NetworkChecker.isNetworkAvailable(context)) {
                        listener.onResult(false, "当前无网络，请检查网络连接");
                        return;
                    }
                    Response response = JSON.parseObject(httpManager.postJson(url, JSON.toJSONString(request)).body().string(), Response.class);
                    // Status 0 means success. Any other status reports the server's msg text.
                    if (response.getResponseResult().getStatus() == 0) {
                        listener.onResult(true, msg);
                    } else {
                        listener.onResult(false, response.getResponseResult().getMsg());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    String error = e.getMessage();
                    // Connection failures are recognised by this message prefix and replaced by a
                    // hint to check the network. Other exceptions pass on their own message, which
                    // may be null.
                    if (!TextUtils.isEmpty(error) && error.toLowerCase().startsWith("failed to connect to")) {
                        String msg = isBinding ? "绑定失败" : "登录失败";
                        listener.onResult(false, msg + "，请检查网络状态");
                    } else {
                        listener.onResult(false, e.getMessage());
                    }
                }
            }
        });
    }

    @Override
    public void cancel() {
        // Resets the state only while an authentication is pending, and does nothing otherwise.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
            qrCode = null;
            binding = false;
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void startRegister(final AuthListener listener, final QRCode bean) {
        this.listener = listener;
        this.qrCode = bean;
        this.listener.onProgress(true, "正在生成密钥");
        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        try {
            // Registering always replaces the key, so a key bound earlier stops matching what the
            // server holds.
            keyStore.deleteKey();

            // Once deleteKey has succeeded this finds no entry, so a new pair is generated.
            if (keyStore.getPrivateKeyEntry() == null) {
                keyStore.createKey();
            }

            this.listener.onHint(true, "请将手指放于指纹传感器上认证");
            FingerprintManager.CryptoObject cryptoObject = keyStore.createCryptoObject(SignatureAlgorithms.algorithmName(this.qrCode.getA()));
            cancellationSignal = new CancellationSignal();
            // Flags 0 and a null handler mean FingerprintManager delivers its callbacks through
            // the main looper.
            fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
            // binding tells onAuthenticationSucceeded and sendToServer which endpoint and messages
            // to use.
            binding = true;
        } catch (Exception e) {
            e.printStackTrace();
            listener.onResult(false, e.getMessage());
        }
    }

    @Override
    public void startLogin(final AuthListener listener, final QRCode bean) {
        this.listener = listener;
        this.qrCode = bean;
        this.listener.onProgress(true, "");
        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        try {
            // Login needs the key made by an earlier register. Without it, the listener is told
            // the phone is not bound.
            if (keyStore.getPrivateKeyEntry() == null) {
                this.listener.onResult(false, "该手机未绑定，请使用绑定手机扫描或重绑手机");
                return;
            }
            this.listener.onHint(true, "请将手指放于指纹传感器上认证");
            FingerprintManager.CryptoObject cryptoObject = keyStore.createCryptoObject(SignatureAlgorithms.algorithmName(this.qrCode.getA()));
            cancellationSignal = new CancellationSignal();
            fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
            binding = false;
        } catch (Exception e) {
            e.printStackTrace();
            String error = e.getMessage();
            // An invalidated key shows up as an exception with this message prefix and gets a
            // prompt to re-bind instead of the raw text.
            if (!TextUtils.isEmpty(error) && error.toLowerCase().startsWith("key permanently invalidated")) {
                listener.onResult(false, "绑定失效，请前往示例安全客户端重绑手机");
            } else {
                listener.onResult(false, e.getMessage());
            }
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        super.onAuthenticationError(errMsgId, errString);
        // Skips the one error that follows the cancel issued in onAuthenticationFailed, then
        // resets the flag. In both cases the listener is dropped.
        if (!ignoreAuthError) {
            listener.onResult(false, errString.toString());
        } else {
            ignoreAuthError = false;
        }
        listener = null;
    }

    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        // A single non-matching finger ends the attempt instead of leaving it open for retries.
        cancellationSignal.cancel();
        ignoreAuthError = true;
        if (listener != null) {
            listener.onResult(false, "指纹认证失败");
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        super.onAuthenticationHelp(helpMsgId, helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        listener.onHint(false, "指纹认证成功");
        String msg = binding ? "正在绑定手机" : "正在登录";
        listener.onProgress(true, msg);
        // Without a crypto object nothing is signed or sent, and the listener receives no result.
        if (result.getCryptoObject() == null) {
            return;
        }
        Signature signature = result.getCryptoObject().getSignature();
        try {
            SignDataInfo signDataInfo = new SignDataInfo();
            // The signed text is the UTF-8 JSON of a SignDataInfo holding the QR code's n value.
            // The same JSON string is sent as tbs beside the Base64 signature, so the server
            // checks exactly these bytes.
            signDataInfo.setRaw(qrCode.getN());
            String signSource = JSON.toJSONString(signDataInfo);
            signature.update(signSource.getBytes("utf-8"));
            sendToServer(Base64.encodeToString(signature.sign(), Base64.NO_WRAP), signSource);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onResult(false, e.getMessage());
        }
    }
}
