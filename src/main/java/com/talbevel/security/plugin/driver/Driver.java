/*
 * Declares a driver plugin's lifecycle: init with or without a parameter, getDeviceManager for
 * device access, and uninit; init and getDeviceManager may throw PluginException.
 */
package com.talbevel.security.plugin.driver;

import com.talbevel.security.plugin.base.PluginException;
import com.talbevel.security.plugin.device.DeviceManager;

public abstract interface Driver
{
	public abstract void init()
			throws PluginException;
	
    public abstract void init(Object param)
    throws PluginException;

    public abstract DeviceManager getDeviceManager()
                                            throws PluginException;

    public abstract void uninit();
}
