/*
 * Asks for a single code or password and passes it to an InputListener. The constructor calls
 * initView, which loads the layout, blocks back-key cancel and switches the window to an overlay
 * type when the context is not an Activity. OK with empty input shows a prompt and keeps the
 * dialog open. OK with input calls the listener and then falls through to dismiss. Cancel only
 * dismisses and never calls the listener.
 */
package net.belrerix.pki.keyx.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.belrerix.pki.crypto.service.R;

/*
 * 输入口令牌口令对话框
 */
public class InputDialog extends Dialog implements View.OnClickListener {

    private EditText passwordInput;
    private TextView remainTimesView;
    private Button okButton;
    private Button cancelButton;
    private InputListener listener;
    private String tips;
    private TextView tipsView;

    /**
     * Called from the constructor, so views are ready before setHint or show.
     */
    protected void initView(String tips) {
        this.tips = tips;

        setContentView(R.layout.input_dialog_layout);
        setCancelable(false);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        tipsView = findViewById(belrerix.secure.R.id.input_dialog_tips);
        if(!TextUtils.isEmpty(tips)) {
            tipsView.setText(tips);
        }

        passwordInput = findViewById(belrerix.secure.R.id.input_dialog_password);
        remainTimesView = findViewById(belrerix.secure.R.id.input_dialog_remain_times);
        // Starts hidden, and nothing in this class shows it again.
        remainTimesView.setVisibility(View.GONE);
        okButton = findViewById(belrerix.secure.R.id.input_dialog_ok);
        cancelButton = findViewById(belrerix.secure.R.id.input_dialog_cancel);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        if (!(getContext() instanceof Activity)) {
            if (Build.VERSION.SDK_INT >= 26) {
                getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }
    }

    public InputDialog(Context context, String tips) {
        this(context, R.style.passwordDialog, tips);
    }

    public InputDialog(Context context, int themeResId, String tips) {
        super(context, themeResId);
        initView(tips);
    }

    public void setListener(InputListener listener) {
        this.listener = listener;
    }

    /**
     * An empty or null hint is ignored and the layout's own hint stays.
     */
    public void setHint(String hint) {
        if (!TextUtils.isEmpty(hint)) {
            passwordInput.setHint(hint);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case belrerix.secure.R.id.input_dialog_ok:
                String password = passwordInput.getText().toString();
                if (TextUtils.isEmpty(password)) {
                    tipsView.setText("请输入验证码");
                    return;
                } else {
                    // Called without a null check, so setListener must come before the user can
                    // tap OK.
                    listener.onInput(password);
                }
                // 回调之后继续执行下面的 dismiss

            case belrerix.secure.R.id.input_dialog_cancel:
                // Reached both by cancel and by OK after the callback has returned.
                dismiss();
                break;
        }
    }


    // 口令输入回调接口
    public interface InputListener {
        /**
         * Always receives a non-empty string.
         */
        void onInput(String password);
    }

}
