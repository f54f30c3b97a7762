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
        // The length passed is the character count, which equals the byte count only when every
        // character encodes to one byte.
        int ret = KeyEngine.getInstance().sendDeviceName(deviceName.getBytes(), deviceName.length());
        // Without a listener the send result is dropped.
        if (task.listener != null) {
            task.handler.post(new ConnectResultRunnable(this, ret));
        }
    }
}
