/*
 * Scan listener from scanForDevice that checks each found device's name against a target. On the
 * first match it sets the manager's connecting flag, releases the scanner, connects and records
 * the address.
 */
package com.zenlevex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import com.zenlevex.util.Logger;

import ft.key.bt.sdk.scan.Scanner;

class ScanResultCallback implements Scanner.ScanListener {
  ScanResultCallback(BluetoothKeyManager manager, String targetName) {
    this.manager = manager;
    this.targetName = targetName;
  }

  final BluetoothKeyManager manager;
  private final String targetName;

  public void onDeviceFound(BluetoothDevice device, Bundle extras) {
    String name;
    if (device.getName() == null) {
      name = extras.getString("zenlevex.key.bt.sdk.scan.extra.NAME");
    } else {
      name = device.getName();
    }

    Logger.logVerbose(BluetoothKeyManager.TAG, "找到设备" + name);
    // Names of three characters or fewer are skipped, since the prefix cut below needs more.
    if (name != null && !name.equalsIgnoreCase("") && name.length() > 3) {
      // Once a match has set connecting, later reports are ignored, so only one connection is
      // started.
      if (!this.manager.connecting) {
        // Drop the 3-char name prefix, then compare with the target's last 13 chars
        // or, failing that, with the target without its prefix
        name = name.substring(3, name.length());
        String target = this.targetName;
        boolean matched;
        // Example: with target XYZ1234567890123, sixteen characters, the last 13 are
        // 1234567890123, which matches a device named ABC1234567890123 once its prefix is dropped.
        if (target.length() < 13) {
          target = this.targetName;
        } else {
          target = this.targetName.substring(this.targetName.length() - 13, this.targetName.length());
        }

        if (name.equalsIgnoreCase(target)) {
          matched = true;
        } else {
          matched = false;
        }

        if (!matched) {
          // targetName must be at least three characters long here, or substring throws
          // StringIndexOutOfBoundsException.
          matched = name.equalsIgnoreCase(this.targetName.substring(3, this.targetName.length())) ? true : false;
        }

        if (matched) {
          Logger.logVerbose(BluetoothKeyManager.TAG, "找到设备，连接中。。。");
          this.manager.connecting = true;
          // The scanner is released before connect so scanning stops while the link forms.
          this.manager.transport.release();
          this.manager.connect(device);
          this.manager.setLastAddress(device.getAddress());
        }
      }

    }
  }

  /**
   * Does nothing, so a scan that finds no match ends without any report.
   */
  public void onScanFinished() {
  }
}
