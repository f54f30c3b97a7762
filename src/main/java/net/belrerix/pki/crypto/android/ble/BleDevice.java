/*
 * Pairs a device name with its address; both are set only by the constructor, and no setters
 * exist.
 */
package net.belrerix.pki.crypto.android.ble;

/**
 * 一个已连接的蓝牙设备：设备名和MAC地址
 */
public class BleDevice {
    private String name;
    private String address;

    public BleDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
