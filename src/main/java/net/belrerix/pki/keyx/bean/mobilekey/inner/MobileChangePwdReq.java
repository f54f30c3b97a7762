/*
 * Holds four strings (newpwd, oldpwd, label, sn) and two ints (pwdtype, type). Each field has a
 * plain getter and setter that store and return values without any check or conversion.
 */
package net.belrerix.pki.keyx.bean.mobilekey.inner;

public class MobileChangePwdReq {

    String newpwd;
    String label;
    /**
     * Ints default to 0 and strings to null, so a field that was never set reads back as 0 or null
     * rather than failing.
     */
    int pwdtype;
    int type;
    String oldpwd;
    String sn;

    public String getNewpwd() {
        return newpwd;
    }

    public String getLabel() {
        return label;
    }

    public int getPwdtype() {
        return pwdtype;
    }

    public int getType() {
        return type;
    }

    public String getOldpwd() {
        return oldpwd;
    }

    public String getSn() {
        return sn;
    }

    public void setNewpwd(String newpwd) {
        this.newpwd = newpwd;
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

    public void setOldpwd(String oldpwd) {
        this.oldpwd = oldpwd;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }
}
