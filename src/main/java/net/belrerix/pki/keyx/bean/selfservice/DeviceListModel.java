/*
 * Adds the device list to the base status and message; all three are set once, by the only
 * constructor.
 */
package net.belrerix.pki.keyx.bean.selfservice;

import java.util.List;

/**
 * Reply carrying the listed devices.
 */
public class DeviceListModel extends BaseModel {
    List<DeviceInfo> devices;

    public DeviceListModel(int status, String msg, List<DeviceInfo> devices) {
        super(status, msg);
        this.devices = devices;
    }

    public List<DeviceInfo> getDevices() {
        return devices;
    }
}
