/*
 * Adds the scan result to the base status and message; the empty constructor and setter also let
 * it be filled field by field.
 */
package net.belrerix.pki.keyx.bean.selfservice;

/**
 * Reply carrying a scan result.
 */
public class QrcodeModel extends BaseModel {
    String result;

    public QrcodeModel() {
    }

    public QrcodeModel(int status, String msg, String result) {
        super(status, msg);
        this.result = result;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
