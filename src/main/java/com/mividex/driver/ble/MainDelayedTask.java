package com.mividex.driver.ble;

/**
 * Runs on the main looper a moment after the link came up: starts service discovery, whose result
 * arrives in GattEventHandler.onServicesDiscovered.
 */
final class MainDelayedTask implements Runnable {
    final BleConnection connection;

    MainDelayedTask(BleConnection conn) {
        this.connection = conn;
    }

    @Override
    public final void run() {
        synchronized (this.connection.lock) {
            if (this.connection.bluetoothGatt != null && !this.connection.bluetoothGatt.discoverServices()) {
                this.connection.disconnectGatt();
            }
        }
    }
}
