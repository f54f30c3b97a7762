/*
 * Bridges a WebView page to key devices, scanning and other screens, and each bridge method
 * returns a JSON status/msg model whose status is SUCCESS_CODE, ERROR_CODE, or IGNORE_ERROR_CODE
 * for an empty or rejected password. Device methods go through the fragment's DeviceManager2,
 * address devices as type#name, and share a password cache keyed by the type string, so a password
 * verified in genP10 is reused by installCert for that type. Slow calls post show and dismiss
 * messages to a main-looper Handler that owns a progress dialog. Password backups block on that
 * Handler's monitor until onBackupPwdNotify or 60 seconds.
 */
package net.belrerix.pki.keyx.views;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.sensetime.liveness.silent.SilentLivenessActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.crypto.android.exceptions.DeviceNotFoundException;
import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.pki.crypto.android.api.DeviceManager2;
import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.crypto.service.wxapi.WXPayEntryActivity;
import net.belrerix.pki.keyx.activitys.PdfPreviewActivity;
import net.belrerix.pki.keyx.activitys.QrCodeActivity;
import net.belrerix.pki.keyx.bean.selfservice.BaseModel;
import net.belrerix.pki.keyx.bean.selfservice.DeviceInfo;
import net.belrerix.pki.keyx.bean.selfservice.DeviceListModel;
import net.belrerix.pki.keyx.bean.selfservice.KeyPairModel;
import net.belrerix.pki.keyx.bean.selfservice.P10Model;
import net.belrerix.pki.keyx.bean.selfservice.QrcodeModel;
import net.belrerix.pki.keyx.bean.selfservice.SignatureModel;
import net.belrerix.pki.keyx.bean.selfservice.StringModel;
import net.belrerix.pki.keyx.connection.WriteSealTipsManager;
import net.belrerix.pki.keyx.error.AppInfo;
import net.belrerix.pki.keyx.error.AppLog;
import net.belrerix.pki.keyx.error.MobileKeyService;
import net.belrerix.pki.keyx.error.PasswordPrompt;
import net.belrerix.pki.keyx.fragments.BaseFragment;
import net.belrerix.pki.keyx.fragments.WebViewFragment;
import net.belrerix.pki.keyx.prefs.SettingStore;

/**
 * Holds one fragment for its whole life; the dialog, Handler, callback name and password cache are
 * per-instance state, so each instance keeps its own cached passwords.
 */
public class BelrerixSelfServiceJSInterface {
    /**
     * Message codes handled by the Handler in initHandler; SHOW_DIALOG and DISMISS_DIALOG bracket
     * genP10 and installCert, and NOTIFY_ALL_AND_DISPLAY_MSG is sent by onBackupPwdNotify.
     */
    private static final int SHOW_DIALOG = 1;
    private static final int DISMISS_DIALOG = 2;
    private static final int NOTIFY_ALL_AND_DISPLAY_MSG = 3;

    private static final String TAG = "JSInterface";
    @SuppressWarnings("FieldCanBeLocal")
    private static final String MSG_NOT_IMPLEMENT = "未实现";
    private static final String MSG_FAIL = "失败";
    static final String MSG_ALGO_ERROR = "签名算法错误";
    static final String MSG_KEYPAIR_ERROR = "密钥对生成错误";
    public static final String MSG_SUCCESS = "成功";
    private static final String MSG_PLATFORM_ERROR = "平台参数错误";
    static final String MSG_PASSWORD_ERROR = "未输入密码，或密码为空";
    static final String MSG_PARAM_ERROR = "参数错误";
    static final String MSG_CREATE_SOFT_KEY_FAIL = "创建文件失败";
    /**
     * Request code passed to startActivityForResult by scanQRCode.
     */
    public static final int QRCODE_REQUEST = 2;
    /**
     * ERROR_CODE marks failures; IGNORE_ERROR_CODE is used instead when the password prompt came
     * back empty or the PIN was rejected, so those two cases carry a different status value.
     */
    public static final int ERROR_CODE = 1;
    public static final int SUCCESS_CODE = 0;
    public static final int IGNORE_ERROR_CODE = 1000;
    static final String MSG_KEY_NOT_FOUND = "没有找到相关的Key";
    @SuppressWarnings("FieldCanBeLocal")
    static final String MSG_CERT_TYPE_ERROR = "证书类型错误";
    /**
     * Format string filled by genP10 with the rejected key length, e.g. keyLen 1024 puts 1024 in
     * place of %d.
     */
    static final String MSG_NOT_SUPPORT_ERROR = " 设备不支持%d位的密钥";
    @SuppressWarnings("FieldCanBeLocal")
    public static final int BELRERIX_PKI_ENCKEYPAIR_TYPE_ALL = -1;
    @SuppressWarnings("FieldCanBeLocal")
    public static final int BELRERIX_PKI_ENCKEYPAIR_TYPE_06 = 2;
    @SuppressWarnings("FieldCanBeLocal")
    public static final int BELRERIX_PKI_ENCKEYPAIR_TYPE_PUHUA = 3;
    @SuppressWarnings("FieldCanBeLocal")
    public static final int BELRERIX_PKI_ENCKEYPAIR_TYPE_GDKM = 4;
    //对称加密算法
    public static final int BELRERIX_PKI_ALGORITHM_AES_CBC = 41943040;
    /**
     * Symmetric algorithm ids set on the P10 result by genP10: keyAlgo 2, 4 or 6 maps to
     * BELRERIX_PKI_ALGORITHM_AES_CBC, and keyAlgo 25 maps to this SM4 value.
     */
    public static final int BELRERIX_PKI_ALGORITHM_SM4 = 75497472;
    public static final int BELRERIX_PKI_ALGORITHM_SM1 = 88080384;
    private final BaseFragment fragment;
    /**
     * Name of the page function to call when a launched screen returns; scanQRCode, callWxAppPay
     * and getLiveDetectPicture each overwrite it, so only the latest request's callback is kept.
     */
    private String callbackFunction;
    /**
     * Created in the constructor and shown or dismissed only through handler messages, so it is
     * touched on the main thread.
     */
    ProgressDialog dialog;
    /**
     * Bound to the main looper; also the monitor that backup waits block on and that
     * NOTIFY_ALL_AND_DISPLAY_MSG notifies.
     */
    Handler handler;
    /**
     * Upper bound in milliseconds (60 s) on each backup wait; if no notify arrives, the bridge
     * call resumes after this and continues without knowing the backup outcome.
     */
    private static final long BACK_UP_TIME_OUT = 60000;

