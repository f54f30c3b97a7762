package net.belrerix.pki.keyx.bean.selfservice;

/**
 * Reply to the self-service page: status 0 is success, msg tells the result.
 */
public class BaseModel {
    int status;
    String msg;

    public BaseModel() {
    }

    public BaseModel(int status, String msg) {
        this.status = status;
        this.msg = msg;
    }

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
