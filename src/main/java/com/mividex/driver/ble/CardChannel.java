package com.mividex.driver.ble;

/**
 * The byte channel to a connected key that the driver hands out with its connect callback,
 * identified by its handle (0: no connection).
 */
public interface CardChannel {
    /** Copies pending received bytes into data; returns how many. */
    int transceive(byte[] data);

    long getHandle();

    boolean send(byte[] data, int len);

    /** The key's protocol version. */
    byte readByte();

    int getRemaining();

    boolean isReady();

    boolean sendA8Commands();

    void reset();

    String getDeviceName();

    String getDeviceId();
}
