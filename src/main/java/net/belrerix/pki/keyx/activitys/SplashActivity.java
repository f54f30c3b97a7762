/*
 * Entry screen that gates the app on the user agreement. If SettingStore reports that it was
 * accepted, MainActivity opens after one second. Otherwise a non-cancelable agreement dialog
 * appears: agreeing stores the acceptance and opens MainActivity, and disagreeing finishes this
 * activity.
 */
package net.belrerix.pki.keyx.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.dialog.AgreementDialog;
import net.belrerix.pki.keyx.prefs.SettingStore;

public class SplashActivity extends BaseActivity {

    AgreementDialog agreementDialog;
    SettingStore settings;

    private void checkAgreement() {
        // settings is assigned before either branch, so the agree listener can store the
        // acceptance through it later.
        settings = new SettingStore(this);
        boolean isAcceptAgreement = settings.isAcceptAgreement();
        if (isAcceptAgreement) {
            // A Handler on the main thread delays navigation by 1000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    navigateToMain();
                }
            }, 1000);
        } else {
            showAgreementDialog();
        }

    }

    private void showAgreementDialog() {
        // The dialog and its listeners are built once; later calls only show it again.
        if (agreementDialog == null) {
            agreementDialog = new AgreementDialog(this);
            agreementDialog.setCancelable(false);
            agreementDialog.setDisagreeListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SplashActivity.this.finish();
                }
            });
            agreementDialog.setAgreeListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    settings.setAcceptAgreement(true);
                    navigateToMain();
                }
            });

        }
        agreementDialog.show();
    }

    private void navigateToMain() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        checkAgreement();
    }

}
