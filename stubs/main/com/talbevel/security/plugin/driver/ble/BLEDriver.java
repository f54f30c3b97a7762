// Stand-in for the mToken SOF SDK, which can't be had: answers through the in-memory software token (its Bluetooth driver, loaded by name).
package com.talbevel.security.plugin.driver.ble;

import com.talbevel.security.plugin.driver.otg.OTGDriver;

/** The Bluetooth driver that SOF_LoadLibrary loads by class name: the OTG driver's work over the Bluetooth tokens. */
public class BLEDriver extends OTGDriver {
    public BLEDriver() {
        super(true);
    }
}
