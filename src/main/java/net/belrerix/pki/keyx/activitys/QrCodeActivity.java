/*
 * Displays the QR code screen: inflates activity_qr_code and sets the shared title bar's centre
 * text. Everything else comes from BaseActivity and the layout.
 */
package net.belrerix.pki.keyx.activitys;

import android.os.Bundle;
import android.widget.TextView;

import net.belrerix.pki.crypto.service.R;

public class QrCodeActivity extends BaseActivity {

    private TextView titleView;

    private void initTitle() {
        titleView.setText(R.string.qrcode_title);
    }

    private void initViews() {
        titleView = findViewById(R.id.tv_title_center_text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);
        initViews();
        initTitle();
    }


}
