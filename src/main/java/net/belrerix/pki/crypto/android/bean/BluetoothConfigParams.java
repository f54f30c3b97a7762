/*
 * Holds a Bluetooth name and MAC as two Strings. It can be filled through the no-argument
 * constructor and setters, or all at once through the two-argument constructor; nothing is
 * validated.
 */
package net.belrerix.pki.crypto.android.bean;

/**
 * 蓝牙设备参数：配置项中name是设备名前缀；DeviceManager2传给DeviceSet2时是设备名和MAC地址
 */
public class BluetoothConfigParams {
    private String name;
    private String mac;

    public BluetoothConfigParams() {
    }

    public BluetoothConfigParams(String name, String mac) {
        this.name = name;
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
