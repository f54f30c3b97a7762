/*
 * Configuration for a PDF signing step: a URL for posting the signed PDF, whether a handwritten
 * signature is needed, a list of sign areas described by PDFSignInfoModel, and a success tip
 * string.
 */
package net.belrerix.pki.keyx.bean.stock;

import java.util.List;

public class PDFSignConfigModel {

    private String postSignedPDFUrl;

    /**
     * The accessors are isNeedHandWriteSignature and setNeedHandWriteSignature, so bean-style
     * access names this property needHandWriteSignature. It defaults to false when unset.
     */
    private boolean isNeedHandWriteSignature;

    /**
     * Null until set. The list passed to setSignAreas is kept by reference, not copied.
     */
    private List<PDFSignInfoModel> signAreas;

    private String successTips;

    public String getPostSignedPDFUrl() {
        return postSignedPDFUrl;
    }

    public List<PDFSignInfoModel> getSignAreas() {
        return signAreas;
    }

    public String getSuccessTips() {
        return successTips;
    }

    public boolean isNeedHandWriteSignature() {
        return isNeedHandWriteSignature;
    }

    public void setNeedHandWriteSignature(boolean needHandWriteSignature) {
        isNeedHandWriteSignature = needHandWriteSignature;
    }

    public void setPostSignedPDFUrl(String postSignedPDFUrl) {
        this.postSignedPDFUrl = postSignedPDFUrl;
    }

    public void setSignAreas(List<PDFSignInfoModel> signAreas) {
        this.signAreas = signAreas;
    }

    public void setSuccessTips(String successTips) {
        this.successTips = successTips;
    }
}
