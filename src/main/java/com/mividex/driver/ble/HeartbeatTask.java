/*
 * Timer task that, while the connection is neither writing nor being explicitly disconnected,
 * requests an RSSI read as a heartbeat.
 */
package com.mividex.driver.ble;

import com.mividex.driver.util.LogUtil;

import java.util.TimerTask;

final class HeartbeatTask extends TimerTask {
    final BleConnection connection;

    HeartbeatTask(BleConnection conn) {
        this.connection = conn;
    }

    @Override
    public final void run() {
        if (!this.connection.isWriting && !this.connection.bExplicitDisconnectAction) {
            // mbTestHeartPkg is true only while readRssi runs; an exception leaves sent false and
            // the flag is still cleared.
            this.connection.mbTestHeartPkg = true;
            boolean sent = false;
            try {
                sent = this.connection.readRssi();
            } catch (Exception e) {
                // ignore
            }
            LogUtil.i(BleConnection.logTag, "send heart test apdu: " + sent);
            this.connection.mbTestHeartPkg = false;
        }
    }
}
