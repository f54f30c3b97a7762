/*
 * Collects four strings (label, cipher, keylabel, sn) and four ints (algo, keytype, type, PID) for
 * a decrypt call. Getters return and setters overwrite each field directly, with no validation.
 */
package net.belrerix.pki.keyx.bean.mobilekey.inner;

public class MobileDecryptReq {

    String label;
    int algo;
    String cipher;
    /**
     * keylabel and label are separate fields with separate accessor pairs, so setting one leaves
     * the other unchanged.
     */
    String keylabel;
    int keytype;
    String sn;
    int type;
    int PID;

    public String getLabel() {
        return label;
    }

    public int getAlgo() {
        return algo;
    }

    public String getCipher() {
        return cipher;
    }

    public String getKeylabel() {
        return keylabel;
    }

    public int getKeytype() {
        return keytype;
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

    public void setCipher(String cipher) {
        this.cipher = cipher;
    }

    public void setKeylabel(String keylabel) {
        this.keylabel = keylabel;
    }

    public void setKeytype(int keytype) {
        this.keytype = keytype;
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
