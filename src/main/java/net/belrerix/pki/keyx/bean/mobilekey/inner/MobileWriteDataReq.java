/*
 * Holds the parameters of a write request: the target device (PID, sn, type, label), the data
 * object (dataid), a start offset and the payload as a String, all read and set through plain
 * accessors.
 */
package net.belrerix.pki.keyx.bean.mobilekey.inner;

public class MobileWriteDataReq {
    int PID;
    String sn;
    int type;
    String label;
    int dataid;
    /**
     * Offset and data are independent. Nothing here checks that offset is non-negative or that
     * data fits, so any bounds check belongs to the code that handles the request.
     */
    int offset;
    String data;

    public String getData() {
        return data;
    }

    public int getDataid() {
        return dataid;
    }

    public String getLabel() {
        return label;
    }

    public int getOffset() {
        return offset;
    }

    public int getPID() {
        return PID;
    }

    public String getSn() {
        return sn;
    }

    public int getType() {
        return type;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setDataid(int dataid) {
        this.dataid = dataid;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setPID(int PID) {
        this.PID = PID;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setType(int type) {
        this.type = type;
    }
}
