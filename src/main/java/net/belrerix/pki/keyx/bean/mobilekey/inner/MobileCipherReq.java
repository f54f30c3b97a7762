/*
 * Carries five strings (label, iv, in, sn, key) and three ints (enc, type, algo) for a cipher
 * call. Each field has a getter and setter that store and return values exactly as given, with no
 * validation.
 */
package net.belrerix.pki.keyx.bean.mobilekey.inner;

public class MobileCipherReq {

    String label;
    /**
     * enc is a bare int with no range check here; it reads 0 until setEnc is called, so an unset
     * enc cannot be told apart from an explicit 0.
     */
    int enc;
    String iv;
    String in;
    String sn;
    int type;
    int algo;
    String key;

    public String getLabel() {
        return label;
    }

    public int getEnc() {
        return enc;
    }

    public String getIv() {
        return iv;
    }

    public String getIn() {
        return in;
    }

    public String getSn() {
        return sn;
    }

    public int getType() {
        return type;
    }

    public int getAlgo() {
        return algo;
    }

    public String getKey() {
        return key;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setEnc(int enc) {
        this.enc = enc;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    public void setIn(String in) {
        this.in = in;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setAlgo(int algo) {
        this.algo = algo;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
