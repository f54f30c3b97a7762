/*
 * Mutable holder of one application id String, null until set.
 */
package net.belrerix.pki.crypto.android.bean;

/**
 * SIM卡设备参数：传给设备工厂的应用标识
 */
public class SIMConfigParams {
    private String appid;

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }
}
