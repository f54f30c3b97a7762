/*
 * Response payload holding a single signeddata string, which is null until set.
 */
package net.belrerix.pki.keyx.bean.websocket.inner;

public class SignedDataSignResp {

    String signeddata;

    public String getSigneddata() {
        return signeddata;
    }

    public void setSigneddata(String signeddata) {
        this.signeddata = signeddata;
    }
}
