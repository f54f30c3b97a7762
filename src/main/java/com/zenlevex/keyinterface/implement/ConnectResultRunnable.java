/*
 * Delivers, on the main thread, the engine's result for the phone-name message. A result of 0
 * reports success and saves the manager's device name and last address to preferences. Any other
 * value reports a failure and disconnects the key.
 */
package com.zenlevex.keyinterface.implement;

import com.zenlevex.impl.comm.BtCommon;
import com.zenlevex.keyinterface.FTUserErrCode;

class ConnectResultRunnable implements Runnable {
    final DeviceNameRunnable runnable;
    private final int resultCode;

    ConnectResultRunnable(DeviceNameRunnable runnable, int resultCode) {
        this.runnable = runnable;
        this.resultCode = resultCode;
    }

    @Override
    public void run() {
        if (resultCode == 0) {
            runnable.task.listener.onErrorCode(FTUserErrCode.FT_BT_CONNECT_SUCCESS);
            String name = runnable.task.keyManager.getDeviceName();//保存搜索设备的名称
            String address = runnable.task.keyManager.getLastAddress();//保存搜素设备的地址
            runnable.task.saveDevice(name, address);
        } else {
            // Only the low-power init result gets its own code; every other nonzero value maps to
            // FT_OTHER_ERROR.
            if (resultCode == BtCommon.InitResult.FTR_POWER_BAD.getValue()) {
                runnable.task.listener.onErrorCode(FTUserErrCode.FT_ENERGY_LOW);
            } else {
                runnable.task.listener.onErrorCode(FTUserErrCode.FT_OTHER_ERROR);
            }
            runnable.task.keyManager.disconnect();
        }
    }
}
