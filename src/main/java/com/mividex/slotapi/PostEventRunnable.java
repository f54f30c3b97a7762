package com.mividex.slotapi;

import com.mividex.ibankdevice.IBankDevice;

/** Delivers one operation event to its listener on the UI thread. */
final class PostEventRunnable implements Runnable {
    final EsIBankDevice bankDevice;
    private final IBankDevice.DeviceEventListener listener;
    private final int event;
    private final int info;

    PostEventRunnable(EsIBankDevice bankDevice, IBankDevice.DeviceEventListener listener, int event, int info) {
        this.bankDevice = bankDevice;
        this.listener = listener;
        this.event = event;
        this.info = info;
    }

    @Override
    public void run() {
        listener.onEvent(event, info);
    }
}
