package com.mividex.slotapi;

import com.mividex.ibankdevice.IBankDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The end of signMessageInsert's signature: writes the signature to the caller's stream, leaves the
 * IBankDevice result code in result[0] (0, else the error code) and releases the waiting caller.
 */
final class SignMessageCallback implements EsSignListener {
    final EsIBankDevice bankDevice;
    private final ByteArrayOutputStream signatures;
    private final int[] result;
    private final IBankDevice.DeviceEventListener listener;
    private final EsLock lock;

    SignMessageCallback(EsIBankDevice bankDevice, ByteArrayOutputStream signatures, int[] result,
            IBankDevice.DeviceEventListener listener, EsLock lock) {
        this.bankDevice = bankDevice;
        this.signatures = signatures;
        this.result = result;
        this.listener = listener;
        this.lock = lock;
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onFinish(int ret, byte[] signedData) {
        try {
            if (ret == 0 && signedData != null) {
                signatures.write(signedData);
                result[0] = 0;
                bankDevice.postEvent(listener, 129, 514);
            } else {
                result[0] = ret == 0 ? 1 : new EsException(ret).getErrorCode();
                bankDevice.postEvent(listener, 129, ret == -530485255 ? 516 : ret == -530485256 ? 515 : 517);
            }
        } catch (IOException e) {
            result[0] = 1;
        } finally {
            lock.unlock();
        }
    }
}
