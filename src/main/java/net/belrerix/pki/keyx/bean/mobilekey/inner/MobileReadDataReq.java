/*
 * Carries a data read request: the ints dataid, length, offset and type plus the label and sn
 * strings, each with a getter and setter that neither check nor adjust values.
 */
package net.belrerix.pki.keyx.bean.mobilekey.inner;

public class MobileReadDataReq {
    int dataid;
    String label;
    int length;
    /**
     * offset and length are not checked against each other or against zero, so any pair of ints,
     * negatives included, is kept as given.
     */
    int offset;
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

    public int getOffset() {
        return offset;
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

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }
}
