/*
 * Rebuilds a UI callback type from its stored int and shows the matching prompt through the shared
 * IKeyInterfaceImp callback. It does nothing when no callback is set.
 */
package com.zenlevex.keyinterface.implement;

import com.zenlevex.keyinterface.FTCallback;

class UiCallbackRunnable implements Runnable {
    private final int typeOrdinal;

    UiCallbackRunnable(int typeOrdinal) {
        this.typeOrdinal = typeOrdinal;
    }

    @Override
    public void run() {
        if (IKeyInterfaceImp.callback != null) {
            FTCallback.UICallbackType uiType = FTCallback.UICallbackType.valueOf(typeOrdinal);
            String msg = UiMessages.getMessage(uiType);
            // Close-window events are dropped here, so their message from UiMessages is never
            // passed on from this path.
            if (uiType != FTCallback.UICallbackType.FTF_CLOSE_WINDOW) {
                IKeyInterfaceImp.callback.onShowUI(uiType, msg);
            }
        }
    }
}
