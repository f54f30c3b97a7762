/*
 * Carries the label, pwd and sn strings and the ints pwdtype and type, each with a getter and
 * setter that pass values through unchanged.
 */
package net.belrerix.pki.keyx.bean.mobilekey.inner;

public class MobileVerifyPwdReq {

    String label;
    /**
     * pwd is kept exactly as passed to setPwd, or null if it was never set.
     */
    String pwd;
    int pwdtype;
    int type;
    String sn;

    public String getLabel() {
        return label;
    }

    public String getPwd() {
        return pwd;
    }

    public int getPwdtype() {
        return pwdtype;
    }

    public int getType() {
        return type;
    }

    public String getSn() {
        return sn;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setPwdtype(int pwdtype) {
        this.pwdtype = pwdtype;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }
}
