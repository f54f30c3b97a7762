/*
 * Registers, connects, checks and disconnects BLE devices. Each mutating method is synchronized,
 * must run off the main thread (MainThreadGuard) and ends by broadcasting a device change through
 * DeviceBroadcaster. registerDevice adds straight to BleDeviceManager. connectDevice instead hands
 * the device to the device-layer registry and throws unless the registry then holds it.
 */
package net.belrerix.pki.crypto.android.signing;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.crypto.android.api.ConnectionManager;
import net.belrerix.pki.crypto.android.ble.BleDevice;
import net.belrerix.pki.crypto.android.ble.BleDeviceManager;
import net.belrerix.pki.crypto.android.device.DeviceBroadcaster;
import net.belrerix.pki.crypto.android.device.DeviceManager2;
import net.belrerix.pki.crypto.android.util.ConfigManager;
import net.belrerix.pki.crypto.android.util.ErrorMessages;
import net.belrerix.pki.crypto.android.util.MainThreadGuard;

public class ConnectionImpl implements ConnectionManager {

    @Override
    public List<BleDevice> getDevices() {
        return BleDeviceManager.getInstance().getDevices();
    }

    @Override
    public synchronized void registerDevice(String deviceName) throws PkiException {
        MainThreadGuard.ensureBackgroundThread();

        // The name fills both constructor arguments, so a registered device's address equals its
        // name. The constructor takes (name, address), as in connectDevice.
        BleDevice device = new BleDevice(deviceName, deviceName);
        BleDeviceManager.getInstance().addDevice(device);

        DeviceBroadcaster.getInstance().sendDeviceChange();
    }

    @Override
    public synchronized void connectDevice(String mac, String name) throws PkiException {
        MainThreadGuard.ensureBackgroundThread();

        BleDevice device = new BleDevice(name, mac);

        // The registry is refreshed with this device first. The check below then tells whether it
        // was accepted, and only then is a change broadcast. Otherwise an error "device not
        // supported, or connection failed" is thrown and nothing is broadcast.
        DeviceManager2.getInstance().refreshBleDevices(device);

        if (DeviceManager2.getInstance().hasBleDevice(device)) {
            DeviceBroadcaster.getInstance().sendDeviceChange();
        } else {
            throw ErrorMessages.errorFromMessage("设备不支持，或连接失败");
        }
    }

    @Override
    public boolean checkDevice(String mac, String name) {
        // Only consults ConfigManager; no connection is attempted.
        return ConfigManager.getInstance().isSupportiveDevice(mac, name);
    }

    /**
     * Drops the connected device with this MAC address from the connected list and the device
     * registry, which frees (and so closes) it.
     */
    @Override
    public synchronized void disconnectDevice(String mac) throws PkiException {
        MainThreadGuard.ensureBackgroundThread();

        // Walks a copy, so removing entries does not change the list being iterated. MACs are
        // compared ignoring case and every match is removed. The broadcast below is sent even when
        // nothing matched.
        for (BleDevice device : new ArrayList<>(BleDeviceManager.getInstance().getDevices())) {
            if (device.getAddress().equalsIgnoreCase(mac)) {
                BleDeviceManager.getInstance().removeDevice(device);
            }
        }
        DeviceBroadcaster.getInstance().sendDeviceChange();
    }
}
