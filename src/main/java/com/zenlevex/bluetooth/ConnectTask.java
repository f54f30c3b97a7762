/*
 * Runnable that BluetoothKeyManager.connect starts on a new thread, so
 * BluetoothKeyDevice.connectDevice runs off the caller's thread with the manager's current
 * context.
 */
package com.zenlevex.bluetooth;

import android.bluetooth.BluetoothDevice;

import ft.key.bt.sdk.BluetoothKeyDevice;

class ConnectTask implements Runnable {
    ConnectTask(BluetoothKeyManager manager, BluetoothDevice device) {
        this.manager = manager;
        this.device = device;
    }

    private final BluetoothDevice device;
    final BluetoothKeyManager manager;

    public void run() {
        BluetoothKeyDevice.connectDevice(this.manager.context, this.device);
    }
}
