/*
 * Plain holder for the dn and dt strings; both stay null until set.
 */
package net.belrerix.pki.keyx.bean;

public class MobileKeyModel {
    String dn;
    String dt;

    public String getDn() {
        return dn;
    }

    public String getDt() {
        return dt;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public void setDt(String dt) {
        this.dt = dt;
    }
}
