/*
 * Shows a privacy agreement dialog whose detail text has two blue, clickable ranges. Each range
 * starts AgreementActivity with a different agreement page URL in the "agreement_url" extra. The
 * constructor sets the layout before initViews, because findViewById only finds views after
 * setContentView. The dialog does nothing on its agree and disagree buttons until a caller
 * attaches listeners through the two setters.
 */
package net.belrerix.pki.keyx.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.activitys.AgreementActivity;

public class AgreementDialog extends Dialog {

    /**
     * Has no listener until setAgreeListener is called.
     */
    Button agreeButton;
    Button disagreeButton;
    TextView detailView;
    TextView titleView;

    public AgreementDialog(Context context) {
        super(context, R.style.passwordDialog);
        setContentView(R.layout.dialog_agreement);
        initViews();
        setTitle();
    }

    private void setTitle() {
        titleView.setText(R.string.dialog_privacy_title);
    }


    private void initViews() {
        titleView = findViewById(R.id.tv_title_center_text);
        agreeButton = findViewById(R.id.btn_agree_and_next);
        detailView = findViewById(R.id.tv_agreement_detail);
        disagreeButton = findViewById(R.id.btn_disagree);

        // The spans below use fixed character offsets into this string resource, so any edit to
        // the text must keep both link words at 160–166 and 167–173.
        String tips = getContext().getString(R.string.tips_agreement_detail);
        SpannableString spannableString = new SpannableString(tips);

        // The text must be at least 173 characters long, or setSpan throws when the dialog is
        // built.
        spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), 160,166, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), 167,173, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Covers the same characters as the first blue span, so the blue text is what the user
        // taps.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent();
                intent.putExtra("agreement_url", "http://www.agreements.example/weixin/useragreement.html");
                intent.setClass(getContext(), AgreementActivity.class);
                getContext().startActivity(intent);
            }
        }, 160, 166, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // Covers characters 167–173, the second blue range; a single character at 166 separates
        // the two links.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent();
                intent.putExtra("agreement_url", "http://www.agreements.example/weixin/agreement.html");
                intent.setClass(getContext(), AgreementActivity.class);
                getContext().startActivity(intent);
            }
        }, 167, 173, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        detailView.setText(spannableString);
        // Without LinkMovementMethod the TextView ignores taps on ClickableSpan and neither link
        // opens.
        detailView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Replaces any earlier listener; the dialog does not dismiss itself on this button.
     */
    public void setAgreeListener(View.OnClickListener listener) {
        agreeButton.setOnClickListener(listener);
    }

    public void setDisagreeListener(View.OnClickListener listener) {
        disagreeButton.setOnClickListener(listener);
    }
}
