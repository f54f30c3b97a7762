package com.mividex.driver.ble;

import com.mividex.driver.util.LogUtil;

import java.util.TimerTask;

/**
 * Scheduled 2 s after a disconnect request. If the link-down event has not come by then (it clears
 * dcTimer), the GATT is closed and the state check runs as if it had.
 */
final class DisconnectTimeoutTask extends TimerTask {
    final BleConnection connection;

    DisconnectTimeoutTask(BleConnection conn) {
        this.connection = conn;
    }

    @Override
    public final void run() {
        if (this.connection.dcTimer == null) {
            return;
        }
        LogUtil.i(BleConnection.logTag, "no disconnect event, close gatt");
        BleConnection.clearDisconnectTimer(this.connection);
        this.connection.closeGatt();
        BleConnection.postWorkerTask(this.connection);
    }
}
