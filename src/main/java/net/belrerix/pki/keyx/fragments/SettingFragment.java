/*
 * Settings screen that shows the installed version and any newer online version, switches the
 * floating ball on or off, opens the agreement and about screens, and imports or exports the soft
 * device file. onAttach keeps the host context and, when the host implements BackupCallback, keeps
 * it for update checks. onCreateView builds the SettingStore before initViews, bindListeners and
 * updateViews, because the toggle listener and updateViews both read and write it. Import and
 * export first pass checkStoragePermission and then open a FileChooserDialog. An imported file
 * that fails the digest check goes to importPfxDevice, which works on a pool thread and reports
 * back through messageHandler; a file that passes is copied over the soft device file by
 * importDeviceFile.
 */
package net.belrerix.pki.keyx.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.pki.crypto.android.api.DeviceManager2;
import net.belrerix.pki.crypto.service.PasswordPrompt;
import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.BelrerixApplication;
import net.belrerix.pki.keyx.activitys.AboutActivity;
import net.belrerix.pki.keyx.activitys.AgreementActivity;
import net.belrerix.pki.keyx.file.chooser.FileChooserDialog;
import net.belrerix.pki.keyx.error.AppInfo;
import net.belrerix.pki.keyx.error.FileUtils;
import net.belrerix.pki.keyx.error.IntentLauncher;
import net.belrerix.pki.keyx.prefs.SettingStore;

/**
 * @Description: 设置页面Fragment
 */

public class SettingFragment extends BaseFragment {

    private TextView versionText; // 当前版本文本
    private ToggleButton floatBallToggle; // 悬浮球设置开关
    private Button importButton; // 导入软设备按钮
    private Button exportButton; // 导出软设备按钮

    private RelativeLayout privacyLayout; // 隐私协议
    private RelativeLayout userAgreementLayout; // 用户协议
    private TextView updateVersionText;//有新版本提升文本
    private TextView updateHintText;// 更新提醒文本
    private RelativeLayout checkUpdateLayout; // 检测更新布局
    private RelativeLayout aboutLayout; // 关于我们布局
    /**
     * Host context stored by onAttach; it is used for permission checks, toasts, password prompts
     * and dialogs, and the handler and worker null-check it before use.
     */
    private Context context; // 上下文

