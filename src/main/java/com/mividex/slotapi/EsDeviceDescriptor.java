package com.mividex.slotapi;

/** What EsDeviceManager is to make: the transport (1 contact, 2 Bluetooth) and, for Bluetooth, the key. */
public class EsDeviceDescriptor {
    private final int type;
    private final EsDeviceInfo deviceInfo;

    public EsDeviceDescriptor(int type) {
        this(type, null);
    }

    public EsDeviceDescriptor(int type, EsDeviceInfo deviceInfo) {
        this.type = type;
        this.deviceInfo = deviceInfo;
    }

    public int getType() {
        return type;
    }

    public EsDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }
}
