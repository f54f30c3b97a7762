/*
 * Shows the PDF signing screen: inflates activity_stock and sets the centre title. onNewIntent
 * only forwards to super without calling setIntent, so a new intent sent to a running instance
 * does not change what getIntent returns.
 */
package net.belrerix.pki.keyx.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import net.belrerix.pki.crypto.service.R;

public class StockActivity extends BaseActivity {
    private TextView titleView;

    private void initTitle() {
        titleView.setText(R.string.pdf_sign_title);
    }

    private void initViews() {
        titleView = findViewById(R.id.tv_title_center_text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock);
        initViews();
        initTitle();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
}
