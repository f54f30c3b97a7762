/*
 * Callbacks that ImagePreviewDialog calls after it closes on OK or close.
 */
package net.belrerix.pki.keyx.dialog;

public interface ImagePreviewListener {


    void onOk();

    void onClose();
}
