package com.mividex.driver.ble;

import com.mividex.driver.util.LogUtil;

/**
 * Started by connect(): watches the whole attempt, reconnects included. If the key is not
 * reported connected within the timeout plus extraDelay (counted from the start), the link is
 * dropped so that checkConnectState reports the failure.
 */
final class ConnectTimeoutRunnable implements Runnable {
    final BleConnection connection;

    ConnectTimeoutRunnable(BleConnection conn) {
        this.connection = conn;
    }

    @Override
    public final void run() {
        long start = BleConnection.nowMillis();
        int id = this.connection.connectId;
        while (this.connection.connectId == id && id != 0 && this.connection.connectState != 2
                && !this.connection.bExplicitDisconnectAction) {
            if (BleConnection.nowMillis() - start >= this.connection.timeout + this.connection.extraDelay) {
                LogUtil.i(BleConnection.logTag, "connect timeout, disconnect");
                this.connection.disconnectGatt();
                return;
            }
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
