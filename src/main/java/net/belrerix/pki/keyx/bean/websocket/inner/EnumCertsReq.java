/*
 * Request parameters for listing certificates, holding only a type string.
 */
package net.belrerix.pki.keyx.bean.websocket.inner;

public class EnumCertsReq {
    String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
