/*
 * Collects the old password, the new one twice and a backup choice for a password change, and
 * leaves all decisions to a PinDialogListener. OK and cancel only pass the dialog to the listener.
 * The dialog never validates or dismisses itself, so the listener reads the getters, may call
 * showProgress and hideProgress around its work, and closes the dialog. Back-key cancel is off, so
 * only the listener ends the dialog.
 */
package net.belrerix.pki.keyx.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import net.belrerix.pki.crypto.service.R;

/**
 * 修改口令 对话框
 */
public class PinDialog extends Dialog implements View.OnClickListener {

    private EditText oldPwdInput;
    private EditText newPwdInput;
    private EditText newPwdConfirmInput;
    private Button okButton;         // 确定按钮
    private Button cancelButton;     // 取消按钮
    private ToggleButton backupToggle;
    private TextView cancelBackupTips;
    private PinDialogListener listener;
    private ProgressBar progressBar;

    public PinDialog(Context context) {
        super(context, R.style.passwordDialog);
        setContentView(R.layout.dialog_password);
        // With cancel disabled, the listener's callbacks are the only way to close the dialog.
        setCancelable(false);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        initViews();
        bindListeners();
    }


    private void initViews() {
        oldPwdInput = findViewById(R.id.dialog_password_oldPwd);
        newPwdInput = findViewById(R.id.dialog_password_newPwd);
        newPwdConfirmInput = findViewById(R.id.dialog_password_newPwd_2);
        okButton = findViewById(R.id.dialog_password_bt_ok);
        cancelButton = findViewById(R.id.dialog_password_bt_cancel);
        backupToggle = findViewById(R.id.dialog_ck_is_backup);
        cancelBackupTips = findViewById(R.id.tv_cancel_backup_tips);
        progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.INVISIBLE);
        // An unchecked toggle shows the warning tip and a checked one hides it. This fires only on
        // change, so the first state comes from the layout.
        backupToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    cancelBackupTips.setVisibility(View.GONE);
                } else {
                    cancelBackupTips.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    private void bindListeners() {
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }


    /**
     * Reads the field text at call time and returns "" rather than null when it is empty.
     */
    public String getOldPwd() {
        return oldPwdInput.getText().toString();
    }

    public void setListener(PinDialogListener listener) {
        this.listener = listener;
    }

    public String getNewPwd() {
        return newPwdInput.getText().toString();
    }

    public String getNewPwdConfirm() {
        return newPwdConfirmInput.getText().toString();
    }

    public boolean isBackup() {
        return  backupToggle.isChecked();
    }


    /**
     * OK stays disabled until hideProgress, so repeated taps cannot call onOk again during the
     * work.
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

    @Override
    public void onClick(View v) {
        // With no listener set, both buttons do nothing and the dialog stays open.
        if (listener == null) {
            return;
        }
        if (v == okButton) {
            listener.onOk(this);
        } else if (v == cancelButton) {
            listener.onCancel(this);
        }
    }
}
