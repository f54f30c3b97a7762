/*
 * Reports to the task's listener that the phone's Bluetooth is off; doConnect posts it when the
 * adapter is disabled.
 */
package com.zenlevex.keyinterface.implement;

import com.zenlevex.keyinterface.FTUserErrCode;

class BtClosedRunnable implements Runnable {
    final KeyConnectTask task;

    BtClosedRunnable(KeyConnectTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.listener.onErrorCode(FTUserErrCode.FT_PHONE_BT_CLOSE);
    }
}
