/*
 * Hands the device chosen in DeviceSelectDialog to BluetoothKeyManager.connect and ignores null
 * from the close button.
 */
package com.zenlevex.bluetooth;

import android.bluetooth.BluetoothDevice;

class ManagerDeviceListener implements DeviceSelectDialog.DeviceSelectListener {
  ManagerDeviceListener(BluetoothKeyManager manager) {
    this.manager = manager;
  }

  final BluetoothKeyManager manager;

  public void onDeviceSelected(BluetoothDevice device) {
    if (device != null) {
      this.manager.connect(device);
    }

  }
}
