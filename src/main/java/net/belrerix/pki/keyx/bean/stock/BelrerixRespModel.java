package net.belrerix.pki.keyx.bean.stock;

/**
 * Reply of the signed-PDF upload; status 200 is success, msg tells why otherwise.
 */
public class BelrerixRespModel {
    int status;
    String msg;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
