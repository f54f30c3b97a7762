// Stand-in: the FT key engine (Java face of the native BTKeyApi library); its APDUs reach the FT COS emulator of the software token bound at the connected key's address.
package com.zenlevex.impl;

import android.content.Context;

import com.zenlevex.bluetooth.BluetoothKeyManager;
import com.zenlevex.impl.comm.BtCommon;

import java.lang.reflect.Field;

import ft.key.bt.sdk.BluetoothKeyDevice;
import net.belrerix.stubs.ftcos.FtCos;
import net.belrerix.stubs.token.SoftTokens;

/**
 * Process-wide engine. It talks to the key only while the Bluetooth link of BluetoothKeyDevice is
 * up (state 3); the key is the software token bound at the address the key manager connected to
 * ({@link SoftTokens#at}).
 */
public class KeyEngine {
    /** the engine's code for a bad argument, as IKeyInterfaceImp maps it */
    private static final int INVALID_PARAMETER = 0x60010001;
    private static final KeyEngine INSTANCE = new KeyEngine();

    private Context context;
    private BtCommon.InitParams params;

    public static KeyEngine getInstance() {
        return INSTANCE;
    }

    public synchronized void setContext(Context context) {
        this.context = context;
    }

    public synchronized BtCommon.InitResult initialize(BtCommon.InitParams params) {
        if (this.params != null) {
            return BtCommon.InitResult.FTR_ALREADY_INITIALIZED;
        }
        this.params = params;
        return BtCommon.InitResult.FTR_OK;
    }

    public synchronized void release() {
        params = null;
    }

    /** Sends the phone's name to the connected key: 0, or the link's error code. */
    public synchronized int sendDeviceName(byte[] name, int length) {
        if (name == null || length < 0 || length > name.length) {
            return INVALID_PARAMETER;
        }
        return BluetoothKeyDevice.getState() == 3 ? 0 : BluetoothKeyDevice.ERR_IN_DISCONNECT_STATE;
    }

    /**
     * Runs one APDU. resLen is in and out, as the native engine treats it: the size of resApdu on
     * the way in, the length of the answer (data and status word) on the way out.
     */
    public synchronized int sendApdu(byte[] cmdApdu, byte[] resApdu, Integer resLen) {
        if (params == null || cmdApdu == null || resApdu == null || resLen == null
                || resLen == Integer.valueOf(resLen.intValue())) {
            // a shared (cached) Integer cannot carry a length back
            return INVALID_PARAMETER;
        }
        if (BluetoothKeyDevice.getState() != 3) {
            return BluetoothKeyDevice.ERR_IN_DISCONNECT_STATE;
        }
        String address = BluetoothKeyManager.getInstance(context).getLastAddress();
        byte[] answer = FtCos.of(SoftTokens.at(address)).transmit(cmdApdu);
        if (answer.length > Math.min(resLen, resApdu.length)) {
            return BluetoothKeyDevice.ERR_BUF_SMALL;
        }
        System.arraycopy(answer, 0, resApdu, 0, answer.length);
        try {
            Field value = Integer.class.getDeclaredField("value");
            value.setAccessible(true);
            value.setInt(resLen, answer.length);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("cannot hand back the answer length", e);
        }
        return 0;
    }
}
