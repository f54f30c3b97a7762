/*
 * Posted by doConnect when hasPermissions fails; it reports FT_NO_LOCATION_PERMISSION to the
 * task's listener on the main thread.
 */
package com.zenlevex.keyinterface.implement;

import com.zenlevex.keyinterface.FTUserErrCode;

class NoLocationPermissionRunnable implements Runnable {
    final KeyConnectTask task;

    NoLocationPermissionRunnable(KeyConnectTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.listener.onErrorCode(FTUserErrCode.FT_NO_LOCATION_PERMISSION);
    }
}
