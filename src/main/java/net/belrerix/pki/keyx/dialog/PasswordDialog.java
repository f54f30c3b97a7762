/*
 * Shows a modal PIN prompt and hands the result to another thread through a shared lock object.
 * With a Device2, OK starts VerifyPinTask, which checks the PIN off the main thread and then
 * either closes the dialog or shows the remaining tries. Without a device, the typed text is
 * accepted as it is. Every path that closes the dialog sets password before calling notifyAll on
 * the lock, so a thread woken on that lock can read getPassword.
 */
package net.belrerix.pki.keyx.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.pki.crypto.service.R;

public class PasswordDialog extends Dialog implements View.OnClickListener {

    private Context context;
    /**
     * Holds null while there is no answer or after a failed or erroring verification, an empty
     * string after Cancel, and the entered PIN once it is accepted.
     */
    String password = null;
    private String tips = null;

    private TextView remainTimesView = null;
    private EditText passwordInput = null;
    private Button okButton = null;
    private Button cancelButton = null;
    private TextView tipsView = null;
    private ProgressBar progressBar;
    private ToggleButton showPasswordToggle;

    private Device2 device = null;

    /**
     * Supplied by the caller and notified inside a synchronized block whenever the dialog
     * finishes, so the waiting side must wait on this same object.
     */
    private final Object lock;

    public PasswordDialog(Device2 device, Context ctx, String tips, Object lock) {
        super(ctx, R.style.passwordDialog);
        this.context = ctx;
        this.lock = lock;
        this.tips = tips;
        this.device = device;

        initView();
    }

    /**
     * Called from onPreExecute on the main thread; disabling OK stops a second verification from
     * starting while one is still running.
     */
    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(1);
        okButton.setEnabled(false);
    }

    private void hideProgress() {
        progressBar.setProgress(100);
        progressBar.setVisibility(View.INVISIBLE);
        okButton.setEnabled(true);
    }

    public void initView() {
        super.setContentView(R.layout.input_dialog_layout);
        // Back cannot close the dialog, so the lock is only notified through the OK or Cancel
        // paths.
        setCancelable(false);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tipsView = findViewById(belrerix.secure.R.id.input_dialog_tips);
        if (!TextUtils.isEmpty(tips))
            tipsView.setText(tips);
        passwordInput = findViewById(belrerix.secure.R.id.input_dialog_password);
        showPasswordToggle = findViewById(R.id.tgb_is_show_pwd);
        remainTimesView = findViewById(belrerix.secure.R.id.input_dialog_remain_times);
        okButton = findViewById(belrerix.secure.R.id.input_dialog_ok);
        cancelButton = findViewById(belrerix.secure.R.id.input_dialog_cancel);
        progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.INVISIBLE);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // Checked shows the PIN as plain text; unchecked masks it again.
        showPasswordToggle.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        // A non-Activity context, such as a service, has no window token, so the dialog gets an
        // overlay window type. API 26 and later require TYPE_APPLICATION_OVERLAY for this, and
        // older versions use TYPE_SYSTEM_ALERT.
        if (!(this.context instanceof Activity)) {
            if (Build.VERSION.SDK_INT >= 26) {
                this.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                this.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }

    }

    public String getPassword() {
        return password;
    }

    @Override
    public void onClick(View view) {

        if (view == okButton) // 输入密码
        {
            String pin = passwordInput.getText().toString();
            // Empty input is rejected in place; the dialog stays open and the lock is not touched.
            if (TextUtils.isEmpty(pin)) {
                remainTimesView.setText("密码不能为空!");
                return;
            }

            if (device != null)
            {
                remainTimesView.setText("");
                new VerifyPinTask().execute(pin);
            } else {
                // With no device, the PIN is returned without being checked.
                password = pin;
                dismiss();
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }
        if (view == cancelButton) {
            // An empty string rather than null marks a cancel, so the waiting side can tell it
            // apart from a failed verification.
            password = "";
            dismiss();
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    class VerifyPinTask extends AsyncTask<String, Void, Boolean> {
        String errorMessage = "";
        boolean success = false;
        int remainingCount = 0;

        @Override
        protected Boolean doInBackground(String... args) {
            try {
                password = args[0];
                success = device.verifyPin(password);
                if (!success) {
                    password = null;
                    // Only fetched after a wrong PIN. onPostExecute shows the count when it is
                    // above zero, interface_pin_lock at zero, and interface_pin_err when negative.
                    remainingCount = device.getPinRetryNumber();
                }
            } catch (Exception e) {
                e.printStackTrace();
                password = null;
                errorMessage = e.getMessage();
                return false;
            }
            return true;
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
                if (success) {
                    dismiss();
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                } else {
                    remainTimesView.setVisibility(View.VISIBLE);
                    // After a wrong PIN the input is cleared so the next attempt starts empty, and
                    // the dialog stays open.
                    passwordInput.setText("");
                    if(remainingCount>0){
                        remainTimesView.setText(String.format(getContext().getResources().getString(belrerix.secure.R.string.interface_pin_left_count), remainingCount));
                    }else if (remainingCount==0){
                        remainTimesView.setText(String.format(getContext().getResources().getString(belrerix.secure.R.string.interface_pin_lock)));
                    }else {
                        remainTimesView.setText(String.format(getContext().getResources().getString(belrerix.secure.R.string.interface_pin_err)));
                    }
                }
            } else {
                remainTimesView.setText(errorMessage);
            }
        }
    }

}