    /**
     * Set by the page through canGoBack and exposed through isCanGoBack; false until the page sets
     * it.
     */
    private boolean isCanGoBack = false;
    //密码临时存储
    HashMap<String, String> cachePassword = new HashMap<>();

    /**
     * The fragment must already have a context, since the dialog, resources and Handler looper all
     * come from fragment.getContext() here.
     */
    public BelrerixSelfServiceJSInterface(BaseFragment fragment) {
        this.fragment = fragment;
        dialog = new ProgressDialog(fragment.getContext());
        dialog.setTitle(R.string.dialog_tips);
        // Not cancelable, so the user can't dismiss the dialog while genP10 or installCert is
        // working; only DISMISS_DIALOG closes it.
        dialog.setCancelable(false);
        dialog.setMessage(fragment.getResources().getString(R.string.dialog_operating));
        initHandler();
    }

    /**
     * True only when camera and both external storage permissions are granted;
     * getLiveDetectPicture opens the liveness screen only then.
     */
    private boolean hasLivenessPermission() {
        return fragment.hasPermission(Manifest.permission.CAMERA) && fragment.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && fragment.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private void requestLivenessPermission() {
        // Request code 9 goes with the rationale; this method itself does not open the liveness
        // screen once permission is granted.
        fragment.showPermissionRationale(fragment.getString(R.string.request_liveness_permission_tips), 9,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private void initHandler() {
        handler = new Handler(fragment.getContext().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Runs on the main thread, so dialog and Toast calls are made there even though
                // bridge methods post from whatever thread they run on.
                switch (msg.what) {
                    case SHOW_DIALOG:
                        dialog.show();
                        break;
                    case DISMISS_DIALOG:
                        dialog.dismiss();
                        break;
                    case NOTIFY_ALL_AND_DISPLAY_MSG:
                        Context context = fragment.getContext();
                        if (context != null) {
                            // A null obj means the backup succeeded, so a Toast is shown only for
                            // a failure's error text.
                            if (msg.obj instanceof String) {
                                Toast.makeText(context, ((String) msg.obj), Toast.LENGTH_LONG).show();
                            }
                        }
                        // Takes the Handler's monitor to wake one thread blocked in a backup wait;
                        // the lock is only free once that thread is waiting, because the backup is
                        // started inside the same synchronized block. With no waiter the notify
                        // has no effect.
                        synchronized (handler) {
                            try {
                                handler.notify();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                }
            }
        };
    }

    /**
     * Returns the app version name from AppInfo in the StringModel result field.
     */
    @JavascriptInterface
    public String getClientVersion() {
        AppLog.logInfo(TAG, "enter getClientVersion");
        return JSON.toJSONString(new StringModel(SUCCESS_CODE, MSG_SUCCESS, AppInfo.getVersionName(fragment.getContext())));
    }

    /**
     * 设置当前是否支持返回
     */
    @JavascriptInterface
    public String canGoBack(boolean isCanGoBack) {
        AppLog.logInfo(TAG, "enter canGoBack");
        // Only records the flag; the return is always success.
        setCanGoBack(isCanGoBack);
        return JSON.toJSONString(new BaseModel(SUCCESS_CODE, MSG_SUCCESS));

    }

    /**
     * 该方法用于获取最近保存的扫码结果
     *
     * @return 返回字符串示例：
     * <blockquote><pre>
     *     {
     *         "status": 0,
     *         "msg": "成功",
     *         "result": ""
     *     }
     * </pre></blockquote>
     */
    @JavascriptInterface
    public String getLatestScanResult() {
        AppLog.logInfo(TAG, "enter getLatestScanResult");
        // Returns the value stored by setLastSelfServiceScan through SettingStore; the status is
        // success whatever that value is.
        SettingStore settingStore = new SettingStore(fragment.getContext());
        QrcodeModel qrcodeModel = new QrcodeModel();
        qrcodeModel.setStatus(SUCCESS_CODE);
        qrcodeModel.setMsg(MSG_SUCCESS);
        qrcodeModel.setResult(settingStore.getLastSelfServiceUrl());
        return JSON.toJSONString(qrcodeModel);
    }

    /**
     * <p>保存扫码结果，供getLatestScanResult()读取</p>
     *
     * @param result 扫码结果
     * @return 返回字符串示例：
     * <blockquote><pre>
     *     {
     *         "status": 0,
     *         "msg": "成功",
     *         "result": ""
     *     }
     * </pre></blockquote>
     */
    @JavascriptInterface
    public String setLastSelfServiceScan(String result) {
        AppLog.logInfo(TAG, "enter setLastSelfServiceScan");
        SettingStore settingStore = new SettingStore(fragment.getContext());
        // Stores the result unchanged, then echoes it back in the model.
        settingStore.setLastSelfServiceUrl(result);
        QrcodeModel qrcodeModel = new QrcodeModel();
        qrcodeModel.setStatus(SUCCESS_CODE);
        qrcodeModel.setMsg(MSG_SUCCESS);
        qrcodeModel.setResult(result);
        return JSON.toJSONString(qrcodeModel);
    }

    /**
     * 打开扫码界面
     */
    @JavascriptInterface
    public String scanQRCode(String callbackFunction) {
        AppLog.logInfo(TAG, "enter scanQRCode");
        // Saved before launching so the page's callback is known when the scan screen returns with
        // QRCODE_REQUEST; the returned JSON only means the screen was started, not that a code was
        // scanned.
        this.callbackFunction = callbackFunction;

        Intent intent = new Intent();
        intent.setClass(fragment.getContext(), QrCodeActivity.class);
        fragment.startActivityForResult(intent, QRCODE_REQUEST);
        return JSON.toJSONString(new BaseModel(SUCCESS_CODE, MSG_SUCCESS));
    }

    /**
     * 获取指定类型的密钥设备
     *
     * @param deviceTypeAs 设备类型，若为空，输出全部。
     * @return 设备列表
     */

    @JavascriptInterface
    public String getDeviceInfoArray(int deviceTypeAs[]) {
        // Lists devices whose type is in deviceTypeAs, or every device when it is null; when the
        // first type has no device yet but the manager can create one, it is created first, with a
        // password prompt except for type 52. An empty array throws at deviceTypeAs[0] and is
        // reported through the outer catch as ERROR_CODE.
        AppLog.logInfo(TAG, "Enter getDeviceInfoArray");
        DeviceListModel d;
        String deviceId;
        List<DeviceInfo> deviceInfos = new ArrayList<>();
        try {
            DeviceManager2 dm = fragment.getService().getDeviceManager();
            List<Device2> deviceList;
            String[] splits;
            String devicePassword = "";
            boolean shouldSavePassword = false;
            deviceList = new ArrayList<>();
            if (deviceTypeAs != null) {
                // Only deviceTypeAs[0] is considered for creation; later entries only filter the
                // listing.
                if (!dm.containsDeviceId(deviceTypeAs[0]) && dm.hasCreateParam(deviceTypeAs[0])) {
                    AppLog.logDebug(TAG, "存在创建接口且没有指定类型的设备");
                    int type = deviceTypeAs[0];
                    // Type 52 is created with an empty password and no prompt, so devicePassword
                    // stays empty, nothing is cached and no backup happens for it.
                    if (type == 52) {
                        dm.createDevice(type, "");
                    } else {
                        // The prompt's remember flag decides later whether the password is backed
                        // up; an empty password skips createDevice, but the refresh below still
                        // runs.
                        PasswordPrompt prompt = new PasswordPrompt(fragment.getContext(), null, null);
                        PasswordPrompt.PasswordResult result = prompt.requestPassword();
                        devicePassword = result.getPassword();
                        shouldSavePassword = result.isRemember();
                        if (!TextUtils.isEmpty(devicePassword)) {
                            AppLog.logDebug(TAG, "Start createDevice");
                            dm.createDevice(type, devicePassword);
                            AppLog.logDebug(TAG, "End createDevice");
                        }
                    }
                    // Caches under the type's decimal string, e.g. type 7 is stored as "7", the
                    // same key format genP10 and installCert look up with their String deviceType.
                    if (!TextUtils.isEmpty(devicePassword)) {
                        cachePassword.put(type + "", devicePassword);
                    }
                    // Refreshes so the loop below sees the device just created.
                    dm.refreshDevices();
                    dm.getDevices();
                }
            }
            for (Device2 dvc : dm.getDevices()) {
                deviceId = dvc.getId();
                // Ids have the form type#name; for "52#myKey" this gives "myKey" and splits ["52",
                // "myKey"]. Ids with no '#' or with more than one split into a part count other
                // than 2 and are left out of the list.
                String userGivenDeviceId = deviceId.substring(deviceId.indexOf("#") + 1);
                splits = deviceId.split("#");
                //保存账号密码
                if (splits.length == 2) {
                    if (deviceTypeAs != null) {
                        try {
                            // Backs up only a remembered password, only for devices of the
                            // requested type, and only after verifyPin accepts it; any failure
                            // here is swallowed so the device is still listed.
                            if (shouldSavePassword && splits[0].equals(deviceTypeAs[0] + "")) {
                                if (dvc.verifyPin(devicePassword)) {
                                    // backup is started inside the lock so the Handler's notify
                                    // can't run before this thread is waiting; the wait ends on
                                    // notify or after BACK_UP_TIME_OUT.
                                    synchronized (handler) {
                                        ((WebViewFragment) fragment).backup(userGivenDeviceId, devicePassword);
                                        handler.wait(BACK_UP_TIME_OUT);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Adds the device once, on the first matching type, so duplicate types in
                        // deviceTypeAs don't duplicate entries.
                        for (int deviceTypeA : deviceTypeAs) {
                            if (splits[0].equals(deviceTypeA + "")) {
                                AppLog.logDebug(TAG, "deviceId " + deviceId);
                                deviceInfos.add(new DeviceInfo(splits[1], splits[0], dvc.getTypeName()));
                                break;
                            }
                        }
                    } else {
                        AppLog.logDebug(TAG, "deviceId " + deviceId);
                        deviceInfos.add(new DeviceInfo(splits[1], splits[0], dvc.getTypeName()));
                    }

                }
            }
            // Reached as success even when creation was skipped for an empty password.
            d = new DeviceListModel(SUCCESS_CODE, MSG_SUCCESS, deviceInfos);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logThrowable(TAG, e);
            // deviceInfos keeps whatever was collected before the failure, so an error result can
            // still carry a partial list.
            d = new DeviceListModel(ERROR_CODE, e.getMessage(), deviceInfos);
        }
        return JSON.toJSONString(d);
    }

    /**
     * 指定设备类型，可创建生成密钥
     *
     * @param deviceType 设备类型
     * @return 返回结果
     */
    @JavascriptInterface
    public String createNewDeviceWithType(int deviceType) {
        // Prompts for a password, creates a device of deviceType with it, then handles the device
        // of that index and optionally backs up the password; unlike getDeviceInfoArray, it does
        // not cache the password.
        AppLog.logInfo(TAG, "enter createNewDevice");
        BaseModel baseModel = new BaseModel();
        //默认创建设备成功
        baseModel.setStatus(SUCCESS_CODE);
        baseModel.setMsg(MSG_SUCCESS);
        try {
            Provider prov = fragment.getService();
            DeviceManager2 dm = prov.getDeviceManager();
            PasswordPrompt prompt = new PasswordPrompt(fragment.getContext(), null, null);
            PasswordPrompt.PasswordResult result = prompt.requestPassword();
            String pw = result.getPassword();
            boolean shouldSavePassword = result.isRemember();
            // An empty password returns IGNORE_ERROR_CODE before anything is created.
            if (TextUtils.isEmpty(pw)) {
                baseModel.setStatus(IGNORE_ERROR_CODE);
                baseModel.setMsg(MSG_PASSWORD_ERROR);
                return JSON.toJSONString(baseModel);
            }

            dm.createDevice(deviceType, pw);
            dm.refreshDevices();

            List<Device2> d2s = dm.getDevices();
            for (Device2 device : d2s) {
                // Matches on getDeviceIndex() rather than the id prefix and stops at the first
                // match, so only one device is handled.
                if (device.getDeviceIndex() == deviceType) {
                    //52类型设备尚无密钥对时，先生成一个
                    if (deviceType == 52 && device.getKeyPairNames().isEmpty()) {
                        // Gives a fresh type-52 device a key pair using the same password and a
                        // fixed DN; the returned request is not used here.
                        device.generateCsr(pw, "C=CN,CN=PIN", 0, 4);
                    }
                    // Backup runs inside the lock for the same reason as in getDeviceInfoArray;
                    // here the full device id, not the part after '#', is passed.
                    if (shouldSavePassword) {
                        synchronized (handler) {
                            ((WebViewFragment) fragment).backup(device.getId(), pw);
                            handler.wait(BACK_UP_TIME_OUT);
                        }
                    }
                    break;
                }
            }
            baseModel.setStatus(SUCCESS_CODE);
            baseModel.setMsg(MSG_SUCCESS);

        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logThrowable(TAG, e);
            // Every failure, including one in backup or CSR generation, reports the fixed
            // MSG_CREATE_SOFT_KEY_FAIL text rather than the exception message.
            baseModel.setStatus(ERROR_CODE);
            baseModel.setMsg(MSG_CREATE_SOFT_KEY_FAIL);

        }
        return JSON.toJSONString(baseModel);

    }


    /**
     * Performs no device work and always reports success.
     */
    @SuppressWarnings("WeakerAccess")
    @JavascriptInterface
    public String createNewDevice() {
        AppLog.logInfo(TAG, "enter createNewDevice");
        BaseModel baseModel = new BaseModel();
        baseModel.setStatus(SUCCESS_CODE);
        baseModel.setMsg(MSG_SUCCESS);
        return JSON.toJSONString(baseModel);

    }

    @JavascriptInterface
    public String genP10(String keyPairName, String deviceType, String DN, int keyLen, int keyAlgo) {
        AppLog.logInfo(TAG, "enter genP10");
        // The dialog is shown first, and every return path below posts DISMISS_DIALOG, so the
        // non-cancelable dialog is always closed.
        handler.sendEmptyMessage(SHOW_DIALOG);
        P10Model p10Model = new P10Model();
        String errorString = null;
        // Proceeds when keyAlgo is 25 whatever keyLen is, or when keyLen is 2048 for any keyAlgo.
        // For example, keyAlgo 4 with keyLen 1024 falls to the else branch and reports
        // MSG_NOT_SUPPORT_ERROR with 1024, while keyAlgo 4 with keyLen 2048 goes on to the
        // algorithm switch.
        if (keyAlgo == 25 || keyLen == 2048) {
            Provider prov = fragment.getService();
            Device2 dev = null;
            try {
                DeviceManager2 dm = prov.getDeviceManager();
                // Lookup failures are only printed, leaving dev null, which the next check reports
                // as MSG_KEY_NOT_FOUND.
                dev = dm.getDeviceById(deviceType + "#" + keyPairName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (dev == null) {
                p10Model.setStatus(ERROR_CODE);
                p10Model.setMsg(MSG_KEY_NOT_FOUND);
                handler.sendEmptyMessage(DISMISS_DIALOG);
                return JSON.toJSONString(p10Model);
            }

            String deviceId = "";
            List<String> publicKeySha256List = null;
            try {
                // A failure here leaves the list null, which the type-52 check below treats the
                // same as an empty list.
                publicKeySha256List = dev.getKeyPairNames();
            } catch (Exception e) {
                AppLog.logThrowable(TAG, e);
                e.printStackTrace();
            }
            try {
                // If getId fails, deviceId stays empty, and so does userGivenDeviceId.
                deviceId = dev.getId();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String userGivenDeviceId = deviceId.substring(deviceId.indexOf("#") + 1);
            String devPw = "";
            boolean shouldSavePassword = false;
            // On a cache hit there is no prompt and shouldSavePassword stays false, so a cached
            // password is not backed up again.
            if (cachePassword.containsKey(deviceType) && !TextUtils.isEmpty(cachePassword.get(deviceType))) {
                devPw = cachePassword.get(deviceType);
            } else {
                //52类型设备尚无密钥对时，使用可备份密码的输入框
                if (("52".equals(deviceType)) && (publicKeySha256List == null || publicKeySha256List.isEmpty())) {
                    // For a type-52 device with no key pair yet, the prompt that offers a remember
                    // option is used; any other case uses the certificate-password prompt, which
                    // never sets shouldSavePassword.
                    PasswordPrompt prompt = new PasswordPrompt(fragment.getContext(), null, dev);
                    PasswordPrompt.PasswordResult result = prompt.requestPassword();
                    devPw = result.getPassword();
                    shouldSavePassword = result.isRemember();
                } else {
                    net.belrerix.pki.crypto.service.PasswordPrompt passwordPrompt = new net.belrerix.pki.crypto.service.PasswordPrompt(fragment.getContext(), null, dev);
                    devPw = passwordPrompt.askCertificatePassword();
                }

            }

            // Dropping the cache entry on an empty or rejected password makes the next call for
            // this type prompt again instead of reusing the bad value.
            if (TextUtils.isEmpty(devPw)) {
                p10Model.setStatus(IGNORE_ERROR_CODE);
                p10Model.setMsg(MSG_PASSWORD_ERROR);
                handler.sendEmptyMessage(DISMISS_DIALOG);
                cachePassword.remove(deviceType);
                return JSON.toJSONString(p10Model);
            }
            try {
                // verifyPin runs even for a cached password, so a stale cached value is rejected
                // here.
                if (!dev.verifyPin(devPw)) {
                    p10Model.setStatus(IGNORE_ERROR_CODE);
                    p10Model.setMsg(MSG_PASSWORD_ERROR);
                    handler.sendEmptyMessage(DISMISS_DIALOG);
                    cachePassword.remove(deviceType);
                    return JSON.toJSONString(p10Model);
                }
                if (shouldSavePassword) {
                    // Backup happens only after the PIN is verified, locked and waited on as in
                    // getDeviceInfoArray, using the name part of the id.
                    synchronized (handler) {
                        ((WebViewFragment) fragment).backup(userGivenDeviceId, devPw);
                        handler.wait(BACK_UP_TIME_OUT);
                    }
                }
                // Stored before the algorithm check, so a later MSG_ALGO_ERROR still leaves the
                // verified password cached.
                cachePassword.put(deviceType, devPw);

                // Chooses the symmetric algorithm id reported with the request; any keyAlgo other
                // than 2, 4, 6 or 25 stops here with MSG_ALGO_ERROR before a CSR is generated.
                switch (keyAlgo) {
                    case 2:
                    case 4:
                    case 6:
                        p10Model.setSymmAlgo(BELRERIX_PKI_ALGORITHM_AES_CBC);
                        break;
                    case 25:
                        p10Model.setSymmAlgo(BELRERIX_PKI_ALGORITHM_SM4);
                        break;
                    default:
                        errorString = MSG_ALGO_ERROR;
                        p10Model.setStatus(ERROR_CODE);
                        p10Model.setMsg(errorString);
                        handler.sendEmptyMessage(DISMISS_DIALOG);
                        return JSON.toJSONString(p10Model);
                }

                // An empty returned string is reported as MSG_KEYPAIR_ERROR; otherwise it is
                // returned as the model's p10.
                String b64p10 = dev.generateCsr(devPw, DN, 0, keyAlgo);

                if (TextUtils.isEmpty(b64p10)) {
                    p10Model.setStatus(ERROR_CODE);
                    p10Model.setMsg(MSG_KEYPAIR_ERROR);
                } else {
                    p10Model.setStatus(SUCCESS_CODE);
                    p10Model.setMsg(MSG_SUCCESS);
                    p10Model.setP10(b64p10);
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.logThrowable(TAG, e);
                p10Model.setStatus(ERROR_CODE);
                // The exception message becomes msg below; if it is null, msg keeps whatever the
                // model already held.
                errorString = e.getMessage();
            }

        } else {
            // Reached whenever keyAlgo isn't 25 and keyLen isn't 2048.
            errorString = String.format(MSG_NOT_SUPPORT_ERROR, keyLen);
            p10Model.setStatus(ERROR_CODE);
        }
        if (errorString != null) {
            p10Model.setMsg(errorString);
        }
        handler.sendEmptyMessage(DISMISS_DIALOG);
        return JSON.toJSONString(p10Model);
    }


    /**
     * Installs a certificate on device type#keyPairName. With neither chain nor key given, only
     * the user certificate is installed; with both, chain and key are imported together; with only
     * one of them, MSG_PARAM_ERROR is returned. A device without seals then triggers the
     * write-seal tip check for its type.
     */
    @JavascriptInterface
    public String installCert(String keyPairName, String deviceType, int algorithmId, String b64certCode, String b64chainCertCode, String base64Key) {
        AppLog.logInfo(TAG, "enter installCert");
        handler.sendEmptyMessage(SHOW_DIALOG);

        BaseModel theModel = new BaseModel();
        String errorString;
        String devPw = "";
        Device2 dev = null;
        Certificate userCert;
        Certificate chainCert = null;
        Provider prov = fragment.getService();
        try {
            DeviceManager2 dm = prov.getDeviceManager();
            // A failed lookup leaves dev null; the password is still asked for, and the null is
            // only reported afterwards as DeviceNotFoundException.
            dev = dm.getDeviceById(deviceType + "#" + keyPairName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reuses the password cached by genP10 or getDeviceInfoArray for this type; this method
        // does not call verifyPin itself.
        if (cachePassword.containsKey(deviceType) && !TextUtils.isEmpty(cachePassword.get(deviceType))) {
            devPw = cachePassword.get(deviceType);
        } else {
            net.belrerix.pki.crypto.service.PasswordPrompt passwordPrompt = new net.belrerix.pki.crypto.service.PasswordPrompt(fragment.getContext(), null, dev);
            devPw = passwordPrompt.askCertificatePassword();
        }


        try {
            // An empty password skips all device work and reports IGNORE_ERROR_CODE.
            if (TextUtils.isEmpty(devPw)) {
                theModel.setStatus(IGNORE_ERROR_CODE);
                errorString = MSG_PASSWORD_ERROR;
            } else {
                if (dev == null) {
                    throw new DeviceNotFoundException("设备不存在");
                }
                // Cached before the certificate is parsed or installed, so it stays cached even if
                // that step throws.
                cachePassword.put(deviceType, devPw);
                userCert = new Certificate(b64certCode);
                // TextUtils.isEmpty treats null and "" alike, so either one means "not given".
                if (TextUtils.isEmpty(b64chainCertCode) && TextUtils.isEmpty(base64Key)) {
                    dev.installCert(devPw, userCert);
                    // isDeviceHasSeal also returns false when the seal count can't be read, so the
                    // tip check runs in that case too.
                    if (!isDeviceHasSeal(dev)) {
                        WriteSealTipsManager writeSealTipsManager = WriteSealTipsManager.getInstance();
                        writeSealTipsManager.checkTip(deviceType);
                    }
                } else {
                    if (TextUtils.isEmpty(b64chainCertCode) || TextUtils.isEmpty(base64Key)) {
                        theModel.setStatus(ERROR_CODE);
                        theModel.setMsg(MSG_PARAM_ERROR);
                        handler.sendEmptyMessage(DISMISS_DIALOG);
                        return JSON.toJSONString(theModel);
                    }
                    // The chain certificate and the key text are passed with algorithmId to
                    // importCertChain; a parse or import failure goes to the catch below with its
                    // message.
                    chainCert = new Certificate(b64chainCertCode);
                    dev.importCertChain(devPw, chainCert, userCert, algorithmId, base64Key);
                    if (!isDeviceHasSeal(dev)) {
                        WriteSealTipsManager writeSealTipsManager = WriteSealTipsManager.getInstance();
                        writeSealTipsManager.checkTip(deviceType);
                    }
                }

                theModel.setStatus(SUCCESS_CODE);
                theModel.setMsg(MSG_SUCCESS);
                errorString = null;

            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logThrowable(TAG, e);

            theModel.setStatus(ERROR_CODE);

            // As in genP10, a null message leaves msg at the model's default.
            errorString = e.getMessage();
        }
        if (errorString != null) {
            theModel.setMsg(errorString);
        }
        handler.sendEmptyMessage(DISMISS_DIALOG);
        return JSON.toJSONString(theModel);
    }

    /**
     * True only when getSealCount returns non-zero; any exception counts as no seal.
     */
    private boolean isDeviceHasSeal(Device2 d) {
        boolean result = false;
        try {
            if (d.getSealCount() != 0) {
                result = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logThrowable(TAG, e);
            result = false;
        }

        return result;
    }

    @JavascriptInterface
    public String signInfo(String keyPairName, String deviceType, String b64PlainData) {
        AppLog.logInfo(TAG, "enter signInfo");
        SignatureModel signatureModel = new SignatureModel(SUCCESS_CODE, MSG_SUCCESS, MSG_SUCCESS);
        String errorString = MSG_FAIL;
        // Looks the device up by keyPairName alone through MobileKeyService, not by type#name;
        // deviceType and b64PlainData are not used.
        Device2 dev = MobileKeyService.getKeyDevice(keyPairName);
        try {
            if (dev != null) {
                //暂时不实现
                errorString = MSG_NOT_IMPLEMENT;
            } else {
                errorString = MSG_KEY_NOT_FOUND;
            }
            // Every path ends with ERROR_CODE; msg tells whether a device was found.
            signatureModel.setStatus(ERROR_CODE);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logThrowable(TAG, e);
            errorString = e.getMessage();
            signatureModel.setStatus(ERROR_CODE);
        }

        if (errorString != null)
            signatureModel.setMsg(errorString);
        return JSON.toJSONString(signatureModel);
    }

    /**
     * 未实现，用于删除密钥
     */

    @JavascriptInterface
    public String delKeyPair(String keyPairName, String deviceType) {
        // Asks for the password before checking whether the device exists; an empty one returns
        // IGNORE_ERROR_CODE, otherwise the result is ERROR_CODE with a message that depends on
        // whether a device was found.
        AppLog.logInfo(TAG, "enter delKeyPair");
        BaseModel baseModel = new BaseModel(SUCCESS_CODE, MSG_SUCCESS);
        Device2 dev = MobileKeyService.getKeyDevice(keyPairName);
        net.belrerix.pki.crypto.service.PasswordPrompt passwordPrompt = new net.belrerix.pki.crypto.service.PasswordPrompt(fragment.getContext(), null, dev);
        String pw = passwordPrompt.askCertificatePassword();
        if (TextUtils.isEmpty(pw)) {
            baseModel.setStatus(IGNORE_ERROR_CODE);
            baseModel.setMsg(MSG_PASSWORD_ERROR);
            return JSON.toJSONString(baseModel);
        }
        try {
            if (dev != null) {
                baseModel.setMsg(MSG_NOT_IMPLEMENT);
            } else {
                baseModel.setMsg(MSG_KEY_NOT_FOUND);
            }
            baseModel.setStatus(ERROR_CODE);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logThrowable(TAG, e);
            baseModel.setStatus(ERROR_CODE);
            baseModel.setMsg(e.getMessage());

        }
        return JSON.toJSONString(baseModel);
    }

    /**
     * 支付接口，直接返回成功
     *
     * @param payType   支付类型
     * @param payParams 支付参数
     */
    @JavascriptInterface
    public String invokePay(int payType, String payParams) {
        AppLog.logInfo(TAG, "enter invokePay");
        return JSON.toJSONString(new BaseModel(SUCCESS_CODE, MSG_SUCCESS));
    }

    /**
     * 调用微信支付
     *
     * @param payParams      支付的参数
     * @param callbackFuncId 回调的方法名
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void callWxAppPay(String payParams, String callbackFuncId) {
        AppLog.logInfo(TAG, "enter callWxAppPay");
        // Saved so the pay screen's result can be routed to the page; the screen is started with
        // request code 11 and the parameters under the "PayParams" extra, and nothing is returned
        // to the page here.
        callbackFunction = callbackFuncId;
        Intent intent = new Intent(fragment.getActivity(), WXPayEntryActivity.class);
        intent.putExtra("PayParams", payParams);
        fragment.startActivityForResult(intent, 11);
    }

    @JavascriptInterface
    public String queryKeyPairWithoutCert(String keyPairName) {
        AppLog.logInfo(TAG, "enter queryKeyPairWithoutCert");
        List<String> hashList = new ArrayList<>();
        // Looks the device up by keyPairName through MobileKeyService; whatever getKeyPairNames
        // returns is set as publicKeyInfoSha256s.
        Device2 dev = MobileKeyService.getKeyDevice(keyPairName);
        KeyPairModel keyPairModel = new KeyPairModel();
        try {
            if (dev != null) {
                hashList = dev.getKeyPairNames();
                keyPairModel.setStatus(SUCCESS_CODE);
                keyPairModel.setMsg(MSG_SUCCESS);
                keyPairModel.setPublicKeyInfoSha256s(hashList);
            } else {
                keyPairModel.setStatus(ERROR_CODE);
                keyPairModel.setMsg(MSG_KEY_NOT_FOUND);
            }

        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logThrowable(TAG, e);
            keyPairModel.setStatus(ERROR_CODE);
            keyPairModel.setMsg(e.getMessage());

        }

        return JSON.toJSONString(keyPairModel);
    }

    @JavascriptInterface
    public String getLiveDetectPicture(String callbackFuncId) {
        AppLog.logInfo(TAG, "enter getLiveDetectPicture");
        // The callback is stored even when permission is missing; in that case only the permission
        // request is made and the liveness screen (request code 25) is not opened, yet success is
        // still returned.
        callbackFunction = callbackFuncId;
        if (hasLivenessPermission()) {
            Intent intent = new Intent(fragment.getActivity(), SilentLivenessActivity.class);
            fragment.startActivityForResult(intent, 25);
        } else {
            requestLivenessPermission();
        }
        return JSON.toJSONString(new StringModel(SUCCESS_CODE, MSG_SUCCESS, MSG_SUCCESS));
    }


    /**
     * 打开PDF预览界面
     */
    @JavascriptInterface
    public String previewPDF(String pdfUrl) {
        BaseModel model = new BaseModel();
        model.setStatus(SUCCESS_CODE);
        model.setMsg(MSG_SUCCESS);
        // Passes the URL under "pdf_file_url" and starts the screen without a request code, so
        // nothing comes back to the page; success only means the screen was started.
        Intent intent = new Intent(fragment.getContext(), PdfPreviewActivity.class);
        intent.putExtra("pdf_file_url", pdfUrl);
        fragment.startActivity(intent);
        return JSON.toJSONString(model);
    }

    /**
     * Returns the callback stored by the most recent scanQRCode, callWxAppPay or
     * getLiveDetectPicture call, or null if none has run.
     */
    public String getCallbackFunction() {
        return callbackFunction;
    }

    /**
     * Called when a password backup finishes; it wakes the thread waiting in a backup block
     * through the Handler and, on failure, also shows errMsg as a Toast.
     */
    public void onBackupPwdNotify(boolean isSuc, String errMsg) {
        Message msg = new Message();
        msg.what = NOTIFY_ALL_AND_DISPLAY_MSG;
        if (!isSuc) {
            msg.obj = errMsg;
        }
        // The message is handled on the main thread at least 100 ms later, after this call has
        // returned, and only there does the notify take the Handler's monitor.
        handler.sendMessageDelayed(msg, 100);
    }

    public boolean isCanGoBack() {
        return isCanGoBack;
    }

    /**
     * Set from the page through canGoBack.
     */
    public void setCanGoBack(boolean canGoBack) {
        isCanGoBack = canGoBack;
    }
}
