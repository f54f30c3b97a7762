package net.belrerix.pki.keyx.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.error.FileUtils;
import net.belrerix.pki.keyx.fragments.PdfPreviewFragment;

public class PdfPreviewActivity extends BaseActivity {
    private TextView titleCenterText;
    private TextView titleRightText;

    private PdfPreviewFragment previewFragment;

    /**
     * Any exception while getting the file URL or sharing is shown as a toast of its message
     * instead of propagating.
     */
    private void initListeners() {
        titleRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String pdfUrl = previewFragment.getLocalPath();
                    FileUtils.shareFile(getBaseContext(), pdfUrl);
                } catch (Exception e) {
                    showToast(e.getMessage());
                }
            }
        });
    }


    private void initContent() {
        titleCenterText.setText(R.string.title_pdf_preview);
        titleRightText.setText(R.string.tips_share);
        // The fragment is declared in the layout, so initContent must run after setContentView.
        // initListeners runs last because the click handler reads previewFragment.
        previewFragment = (PdfPreviewFragment) getSupportFragmentManager().findFragmentById(R.id.frm_pdf_preview);
    }

    private void initViews() {
        titleCenterText = findViewById(R.id.tv_title_center_text);
        titleRightText = findViewById(R.id.tv_title_right_text);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_preview);
        initViews();
        initContent();
        initListeners();
    }

}
