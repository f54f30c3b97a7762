package com.mividex.slotapi;

import android.bluetooth.BluetoothDevice;

import com.mividex.slotapi.ext.DataWrapper;

/**
 * A key found or remembered: its Bluetooth name and address, the data that authorises the link
 * (the media id, or null) and how it connects (0 by media id, 1 by user name, 2 directly).
 */
public class EsDeviceInfo {
    public String name;
    public String address;
    public byte[] authData;
    public int connectionType;

    public static EsDeviceInfo create(BluetoothDevice device) {
        return create(device, 0, null);
    }

    public static EsDeviceInfo create(BluetoothDevice device, int connectionType, byte[] authData) {
        EsDeviceInfo info = new EsDeviceInfo();
        info.name = device.getName();
        info.address = device.getAddress();
        info.connectionType = connectionType;
        info.authData = authData;
        return info;
    }

    public static EsDeviceInfo create(DataWrapper data) {
        EsDeviceInfo info = new EsDeviceInfo();
        info.name = data.getName();
        info.address = data.getAddress();
        info.authData = data.getData();
        return info;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EsDeviceInfo && address != null && address.equals(((EsDeviceInfo) o).address);
    }

    @Override
    public int hashCode() {
        return address == null ? 0 : address.hashCode();
    }

    @Override
    public String toString() {
        return name + "(" + address + ")";
    }
}
