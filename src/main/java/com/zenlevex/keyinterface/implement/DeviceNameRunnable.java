/*
 * Sends the phone's name to the key on the worker thread started by sendDeviceName. It then posts
 * the engine's return code to the task's main-looper handler as a ConnectResultRunnable.
 */
package com.zenlevex.keyinterface.implement;

import com.zenlevex.impl.KeyEngine;

class DeviceNameRunnable implements Runnable {
    final KeyConnectTask task;
    private final String deviceName;

    DeviceNameRunnable(KeyConnectTask task, String deviceName) {
        this.task = task;
        this.deviceName = deviceName;
    }

    @Override
    public void run() {
        // The length passed is the byte count of the encoded name.
        byte[] nameBytes = deviceName.getBytes();
        int ret = KeyEngine.getInstance().sendDeviceName(nameBytes, nameBytes.length);
        // Without a listener the result is dropped, since ConnectResultRunnable reports through
        // it.
        if (task.listener != null) {
            task.handler.post(new ConnectResultRunnable(this, ret));
        }
    }
}
