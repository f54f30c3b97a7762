/*
 * Describes a key pair by its publickey and label strings and the ints curve, algo and type, each
 * read and written through plain accessors.
 */
package net.belrerix.pki.keyx.bean.mobilekey.inner;

public class MobileKeyPair {

    String publickey;
    String label;
    /**
     * curve is held as a bare int and reads 0 when never set.
     */
    int curve;
    int algo;
    int type;

    public String getPublickey() {
        return publickey;
    }

    public void setPublickey(String publickey) {
        this.publickey = publickey;
    }

    public String getLabel() {
        return label;
    }

    public int getCurve() {
        return curve;
    }

    public int getAlgo() {
        return algo;
    }

    public int getType() {
        return type;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCurve(int curve) {
        this.curve = curve;
    }

    public void setAlgo(int algo) {
        this.algo = algo;
    }

    public void setType(int type) {
        this.type = type;
    }
}
