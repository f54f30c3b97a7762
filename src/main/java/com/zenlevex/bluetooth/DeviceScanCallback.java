/*
 * Scan listener for DeviceSelectDialog: it adds each newly seen device to the dialog's list and
 * restores the buttons when a scan ends.
 */
package com.zenlevex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import ft.key.bt.sdk.scan.Scanner;

class DeviceScanCallback implements Scanner.ScanListener {
  DeviceScanCallback(DeviceSelectDialog dialog) {
    this.dialog = dialog;
  }

  final DeviceSelectDialog dialog;

  public void onDeviceFound(BluetoothDevice device, Bundle extras) {
    boolean isNew = true;

    // Matches on address, so repeated reports of one device add a single row.
    for (int i = 0; i < this.dialog.adapter.getCount(); ++i) {
      if (((DeviceSelectDialog.DeviceItem) this.dialog.adapter.getItem(i)).device.getAddress().equals(device.getAddress())) {
        isNew = false;
        break;
      }
    }

    if (isNew) {
      DeviceSelectDialog.DeviceItem item = this.dialog.new DeviceItem(device);
      // With no name on the device, the name the scanner put in extras is shown instead.
      if (device.getName() == null) {
        item.setName(extras.getString("zenlevex.key.bt.sdk.scan.extra.NAME"));
      }

      this.dialog.adapter.add(item);
      this.dialog.adapter.notifyDataSetChanged();
    }

  }

  public void onScanFinished() {
    // 0 is View.VISIBLE and 8 is View.GONE: start shows, stop and the spinner hide.
    this.dialog.startButton.setVisibility(0);
    this.dialog.stopButton.setVisibility(8);
    this.dialog.progressBar.setVisibility(8);
  }
}
