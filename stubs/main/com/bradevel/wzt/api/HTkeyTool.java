// Stand-in for the HaiTai Bluetooth key SDK, which can't be had: the key is the software token bound at the MAC address, answered by the HaiTai COS emulator.
package com.bradevel.wzt.api;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import net.belrerix.stubs.haitai.HaiTaiCos;
import net.belrerix.stubs.token.SoftTokens;

/** One link per process, as the SDK's singleton; connecting starts a fresh card session. */
public final class HTkeyTool implements HT_KeyInterface {
    private static final HTkeyTool INSTANCE = new HTkeyTool();
    private HaiTaiCos cos;

    private HTkeyTool() {
    }

    public static HT_KeyInterface getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized int connect(String mac, Context ctx) {
        if (mac == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            return -1;
        }
        cos = new HaiTaiCos(SoftTokens.at(mac));
        cos.reset();
        return 0;
    }

    @Override
    public synchronized String Transmit(String hexApdu) {
        if (cos == null || hexApdu == null) {
            return null;
        }
        return HaiTaiCos.hex(cos.transmit(HaiTaiCos.unhex(hexApdu)));
    }

    @Override
    public synchronized void disConnect() {
        cos = null;
    }
}
