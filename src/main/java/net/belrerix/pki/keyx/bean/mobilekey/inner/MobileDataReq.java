/*
 * Identifies a stored data item by the ints dataid, PID and type plus the label and sn strings,
 * with getters and setters that pass values straight in and out.
 */
package net.belrerix.pki.keyx.bean.mobilekey.inner;

public class MobileDataReq {
    /**
     * dataid defaults to 0, so an unset id reads the same as an explicit 0.
     */
    int dataid;
    String label;
    int PID;
    int type;
    String sn;

    public int getDataid() {
        return dataid;
    }
    public String getLabel() {
        return label;
    }

    public int getPID() {
        return PID;
    }

    public int getType() {
        return type;
    }

    public void setDataid(int dataid) {
        this.dataid = dataid;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPID(int PID) {
        this.PID = PID;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }
}
