/*
 * Runs password backup, recovery and deletion for the password screen, using the backup operations
 * inherited from BelrerixPWDActivity. PinFragment, placed into the layout by initViews, calls back
 * through BackupCallback. Each operation records operationName, shows a spinner dialog and starts
 * an inherited call. The outcome arrives in one of the overridden done, error or timeout
 * callbacks, each of which cancels the dialog. A successful export sends the recovered password
 * back to the fragment; every other outcome is reported with a long toast.
 */
package net.belrerix.pki.keyx.activitys;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.fragments.BackupCallback;
import net.belrerix.pki.keyx.fragments.PinFragment;

public class PinManageActivity extends BaseActivity  implements BackupCallback {

    private TextView titleView;
    private PinFragment pinFragment;
    private ProgressDialog backupProgressDialog;

    /**
     * Set at the start of each operation and put in front of the result toasts. The callbacks read
     * whatever the last operation stored; before any operation it is null.
     */
    private String operationName;

    private void initTitle() {
        titleView.setText(R.string.pin_manage_title);
    }

    /**
     * Updates the message and shows the dialog only if it is hidden, so every operation reuses one
     * dialog.
     */
    private void showProgress(String msg) {
        backupProgressDialog.setMessage(msg);
        if (!backupProgressDialog.isShowing()) {
            backupProgressDialog.show();
        }
    }

    private void initViews() {
        titleView = findViewById(R.id.tv_title_center_text);

        // Touching outside does not close the dialog; the result callbacks close it through
        // dismissProgress.
        backupProgressDialog = new ProgressDialog(this, belrerix.secure.R.style.Theme_AppCompat_Light_Dialog);
        backupProgressDialog.setTitle(R.string.setting_tips);
        backupProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        backupProgressDialog.setMessage(getResources().getString(R.string.setting_loading));
        backupProgressDialog.setCanceledOnTouchOutside(false);


        pinFragment= new PinFragment();
        // A new PinFragment is created on each onCreate; replaceFragment only skips instances that
        // are already added.
        replaceFragment(R.id.rl_pin_manage, pinFragment);
    }

    private void showLongToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    private void dismissProgress() {
        backupProgressDialog.cancel();
    }

    @Override
    public void onClose() {

    }

    @Override
    public boolean isBackupAvailable() {
        // Reports backup as unavailable to the fragment; the operations below run their own
        // checkBackupOperationAvailable checks.
        return false;
    }

    @Override
    public void onSwitchChanged(boolean isBackup) {

    }

    @Override
    public void onLabelChanged(String label) {

    }

    @Override
    public void onReset() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        initViews();
        initTitle();
    }

    @Override
    public void onRestorePassword(String label, String pwd) {
    }

    @Override
    public void backupPassword(String label, String pwd) {
        operationName = "密码备份";
        // A null or empty password is ignored without any message. Here the label is set after the
        // availability check, while recoverPassword and deleteBackup set it before checking,
        // before they call backupExist.
        if (!TextUtils.isEmpty(pwd)) {
            try {
                if (super.checkBackupOperationAvailable()) {
                    showProgress("正在备份密码...");
                    super.setLabel(label);
                    super.backupPwd(pwd);
                } else {
                    showLongToast("密码备份功能不可用");
                }
            } catch (Exception e) {
                e.printStackTrace();
                showLongToast(e.getMessage());
            }
        }
    }


    @Override
    public void recoverPassword(final String label) {
        operationName = "找回密码";
        try {
            super.setLabel(label);
            if (super.checkBackupOperationAvailable()) {
                // Checking that a backup exists first reports a missing backup at once, without
                // showing the dialog.
                if (super.backupExist()) {
                    showProgress("正在找回备份密码...");
                    super.exportPwd();
                } else {
                    showLongToast("该设备没有密码备份");
                }
            } else {
                showLongToast("密码找回功能不可用");
            }

        } catch (Exception e) {
            e.printStackTrace();
            showLongToast(e.getMessage());
        }
    }

    @Override
    public void deleteBackup(final String label) {
        operationName = "删除密码备份";

        try {
            super.setLabel(label);
            if (super.checkBackupOperationAvailable()) {
                if (super.backupExist()) {
                    showProgress("正在删除备份密码...");
                    super.removeBackupByLabel();
                } else {
                    showLongToast("该设备没有密码备份");
                }
            } else {
                showLongToast("密码备份删除功能不可用");
            }

        } catch (Exception e) {
            e.printStackTrace();
            showLongToast(e.getMessage());
        }
    }



    /**
     * 备份操作回调
     *
     * @param ret    操作结果， true：成功，false：失败
     * @param errmsg 错误信息。操作发生错误时此参数有效
     */
    @Override
    protected void onBackupDone(boolean ret, String errmsg) {
        // Any non-null errmsg takes priority over ret. With errmsg null, the toast is
        // operationName followed by the success or failure word, depending on ret.
        dismissProgress();
        String msg;
        if (errmsg != null) {
            msg = operationName + "时发生异常，信息为：" + errmsg;
        } else {
            msg = operationName + (ret ? "成功" : "失败");
        }

        showLongToast(msg);
    }

    /**
     * 备份操作异常回调
     *
     * @param errmsg 错误信息
     */
    @Override
    protected void onErrorOccurs(String errmsg) {
        // The error text is not shown; the toast has only the operation name and the failure word.
        dismissProgress();
        showLongToast(operationName + "失败");
    }

    /**
     * 删除备份操作回调
     *
     * @param ret    操作结果，true：成功，false：失败
     * @param errmsg 错误信息。操作发生错误时此参数有效
     */
    @Override
    protected void onRemoveBackupDone(boolean ret, String errmsg) {
        dismissProgress();
        // NOT_EXIST is checked before the generic branch, so it gives the no-backup message
        // instead of an error text.
        if ("NOT_EXIST".equals(errmsg)) {
            showLongToast("该设备没有密码备份");
            return;
        }

        String msg;
        if (errmsg != null) {
            msg = operationName + "时发生异常，信息为：" + errmsg;
        } else {
            msg = operationName + (ret ? "成功" : "失败");
        }

        showLongToast(msg);
    }

    /**
     * 身份过期回调
     */
    @Override
    protected void onAuthTimeOut() {
        dismissProgress();
        showLongToast(operationName + "超时");
    }

    /**
     * 口令导出操作回调
     *
     * @param ret    操作结果，true：成功，false：失败
     * @param errmsg 错误信息。操作发生错误时此参数有效
     * @param pwd    要找回的口令
     */
    @Override
    protected void onExportPwdDone(boolean ret, String errmsg, String pwd) {
        dismissProgress();
        if ("NOT_EXIST".equals(errmsg)) {
            showLongToast("该设备没有密码备份");
            return;
        }

        String msg;
        if (errmsg != null) {
            msg = "密码导出时发生异常，信息为：" + errmsg;
        } else if (ret) {
            // On success the recovered password goes to PinFragment instead of a toast, and the
            // method returns without showing a message.
            this.pinFragment.promptNewPassword(pwd);
            return;
        } else {
            msg = "密码导出失败";
        }
        showLongToast(msg);
    }
}
