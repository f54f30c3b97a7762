/*
 * Generic response envelope carrying an int id, an int status, an errmsg string and a params
 * payload of type T. Subclasses fix T to a concrete payload class.
 */
package net.belrerix.pki.keyx.bean.websocket.inner;

public class BaseRespModel<T> {
    int id;
    int status;
    String errmsg;
    /**
     * Typed by the subclass, for example EnumCertsRespModel fixes T to EnumCertsResp. It stays
     * null until setParams is called.
     */
    T params;

    public String getErrmsg() {
        return errmsg;
    }

    public int getId() {
        return id;
    }

    public T getParams() {
        return params;
    }

    public int getStatus() {
        return status;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setParams(T params) {
        this.params = params;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
