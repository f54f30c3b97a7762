/*
 * A Dialog base class that can show from a non-Activity context by using an overlay window type.
 */
package net.belrerix.pki.crypto.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

public class OverlayDialog extends Dialog {

    public OverlayDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Activities keep their default window type. Otherwise API 26 and above use
     * TYPE_APPLICATION_OVERLAY, and older versions use TYPE_SYSTEM_ALERT.
     */
    protected void applyWindowType(Context context) {
        if (!(context instanceof Activity)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }
    }
}
