package com.mividex.slotapi;

/** Scans use Bluetooth LE whenever the phone has it (EsDeviceScanner.shouldUseBleMode). */
public final class EsBluetoothMode {
    private EsBluetoothMode() {
    }

    public static boolean isEnableBleScan() {
        return true;
    }
}
