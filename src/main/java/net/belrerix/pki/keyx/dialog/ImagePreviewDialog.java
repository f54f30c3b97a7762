/*
 * Shows a titled bitmap preview with OK and close buttons. Each button first dismisses the dialog
 * and then calls the matching ImagePreviewListener method if one is set. The constructor finds the
 * views, so setImage and setTitle work right after construction.
 */
package net.belrerix.pki.keyx.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.belrerix.pki.crypto.service.R;

public class ImagePreviewDialog extends Dialog{

    private TextView titleView;
    private Button okButton;
    private Button closeButton;
    private ImageView imageView;
    private ImagePreviewListener listener;

    public ImagePreviewDialog(Context context) {
        super(context, R.style.baseDialog);
        setContentView(R.layout.dialog_image_preview);
        initViews();
        bindListeners();
    }

    /**
     * The dialog closes even when no listener is set; the listener runs only after dismiss.
     */
    private void bindListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (listener != null) {
                    listener.onOk();
                }
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
    }


    private void initViews() {
        titleView = findViewById(R.id.tv_dialog_title);

        okButton = findViewById(R.id.btn_ok);

        closeButton = findViewById(R.id.btn_close_preview);

        imageView = findViewById(R.id.iv_image_preview);

    }

    public void setImage(Bitmap image) {
        // Passing the Resources lets the drawable scale the bitmap for the screen density.
        imageView.setImageDrawable(new BitmapDrawable(getContext().getResources(), image));
    }

    public void setTitle(String titleText) {
        titleView.setText(titleText);
    }


    /**
     * The listener is checked when a button is clicked, so it can be set or replaced after show.
     */
    public void setListener(ImagePreviewListener listener) {
        this.listener = listener;
    }
}
