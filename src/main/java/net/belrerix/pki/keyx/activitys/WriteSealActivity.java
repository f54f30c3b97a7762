/*
 * Shows the seal-writing screen: inflates activity_write_seal and sets the centre title to
 * seal_view_title, the same string resource SealViewActivity uses.
 */
package net.belrerix.pki.keyx.activitys;

import android.os.Bundle;
import android.widget.TextView;

import net.belrerix.pki.crypto.service.R;

public class WriteSealActivity extends BaseActivity {
    private TextView titleView;

    private void initTitle() {
        titleView.setText(R.string.seal_view_title);
    }

    private void initViews() {
        titleView = findViewById(R.id.tv_title_center_text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_seal);
        initViews();
        initTitle();
    }


}
