/*
 * Collects four strings (label, keylabel, tbs, sn) and four ints (algo, keytype, type, PID) for a
 * sign call. Each getter returns its field and each setter replaces it, with nothing checked.
 */
package net.belrerix.pki.keyx.bean.mobilekey.inner;

public class MobileSignReq {
    String label;
    int algo;
    String keylabel;
    int keytype;
    /**
     * tbs holds the exact string passed to setTbs, or null if it was never set.
     */
    String tbs;
    String sn;
    int type;
    int PID;

    public String getLabel() {
        return label;
    }

    public int getAlgo() {
        return algo;
    }

    public String getKeylabel() {
        return keylabel;
    }

    public int getKeytype() {
        return keytype;
    }

    public String getTbs() {
        return tbs;
    }

    public String getSn() {
        return sn;
    }

    public int getType() {
        return type;
    }

    public int getPID() {
        return PID;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setAlgo(int algo) {
        this.algo = algo;
    }

    public void setKeylabel(String keylabel) {
        this.keylabel = keylabel;
    }

    public void setKeytype(int keytype) {
        this.keytype = keytype;
    }

    public void setTbs(String tbs) {
        this.tbs = tbs;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setPID(int PID) {
        this.PID = PID;
    }
}
