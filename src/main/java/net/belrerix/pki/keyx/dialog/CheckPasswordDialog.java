/*
 * Asks for a new password twice with a backup toggle and hands the result to another thread that
 * waits on a shared lock object. OK checks that the password is non-empty, that both entries match
 * and that it has at least six characters. With no device, OK stores the password, dismisses the
 * dialog and calls notifyAll. With a device, PinVerifyTask checks it on the device first, and
 * notifyAll runs only if verification succeeds. Cancel clears the password and notifies. The woken
 * thread then reads getPassword, where null means cancelled, and isBackup.
 */
package net.belrerix.pki.keyx.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import net.belrerix.pki.crypto.service.R;

public class CheckPasswordDialog extends Dialog implements View.OnClickListener {

    /**
     * When null, the password is accepted without any device check.
     */
    private net.belrerix.pki.crypto.android.api.Device2 device;
    /**
     * Monitor shared with the caller; this class only calls notifyAll and never waits on it.
     */
    private final Object lock;
    private TextView remainTimesView;
    private EditText passwordInput;
    private EditText passwordCheckInput;
    private Context context;
    private ToggleButton backupToggle;
    private Button okButton;
    private Button cancelButton;
    /**
     * Result for the waiting thread; it is set only on an accepted password and stays null after
     * cancel or a failed check.
     */
    String password;
    private ProgressBar progressBar;
    private TextView tipsView;
    private String tips;

    public CheckPasswordDialog(net.belrerix.pki.crypto.android.api.Device2 device, Context context, String tips, Object lock) {
        super(context, R.style.passwordDialog);
        this.context = context;
        this.tips = tips;
        this.lock = lock;
        this.device = device;
        initView();
    }


    private void initView() {
        setContentView(R.layout.check_password_with_backup_dialog);
        // Back and outside taps cannot close the dialog, so the only exits are the paths that call
        // notifyAll.
        setCancelable(false);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        tipsView = findViewById(R.id.tv_tips);
        if (!TextUtils.isEmpty(tips)) {
            tipsView.setText(tips);
        }

        passwordInput = findViewById(R.id.edt_password);
        passwordCheckInput = findViewById(R.id.edt_password_check);
        progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.INVISIBLE);
        remainTimesView = findViewById(R.id.tv_remain_times);

        okButton = findViewById(R.id.btn_ok);
        cancelButton = findViewById(R.id.btn_cancel);
        backupToggle = findViewById(R.id.cb_is_backup_pwd);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        backupToggle.setOnClickListener(this);

        // With a non-Activity context such as a service, the window must be an overlay type to
        // show at all. API 26 and later require TYPE_APPLICATION_OVERLAY in place of
        // TYPE_SYSTEM_ALERT.
        if (!(context instanceof Activity)) {
            if (Build.VERSION.SDK_INT >= 26) {
                getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }
    }


    /**
     * Disables OK while the device check runs, so a second tap cannot start another task.
     */
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(1);
        okButton.setEnabled(false);
    }

    public void hideProgress() {
        progressBar.setProgress(100);
        progressBar.setVisibility(View.INVISIBLE);
        okButton.setEnabled(true);
    }

    public String getPassword() {
        return password;
    }

    public boolean isBackup() {
        return backupToggle.isChecked();
    }


    @Override
    public void onClick(View view) {

        if (view == okButton) {
            // This local hides the field; the field is set only once the password is accepted.
            String password = passwordInput.getText().toString();
            if (TextUtils.isEmpty(password)) {
                remainTimesView.setText("密码不能为空!");
                return;
            }
            String pwd = passwordCheckInput.getText().toString();
            // Checks run in order: empty, then mismatch, then length. For example, "abc" typed
            // twice passes the first two checks and stops at the length message.
            if (!password.equals(pwd)) {
                remainTimesView.setText("密码不一致!");
                return;
            }
            if (password.length() < 6) {
                remainTimesView.setText("密码长度小于6");
                return;
            }
            if (device != null) {
                remainTimesView.setText("");
                // The device call runs off the UI thread; the waiter is woken later, in
                // onPostExecute.
                new PinVerifyTask().execute(password);
            } else {
                this.password = password;
                dismiss();
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }

        if (view == cancelButton) {
            this.password = null;
            dismiss();
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and toggle the progress bar; only
     * doInBackground talks to the device.
     */
    class PinVerifyTask extends AsyncTask<String, Void, Boolean> {

        String errorMessage = "";
        boolean verified = false;
        /**
         * Stays 0 when verification succeeds or throws; it is read only after a failed check.
         */
        int retryCount = 0;

        @Override
        protected Boolean doInBackground(String... password) {
            try {
                // Set before verifying so the waiter sees it after success, and cleared again on a
                // failed check or an exception.
                CheckPasswordDialog.this.password = password[0];
                verified = device.verifyPin(password[0]);
                if (!verified) {
                    CheckPasswordDialog.this.password = null;
                    retryCount = device.getPinRetryNumber();
                }
                // true means the device call finished, whatever the outcome; false means it threw.
                return true;
            } catch (Exception e) {
                CheckPasswordDialog.this.password = null;
                e.printStackTrace();
                errorMessage = e.getMessage();
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            hideProgress();
            if (result) {
                if (verified) {
                    dismiss();
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                } else {
                    remainTimesView.setVisibility(View.VISIBLE);
                    passwordInput.setText("");
                    passwordCheckInput.setText("");
                    // A positive count shows the tries left, for example 2 fills the format with
                    // 2; 0 shows the locked message; a negative value shows a generic error.
                    if (retryCount > 0) {
                        remainTimesView.setText(String.format(getContext().getResources().getString(belrerix.secure.R.string.interface_pin_left_count), retryCount));
                    } else if (retryCount == 0) {
                        remainTimesView.setText(String.format(getContext().getResources().getString(belrerix.secure.R.string.interface_pin_lock)));
                    } else {
                        remainTimesView.setText(String.format(getContext().getResources().getString(belrerix.secure.R.string.interface_pin_err)));
                    }
                }
            } else {
                // The dialog stays open and the waiter is not notified, so the user can retry or
                // cancel.
                remainTimesView.setText(errorMessage);
            }
        }
    }
}
