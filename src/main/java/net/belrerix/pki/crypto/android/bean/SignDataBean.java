/*
 * Mutable holder for one reply that supplies data to be signed. It carries an error code and text,
 * the content with its charset, the offered signature algorithms and the expected signature
 * format. It also holds an id and the URL for submitting the result. Nothing is checked here:
 * errcode reads 0 and every other field null until set.
 */
package net.belrerix.pki.crypto.android.bean;

import java.util.List;

/**
 * 签名表单的待签数据：getdataurl的JSON应答（content为待签数据的hex，按contentcharset显示）
 */
public class SignDataBean {
    private int errcode;
    private String errinfo;
    private String content;
    private String contentcharset;
    /**
     * Several algorithm names can be offered, so this is a list rather than one String like
     * SignedDataBean's signalg.
     */
    private List<String> signalgs;
    private String signformat;
    private String signatureid;
    private String signsubmiturl;

    public int getErrcode() {
        return errcode;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public String getErrinfo() {
        return errinfo;
    }

    public void setErrinfo(String errinfo) {
        this.errinfo = errinfo;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentcharset() {
        return contentcharset;
    }

    public void setContentcharset(String contentcharset) {
        this.contentcharset = contentcharset;
    }

    public List<String> getSignalgs() {
        return signalgs;
    }

    public void setSignalgs(List<String> signalgs) {
        this.signalgs = signalgs;
    }

    public String getSignformat() {
        return signformat;
    }

    public void setSignformat(String signformat) {
        this.signformat = signformat;
    }

    public String getSignatureid() {
        return signatureid;
    }

    public void setSignatureid(String signatureid) {
        this.signatureid = signatureid;
    }

    public String getSignsubmiturl() {
        return signsubmiturl;
    }

    public void setSignsubmiturl(String signsubmiturl) {
        this.signsubmiturl = signsubmiturl;
    }
}
