/*
 * Holds one data string, null until setData stores a value.
 */
package net.belrerix.pki.keyx.bean.mobilekey.inner;

public class MobileReadDataResp {

    String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
