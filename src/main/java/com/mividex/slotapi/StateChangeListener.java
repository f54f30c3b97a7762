package com.mividex.slotapi;

import com.mividex.ibankdevice.IBankDeviceCommon;

/** Passes the key's state changes on to the connect-status listeners of the EsIBankDevice. */
final class StateChangeListener implements EsDevice.OnStateChangeListener {
    final EsIBankDevice bankDevice;

    StateChangeListener(EsIBankDevice bankDevice) {
        this.bankDevice = bankDevice;
    }

    @Override
    public void onStateChange(EsDevice device, int state) {
        for (IBankDeviceCommon.OnConnectStatusChangedListener l
                : new java.util.ArrayList<IBankDeviceCommon.OnConnectStatusChangedListener>(bankDevice.listeners)) {
            l.onStateChange(state, device);
        }
    }
}
