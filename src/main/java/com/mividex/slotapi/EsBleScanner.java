/*
 * Runs a Bluetooth LE scan through the adapter's startLeScan and stopLeScan, with one callback
 * kept for both so that stop can find the scan.
 */
package com.mividex.slotapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

/** Finds keys with a Bluetooth LE scan. */
@SuppressWarnings("deprecation")
class EsBleScanner extends EsDeviceScanner {
    private final BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The info is built on the scan callback's thread; only the listener call is moved to
            // UI_HANDLER.
            final EsDeviceInfo info = EsDeviceInfo.create(device);
            UI_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is read when the posted task runs, so clearing it before then
                    // drops the result.
                    if (mScanListener != null) {
                        mScanListener.onDeviceFound(EsBleScanner.this, info);
                    }
                }
            });
        }
    };

    EsBleScanner(Context context) {
        super(context);
    }

    @Override
    public void startScan(int timeoutMillis) {
        super.startScan(timeoutMillis);
        // onScanStart is reported only when the adapter is present and startLeScan accepted the
        // callback.
        if (mBluetoothAdapter != null && mBluetoothAdapter.startLeScan(callback) && mScanListener != null) {
            mScanListener.onScanStart(this);
        }
    }

    @Override
    public void stopScan() {
        super.stopScan();
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(callback);
        }
        // onScanStop is reported even when no scan had started.
        if (mScanListener != null) {
            mScanListener.onScanStop(this);
        }
    }
}
