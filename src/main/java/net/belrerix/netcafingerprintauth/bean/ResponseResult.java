/*
 * Plain mutable status and message holder with no validation; an unset status reads 0, which is
 * the success value.
 */
package net.belrerix.netcafingerprintauth.bean;

/**
 * 服务端返回的处理结果：status 为 0 表示成功，msg 为说明
 */
public class ResponseResult {

    private int status;
    private String msg;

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
