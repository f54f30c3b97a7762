// Stand-in for the mToken SOF SDK, which can't be had: answers through the in-memory software token (its Bluetooth driver, loaded by name).
package com.talbevel.security.plugin.driver.ble;

import com.talbevel.security.plugin.base.PluginException;
import com.talbevel.security.plugin.device.DeviceManager;
import com.talbevel.security.plugin.driver.Driver;

/** The Bluetooth driver that SOF_LoadLibrary loads by class name; init's parameter is the app Context. */
public class BLEDriver implements Driver {
    private DeviceManager manager;

    public void init() throws PluginException {
        manager = new DeviceManager(true);
    }

    public void init(Object param) throws PluginException {
        init();
    }

    public DeviceManager getDeviceManager() throws PluginException {
        if (manager == null) {
            throw new PluginException("driver not initialised");
        }
        return manager;
    }

    public void uninit() {
        manager = null;
    }
}
