package net.belrerix.pki.keyx.bean.stock;

/**
 * Error reply of the PDF download; msg tells why it failed.
 */
public class SinaRespModel {
    String msg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
