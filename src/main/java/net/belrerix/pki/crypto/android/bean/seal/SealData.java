/*
 * Pairs a seal name with its numeric id. The name has a setter but the id has none, so the id is
 * fixed once the object is constructed.
 */
package net.belrerix.pki.crypto.android.bean.seal;

/**
 * 设备中一个签章的名称和它的数据对象id
 */
public class SealData {
    private String sealName;
    private int sealId;

    public SealData(String sealName, int sealId) {
        this.sealName = sealName;
        this.sealId = sealId;
    }

    public String getSealName() {
        return sealName;
    }

    public void setSealName(String sealName) {
        this.sealName = sealName;
    }

    public int getSealId() {
        return sealId;
    }
}
