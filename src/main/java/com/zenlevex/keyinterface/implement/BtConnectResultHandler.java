/*
 * Turns a connect or disconnect result code into shared state changes, then forwards the code to
 * the app callback. On success it marks Bluetooth as connected, records the address and
 * initializes the native layer. On disconnect it clears that state and releases the key engine.
 * Any other code changes no state but still reaches the callback.
 */
package com.zenlevex.keyinterface.implement;

import com.zenlevex.impl.comm.BtCommon;
import com.zenlevex.keyinterface.FTCallback;
import com.zenlevex.keyinterface.FTUserErrCode;
import com.zenlevex.util.LogConfig;

class BtConnectResultHandler implements ErrCodeListener {
    private final IKeyInterfaceImp imp;
    private final String address;
    private final FTCallback callback;

    BtConnectResultHandler(IKeyInterfaceImp imp, String address, FTCallback callback) {
        this.imp = imp;
        this.address = address;
        this.callback = callback;
    }

    @Override
    public void onErrorCode(FTUserErrCode errCode) {
        switch (errCode) {
            case FT_BT_CONNECT_SUCCESS:
                // The static connect state is what ConnectHandler checks before it reports a later
                // disconnect.
                IKeyInterfaceImp.setBtConnectState(true);
                imp.connectedAddress = address;
                IKeyInterfaceImp.nativeInitialize(IKeyInterfaceImp.appContext);
                // LogConfig.levelVerbose picks the comm type here: 2 selects BT4 and 1 selects
                // BT3. Any other value leaves setCommType uncalled.
                if (LogConfig.levelVerbose == 2) {
                    imp.setCommType(BtCommon.CommType.FT_COMMTYPE_BT4, true);
                } else if (LogConfig.levelVerbose == 1) {
                    imp.setCommType(BtCommon.CommType.FT_COMMTYPE_BT3, true);
                }
                break;
            case FT_BT_DISCONNECT:
                IKeyInterfaceImp.setBtConnectState(false);
                imp.connectedAddress = "";
                IKeyInterfaceImp.keyEngine.release();
                if (LogConfig.levelVerbose == 2) {
                    imp.setCommType(BtCommon.CommType.FT_COMMTYPE_BT4, false);
                } else if (LogConfig.levelVerbose == 1) {
                    imp.setCommType(BtCommon.CommType.FT_COMMTYPE_BT3, false);
                }
                break;
        }
        // This runs for every code, including those the switch ignores, so the loading indicator
        // closes before the result arrives with a null third argument.
        callback.onShowUI(FTCallback.UICallbackType.FT_CLOSE_LOADING, "蓝牙设备连接完毕");
        callback.onResult(errCode, errCode.getInfo(), null);
    }
}
