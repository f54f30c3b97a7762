/*
 * Fires timeoutMs after a scan starts unless ConnectHandler removes it on connect. It then
 * disconnects the key, clears the shared connecting flag and reports FT_OPERATION_TIMEOUT.
 */
package com.zenlevex.keyinterface.implement;

import com.zenlevex.keyinterface.FTUserErrCode;
import com.zenlevex.util.Logger;

class TimeoutRunnable implements Runnable {
    final KeyConnectTask task;

    TimeoutRunnable(KeyConnectTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Logger.logVerbose(task.logTag, "计时结束!");
        task.keyManager.disconnect();
        KeyConnectTask.connecting = false;
        task.listener.onErrorCode(FTUserErrCode.FT_OPERATION_TIMEOUT);
    }
}
