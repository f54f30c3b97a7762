/*
 * Selects certificates by keylabel, label, sn and an int type, each held in a field with a direct
 * getter and setter.
 */
package net.belrerix.pki.keyx.bean.mobilekey.inner;

public class MobileGetCertsReq {

    String keylabel;
    String label;
    String sn;
    /**
     * type reads 0 until setType runs, and the three string fields start null.
     */
    int type;


    public String getKeylabel() {
        return keylabel;
    }

    public String getLabel() {
        return label;
    }

    public String getSn() {
        return sn;
    }

    public int getType() {
        return type;
    }

    public void setKeylabel(String keylabel) {
        this.keylabel = keylabel;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setType(int type) {
        this.type = type;
    }

}
