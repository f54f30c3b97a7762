// Stand-in for the mToken SOF SDK, which can't be had: answers through the in-memory software token (its TF (microSD) card driver, loaded by name).
package com.talbevel.security.plugin.driver.tf;

import com.talbevel.security.plugin.base.PluginException;
import com.talbevel.security.plugin.device.DeviceManager;
import com.talbevel.security.plugin.driver.Driver;

/** The TF card driver that SOF_LoadLibrary loads by class name; init's parameter is the app Context. */
public class TFDriver implements Driver {
    private DeviceManager manager;

    public void init() throws PluginException {
        manager = new DeviceManager(false);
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
