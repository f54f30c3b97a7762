/*
 * Forwards every Bluetooth state change to IKeyInterfaceImp.postUiEvent and always returns 0.
 */
package com.zenlevex.keyinterface.implement;

import com.zenlevex.impl.comm.BtCommon;

class ConnectStateListener implements BtCommon.StateListener {

    @Override
    public int onStateChange(int state) {
        IKeyInterfaceImp.postUiEvent(state);
        return 0;
    }
}
