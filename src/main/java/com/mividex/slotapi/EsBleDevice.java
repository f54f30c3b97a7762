package com.mividex.slotapi;

/**
 * A key over Bluetooth LE, at the address of its EsDeviceInfo. The native library opens and closes
 * the link for the slot object.
 */
public class EsBleDevice extends EsDevice {
    private final EsDeviceInfo deviceInfo;

    public EsBleDevice(EsDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @Override
    protected int getCommunicatorType() {
        return 2;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public boolean connect() {
        if (deviceInfo == null || deviceInfo.getAddress() == null) {
            return false;
        }
        setState(STATE_CONNECTING);
        int nRet;
        synchronized (getOperationLock()) {
            nRet = EsSlotApiJni.connect(mObjPtr, deviceInfo.getAddress());
        }
        if (nRet != 0) {
            mLastException = new EsException(nRet);
            setState(STATE_DISCONNECTED);
            return false;
        }
        setState(STATE_CONNECTED);
        return true;
    }

    @Override
    public void disconnect() {
        synchronized (getOperationLock()) {
            EsSlotApiJni.disconnect(mObjPtr);
        }
        setState(STATE_DISCONNECTED);
    }
}
