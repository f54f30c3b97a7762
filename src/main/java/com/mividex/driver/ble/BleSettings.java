package com.mividex.driver.ble;

/**
 * The link settings the driver asks the key for (connection interval in 1.25 ms units, slave
 * latency, supervision timeout in 10 ms units) and its write pacing. They are fixed values.
 */
final class BleSettings {
    private static final int MIN_INTERVAL = 8;
    private static final int MAX_INTERVAL = 16;
    private static final int LATENCY = 0;
    private static final int TIMEOUT = 400;
    private static final int UPDATE_OPTION = 0;
    private static final int WRITE_DELAY = 0;

    private BleSettings() {
    }

    /** Called before a key is set up; the settings are fixed, so there is nothing to load. */
    static void prepareSettings() {
    }

    static boolean isWriteWithResponse() {
        return false;
    }

    static int getWriteDelay() {
        return WRITE_DELAY;
    }

    static int getMinInterval() {
        return MIN_INTERVAL;
    }

    static int getMaxInterval() {
        return MAX_INTERVAL;
    }

    static int getLatency() {
        return LATENCY;
    }

    static int getTimeout() {
        return TIMEOUT;
    }

    static int getUpdateOption() {
        return UPDATE_OPTION;
    }
}
