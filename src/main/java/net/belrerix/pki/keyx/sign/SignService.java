/*
 * Implements CryptoService by signing text with a certificate held on a device, and by decrypting
 * data on the device that holds a given encryption certificate. sign hands the work to doSign,
 * which runs on a single-thread executor, picks the signing certificate and its device, gets the
 * PIN from a per-device cache or a prompt, and stores the results in shared fields that the
 * callback then reads. The instance keeps the last signing password and certificate, and decrypt
 * reuses that password when the target device is the same.
 */
package net.belrerix.pki.keyx.sign;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.belrerix.loginsdk.login.CryptoService;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.Util;
import net.belrerix.pki.crypto.android.api.CertificateService;
import net.belrerix.pki.crypto.android.api.CryptoHelper;
import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.pki.crypto.android.api.DeviceManager2;
import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.pki.crypto.service.PasswordPrompt;
import net.belrerix.pki.keyx.BelrerixApplication;
import net.belrerix.pki.keyx.connection.DeadlineLabel;
import net.belrerix.pki.keyx.error.AppLog;
import net.belrerix.pki.keyx.prefs.SettingStore;

public class SignService implements CryptoService {

    interface SignCallback {
        void onResult(int result);
    }

    /**
     * Shared instance from getInstance; a later call with a non-null activity only replaces the
     * weak activity reference.
     */
    private static SignService instance;
    /**
     * One worker thread, so sign requests run one after another and the result fields are not
     * overwritten mid-request; callbacks run on this thread.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * Results of the latest doSign, read by the callback in sign; password also outlives the
     * request and is read by decrypt.
     */
    private String signatureBase64;
    private String certificateBase64;
    private String errorMessage;
    private String password;
    private net.belrerix.pki.Certificate certificate;
    /**
     * Weak so the service does not keep an activity alive; get() can return null by the time a
     * prompt is built.
     */
    private WeakReference<Activity> activityRef;
    private SettingStore settings;
    /**
     * Maps a device id to the PIN and the time it was cached; used only while the mobile key cache
     * setting is on.
     */
    private HashMap<String,DeadlineLabel> passwordCache = new HashMap<>();
    private Provider provider = BelrerixApplication.getInstance().getCryptoService();

    public static SignService getInstance(Activity activity) {
        if (instance == null) {
            instance = new SignService(activity);
        } else if (activity != null) {
            instance.activityRef = new WeakReference<Activity>(activity);
        }
        return instance;
    }

    public  SignService (Activity activity){
        this.activityRef = new WeakReference<Activity>(activity);
        settings = new SettingStore(activity);
    }

