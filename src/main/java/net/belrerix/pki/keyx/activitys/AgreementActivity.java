/*
 * Shows the agreement screen with a title bar whose left text acts as a back button. onCreate
 * finds both title views before setting their text and the click listener, because both steps use
 * those fields.
 */
package net.belrerix.pki.keyx.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.belrerix.pki.crypto.service.R;

public class AgreementActivity extends BaseActivity {
    TextView titleView;
    TextView backView;

    private void initTitle() {
        backView.setText(R.string.tips_back);
        titleView.setText(R.string.agreement_view);
    }

    private void initListeners() {

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing the activity returns to the screen that started it.
                finish();
            }
        });
    }


    private void findViews() {
        titleView = findViewById(R.id.tv_title_center_text);
        backView = findViewById(R.id.tv_title_left_text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        findViews();
        initTitle();
        initListeners();
    }
}
