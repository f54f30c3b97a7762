/*
 * Holds the device list as a plain field with a getter and setter; the list is stored as given.
 */
package net.belrerix.pki.keyx.bean.mobilekey.inner;

import java.util.List;

/**
 * The devices answered to EnumDevices.
 */
public class MobileDevices {
    List<MobileDevice> devices;

    public List<MobileDevice> getDevices() {
        return devices;
    }

    public void setDevices(List<MobileDevice> devices) {
        this.devices = devices;
    }
}
