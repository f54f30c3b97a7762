package net.belrerix.pki.keyx.views;

public interface BelrerixPDFViewListener {

    /** A long press at view position (x, y). */
    void onLongClick(BelrerixPDFView view, float x, float y);

    /** The page index is shown. */
    void onPageChange(BelrerixPDFView view, int index);
}
