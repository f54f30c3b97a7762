/*
 * Base for the response models: carries errmsg, null until set, and the int status, which reads 0
 * until setStatus runs.
 */
package net.belrerix.pki.keyx.bean.mobilekey;

public class BaseKeyRespModel {

    String errmsg;
    int status;

    public String getErrmsg() {
        return errmsg;
    }

    public int getStatus() {
        return status;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
