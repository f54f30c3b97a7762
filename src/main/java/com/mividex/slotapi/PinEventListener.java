package com.mividex.slotapi;

import com.mividex.ibankdevice.IBankDevice;
import com.mividex.util.LogUtil;

/** The events of the PIN check that writeCertificate makes on its own: they are only logged. */
final class PinEventListener implements IBankDevice.DeviceEventListener {
    final EsIBankDevice bankDevice;

    PinEventListener(EsIBankDevice bankDevice) {
        this.bankDevice = bankDevice;
    }

    @Override
    public void onEvent(int event, int info) {
        LogUtil.i("EsIBankDevice", String.format("writeCertificate pin event %d, 0x%x", event, info));
    }
}
