/*
 * Holds one clear string, null until setClear stores a value.
 */
package net.belrerix.pki.keyx.bean.mobilekey.inner;

public class MobileDecryptResp {

    String clear;

    public String getClear() {
        return clear;
    }

    public void setClear(String clear) {
        this.clear = clear;
    }
}
