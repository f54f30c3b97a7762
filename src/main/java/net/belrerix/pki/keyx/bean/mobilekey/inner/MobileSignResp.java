/*
 * Holds one sign string, null until setSign stores a value.
 */
package net.belrerix.pki.keyx.bean.mobilekey.inner;

public class MobileSignResp {

    String sign;

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
