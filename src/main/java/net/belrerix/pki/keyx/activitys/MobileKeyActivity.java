/*
 * Shows the mobile key screen, keeping the display on while this activity is in front. It loads
 * its layout and sets the shared title bar text to the mobile key label.
 */
package net.belrerix.pki.keyx.activitys;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import net.belrerix.pki.crypto.service.R;

public class MobileKeyActivity extends BaseActivity {
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_mobile_key);
        // initViews must run first, because initTitle uses the titleView it finds.
        initViews();
        initTitle();
    }

    private void initViews() {

        titleView = findViewById(R.id.tv_title_center_text);
    }

    private void initTitle() {
        titleView.setText(R.string.mobile_key);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }
}
