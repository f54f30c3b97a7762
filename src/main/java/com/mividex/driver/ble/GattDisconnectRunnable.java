package com.mividex.driver.ble;

/**
 * Posted to the main looper by disconnectGatt; the link-down event then arrives in
 * GattEventHandler, or DisconnectTimeoutTask steps in.
 */
final class GattDisconnectRunnable implements Runnable {
    final BleConnection connection;

    GattDisconnectRunnable(BleConnection conn) {
        this.connection = conn;
    }

    @Override
    public final void run() {
        synchronized (this.connection.lock) {
            if (this.connection.bluetoothGatt != null) {
                this.connection.bluetoothGatt.disconnect();
            }
        }
    }
}
