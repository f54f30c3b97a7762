/*
 * Mutable holder of the reply to a submitted signature: an int errcode that reads 0 and an errinfo
 * that reads null until set.
 */
package net.belrerix.pki.crypto.android.bean;

/**
 * 提交签名结果的JSON应答
 */
public class SignedDataRespBean {
    private int errcode;
    private String errinfo;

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
}
