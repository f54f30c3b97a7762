/*
 * Runnable that showSelectDialog posts to the manager's handler, so the dialog is built and shown
 * on that handler's thread. It stores the dialog in the manager so destroy can cancel it.
 */
package com.zenlevex.bluetooth;

import com.zenlevex.util.Logger;

class ShowDialogTask implements Runnable {
  ShowDialogTask(BluetoothKeyManager manager) {
    this.manager = manager;
  }

  final BluetoothKeyManager manager;

  public void run() {
    int type = this.manager.btType;
    Logger.logVerbose(BluetoothKeyManager.TAG, "BluetoothKeyApi showSelectDeviceDialog " + this.manager.context.toString());
    this.manager.dialog = new DeviceSelectDialog(this.manager.context, this.manager.btType, this.manager.dialogCallback);
    this.manager.dialog.show();
  }
}
