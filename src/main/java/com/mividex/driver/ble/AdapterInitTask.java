/*
 * Runs on the main looper to store the default Bluetooth adapter and the Bluetooth system service
 * into a BleManager, then wakes the thread blocked in BleManager.initBluetooth.
 */
package com.mividex.driver.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

final class AdapterInitTask implements Runnable {
    final BleManager manager;
    private final Object lock;

    AdapterInitTask(BleManager mgr, Object lock) {
        this.manager = mgr;
        this.lock = lock;
    }

    @Override
    public final void run() {
        this.manager.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.manager.bluetoothManager =
                (BluetoothManager) this.manager.context.getSystemService(Context.BLUETOOTH_SERVICE);
        // The poster holds this lock until it enters wait, so notifyAll cannot run before the
        // waiter is waiting.
        synchronized (this.lock) {
            this.lock.notifyAll();
        }
    }
}
