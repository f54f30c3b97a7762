package com.mividex.driver.ble;

final class DisconnectNotifyTask implements Runnable {
    final BleConnection connection;
    private BleConnection.DisconnectCallback listener;

    DisconnectNotifyTask(BleConnection conn) {
        this.connection = conn;
        // The listener is captured at construction, so later changes to disconnectCallback do not
        // reach this task.
        this.listener = conn.disconnectCallback;
    }

    @Override
    public final void run() {
        this.listener.onDisconnect(this.connection.connectionWatchdog, this.connection.address, -530573568);
        // Cleared after the callback, which still sees the old handle.
        this.connection.connectionWatchdog.setHandle(0L);
    }
}
