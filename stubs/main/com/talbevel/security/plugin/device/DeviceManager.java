// Stand-in for the mToken SOF SDK, which can't be had: answers through the in-memory software token (a driver's device manager).
package com.talbevel.security.plugin.device;

import com.talbevel.security.plugin.base.PluginException;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.stubs.token.SoftToken;
import net.belrerix.stubs.token.SoftTokens;

/**
 * The devices one driver reaches. A plugged-in (USB, TF) driver lists every software token by
 * serial and connects those; a Bluetooth driver lists none (its devices are found by scanning) and
 * connects the token at the MAC it is given.
 */
public class DeviceManager {
    private final boolean byAddress;

    public DeviceManager(boolean byAddress) {
        this.byAddress = byAddress;
    }

    public List<Device> getDevices() {
        List<Device> devices = new ArrayList<Device>();
        if (!byAddress) {
            for (SoftToken t : SoftTokens.all()) {
                devices.add(new Device(devices.size(), t.serial(), 0));
            }
        }
        return devices;
    }

    public SoftToken connect(Device device) throws PluginException {
        if (byAddress) {
            return SoftTokens.at(device.getName());
        }
        SoftToken t = SoftTokens.get(device.getName());
        if (t == null) {
            throw new PluginException("no device " + device.getName());
        }
        return t;
    }
}
