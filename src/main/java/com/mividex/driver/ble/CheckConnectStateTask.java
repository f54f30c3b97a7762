/*
 * Runnable that calls checkConnectState on its connection when it runs.
 */
package com.mividex.driver.ble;

final class CheckConnectStateTask implements Runnable {
    final BleConnection connection;

    CheckConnectStateTask(BleConnection conn) {
        this.connection = conn;
    }

    @Override
    public final void run() {
        this.connection.checkConnectState();
    }
}
