package com.zenlevex.impl.comm;

/**
 * Types shared by the key interface and the key engine: the comm channel, the engine's init
 * parameters and results, and the state callback.
 */
public class BtCommon {

    /**
     * Listed in the order of FTUserDeviceType, since the two are mapped by ordinal. BT3 and BT4
     * have the ordinals 1 and 2 of BluetoothKeyDevice.TYPE_BT3 and TYPE_BT4.
     */
    public enum CommType {
        FT_COMMTYPE_AUDIO, FT_COMMTYPE_BT3, FT_COMMTYPE_BT4;

        public static CommType fromOrdinal(int ordinal) {
            return values()[ordinal];
        }
    }

    /**
     * Result codes of the engine. FTR_POWER_BAD is the engine's low-energy code, the one
     * IKeyInterfaceImp.sendApdu maps to FT_ENERGY_LOW.
     */
    public enum InitResult {
        FTR_OK(0), FTR_ALREADY_INITIALIZED(1), FTR_POWER_BAD(0x60010010);

        private final int value;

        InitResult(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum SignAlgorithm {
        FTM_RSA_SHA1
    }

    /**
     * Engine state changes; the value handed on is a UICallbackType ordinal.
     */
    public interface StateListener {
        int onStateChange(int state);
    }

    public static class InitParams {
        private final CommType commType;
        private String deviceId;
        private StateListener stateListener;

        public InitParams(CommType commType) {
            this.commType = commType;
        }

        public CommType getCommType() {
            return commType;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public void setStateListener(StateListener stateListener) {
            this.stateListener = stateListener;
        }
    }
}
