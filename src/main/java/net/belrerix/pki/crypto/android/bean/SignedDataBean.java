/*
 * Mutable holder of one signing result made of four Strings, each null until its setter runs;
 * nothing is encoded or checked here.
 */
package net.belrerix.pki.crypto.android.bean;

/**
 * 签名表单的签名结果，以JSON提交到signsubmiturl
 */
public class SignedDataBean {
    /**
     * Shares its name with the signatureid field of SignDataBean, the reply whose data was signed.
     */
    private String signatureid;
    private String signatureB64;
    private String contentsha256;
    private String signalg;

    public String getSignatureid() {
        return signatureid;
    }

    public void setSignatureid(String signatureid) {
        this.signatureid = signatureid;
    }

    public String getSignatureB64() {
        return signatureB64;
    }

    public void setSignatureB64(String signatureB64) {
        this.signatureB64 = signatureB64;
    }

    public String getContentsha256() {
        return contentsha256;
    }

    public void setContentsha256(String contentsha256) {
        this.contentsha256 = contentsha256;
    }

    public String getSignalg() {
        return signalg;
    }

    public void setSignalg(String signalg) {
        this.signalg = signalg;
    }
}
