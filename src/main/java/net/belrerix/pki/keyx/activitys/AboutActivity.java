/*
 * Shows the about screen: onCreate inflates the layout, looks up the centered title view, runs the
 * pending-task hook and then sets the about title text.
 */
package net.belrerix.pki.keyx.activitys;

import android.os.Bundle;
import android.widget.TextView;

import net.belrerix.pki.crypto.service.R;

public class AboutActivity extends BaseActivity {
    private TextView titleView;

    private void initTitle() {
        titleView.setText(R.string.about_title);
    }

    private void runPendingTask() {
    }

    private void initViews() {
        findTitleView();
    }

    private void findTitleView() {
        titleView = findViewById(R.id.tv_title_center_text);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Finds the title view that initTitle writes to, so it has to run before initTitle.
        initViews();
        runPendingTask();
        initTitle();
    }

}
