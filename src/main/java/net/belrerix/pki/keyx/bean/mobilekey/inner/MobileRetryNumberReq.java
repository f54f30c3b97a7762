/*
 * Carries the label and sn strings and the ints pwdtype and type, each exposed through a plain
 * getter and setter.
 */
package net.belrerix.pki.keyx.bean.mobilekey.inner;

public class MobileRetryNumberReq {

    String label;
    /**
     * pwdtype and type are distinct ints; both read 0 until set.
     */
    int pwdtype;
    int type;
    String sn;

    public String getLabel() {
        return label;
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
