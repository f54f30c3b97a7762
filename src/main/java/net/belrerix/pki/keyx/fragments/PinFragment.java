/*
 * Runs the PIN management screen. A toggle and a time picker store PIN-cache settings through
 * SettingStore, and three rows load the device list and open a device-selection dialog. The shared
 * action field records which row was tapped. onItemClick reads it to either verify the device PIN
 * and pass it to the host's backupPassword callback, or ask the host to recover or delete the
 * backup for the device's certificate id. promptNewPassword checks a given backup password against
 * the selected device and changes its PIN. Device loading and PIN checks run on one background
 * thread, and their UI work is posted back through runOnUiThread.
 */
package net.belrerix.pki.keyx.fragments;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.pki.crypto.service.PasswordPrompt;
import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.BelrerixApplication;
import net.belrerix.pki.keyx.adapter.DeviceAdapter;
import net.belrerix.pki.keyx.connection.MobileKeyManager;
import net.belrerix.pki.keyx.prefs.SettingStore;

/**
 * 应用中专门用于管理PIN的Fragment
 */
public class PinFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /** 缓存密码设置选择框 */
    private ToggleButton cachePasswordToggle;
    /** 显示缓存时间区域 */
    private RelativeLayout cacheTimeLayout;
    /** 显示缓存时间，点击可以修改缓存时长 */
    private TextView cacheTimeText;
    /** 密码备份区域，点击选择设备进行备份 */
    private RelativeLayout backupLayout;
    /** 密码找回区域，点击选择设备进行找回密码 */
    private RelativeLayout refoundLayout;
    /** 密码备份删除区域，点击选择设备进行删除 */
    private RelativeLayout deleteBackupLayout;
    /** 密码输入对话框 */
    AlertDialog passwordDialog;
    /** 设备列表对话框 */
    AlertDialog deviceListDialog;
    /** 设备列表对话框的标题 */
    private TextView deviceListTitle;
    /** 使用设置存储区域 */
    SettingStore cacheSettings;
    /** 设备选择对话框对应的列表适配器 */
    DeviceAdapter deviceAdapter;
    /** 使用的密码输入对话框中的标题信息区域 */
    private TextView tipsText;
    /** 密码输入错误时，提示信息区域 */
    private TextView remainTimesText;
    /** 新密码输入框 */
    private EditText passwordEdit;
    /** 确认密码输入框 */
    private EditText checkPasswordEdit;
    /** 显示可选设备列表 */
    ListView deviceList;
    /** 用户点击密码处理事件的监听器 */
    BackupCallback callback;
    /** 选择不同处理项 */
    String action;
    /** 缓存Pin时间对话框 */
    AlertDialog cacheTimeDialog;

    /**
     * A single thread runs tasks one at a time in the order they are submitted, so a device load
     * and a PIN check never overlap. onDestroy shuts it down, after which further execute calls
     * are rejected.
     */
    ExecutorService executor = Executors.newFixedThreadPool(1);

    /**
     * The order matters: index 0 is backup, 1 is recovery and 2 is deletion. onItemClick compares
     * action against these, and any value that is not the first two falls into the delete branch.
     */
    String[] actions = {"backup", "refound", "delete_backup"};

    /**
     * 当前在设备列表中选择的设备
     */
    Device2 selectedDevice;
    /**
     * The OK listener reads this through PinFragment.this when clicked, so a reused dialog checks
     * the latest value rather than one captured when the dialog was built.
     */
    String backupPassword = "";

    private Button okButton;
    private Button cancelButton;

    /**
     * Shown when the device has no secure lock screen. OK opens the top-level system settings, and
     * if starting that activity throws, a toast is shown instead.
     */
    private void showKeyNotSetDialog(final Context context) {
        new AlertDialog.Builder(context, belrerix.secure.R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(R.string.dialog_tips)
                .setMessage(R.string.pin_manage_key_not_set)
                .setNegativeButton(R.string.dialog_cancel,null)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try{
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            startActivity(intent);
                        }catch (Exception e){
                            Toast.makeText(context,"跳转异常",Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .show();
    }

    /**
     * 设置Fragment中视图名
     * @param view 父级容器视图
     */
    private void bindViews(View view) {
        cacheTimeLayout = view.findViewById(R.id.rl_cache_password_time);
        cachePasswordToggle = view.findViewById(R.id.tgb_cache_password);
        cacheTimeText = view.findViewById(R.id.tv_cache_password_time);
        backupLayout = view.findViewById(R.id.rl_password_backup);
        refoundLayout = view.findViewById(R.id.rl_password_refound);
        deleteBackupLayout = view.findViewById(R.id.rl_password_backup_delete);
    }

    /**
     * 显示可选设备列表，可以进行备份密码、找回密码、删除备份密码操作
     * @param view 可选设备列表的映射
     * @param title 显示可选设备列表的名称
     */
    private void showDeviceList(ListView view, String title) {
        // The dialog is built once. The list from the first call stays for later calls, so the
        // same ListView is never added to a second dialog. The title is updated on every call.
        if (deviceListDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            TextView textView = new TextView(getActivity());
            deviceListTitle = textView;
            textView.setTextColor(Color.parseColor("#FFFFFF"));
            textView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.statusbar_color));
            textView.setPadding(30, 20, 0, 20);
            builder.setCustomTitle(textView);
            builder.setView(view);
            deviceListDialog = builder.create();
        }
        deviceListTitle.setText(title);
        deviceListDialog.show();
    }

    /**
     * 显示设备列表密码输入提示信息，根据页面的请求进行密码的重设
     * @param tips 密码输入提示信息
     * @param backupPassword 重设密码信息
     */
    private void showPasswordDialog(String tips, String backupPassword) {
        // This is stored before the null check, so both the first call and later calls that reuse
        // the dialog update it.
        this.backupPassword = backupPassword;
        if (passwordDialog == null) {
            // The layout is inflated only once. The listeners below close over the views found
            // here, and later calls only clear the inputs in the else branch.
            final View view = LayoutInflater.from(getContext()).inflate(R.layout.check_password_dialog, null);
            tipsText = view.findViewById(R.id.tv_tips);
            tipsText.setText(tips);
            View progress = view.findViewById(R.id.progress_bar);
            // The layout's progress bar is hidden because no step in this dialog shows progress.
            progress.setVisibility(View.GONE);
            remainTimesText = view.findViewById(R.id.tv_remain_times);
            passwordEdit = view.findViewById(R.id.edt_password);
            checkPasswordEdit = view.findViewById(R.id.edt_password_check);
            okButton = view.findViewById(R.id.btn_ok);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String password = passwordEdit.getText().toString();
                    //判断两次输入的密码是否一致
                    String sureNewPassword = checkPasswordEdit.getText().toString();
                    // Mismatch is checked before length, so "12345" against "123456" reports the
                    // mismatch. In both error cases the dialog stays open.
                    if(!password.equals(sureNewPassword)){
                        remainTimesText.setText("两次密码输入不一致");
                        return;
                    }
                    // Matching inputs such as "12345" twice show the length message and keep the
                    // dialog open. Six or more characters go on to verification.
                    if (password.length() < 6) {
                        remainTimesText.setText("密码长度小于6位");
                    } else {
                        try {
                            String deviceId = selectedDevice.getId();
                            // The certificate id is the text after the first '#', so "usb#A1"
                            // gives "A1". Without a '#', indexOf returns -1 and the whole id is
                            // used.
                            String certId = deviceId.substring(deviceId.indexOf("#") + 1);
                            // The stored backup password is verified, not the new one. The inputs
                            // are cleared and the dialog dismissed whatever the result.
                            boolean isRight = selectedDevice.verifyPin(PinFragment.this.backupPassword);
                            passwordEdit.setText("");
                            checkPasswordEdit.setText("");
                            remainTimesText.setText("");
                            passwordDialog.dismiss();
                            String message;
                            // changePin runs only after the backup password verifies. A
                            // PkiException from it skips the backup update and is reported by the
                            // catch below.
                            if (isRight) {
                                //修改设备密码
                                selectedDevice.changePin(PinFragment.this.backupPassword, password);
                                //使用新密码重设备份密码
                                try{
                                    // If the backup fails, the PIN has already been changed, so
                                    // the user is told that the backup was not updated.
                                    callback.backupPassword(certId, password);
                                    message = "重置密码成功";
                                }catch (Exception e) {
                                    e.printStackTrace();
                                    message = "重置密码成功，但备份密码更新失败";
                                }
                            } else {
                                // A wrong backup password leaves the device PIN unchanged.
                                message = "重置密码失败,备份密码有误，无法找回密码。";
                            }
                            showMessage(message);
                        } catch (PkiException e) {
                            e.printStackTrace();
                            passwordDialog.dismiss();
                            showMessage(e.getMessage());
                        }
                    }
                }
            });
            cancelButton = view.findViewById(R.id.btn_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    passwordEdit.setText("");
                    checkPasswordEdit.setText("");
                    remainTimesText.setText("");
                    passwordDialog.dismiss();
                    showMessage("用户取消输入");
                }
            });
            // No title is set; the tips text inside the layout is the only heading.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCustomTitle(null);
            builder.setView(view);
            passwordDialog = builder.create();
        } else {
            passwordEdit.setText("");
            checkPasswordEdit.setText("");
            remainTimesText.setText("");
        }
        passwordDialog.show();
    }

    /**
     * 使用Fragment的内部事件处理
     */
    private void initListeners() {
        // Each change is written to the settings at once, and turning caching off also clears the
        // MobileKeyManager cache. refreshState calls setChecked after this listener is installed,
        // so a state change there also runs this listener.
        cachePasswordToggle.setOnCheckedChangeListener(new CompoundButton
                .OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cacheSettings.setEnableMobileKeyCache(isChecked);
                if (isChecked) {
                    cacheTimeLayout.setVisibility(View.VISIBLE);
                } else {
                    MobileKeyManager.getInstance().clearCache();
                    cacheTimeLayout.setVisibility(View.GONE);
                }
            }
        });

        // 显示缓存时间对话框
        cacheTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCacheTimeDialog();
            }
        });

        // 显示密码备份的设备对话框，可以选择备份密码
        backupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only backup requires a secure lock screen. Recovery and deletion open the device
                // list without this check.
                Context context = getContext();
                if(context != null){
                    KeyguardManager mKeyguardManager = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
                    boolean isSet = mKeyguardManager.isKeyguardSecure();
                    if(!isSet){
                        showKeyNotSetDialog(context);
                        return;
                    }
                    // action is set before the asynchronous load and stays until the next row tap.
                    // onItemClick reads it when a device is chosen.
                    action = actions[0];
                    importDeviceList("请选择备份密码设备");
                }
            }
        });

        // 显示选择设备进行密码找回
        refoundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                action = actions[1];
                importDeviceList("请选择找回密码设备");
            }
        });

        // 显示选择设备进行备份密码删除
        deleteBackupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                action = actions[2];
                importDeviceList("请选择删除密码设备");
            }
        });
    }

    /**
     * 初始化设备列表，显示为设备选择对话框，可以进行备份密码、找回密码、删除备份密码操作
     * @param title 显示设备列表标题
     */
    private void importDeviceList(final String title) {
        // The list, adapter and item listener are created on the first call and shared by all
        // three actions, matching showDeviceList's single dialog.
        if (deviceList == null) {
            deviceList = new ListView(getActivity());
            deviceAdapter = new DeviceAdapter(getContext());
            deviceList.setAdapter(deviceAdapter);
            deviceList.setOnItemClickListener(this);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // loadDevices returns an empty list rather than null when loading fails, so
                // failures end in the toast below. The toast mentions backup whichever action was
                // chosen.
                final ArrayList<Device2> devices = loadDevices();
                Activity activity = getActivity();
                // The fragment may be detached by the time loading finishes. The UI update is then
                // skipped.
                if (activity == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is refilled before the size check, so it holds the latest
                        // load even when the dialog is not shown.
                        deviceAdapter.setItems(devices);
                        if (devices != null && devices.size() != 0) {
                            showDeviceList(deviceList, title);
                        } else {
                            Toast.makeText(getContext(), "当前不存在设备，无法备份密码", Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
            }
        });
    }

    /**
     * 显示选择缓存时间对话框，选择时可以设置缓存时长
     */
    private void showCacheTimeDialog() {
        // 计算当前缓存时长对应的选项
        int pos = (int) ((cacheSettings.getMobileKeyCacheTime() / 60 / 1000 / 30) - 1);
        // The stored time is in milliseconds with 30-minute steps. For example, 3,600,000 ms gives
        // 3,600,000/60/1000/30 = 2, minus 1, so position 1. Integer division makes 45 minutes give
        // 1-1 = 0. Positions are clamped to 0..3.
        if(pos < 0){
            pos = 0;
        }
        if(pos > 3){
            pos = 3;
        }
        // This dialog is rebuilt on every call, unlike the password and device-list dialogs, so
        // the checked item always reflects the stored value.
        cacheTimeDialog = new AlertDialog.Builder(getContext(),belrerix.secure.R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(R.string.pin_manage_cache_pin_time)
                .setSingleChoiceItems(R.array.setting_cache_time_arr, pos, new
                        DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This is the inverse of the mapping above: choice 0..3 becomes
                        // (which+1)*30 minutes in milliseconds. For example, which = 2 stores
                        // 5,400,000 ms, which is 90 minutes.
                        PinFragment.this.cacheSettings.setMobileKeyCacheTime((which + 1) * 60 * 1000 * 30);
                        String[] cacheTimeArr = getResources().getStringArray(R.array
                                .setting_cache_time_arr);
                        // The label comes from the same array as updateCacheTimeText. Both index
                        // it up to position 3, so the array needs at least four entries.
                        cacheTimeText.setText(cacheTimeArr[which]);
                        dialog.cancel();
                    }
                }).create();
        cacheTimeDialog.show();
    }

    /**
     * 显示提示信息
     * @param message 具体的提示信息
     */
    private void showMessage(final String message) {
        // This is also called from the executor thread, so it posts the dialog to the UI thread.
        // It returns silently when the fragment is detached.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(getActivity(),belrerix.secure.R.style.Theme_AppCompat_Light_Dialog_Alert).setTitle("提示").setMessage(message).setPositiveButton("好", null).show();
            }
        });
    }

    /**
     * 更新缓存时长
     */
    private void updateCacheTimeText() {
        String[] cacheTimeArr = getResources().getStringArray(R.array.setting_cache_time_arr);
        // Same millisecond-to-position mapping and clamping as showCacheTimeDialog, so the label
        // and the picker's checked item agree.
        int pos = (int) ((cacheSettings.getMobileKeyCacheTime() / 60 / 1000 / 30) - 1);
        if(pos < 0){
            pos = 0;
        }
        if(pos > 3){
            pos = 3;
        }
        cacheTimeText.setText(cacheTimeArr[pos]);
    }

    /**
     * 加载当前可用的设备列表
     * @return 返回可用的设备信息
     */
    private ArrayList<Device2> loadDevices() {
        // Always returns a non-null list. If the crypto service throws, the exception is printed
        // and the list stays empty.
        ArrayList<Device2> devices = new ArrayList<>();
        try {
            List<Device2> deviceList = BelrerixApplication.getInstance().getCryptoService().getDeviceManager().getDevices();
            if (deviceList != null) {
                devices.addAll(deviceList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return devices;
    }

    /**
     * 隐藏可选设备对话框
     */
    private void dismissDeviceList() {
        // Only reached from an item click in the list, which exists only after showDeviceList has
        // built this dialog.
        deviceListDialog.dismiss();
    }

    /**
     * 刷新当前页面状态
     */
    public void refreshState() {
        // Returns early when the fragment is not attached, because updateCacheTimeText needs
        // getResources, which requires an attached fragment.
        Context context = this.getContext();
        if (context == null) return;
        boolean cacheEnabled = PinFragment.this.cacheSettings.isEnableMobileKeyCache();
        cachePasswordToggle.setChecked(cacheEnabled);
        updateCacheTimeText();
        cacheTimeLayout.setVisibility(cacheEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * 询问当前提示信息输入密码
     * @param backupPassword 备份密码信息
     */
    public void promptNewPassword(String backupPassword) {
        // The backup password is checked against selectedDevice, so a device must already have
        // been chosen in onItemClick.
        showPasswordDialog("请输入新密码", backupPassword);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host activity does not implement BackupCallback, callback stays null.
        if (context instanceof BackupCallback) {
            callback = (BackupCallback) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pin, null);
        // The settings store must exist before initListeners and refreshState, which both read it.
        // bindViews must run first so the listeners and refresh have views to act on.
        cacheSettings = new SettingStore(getContext());

        bindViews(v);
        initListeners();
        refreshState();
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so the host is no longer referenced.
        callback = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets a task that is already queued finish but rejects new ones.
        executor.shutdown();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // 选择显示列表，用户点击后进行相关操作，关闭列表显示
        dismissDeviceList();
        // 获取选择的设备
        selectedDevice = (Device2) deviceAdapter.getItem(position);
        try {
            // The certificate id is taken the same way as in the password dialog: the text after
            // the first '#'.
            String deviceId = selectedDevice.getId();
            final String certId = deviceId.substring(deviceId.indexOf("#") + 1);
            if (action.equals(actions[0])) {
                // A final local copy keeps the background task on the device chosen now, even if
                // selectedDevice changes before the task runs.
                final Device2 device = selectedDevice;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The prompt runs on the executor thread, not the UI thread. An empty
                            // or null answer ends the task without any message.
                            PasswordPrompt prompt = new PasswordPrompt(getContext(), null, device);
                            final String password = prompt.askPassword("请输入设备" + device.getTypeName() + "的密码校验");
                            if (!TextUtils.isEmpty(password)) {
                                // A wrong PIN ends silently; only a verified PIN is passed on for
                                // backup.
                                final boolean isRight = device.verifyPin(password);
                                Activity activity = getActivity();
                                if (activity == null) return;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isRight) {
                                            // callback is read at run time on the UI thread, after
                                            // any detach that happened meanwhile.
                                            callback.backupPassword(certId, password);
                                        }
                                    }
                                });
                            }
                        } catch (PkiException e) {
                            e.printStackTrace();
                            // showMessage posts to the UI thread itself, so it can be called from
                            // this background thread.
                            showMessage(e.getMessage());
                        }
                    }
                });
            } else if (action.equals(actions[1])) {
                // Recovery and deletion pass only the certificate id to the host, with no PIN
                // check here.
                callback.recoverPassword(certId);
            } else {
                callback.deleteBackup(certId);
            }
        } catch (Exception e) {
            // Exceptions from getId or the callbacks are only printed. The device list has already
            // been dismissed, so no dialog remains open.
            e.printStackTrace();
        }
    }
}
