package net.belrerix.pki.keyx.activitys;

import android.os.Bundle;

import net.belrerix.pki.crypto.service.R;

/**
 * Hosts QrCodeSignFragment for a scanned "BelrerixSignedForm://" code, which the QR route opens with
 * ACTION_VIEW; the fragment reads the code from this activity's intent data.
 */
public class QrCodeSignActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_sign);
    }
}
