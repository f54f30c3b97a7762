package com.mividex.driver.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Posted to the main looper by connectSub: opens the GATT link to the device with the
 * connection's callback.
 */
final class GattConnectRunnable implements Runnable {
    final BleConnection connection;
    private final BluetoothDevice device;

    GattConnectRunnable(BleConnection conn, BluetoothDevice device) {
        this.connection = conn;
        this.device = device;
    }

    @Override
    public final void run() {
        synchronized (this.connection.lock) {
            this.connection.bluetoothGatt = this.device.connectGatt(this.connection.context, false,
                    this.connection.gattCallback);
        }
    }
}
