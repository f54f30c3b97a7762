/*
 * Hosts the app's main screen. Four tabs swap fragments into one container, and background work
 * reports back through a single Handler keyed by message codes. Update checks run on the executor.
 * requestUpdateInfo fetches and signature-checks the server reply, then sends code 1 (new
 * version), code 2 (status text) or, when silent, usually nothing. Accepting the update dialog
 * starts downloadUpdate, which streams the APK, checks its SHA-256 and sends code 7 (progress), 3
 * (install) or 4 (failure). Fingerprint and QR callbacks also post to the handler (codes 9 and
 * 10). onCreate creates settings, dialogs and the handler before any check that can send messages.
 */
package net.belrerix.pki.keyx.activitys;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Response;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.belrerix.netcafingerprintauth.AuthCallback;
import net.belrerix.netcafingerprintauth.BelrerixFingerprintAuth;
import net.belrerix.pki.encoding.Hex;
import net.belrerix.pki.keyx.BelrerixApplication;
import net.belrerix.pki.keyx.connection.WriteSealTipsManager;
import net.belrerix.pki.keyx.error.AppInfo;
import net.belrerix.pki.keyx.error.AppLog;
import net.belrerix.pki.keyx.error.FileUtils;
import net.belrerix.pki.keyx.error.IdGenerator;
import net.belrerix.pki.keyx.error.IntentLauncher;
import net.belrerix.pki.keyx.error.ProgressListener;
import net.belrerix.pki.keyx.error.SignatureVerifier;
import net.belrerix.pki.keyx.error.VerifyResult;
import net.belrerix.pki.keyx.fragments.BackupCallback;
import net.belrerix.pki.keyx.fragments.DeviceFragment;
import net.belrerix.pki.keyx.fragments.HomeFragment;
import net.belrerix.pki.keyx.fragments.SettingFragment;
import net.belrerix.pki.keyx.fragments.ToolsFragment;
import net.belrerix.pki.keyx.http.HttpClient;
import net.belrerix.pki.keyx.http.UpdateInfo;
import net.belrerix.pki.keyx.prefs.SettingStore;

import belrerix.secure.R;

public class MainActivity extends BaseActivity implements View.OnClickListener, AuthCallback, BackupCallback {

    /**
     * This cached pool runs update checks and downloads. Each execute call gets an idle or new
     * thread, so a check and a download can run at the same time.
     */
    ExecutorService executor = Executors.newCachedThreadPool();
    SettingStore settings;
    private RelativeLayout homeTab, settingTab, deviceTab, toolsTab;
    private HomeFragment homeFragment = new HomeFragment();
    private SettingFragment settingFragment = new SettingFragment();
    private DeviceFragment deviceFragment = new DeviceFragment();
    private ToolsFragment toolsFragment = new ToolsFragment();
    private TextView titleText;
    private AlertDialog updateDialog;
    /**
     * Holds the last device-refresh thread. refreshData starts no new one while it is alive, so
     * only one refresh runs at a time.
     */
    private Thread checkThread;

    /**
     * Created in initHandler from onCreate, so it is bound to the main thread's looper and its
     * messages are handled there. Workers and callbacks in this class report through it instead of
     * touching views.
     */
    private Handler handler;
    private ProgressDialog loadingDialog;
    private ProgressDialog downloadDialog;
    private Button refreshButton;
    private View titleBar;
    /**
     * Prefix for the backup result toasts. backupPassword sets it before a backup starts, so that
     * onBackupDone can name the operation.
     */
    private String operationTip;

    /**
     * Created on the first scanned QR code, then reused for later ones.
     */
    private BelrerixFingerprintAuth fingerprintAuth;

