/*
 * Plain mutable holder for the dn, dt, mac, psk and ts strings and an int mobileid, each with a
 * getter and setter that do no checking. The strings start null and mobileid starts at 0 until
 * they are set. The fields are package-private, so code in the same package can also bypass the
 * accessors.
 */
package net.belrerix.pki.keyx.bean;

public class MobileKeyBLEModel {
    String dn;
    String dt;
    String mac;
    String psk;
    String ts;
    int mobileid;

    public String getDn() {
        return dn;
    }

    public String getDt() {
        return dt;
    }

    public String getMac() {
        return mac;
    }

    public int getMobileid() {
        return mobileid;
    }

    public String getPsk() {
        return psk;
    }

    public String getTs() {
        return ts;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public void setDt(String dt) {
        this.dt = dt;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setMobileid(int mobileid) {
        this.mobileid = mobileid;
    }

    public void setPsk(String psk) {
        this.psk = psk;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }
}