    private void doSign(final String signData, final SignCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // certificate is a field, so decrypt later pairs it with password to find the
                    // last signing device.
                    certificate = provider.getCertificateService().selectSignCertificate();
                    if (certificate == null) {
                        AppLog.logError("xxx", "run: " + "没有证书或选择签名证书失败");
                        errorMessage = "没有证书或选择签名证书失败";
                        callback.onResult(0);
                        return;
                    }
                    DeviceManager2 deviceManager = provider.getDeviceManager();
                    if (deviceManager == null) {
                        errorMessage = "选择签名证书发生错误";
                        callback.onResult(0);
                        return;
                    }
                    Device2 device = deviceManager.getDeviceByCertificate(certificate);
                    if (device == null) {
                        errorMessage = "获取签名证书对应的设备发生错误";
                        callback.onResult(0);
                        return;
                    }
                    String deviceId = device.getId();
                    // Cached-PIN path, taken only when caching is enabled and this device already
                    // has an entry.
                    if(settings.isEnableMobileKeyCache()&&passwordCache.get(deviceId)!=null){
                        DeadlineLabel deadlineLabel = passwordCache.get(deviceId);
                        //需要判断是否过期，如果过期删除
                        long mobileKeyCacheTime = settings.getMobileKeyCacheTime() ;

                        // Age counts from when the entry was stored, because this code never
                        // refreshes it: with a cache time of 300000 ms, an entry stored 200000 ms
                        // ago is still used if verifyPin accepts it, while one stored 400000 ms
                        // ago is dropped.
                        long differTime =   System.currentTimeMillis() -deadlineLabel.getLastUsedTime()   ;
                        //未过期时检测密码是否正确；过期或密码错误时重新输入
                        if(differTime<=mobileKeyCacheTime && device.verifyPin(deadlineLabel.getPassword())){
                            password = deadlineLabel.getPassword();
                        }else{

                            passwordCache.remove(deviceId);
                            //签名密码
                            PasswordPrompt passwordPrompt = new PasswordPrompt(activityRef.get(),certificate,device);
                            password = passwordPrompt.askCertificatePassword();
                            // A null or empty answer counts as cancellation and ends in the catch
                            // with result 0.
                            if (TextUtils.isEmpty(password)) {
                                throw new Exception("用户取消");
                            }
                        }
                    }else{
                        // Clears every cached entry, not only this device's, before prompting.
                        passwordCache.clear();

                        //签名密码
                        PasswordPrompt passwordPrompt = new PasswordPrompt(activityRef.get(),certificate,device);
                        password = passwordPrompt.askCertificatePassword();
                        if (TextUtils.isEmpty(password)) {
                            throw new Exception("用户取消");
                        }
                    }

                    CryptoHelper cryptoHelper = provider.getCryptoHelper();
                    // The sign algorithm code is chosen by key type: 25 for SM2 certificates, 4
                    // otherwise.
                    if (provider.getCertificateService().isSm2(certificate)) {
                        cryptoHelper.setSignAlgorithm(0, 25);
                    } else {
                        cryptoHelper.setSignAlgorithm(0, 4);
                    }
                    cryptoHelper.setSignCertificate(certificate);
                    // Attached signature with include-certificate option 4; the whole UTF-8
                    // encoding of signData is signed, starting at offset 0.
                    cryptoHelper.setDetached(false);
                    cryptoHelper.setIncludeCertOption(4);
                    byte[] signatureBytes = cryptoHelper.sign(password, signData.getBytes("utf-8"), 0, signData.getBytes("utf-8").length);

                    AppLog.logError("xxx", "run: " + "签名成功");
                    //存入缓存
                    if(settings.isEnableMobileKeyCache() &&passwordCache.containsKey(deviceId)==false){
                        DeadlineLabel deadlineLabel = new DeadlineLabel(System.currentTimeMillis(),password);
                        passwordCache.put(deviceId,deadlineLabel);
                    }

                    signatureBase64 = Base64.encodeToString(signatureBytes, Base64.NO_WRAP);
                    certificateBase64 = Base64.encodeToString(certificate.derEncode(), Base64.NO_WRAP);
                    errorMessage = "签名成功" ;
                    callback.onResult(1);
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                    callback.onResult(0);
                }
            }
        });
    }

    @Override
    public void sign(final String signData, final CryptoService.SignCallback callback) {
        // Empty data is rejected right away on the caller's thread; every other outcome arrives
        // later on the executor thread.
        if (TextUtils.isEmpty(signData)) {
            callback.onSigned(0, "签名数据为空", "", "");
            return;
        }
        // The callback reads errorMessage and the Base64 fields that doSign set just before
        // calling it on the same thread.
        doSign(signData, new SignCallback() {
            @Override
            public void onResult(int result) {
                if (result == 1) {
                    callback.onSigned(1, errorMessage, certificateBase64, signatureBase64);
                } else {
                    callback.onSigned(0, errorMessage, "", "");
                }
            }
        });
    }

    @Override
    public void decrypt(String encryptData, String encryptCert, String extraParam, DecryptCallback callback) {
        try {
            if (TextUtils.isEmpty(encryptData)) {
                callback.onDecrypted(0, "密文为空", "");
                return;
            } else if (TextUtils.isEmpty(encryptCert)) {
                callback.onDecrypted(0, "加密证书为空", "");
                return;
            }
            DeviceManager2 deviceManager = provider.getDeviceManager();
            CertificateService certificateService = provider.getCertificateService();
            Certificate cert = certificateService.parseCertificate(encryptCert);
            Device2 device = deviceManager.getDeviceByCertificate(cert);
            if (device == null) {
                callback.onDecrypted(0, "未找到加密证书的相关设备", "");
                return;
            }
            // The decryption algorithm code is 64 for SM2 certificates and 16 otherwise.
            boolean isSm2 = certificateService.isSm2(cert);
            int algorithm;
            if (isSm2) {
                algorithm = 64;
            } else {
                algorithm = 16;
            }
            String alias = device.getKeyPairName(cert);
            // encryptData is Base64; SM2 ciphertext is also converted from DER form before
            // decryption.
            byte[] data = Base64.decode(encryptData, Base64.NO_WRAP);
            if (isSm2) {
                data = Util.sm2CipherFromDer(data);
            }
            //解密密码：上次签名的设备就是这台时沿用签名密码，否则询问用户（调用方不在主线程）
            Device2 signDevice = TextUtils.isEmpty(password) ? null : deviceManager.getDeviceByCertificate(certificate);
            // Device ids are compared, so the signing PIN is reused only when the encryption
            // certificate lives on the same device as the last signing certificate; with no stored
            // password, no lookup is done and the user is prompted.
            String pin = signDevice != null && device.getId().equals(signDevice.getId()) ? password : new PasswordPrompt(activityRef.get(), cert, device).askCertificatePassword();
            if (TextUtils.isEmpty(pin)) {
                throw new Exception("用户取消");
            }
            // The decrypted bytes are returned Base64-encoded without line breaks; a cancelled
            // prompt or any other exception reports 0 with its message.
            byte[] retData = device.decrypt(pin, alias, algorithm, data);
            String result = Base64.encodeToString(retData, Base64.NO_WRAP);
            callback.onDecrypted(1, "解密成功", result);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onDecrypted(0, e.getMessage(), "");
        }
    }
}
