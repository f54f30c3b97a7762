/*
 * Declares the banking-key API: listener registration, connection calls, and key operations that
 * return an int code and deliver data through caller-supplied holders and streams. Operations that
 * may wait on the user take a DeviceEventListener for their intermediate steps.
 */
package com.mividex.ibankdevice;

import android.bluetooth.BluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * A banking key: connect, PIN, certificates, signatures and key pairs. Every call returns 0 on
 * success, else an error code (3 bad argument, 4 no device, 5 connect failed, 8 wrong PIN, 10 PIN
 * locked, ...).
 */
public interface IBankDevice {
    /** Told of the steps of an operation that waits on the user (event, info). */
    interface DeviceEventListener {
        /**
         * Both values are plain ints; their meaning depends on the operation that reports them.
         */
        void onEvent(int event, int info);
    }

    void addConnectStatusListener(IBankDeviceCommon.OnConnectStatusChangedListener listener);

    void removeConnectStatusListener(IBankDeviceCommon.OnConnectStatusChangedListener listener);

    /**
     * Three connect forms: by connection type with device data, by a BluetoothDevice, or by a
     * Bluetooth address string.
     */
    int connect(int connType, byte[] deviceData);

    int connect(BluetoothDevice bluetoothDevice, byte[] deviceData);

    int connect(String defaultBluetoothAddress);

    int disconnect();

    int getConectionState();

    boolean isConnected();

    int getType();

    /**
     * Results are written into the caller's holder object; the int is only the status code.
     */
    int getDeviceInfo(IBankDeviceCommon.DeviceInfo deviceInfo);

    int getBatteryStatus(IBankDeviceCommon.BatteryStatus status);

    int enumApplication(List<String> outNames);

    int selectApplication(String name);

    int rotateScreen(int direction);

    int verifyPin(String pin, int usage, DeviceEventListener listener);

    int changePin(String oldPin, String newPin, int usage, DeviceEventListener listener);

    /**
     * Output bytes are written to the caller's stream; the return value stays a status code.
     */
    int readCertificate(int type, int usage, ByteArrayOutputStream stream);

    int writeCertificate(byte[] cert, String pin, int type, int usage);

    int signHashValue(String pin, int usage, byte[] digestValue, ByteArrayOutputStream signatures,
            DeviceEventListener listener);

    int signMessage(String digestAlgorithm, String pin, int usage, byte[] inMsg, ByteArrayOutputStream signatures,
            DeviceEventListener listener);

    int asymDecrypt(String pin, int usage, int asymAlg, byte[] cipherData, ByteArrayOutputStream stream);

    /**
     * outKeypairIndex is an out parameter: its array slot receives the index of the key pair made
     * on the key, and the request bytes go to stream.
     */
    int generateCompleteP10(String pin, String subject, boolean retpub, int asymAlg, int usage, int hashAlg,
            int[] outKeypairIndex, ByteArrayOutputStream stream);

    int importKeyPair(String pin, int keyPairIndex, int usage, int asymAlg, byte[] envelopedData);

    int importKeyPair(String pin, int keyPairIndex, int usage, byte[] envelopedData);

    int removeKeypair(int keyPairIndex, int usage, int asymAlg);
}
