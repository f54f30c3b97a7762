/*
 * Describes one device by label, sn and an int type, plus a list of MobileKeyPair entries exposed
 * through getKeypairs and setKeypairs.
 */
package net.belrerix.pki.keyx.bean.mobilekey.inner;

import java.util.List;

public class MobileDevice {

    String label;
    String sn;
    int type;
    /**
     * The list is kept by reference, so edits made through the list from getKeypairs change this
     * device's list; it is null until set.
     */
    List<MobileKeyPair> keypairs;

    public List<MobileKeyPair> getKeypairs() {
        return keypairs;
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

    public void setKeypairs(List<MobileKeyPair> keypairs) {
        this.keypairs = keypairs;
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
