package com.mividex.ibankdevice;

/** The listener and result holders that IBankDevice methods take. */
public final class IBankDeviceCommon {
    private IBankDeviceCommon() {
    }

    /** Told of each connection state change (0 disconnected, 1 connecting, 2 connected). */
    public interface OnConnectStatusChangedListener {
        void onStateChange(int state, Object msg);
    }

    public static class BatteryStatus {
        public int value;
    }

    public static class DeviceInfo {
        public String mediaId;
        public int retry;
        public int maxRetry;
        public boolean isDefaultPin;
    }
}
