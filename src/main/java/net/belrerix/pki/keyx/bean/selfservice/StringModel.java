/*
 * Adds one result string to the base status and message, set only by the constructor.
 */
package net.belrerix.pki.keyx.bean.selfservice;

/**
 * Reply carrying one string.
 */
public class StringModel extends BaseModel {
    String result;

    public StringModel(int status, String msg, String result) {
        super(status, msg);
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