    /**
     * 下载最新版本安装包并校验
     */
    private void downloadUpdate(final UpdateInfo info) {
        try {
            Message msg = new Message();

            // The APK is saved in the Download folder of external storage under a generated id, so
            // separate downloads get distinct names. mkdirs leaves an existing folder as it is.
            File path = new File(Environment.getExternalStorageDirectory(), "Download");
            path.mkdirs();
            final String file = path + "/" + IdGenerator.generateId() + ".apk";

            Response response = new HttpClient().get(info.getUrl());
            if (response.isSuccessful()) {
                // The total size is the denominator for the progress percentages.
                final long total = response.body().contentLength();
                // copyWithDigest writes the stream to the file while feeding it to a SHA-256
                // digest. It returns the hash, or null when the copy fails. The listener receives
                // the number of bytes written so far.
                byte[] sha = FileUtils.copyWithDigest(response.body().byteStream(), file, MessageDigest.getInstance("SHA-256"), new ProgressListener() {
                    @Override
                    public void onProgress(long bytesWritten) {
                        double d = bytesWritten;
                        try {
                            // Example: 512000 of 2048000 bytes gives 0.25 * 100 = 25. Using a
                            // double keeps the fraction, which integer division of two longs would
                            // cut to 0.
                            int percent = (int)(d / total * 100);
                            // Only a changed percent is posted, so the handler gets about one
                            // message per percent rather than one per written chunk.
                            if (percent != downloadDialog.getProgress()) {
                                Message msg = new Message();
                                msg.what = 7;
                                msg.obj = percent;
                                handler.sendMessage(msg);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                if (sha == null) {
                    msg.what = 4;
                    msg.obj = "下载文件失败";
                    handler.sendMessage(msg);
                    return;
                }
                // The hex digest is compared with the hash from the update info, ignoring case. On
                // a mismatch a failure is sent and the file is never handed to the installer.
                if (!Hex.encode(true, sha).equalsIgnoreCase(info.getHashValue())) {
                    msg.what = 4;
                    msg.obj = "更新校验不通过";
                    handler.sendMessage(msg);
                    return;
                }
                // Code 3 passes the file path to the handler, which closes the progress dialog and
                // starts installation.
                msg.what = 3;
                msg.obj = file;
                handler.sendMessage(msg);
            }
            else {
                response.close();
                msg.what = 4;
                msg.obj = "网络错误,请检查网络连接";
                handler.sendMessage(msg);
            }
        }
        catch (Exception e) {
            // Any exception, whether from the digest lookup, the request or file writing, ends in
            // the same network-error failure message.
            e.printStackTrace();

            Message msg = new Message();
            msg.what = 4;
            msg.obj = "网络错误,请检查网络连接";
            handler.sendMessage(msg);
        }
    }

    /**
     * 向服务器请求更新信息
     */
    private void requestUpdateInfo(boolean silently) {
        try {
            Message msg = new Message();

            // The server reply is Base64 text. After decoding, SignatureVerifier must report it as
            // signed before its payload is parsed, so an unsigned reply never reaches
            // UpdateInfo.parse.
            VerifyResult result = SignatureVerifier.verify(false, Base64.decode(new HttpClient().checkSoftwareUpdate(this), Base64.DEFAULT), null);
            if (!result.isSigned()) {
                // In silent mode this failure, like the others below, is dropped without a
                // message, so a background weekly check shows nothing on failure.
                if (!silently) {
                    msg.what = 2;
                    msg.obj = "验证失败";
                    handler.sendMessage(msg);
                }
                return;
            }

            UpdateInfo info = UpdateInfo.parse(new String(result.getData()));
            if (info == null) {
                if (!silently) {
                    msg.what = 2;
                    msg.obj = "xml格式错误";
                    handler.sendMessage(msg);
                }
                return;
            }
            // The check time is saved only after the reply passes the signature check and parsing,
            // so a failed check leaves the weekly timer where it was.
            settings.setLastUpdateTime(System.currentTimeMillis());
            // Response code 0 means a newer version. Message 1 is sent even in silent mode, so the
            // update dialog appears for background checks too.
            if ("0".equals(info.getResponseCode())) {
                msg.what = 1;
                msg.obj = info;
                handler.sendMessage(msg);
                return;
            }
            String content = info.getMessage();
            // A missing message becomes an empty string, so the toast for code 2 always gets
            // non-null text.
            if (TextUtils.isEmpty(content)) {
                content = "";
            }

            // With response code 8, the installed version name is stored as the latest online
            // version.
            if ("8".equals(info.getResponseCode())) {
                settings.setLastOnlineVersion(AppInfo.getVersionName(context));
            }
            if (!silently) {
                msg.what = 2;
                msg.obj = content;
                handler.sendMessage(msg);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            if (!silently) {
                Message msg = new Message();
                msg.what = 2;
                msg.obj = "网络错误，请检查网络连接";
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Reuses the single loading dialog. When it is already visible, only its text changes.
     */
    private void showProgress(String msg) {
        loadingDialog.setMessage(msg);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void showLongToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    private void showAlert(String msg) {
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle("提示")
                .setMessage(msg)
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * Forwards the scanned value as message 10, so fingerprint auth starts on the handler's
     * thread.
     */
    @Override
    public void onQrCodeScanned(String value) {
        Message msg = new Message();
        msg.obj = value;
        msg.what = 10;
        handler.sendMessage(msg);
    }

    /**
     * The auth object is built once and then reused. A QR code it does not support shows a toast
     * instead of starting auth.
     */
    private void startFingerprint(String qrCode) {
        if (fingerprintAuth == null) {
            fingerprintAuth = BelrerixFingerprintAuth.newInstance(this);
        }
        if (fingerprintAuth.isQrCodeSupport(qrCode)) {
            fingerprintAuth.startFingerprintAuth(qrCode);
        }
        else {
            showLongToast(getResources().getString(net.belrerix.pki.crypto.service.R.string.tools_qrcode_not_support));
        }
    }

    /**
     * The float ball is started at launch only when the setting is enabled.
     */
    private void initSettings() {
        if (settings.isEnableFloatBall()) {
            IntentLauncher.startFloatBall(BelrerixApplication.getInstance());
        }
    }

    private void checkUpdateWeekly() {
        // 1000 * 86400 * 7 = 604,800,000 ms, which is one week and fits in an int. A silent check
        // runs only when more time than that has passed since the last successful check.
        if (System.currentTimeMillis() - settings.getLastUpdateTime() > 1000 * 86400 * 7) {
            startCheckUpdate(true);
        }
    }

    @Override
    public void startCheckUpdate(final boolean silently) {
        // Without install permission nothing is fetched. A user-started check shows the permission
        // dialog through message 8, while a silent one just skips. Otherwise a user-started check
        // shows the spinner, which message 1 or 2 later cancels.
        boolean needCheck = true;
        boolean canInstall = canInstallPackages();
        if (!canInstall && !silently) {
            needCheck = false;
            handler.sendEmptyMessage(8);
        }
        else if (!canInstall && silently) {
            needCheck = false;
        }

        if (needCheck) {
            if (!silently) {
                loadingDialog.setTitle(net.belrerix.pki.crypto.service.R.string.setting_tips);
                loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                loadingDialog.setMessage(getResources().getString(net.belrerix.pki.crypto.service.R.string.setting_loading));
                loadingDialog.show();
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    requestUpdateInfo(silently);
                }
            });
        }
    }

    private void checkOverlayPermission() {
        // On Android 6 and later, a non-cancelable dialog asks for overlay permission and opens
        // the system page with request code 1. The storage check below runs in every case and does
        // not wait for that dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setCancelable(false)
                        .setTitle(net.belrerix.pki.crypto.service.R.string.setting_tips)
                        .setMessage(net.belrerix.pki.crypto.service.R.string.setting_overlay_permission)
                        .setPositiveButton(net.belrerix.pki.crypto.service.R.string.setting_ok, new DialogInterface.OnClickListener() {
                            @SuppressLint("NewApi")
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 1);
                            }
                        })
                        .setNegativeButton(net.belrerix.pki.crypto.service.R.string.setting_cancel, null)
                        .show();
            }
        }
        checkStoragePermission();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the overlay settings launch. The result is only logged.
        if (requestCode == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    AppLog.logInfo("onActivityResult", "granted");
                }
            }
        }
    }

    /**
     * When write access is missing, requests both read and write storage with request code 4.
     * Returns whether write was already granted, and returns true below Android 6.
     */
    private boolean checkStoragePermission() {
        ArrayList<String> dangerousPermissions = new ArrayList<String>();
        String msg = "";
        boolean pass = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                pass = false;
                dangerousPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                dangerousPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                msg = msg + "使用读写权限进行存储信息";
            }

            if (!pass) {
                String[] permissions = new String[dangerousPermissions.size()];
                permissions = dangerousPermissions.toArray(permissions);
                requestPermission("是否同意" + msg, 4, permissions);
            }
        }
        return pass;
    }

    private void setListeners() {
        homeTab.setOnClickListener(this);
        settingTab.setOnClickListener(this);
        deviceTab.setOnClickListener(this);
        toolsTab.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
    }

    /**
     * Both dialogs are built once here and reused. settings is created here because
     * checkUpdateWeekly in onCreate reads it. The method ends by showing the home tab.
     */
    private void initViews() {
        titleText = findViewById(net.belrerix.pki.crypto.service.R.id.tv_title_center_text);
        titleText.setText(R.string.app_name);
        refreshButton = findViewById(net.belrerix.pki.crypto.service.R.id.btn_refresh);
        titleBar = findViewById(net.belrerix.pki.crypto.service.R.id.rl_title);

        homeTab = findViewById(net.belrerix.pki.crypto.service.R.id.rl_home_tab);
        settingTab = findViewById(net.belrerix.pki.crypto.service.R.id.rl_set_tab);
        deviceTab = findViewById(net.belrerix.pki.crypto.service.R.id.rl_device_tab);
        toolsTab = findViewById(net.belrerix.pki.crypto.service.R.id.rl_tools_tab);

        loadingDialog = new ProgressDialog(this, R.style.Theme_AppCompat_Light_Dialog);
        loadingDialog.setTitle(net.belrerix.pki.crypto.service.R.string.setting_tips);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setMessage(getResources().getString(net.belrerix.pki.crypto.service.R.string.setting_loading));

        downloadDialog = new ProgressDialog(this, R.style.Theme_AppCompat_Light_Dialog);
        downloadDialog.setTitle(net.belrerix.pki.crypto.service.R.string.setting_tips);
        downloadDialog.setMessage(getResources().getString(net.belrerix.pki.crypto.service.R.string.dialog_operating));
        // The maximum is 100 because message 7 posts a percent from 0 to 100.
        downloadDialog.setMax(100);
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        settings = new SettingStore(this);
        goHome();
    }

    @SuppressLint("HandlerLeak")
    private void initHandler() {
        // Codes: 0 device refresh finished, 1 update found, 2 check finished with text, 3 download
        // ready, 4 download failed, 7 progress percent, 8 install permission needed, 9 alert text,
        // 10 scanned QR code.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        if (homeFragment != null && homeFragment.isAdded()) {
                            homeFragment.refreshDeviceList();
                        }
                        break;
                    case 1: {
                        loadingDialog.cancel();

                        // A previous update dialog is closed first, so repeated checks leave only
                        // one on screen.
                        if (updateDialog != null) {
                            updateDialog.cancel();
                            updateDialog = null;
                        }
                        final UpdateInfo info = (UpdateInfo) msg.obj;
                        // 保存线上最新的版本号
                        settings.setLastOnlineVersion(info.getVersion());
                        // Redraws the settings tab so it shows the stored online version.
                        settingFragment.updateViews();

                        // 提示更新
                        String tips = getResources().getString(net.belrerix.pki.crypto.service.R.string.setting_find_new_version);
                        String newVersion = info.getVersion();
                        String descrip = info.getDescription();
                        String update = getResources().getString(net.belrerix.pki.crypto.service.R.string.setting_update_now);
                        // The dialog cannot be dismissed by tapping outside it. Cancel simply
                        // closes it, and OK starts the download.
                        updateDialog = new AlertDialog.Builder(MainActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                                .setCancelable(false)
                                .setTitle(net.belrerix.pki.crypto.service.R.string.setting_tips)
                                .setMessage(tips + newVersion + "\n" + descrip + "\n" + update)
                                .setPositiveButton(net.belrerix.pki.crypto.service.R.string.setting_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // The download runs on the executor, so the main thread
                                        // stays free to draw the progress dialog as message 7
                                        // arrives.
                                        downloadDialog.show();
                                        executor.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                downloadUpdate(info);
                                            }
                                        });
                                    }
                                })
                                .setNegativeButton(net.belrerix.pki.crypto.service.R.string.setting_cancel, null)
                                .show();

                    }
                    break;
                    case 2:
                        loadingDialog.cancel();
                        settingFragment.updateViews();
                        Toast.makeText(MainActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                    case 4:
                        downloadDialog.cancel();
                        Toast.makeText(MainActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        // 下载更新安装包完毕,开始安装更新
                        downloadDialog.cancel();
                        String file = (String) msg.obj;
                        try {
                            // Install failures are only printed, since the progress dialog is
                            // already closed.
                            FileUtils.installApk(MainActivity.this, file);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 7:
                        downloadDialog.setProgress((Integer) msg.obj);
                        break;
                    case 8:
                        showInstallPermissionDialog();
                        break;
                    case 9:
                        String content = (String) msg.obj;
                        showAlert(content);
                        break;
                    case 10:
                        String qrCode = (String) msg.obj;
                        startFingerprint(qrCode);
                    default:
                        break;
                }
            }

        };
    }

    @Override
    public void onBackPressed() {
        try {
            // Sends the app to the home screen instead of finishing this activity. If that throws,
            // the default back handling runs.
            IntentLauncher.backToHome(this);
        }
        catch (Exception e) {
            super.onBackPressed();
        }
    }

    private void refreshData() {
        if (checkThread != null && checkThread.isAlive()) {
            return;
        }
        // The refresh uses its own Thread rather than the executor, so that checkThread can track
        // whether it is still alive.
        checkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Message 0 is sent even when this throws, so the home fragment always gets
                    // refreshDeviceList.
                    getCryptoService().refreshDevices();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AppLog.logDebug("stop", "stop");
                handler.sendEmptyMessage(0);
            }
        });
        checkThread.start();
    }

    /**
     * Only the device tab turns auto-connect on, and every other tab turns it off. Home shows the
     * refresh button and hides the title bar, while the other tabs do the reverse.
     */
    private void showDeviceTab() {

        BelrerixApplication.getInstance().setAutoConnect(true);
        replaceFragment(net.belrerix.pki.crypto.service.R.id.maincontent, deviceFragment);
        refreshButton.setVisibility(View.GONE);
        titleBar.setVisibility(View.VISIBLE);
    }

    private void showToolsTab() {

        BelrerixApplication.getInstance().setAutoConnect(false);
        replaceFragment(net.belrerix.pki.crypto.service.R.id.maincontent, toolsFragment);
        refreshButton.setVisibility(View.GONE);
        titleBar.setVisibility(View.VISIBLE);
    }

    private void showSettingTab() {

        BelrerixApplication.getInstance().setAutoConnect(false);
        replaceFragment(net.belrerix.pki.crypto.service.R.id.maincontent, settingFragment);
        refreshButton.setVisibility(View.GONE);
        titleBar.setVisibility(View.VISIBLE);
    }

    private void showHomeTab() {

        BelrerixApplication.getInstance().setAutoConnect(false);
        replaceFragment(net.belrerix.pki.crypto.service.R.id.maincontent, homeFragment);
        refreshButton.setVisibility(View.VISIBLE);
        titleBar.setVisibility(View.GONE);
    }

    private void goHome() {
        showHomeTab();
    }

    private void showWriteSealDialog() {
        // Confirming opens WriteSealActivity. Cancelling only closes the dialog.
        new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(net.belrerix.pki.crypto.service.R.string.dialog_tips)
                .setMessage(net.belrerix.pki.crypto.service.R.string.main_need_write_seal_tips)
                .setNegativeButton(net.belrerix.pki.crypto.service.R.string.dialog_cancel, null)
                .setPositiveButton(net.belrerix.pki.crypto.service.R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startWriteSealActivity();
                    }
                })
                .create().show();
    }

    private void startWriteSealActivity() {
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, WriteSealActivity.class);
        startActivity(intent);
    }

    /**
     * Set to this activity at the start of onCreate. canInstallPackages and several dialogs read
     * it, so it must be assigned before any of them run.
     */
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(net.belrerix.pki.crypto.service.R.layout.activity_main);
        context = this;

        // Order matters: views, dialogs and settings come first, then the handler, and only then
        // the update and permission checks that use them.
        initViews();
        setListeners();
        initHandler();

        checkUpdateWeekly();
        checkOverlayPermission();
        initSettings();
    }

    private void cancelProgress() {
        loadingDialog.cancel();
    }

    @Override
    public void onClick(View v) {
        // These are separate checks, and each view matches at most one field. The refresh button
        // only acts while the home fragment is attached.
        if (v == homeTab) {
            goHome();
        }

        if (v == settingTab) {
            showSettingTab();
        }

        if (v == deviceTab) {
            showDeviceTab();
        }

        if (v == toolsTab) {
            showToolsTab();
        }

        if (v == refreshButton) {
            if (homeFragment != null && homeFragment.isAdded()) {
                homeFragment.startRefresh();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tip flag is reset before the dialog is shown, so coming back to this screen does not
        // show the dialog again until the flag is set anew.
        if (WriteSealTipsManager.getInstance().isTipRequired()) {

            WriteSealTipsManager.getInstance().resetTip();
            showWriteSealDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean isSecureMode() {
        return false;
    }

    @Override
    public void openHomeTab() {
        showHomeTab();
    }

    @Override
    public void requestRefresh() {
        refreshData();
    }

    @Override
    protected void onAuthTimeOut() {
        cancelProgress();
        showLongToast("超时认证");
    }

    @Override
    protected void onBackupDone(boolean success, String tag) {
        cancelProgress();
        String content = "";
        // A non-null tag takes priority over success. Example: tag x with operationTip 修改密码，备份
        // gives 修改密码，备份时发生异常，信息为：x.
        if (tag != null) {
            content = operationTip + "时发生异常，信息为：" + tag;
        }
        else if (success) {
            content = operationTip + "成功";
        }
        else {
            content = operationTip + "失败";
        }

        showLongToast(content);
    }

    @Override
    protected void onExportPwdDone(boolean success, String pwd, String tag) {

    }

    @Override
    protected void onErrorOccurs(String error) {
        cancelProgress();
        showLongToast("认证失败，信息为：" + error);
    }

    @Override
    public void backupPassword(String sealId, String password) {
        // setLabel runs before the availability check and backupPwd. When the check fails, no
        // progress is shown. The result arrives later through onBackupDone.
        operationTip = "修改密码，备份";
        try {
            setLabel(sealId);
            if (checkBackupOperationAvailable()) {
                showProgress("正在修改备份密码...");
                backupPwd(password);
            }
            else {
                showLongToast("不支持备份，请检查相关设置");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            showLongToast("备份失败:" + e.getMessage());
        }
    }

    @Override
    public void onSealSelected(String label) {

    }

    @Override
    public void onCheckFingerprintSupport(boolean isSupport, String message) {
        // The fingerprint callbacks that carry text each post message 9, so the text is shown in
        // an alert built on the handler's thread.
        Message msg = new Message();
        msg.obj = message;
        msg.what = 9;
        handler.sendMessage(msg);
    }

    @Override
    public void onAuthHint(String hint) {

    }

    @Override
    public void onFingerprintAuthStart(String message) {
        Message msg = new Message();
        msg.obj = message;
        msg.what = 9;
        handler.sendMessage(msg);
    }

    @Override
    public void onFingerprintAuthSuccess(String message) {
        Message msg = new Message();
        msg.obj = message;
        msg.what = 9;
        handler.sendMessage(msg);
    }

    @Override
    public void onFingerprintAuthFail(int code, String message) {
        Message msg = new Message();
        msg.obj = message;
        msg.what = 9;
        handler.sendMessage(msg);
    }

    @Override
    public void onAuthResult(String userId, String signature) {

    }

    public void showInstallPermissionDialog() {
        new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(net.belrerix.pki.crypto.service.R.string.dialog_tips)
                .setMessage(net.belrerix.pki.crypto.service.R.string.setting_need_install_permission)
                .setPositiveButton(net.belrerix.pki.crypto.service.R.string.setting_goto_set,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                openUnknownSourceSettings();
                            }
                        })
                .create()
                .show();
    }

    public boolean canInstallPackages() {
        // API 26 added the per-app install permission. Earlier versions have no such check here,
        // so true is returned.
        if (Build.VERSION.SDK_INT >= 26) {
            return context.getPackageManager().canRequestPackageInstalls();
        } else {
            return true;
        }
    }

    public void openUnknownSourceSettings() {
        // Does nothing below API 26, where this settings action does not exist.
        if (Build.VERSION.SDK_INT >= 26) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
