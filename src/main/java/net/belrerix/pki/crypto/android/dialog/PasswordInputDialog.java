/*
 * Asks for a password in a modal dialog and hands the result to a thread waiting on a
 * caller-supplied lock. OK with non-empty text stores the text, while cancel stores "". Either
 * path dismisses the dialog and calls notifyAll, after which the waiter reads getPassword. Before
 * either button is used, the password stays null.
 */
package net.belrerix.pki.crypto.android.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.crypto.android.res.AppResources;

public class PasswordInputDialog extends OverlayDialog implements View.OnClickListener {
    private String tipsText = null;
    /**
     * Set only in onClick, just before the lock is notified.
     */
    String password = null;
    private TextView remainTimesView = null;
    private EditText passwordInput = null;
    private Button okButton = null;
    private Button cancelButton = null;
    private TextView tipsView = null;
    private GeneralDevice device = null;
    private final Object lock;
    private Context context;

    public PasswordInputDialog(GeneralDevice d, Context context, String tipsText, Object l) {
        super(context, AppResources.StyleRes.belrerix_passwordDialog);
        this.context = context;
        this.tipsText = tipsText;
        this.device = d;
        this.lock = l;
        initViews();
    }

    public void initViews() {
        setContentView(AppResources.Layout.interface_input_dialog_layout);
        // Not cancelable, so the only exits are the two buttons, and each of them notifies the
        // waiter.
        setCancelable(false);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        tipsView = (TextView) findViewById(AppResources.Id.input_dialog_tips);
        passwordInput = (EditText) findViewById(AppResources.Id.input_dialog_password);
        remainTimesView = (TextView) findViewById(AppResources.Id.input_dialog_remain_times);
        okButton = (Button) findViewById(AppResources.Id.input_dialog_ok);
        cancelButton = (Button) findViewById(AppResources.Id.input_dialog_cancel);

        // Without tips text, the layout's own text stays in place.
        if (!TextUtils.isEmpty(tipsText)) {
            tipsView.setText(tipsText);
        }

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        applyWindowType(context);
    }

    public String getPassword() {
        return password;
    }

    @Override
    public void onClick(View view) {
        // Empty input keeps the dialog open and shows a message in the remaining-times view
        // without notifying the lock. That means "" can only come from cancel.
        if (view == okButton) {
            String input = passwordInput.getText().toString();
            if (TextUtils.isEmpty(input)) {
                remainTimesView.setText("密码不能为空！");
            } else {
                password = input;
                PasswordInputDialog.this.dismiss();
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }
        if (view == cancelButton) {
            // Cancel yields "" rather than null, so the waiter can tell a cancel apart from a
            // dialog that never finished.
            password = "";
            PasswordInputDialog.this.dismiss();
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }
}
