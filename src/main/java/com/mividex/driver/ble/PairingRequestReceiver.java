package com.mividex.driver.ble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mividex.driver.util.LogUtil;

/**
 * Registered while a connection is being made: a pairing request from this connection's key means
 * bonding has started (createBond and PairingTask wait for that).
 */
final class PairingRequestReceiver extends BroadcastReceiver {
    final BleConnection connection;

    PairingRequestReceiver(BleConnection conn) {
        this.connection = conn;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device != null && device.getAddress().equalsIgnoreCase(this.connection.address)) {
            LogUtil.i(BleConnection.logTag, "pairing request");
            this.connection.bBonding = true;
        }
    }
}
