/*
 * Runs classic discovery: startScan registers a receiver for ACTION_FOUND and starts discovery,
 * and stopScan cancels discovery, unregisters the receiver and reports the stop.
 */
package com.mividex.slotapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** Finds keys with classic Bluetooth discovery. */
class EsBluetoothScanner extends EsDeviceScanner {
    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Each found broadcast is reported straight to the listener, on the thread that
            // delivers the broadcast.
            if (device != null && mScanListener != null) {
                mScanListener.onDeviceFound(EsBluetoothScanner.this, EsDeviceInfo.create(device));
            }
        }
    };

    EsBluetoothScanner(Context context) {
        super(context);
    }

    @Override
    public void startScan(int timeoutMillis) {
        super.startScan(timeoutMillis);
        if (mBluetoothAdapter == null) {
            return;
        }
        // The receiver is registered before discovery starts, so no early result is lost; it stays
        // registered until stopScan even when startDiscovery fails.
        mContext.registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        if (mBluetoothAdapter.startDiscovery() && mScanListener != null) {
            mScanListener.onScanStart(this);
        }
    }

    @Override
    public void stopScan() {
        super.stopScan();
        // Discovery is cancelled only while it is running.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, which is the case when startScan returned early.
        try {
            mContext.unregisterReceiver(foundReceiver);
        } catch (IllegalArgumentException notRegistered) {
            // no scan was started
        }
        // onScanStop is reported on every call, whether or not a scan ran.
        if (mScanListener != null) {
            mScanListener.onScanStop(this);
        }
    }
}
