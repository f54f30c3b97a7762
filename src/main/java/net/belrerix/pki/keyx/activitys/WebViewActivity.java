/*
 * Hosts a WebViewFragment and serves as its BackupCallback, but acts only on password backup.
 * Availability checks and backup requests go to the inherited BelrerixPWDActivity operations. Each
 * backup outcome (unavailable, empty password, exception, completion or error) is reported to the
 * fragment through notifyBackupResult. Back presses go to the fragment instead of closing the
 * activity, and the recovery, deletion and other callbacks do nothing.
 */
package net.belrerix.pki.keyx.activitys;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.fragments.BackupCallback;
import net.belrerix.pki.keyx.fragments.WebViewFragment;

public class WebViewActivity extends BaseActivity implements BackupCallback {

    WebViewFragment webViewFragment;

    private void initFragment() {
        webViewFragment = new WebViewFragment();
        // webViewFragment is assigned here in onCreate, before any backup or back-press call can
        // reach it.
        replaceFragment(R.id.rl_content, webViewFragment);
    }

    private void showLongToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }


    @Override
    public void onClose() {

    }


    @Override
    public boolean isBackupAvailable() {
        try {
            // An exception from the check is logged and counts as unavailable.
            return super.checkBackupOperationAvailable();
        } catch (Exception e) {
            e.printStackTrace();
        }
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
        setContentView(R.layout.activity_webview);

        initFragment();
    }

    @Override
    public void onRestorePassword(String label, String pwd) {
    }

    @Override
    public void backupPassword(String label, String pwd) {
        // Unlike PinManageActivity, an empty password is reported to the fragment as a failure
        // instead of being ignored.
        if (!TextUtils.isEmpty(pwd)) {
            try {
                if (super.checkBackupOperationAvailable()) {
                    super.setLabel(label);
                    super.backupPwd(pwd);
                } else {
                    webViewFragment.notifyBackupResult(false, "密码备份功能不可用");
                }
            } catch (Exception e) {
                e.printStackTrace();
                webViewFragment.notifyBackupResult(false, e.getMessage());
            }
        } else {
            webViewFragment.notifyBackupResult(false, "密码不能为空");
        }
    }


    @Override
    public void recoverPassword(final String label) {

    }

    @Override
    public void deleteBackup(final String label) {
    }


    /**
     * 备份操作回调
     *
     * @param ret    操作结果， true：成功，false：失败
     * @param errmsg 错误信息。操作发生错误时此参数有效
     */
    @Override
    protected void onBackupDone(boolean ret, String errmsg) {
        // The same text is shown as a toast and passed to the fragment. A non-null errmsg takes
        // priority over ret, but ret is still passed on unchanged.
        String msg;
        if (errmsg != null) {
            msg = "密码备份时发生异常，信息为：" + errmsg;
        } else {
            msg = "密码备份" + (ret ? "成功" : "失败");
        }

        showLongToast(msg);
        webViewFragment.notifyBackupResult(ret, msg);
    }

    /**
     * 备份操作异常回调
     *
     * @param errmsg 错误信息
     */
    @Override
    protected void onErrorOccurs(String errmsg) {
        // Runs the inherited handler first, then shows the raw error text and reports failure to
        // the fragment.
        super.onErrorOccurs(errmsg);
        showLongToast(errmsg);
        webViewFragment.notifyBackupResult(false, errmsg);
    }

    /**
     * super is never called, so Back never closes this activity. It only calls the fragment's
     * handleBack.
     */
    @Override
    public void onBackPressed() {
        this.webViewFragment.handleBack();
    }
}
