/*
 * Mutable pair of USB vendor and product ids as ints, each 0 until its setter is called.
 */
package net.belrerix.pki.crypto.android.bean;

/**
 * OTG设备参数：USB厂商ID和产品ID
 */
public class OTGConfigParams {
    private int vid;
    private int pid;

    public int getVid() {
        return vid;
    }

    public void setVid(int vid) {
        this.vid = vid;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }
}
