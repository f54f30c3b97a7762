package com.mividex.driver.ble;

final class DisconnectNotifyTask implements Runnable {
    final BleConnection connection;
    private BleConnection.DisconnectCallback listener;

    DisconnectNotifyTask(BleConnection conn) {
        this.connection = conn;
        // The listener is captured at construction, so later changes to mDisconnectCallback do not
        // reach this task.
        this.listener = conn.mDisconnectCallback;
    }

    @Override
    public final void run() {
        this.listener.onDisconnect(this.connection.cardChannel, this.connection.address, -530573568);
        // Cleared after the callback, which still sees the old handle.
        this.connection.cardChannel.setHandle(0L);
    }
}