    /**
     * Host activity as a BackupCallback, or null when the host does not implement it; in that case
     * CheckUpdateListener does nothing.
     */
    BackupCallback listener;
    /**
     * Built once in initViews and reused for every PFX import: importPfxDevice shows it before the
     * worker starts, and messageHandler cancels it on either result.
     */
    ProgressDialog importProgressDialog; // 导入进度条
    /**
     * Created in onCreateView before the listeners are bound, since the float ball toggle listener
     * writes to it and updateViews reads it.
     */
    SettingStore settings;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof BackupCallback) {
            listener = (BackupCallback) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, null);
        settings = new SettingStore(getContext());
        initViews(view);
        bindListeners();
        // updateViews calls setChecked after the toggle listener is bound, so a stored true value
        // changes the toggle state and runs the listener once: it may show the overlay dialog,
        // starts the float ball and saves the same value again.
        updateViews();
        return view;
    }

    private void initViews(View view) {
        importButton = view.findViewById(R.id.bt_setting_upper_frag_import_soft_device);
        exportButton = view.findViewById(R.id.bt_setting_upper_frag_export_soft_device);
        versionText = view.findViewById(R.id.tv_current_version);
        updateVersionText = view.findViewById(R.id.tv_update_versoin);
        privacyLayout = view.findViewById(R.id.rl_privacy_agreement);
        userAgreementLayout = view.findViewById(R.id.rl_user_agreement);
        updateHintText = view.findViewById(R.id.tv_setting_update_hint);
        checkUpdateLayout = view.findViewById(R.id.rl_check_update);
        aboutLayout = view.findViewById(R.id.rl_about_belrerix);
        floatBallToggle = view.findViewById(R.id.tgb_float_ball);

        // One dialog serves every import, and its title and message are fixed here and not changed
        // later.
        importProgressDialog = new ProgressDialog(getContext());
        importProgressDialog.setTitle(R.string.setting_tips);
        importProgressDialog.setMessage(getString(R.string.setting_loading));
    }

    private void bindListeners() {
        importButton.setOnClickListener(new ImportClickListener());
        exportButton.setOnClickListener(new ExportClickListener());
        checkUpdateLayout.setOnClickListener(new CheckUpdateListener());

        floatBallToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The overlay prompt only asks; the float ball is started or stopped and the
                // choice is saved whether or not the permission is granted.
                requestOverlayPermission();

                if (isChecked) {
                    IntentLauncher.startFloatBall(BelrerixApplication.getInstance());
                } else {
                    IntentLauncher.stopFloatBall(BelrerixApplication.getInstance());
                }
                settings.setEnableFloatBall(isChecked);
            }
        });

        privacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // AgreementActivity reads the page to show from the agreement_url extra; the user
                // agreement row below passes its own page under the same key.
                intent.putExtra("agreement_url", "http://www.ca-portal.example/weixin/agreement.html");
                intent.setClass(getContext(), AgreementActivity.class);
                startActivity(intent);
            }
        });

        userAgreementLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("agreement_url", "http://www.ca-portal.example/weixin/useragreement.html");
                intent.setClass(getContext(), AgreementActivity.class);
                startActivity(intent);
            }
        });

        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getContext(), AboutActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 6.0+ 动态获取存储操作权限
     */
    private boolean checkStoragePermission() {
        // Before Android 6.0 storage permissions are granted at install, so the method returns
        // true there without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int writePermissionCheck = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Only write permission is checked, but both write and read are handed to
            // showPermissionRationale with code 7, whose answer is handled in
            // onRequestPermissionsResult.
            if (writePermissionCheck != PackageManager.PERMISSION_GRANTED) {
                showPermissionRationale("是否允许使用存储权限读取软设备",
                        7,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE);
                // Returning false ends the click; the user has to tap import or export again after
                // granting.
                return false;
            }
        }
        return true;
    }

    /**
     * 监听获取存储权限
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 7: {
                // Success needs exactly two results, both granted, matching the two permissions
                // sent with code 7; a partial grant or an empty array from a cancelled request
                // shows the failure toast.
                if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, R.string.storage_permission_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.storage_permission_fail, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default: {
                // Any other request code goes to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    public void updateViews() {
        // Returns without change when the fragment has no context, because the version lookup
        // needs one.
        if (getContext() == null) {
            return;
        }
        // 显示当前应用版本
        versionText.setText(AppInfo.getVersionName(getContext()));

        // 更新版本状态
        if (!"".equalsIgnoreCase(settings.getLastOnlineVersion())) {
            // The hint appears only when a last online version is stored and compareVersion rates
            // it above the installed one; an empty stored value, or one equal to or older than the
            // installed version, clears the text and hides the hint.
            if (AppInfo.compareVersion(settings.getLastOnlineVersion(), AppInfo.getVersionName(getContext())) > 0) {
                updateVersionText.setText(settings.getLastOnlineVersion());
                updateHintText.setVisibility(View.VISIBLE);
            } else {
                updateVersionText.setText("");
                updateHintText.setVisibility(View.GONE);
            }
        } else {
            updateVersionText.setText("");
            updateHintText.setVisibility(View.GONE);
        }

        boolean enableFloatBall = settings.isEnableFloatBall();
        floatBallToggle.setChecked(enableFloatBall);
    }

    /**
     * Takes results from the import worker thread onto this handler's looper: what 3 means the PFX
     * import finished, and what 4 carries the exception message in obj. Both cancel the progress
     * dialog before the toast.
     */
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 3:
                    importProgressDialog.cancel();
                    if (context != null) {
                        Toast.makeText(context, R.string.setting_import_success, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 4:
                    importProgressDialog.cancel();
                    if (context != null) {
                        Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Cached pool: each import runs on a reused or new worker thread, so two quick imports can run
     * at the same time.
     */
    ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * 恢复pfx证书到软设备
     */
    private void importPfxDevice(final File file) {
        final DeviceManager2 deviceManager = getService().getDeviceManager();
        try {
            // Creates the soft device file when it is missing, before the device list is
            // refreshed; a failure here is only logged and the import still goes on.
            if (!new File(deviceManager.getSoftDeviceFileName()).exists()) {
                FileUtils.createDeviceFile(deviceManager.getSoftDeviceFileName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The dialog is shown on the calling thread; the worker never touches it and only reports
        // back through messageHandler.
        importProgressDialog.show();
        executor.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    // Refreshes first, so the list reflects the device file that may have just
                    // been created, then takes the first device whose index is 52.
                    deviceManager.refreshDevices();
                    Device2 curFileDevice = null;
                    for (Device2 device : deviceManager.getDevices()) {
                        // 52: 文件型设备
                        if (device.getDeviceIndex() == 52) {
                            curFileDevice = device;
                            break;
                        }
                    }
                    if (curFileDevice == null) {
                        // This message reaches the user as a toast through the what 4 branch of
                        // messageHandler.
                        throw new Exception("找不到文件型设备，请刷新重试");
                    }
                    if (context != null) {
                        // The first prompt gets no device and supplies the PFX password; the
                        // second gets the file device and supplies its password. Both strings go
                        // to importPfxCertificates together with the file path.
                        PasswordPrompt pfxPrompt = new PasswordPrompt(context, null, null);
                        String pfxPasswd = pfxPrompt.askPassword("请输入PFX密码");

                        PasswordPrompt softPrompt = new PasswordPrompt(context, null, curFileDevice);
                        String softPasswd = softPrompt.askPassword("请输入软设备密码");

                        FileUtils.importPfxCertificates(file.getAbsolutePath(), pfxPasswd, curFileDevice, softPasswd);
                        // The device list is refreshed again after the import, and only then is
                        // what 3 posted.
                        deviceManager.refreshDevices();
                        messageHandler.sendEmptyMessage(3);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Every failure, including the missing file device above, is posted as what 4
                    // with the exception message.
                    Message msg = new Message();
                    msg.what = 4;
                    msg.obj = e.getMessage();
                    messageHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * On Android 6.0 and later, when overlays are not allowed, shows a dialog that cannot be
     * dismissed by tapping outside; OK opens the system overlay page with request code 10, and
     * Cancel leaves the toggle and the saved setting as they are.
     */
    private void requestOverlayPermission() {
        // 检查"显示悬浮窗"权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getContext())) {
                new AlertDialog.Builder(getContext(), belrerix.secure.R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setCancelable(false)
                        .setTitle(R.string.setting_tips)
                        .setMessage(R.string.setting_overlay_permission)
                        .setPositiveButton(R.string.setting_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                startActivityForResult(intent, 10);
                            }
                        })
                        .setNegativeButton(R.string.setting_cancel, null).show();
            }
        }
    }

    /**
     * 恢复用户数据到用户空间目录下面
     */
    private void importDeviceFile(File file) {
        // Overwrites the device file at deviceManager.getSoftDeviceFileName() with the chosen file,
        // creating its parent folders first. It runs on the calling thread, and any failure shows
        // one generic toast.
        try {
            DeviceManager2 deviceManager = getService().getDeviceManager();

            FileInputStream fi = new FileInputStream(file);
            File devFile = new File(deviceManager.getSoftDeviceFileName());
            File parentFolder = devFile.getParentFile();
            // Creates the soft device folder if needed; the return value is ignored, so a folder
            // that already exists does not stop the copy.
            parentFolder.mkdirs();
            FileUtils.copyStreamToFile(fi, deviceManager.getSoftDeviceFileName());
            Toast.makeText(context, R.string.setting_import_success, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.setting_import_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hands the update check to the host activity, passing false.
     */
    class CheckUpdateListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.startCheckUpdate(false);
            }
        }
    }

    /**
     * Copies the soft device file, under its own name, into one chosen folder; a missing device
     * file or any copy error ends in a toast.
     */
    class ExportClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!checkStoragePermission()) {
                return;
            }
            new FileChooserDialog.Builder(context)
                    .setMode(4)
                    .setCancelable(true)
                    .setCancelOnOutside(false)
                    .setTitle("selectFolder")
                    .setListener(new FileChooserDialog.OnFileSelectedListener() {

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onSelected(ArrayList<File> files) {
                            // A selection with any other number of entries is ignored without a
                            // message.
                            if (files.size() == 1) { // 选中一个目标目录
                                File dstDir = files.get(0);
                                try {
                                    DeviceManager2 deviceManager = getService().getDeviceManager();
                                    File deviceFile = new File(deviceManager.getSoftDeviceFileName());
                                    if (!deviceFile.exists()) { // 设备文件不存在
                                        Toast.makeText(getActivity(), R.string.setting_export_fail_not_exist, Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                    FileInputStream fi = new FileInputStream(deviceFile);
                                    FileUtils.copyStreamToFile(fi, new File(dstDir, deviceFile.getName()).getAbsolutePath());
                                    Toast.makeText(getActivity(), R.string.setting_export_success, Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), R.string.setting_export_fail, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    })
                    .build(getActivity())
                    .show();
        }
    }

    /**
     * Lets the user pick one file and routes it by FileUtils.verifyFileDigest: a file that fails
     * goes to importPfxDevice, and a file that passes replaces the soft device file, after a
     * confirm dialog when one already exists.
     */
    class ImportClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            if (!checkStoragePermission()) {
                return;
            }
            new FileChooserDialog.Builder(context).setMode(5)
                    .setCancelable(true).setCancelOnOutside(false).setTitle("selectFolder")
                    .setListener(new FileChooserDialog.OnFileSelectedListener() {

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onSelected(final ArrayList<File> files) {
                            if (files.size() == 1) {
                                final File pathName = files.get(0);
                                // The digest check runs before any dialog or worker starts, so it
                                // decides the path on its own.
                                boolean isDeviceFile = FileUtils.verifyFileDigest(pathName.getAbsolutePath());
                                try {
                                    // 未通过校验的文件按 PFX 证书导入
                                    if (!isDeviceFile) {
                                        importPfxDevice(pathName);
                                    } else {
                                        DeviceManager2 deviceManager = getService().getDeviceManager();
                                        // Overwriting an existing device file needs confirmation,
                                        // and Cancel leaves it untouched; with no existing file
                                        // the copy runs at once.
                                        if (new File(deviceManager.getSoftDeviceFileName()).exists()) {
                                            new AlertDialog.Builder(context, belrerix.secure.R.style.Theme_AppCompat_Light_Dialog_Alert)
                                                    .setTitle(R.string.setting_tips)
                                                    .setMessage(R.string.setting_is_overwrite_file)
                                                    .setNegativeButton(R.string.setting_cancel, null)
                                                    .setPositiveButton(R.string.setting_ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            importDeviceFile(pathName);
                                                        }
                                                    })
                                                    .show();
                                        } else {
                                            importDeviceFile(pathName);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // importDeviceFile and the PFX worker catch their own errors,
                                    // so this catch sees failures from getService, the file
                                    // creation step or building the dialog.
                                    showToast(e.getMessage());
                                }
                            }
                        }
                    }).build(getActivity()).show();

        }
    }
}
