/*
 * Callbacks for PinDialog's buttons, each given the dialog so the handler can read its inputs and
 * close it.
 */
package net.belrerix.pki.keyx.dialog;

public interface PinDialogListener {

    /**
     * 点击取消
     */
    void onCancel(PinDialog dialog);

    /**
     * 点击确定
     */
    void onOk(PinDialog dialog);
}
