/*
 * Describes a create-data request with four ints (dataid, length, PID, type) and three strings
 * (label, mode, sn). Each getter returns its field and each setter overwrites it without checks.
 */
package net.belrerix.pki.keyx.bean.mobilekey.inner;

public class MobileCreateDataReq {
    int dataid;
    String label;
    /**
     * length is stored as given, so zero or negative values are kept rather than rejected by this
     * class.
     */
    int length;
    int PID;
    String mode;
    int type;
    String sn;

    public int getDataid() {
        return dataid;
    }
    public String getLabel() {
        return label;
    }

    public int getLength() {
        return length;
    }

    public int getPID() {
        return PID;
    }

    public String getMode() {
        return mode;
    }

    public int getType() {
        return type;
    }

    public String getSn() {
        return sn;
    }

    public void setDataid(int dataid) {
        this.dataid = dataid;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setPID(int PID) {
        this.PID = PID;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }
}
