/*
 * Shows the Bluetooth-mode mobile key layout, keeping the display on while this activity is in
 * front. The title bar shows the same mobile key label as the other modes.
 */
package net.belrerix.pki.keyx.activitys;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import net.belrerix.pki.crypto.service.R;

public class MobileKeyBleModeActivity extends BaseActivity {
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_mobile_key_ble_mode);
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
