package com.mividex.driver.ble;

/**
 * Runs checkConnectState on whichever thread executes this task.
 */
final class StartTask implements Runnable {
    final BleConnection connection;

    StartTask(BleConnection conn) {
        this.connection = conn;
    }

    @Override
    public final void run() {
        this.connection.checkConnectState();
    }
}
