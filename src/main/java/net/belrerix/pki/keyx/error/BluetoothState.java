package net.belrerix.pki.keyx.error;

import android.bluetooth.BluetoothAdapter;

public class BluetoothState {
    /**
     * @return 1 if there is no Bluetooth adapter, 2 if it is disabled, 3 if it is enabled
     */
    public static int getState() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return 1;
        }
        if (bluetoothAdapter.isEnabled()) {
            return 3;
        }
        return 2;
    }
}
