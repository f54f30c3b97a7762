/*
 * Reports a connection by calling onConnect with the connection's card channel and address.
 */
package com.mividex.driver.ble;

final class ConnectNotifyTask implements Runnable {
    final BleConnection connection;

    ConnectNotifyTask(BleConnection conn) {
        this.connection = conn;
    }

    @Override
    public final void run() {
        // mConnectCallback is read when the task runs, so a callback replaced after posting is the
        // one that is called.
        this.connection.mConnectCallback.onConnect(this.connection.cardChannel, this.connection.address);
    }
}
