package com.mividex.driver.ble;

import com.mividex.driver.util.LogUtil;

/**
 * Started by connectSub for one attempt: if the GATT link is not up within the attempt's timeout,
 * the attempt is dropped, and checkConnectState decides whether to try again.
 */
final class LinkTimeoutRunnable implements Runnable {
    final BleConnection connection;

    LinkTimeoutRunnable(BleConnection conn) {
        this.connection = conn;
    }

    @Override
    public final void run() {
        long start = BleConnection.nowMillis();
        while (!this.connection.mbConnect && !this.connection.bExplicitDisconnectAction) {
            if (BleConnection.nowMillis() - start >= this.connection.timeout) {
                LogUtil.i(BleConnection.logTag, "link not up in time, disconnect");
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
