/*
 * BLE device connections: list, register by name, connect by MAC and name, check support and
 * disconnect. ConnectionImpl implements it and broadcasts each change.
 */
package net.belrerix.pki.crypto.android.api;

import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.crypto.android.ble.BleDevice;

public interface ConnectionManager {
    List<BleDevice> getDevices();

    void registerDevice(String deviceName) throws PkiException;

    void connectDevice(String mac, String deviceName) throws PkiException;

    boolean checkDevice(String mac, String deviceName);

    void disconnectDevice(String mac) throws PkiException;
}
