/*
 * Replaces a failed GATT link with a new connection to the same address. It refreshes the device
 * cache, closes the GATT, clears the field and calls connectSub with the stored timeout, then
 * clears the reconnecting state.
 */
package com.mividex.driver.ble;

import com.mividex.driver.util.LogUtil;

final class ReconnectTask implements Runnable {
    final BleConnection connection;

    ReconnectTask(BleConnection conn) {
        this.connection = conn;
    }

    @Override
    public final void run() {
        // Only a count of exactly 3 removes the bond first; other counts go straight to the
        // rebuild.
        if (this.connection.reconnectCount == 3) {
            this.connection.removeBond(this.connection.address);
            LogUtil.i(BleConnection.logTag, "last reconnection, remove bond and reconnect again");
        }
        BleConnection.refreshDeviceCache(this.connection, this.connection.bluetoothGatt);
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restoring the interrupt flag makes the next sleep throw at once, so an interrupt
            // skips both waits.
            Thread.currentThread().interrupt();
        }
        this.connection.closeGatt();
        try {
            Thread.sleep(400L);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        // Cleared under lock, so the guarded read in PairingTask sees either the old object or
        // null.
        synchronized (this.connection.lock) {
            this.connection.bluetoothGatt = null;
        }
        LogUtil.i(BleConnection.logTag, "[start]驱动内部发生重连");
        LogUtil.i(BleConnection.logTag, "[stop]驱动内部发生重连");
        // Runs on this thread; clearReconnecting happens only after connectSub returns.
        this.connection.connectSub(this.connection.address, this.connection.timeout);
        BleConnection.clearReconnecting(this.connection);
    }
}
