// Stand-in for the mToken SOF SDK, which can't be had: answers through the in-memory software token (its USB OTG driver, loaded by name).
package com.talbevel.security.plugin.driver.otg;

import com.talbevel.security.plugin.base.PluginException;
import com.talbevel.security.plugin.device.DeviceManager;
import com.talbevel.security.plugin.driver.Driver;

/** The USB OTG driver that SOF_LoadLibrary loads by class name; init's parameter is the app Context. */
public class OTGDriver implements Driver {
    private final boolean bluetooth;
    private DeviceManager manager;

    public OTGDriver() {
        this(false);
    }

    /** A driver whose device manager lists the Bluetooth tokens (true) or the USB ones (false). */
    protected OTGDriver(boolean bluetooth) {
        this.bluetooth = bluetooth;
    }

    public void init() throws PluginException {
        manager = new DeviceManager(bluetooth);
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
