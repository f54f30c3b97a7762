package net.belrerix.pki.keyx.activitys;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import net.belrerix.pki.crypto.service.R;

public class ExternalQrcodeActivity extends BaseActivity {

    private void handleIntentData() {
        Uri uri = null;

        try {
            uri = getIntent().getData();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The URI must match the whole string exactly and with the same case, so extra query text
        // or a trailing slash leads to finish.
        if (uri != null && "BelrerixCertMgr://scanQRCode".equals(uri.toString())) {
            //扫描二维码
            Intent intent = new Intent();
            intent.setClass(this, QrCodeActivity.class);
            startActivityForResult(intent, 2);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled scan or any other result code goes straight to finish.
        if (resultCode == RESULT_OK) {
            //获取二维码扫描返回结果
            if (requestCode == 2) {
                //从返回结果中得到二维码的值处理 URL
                String resultUrl = data.getStringExtra("qrcode_result");
                try {
                    // Parsing and starting the view intent share one try, so text that cannot be
                    // opened ends in the not-supported toast.
                    Uri uri = Uri.parse(resultUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    //如果不是 URI 类型
                    Toast.makeText(this, R.string.tools_qrcode_not_support, Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Runs after every result, so this activity never stays on screen after the scan.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_qrcode);
        handleIntentData();
    }

}
