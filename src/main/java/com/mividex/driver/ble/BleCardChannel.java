/*
 * Maps CardChannel calls onto the BleConnection whose connectId equals this channel's handle,
 * which is looked up in the shared BleManager on every call. A handle of 0 means no connection is
 * attached, so setHandle must be called before data can flow. When there is no handle or no
 * matching connection, each method falls back to 0, false, null or true, depending on its return
 * type.
 */
package com.mividex.driver.ble;

import android.content.Context;

import com.mividex.driver.util.LogUtil;

class BleCardChannel implements CardChannel {
    private static final String TAG = "w";
    /**
     * Static, so all channels share it; each constructor stores the same manager, because
     * getInstance keeps the first instance it publishes.
     */
    private static BleManager bleManager = null;
    /**
     * Compared against BleConnection.connectId in BleManager.getConnection; 0 is the unattached
     * value.
     */
    private long handle = 0;

    public BleCardChannel(Context context) {
        bleManager = BleManager.getInstance(context);
    }

    @Override
    public int transceive(byte[] data) {
        if (handle != 0) {
            BleConnection connection = bleManager.getConnection(
                    handle);

            if (connection == null) {
                return 0;
            }
            return connection.readBuffer(data);
        }
        return 0;
    }

    @Override
    public long getHandle() {
        return this.handle;
    }

    public void setHandle(long handle) {
        this.handle = handle;
    }

    @Override
    public boolean send(byte[] data, int len) {
        if (handle != 0) {
            BleConnection connection = bleManager.getConnection(
                    handle);

            if (connection == null) {
                return false;
            }
            return connection.sendData(data, len);
        }
        return false;
    }

    /**
     * Returns the connection's protocol version rather than data from the stream.
     */
    @Override
    public byte readByte() {
        if (handle == 0) {
            return 0;
        }

        BleConnection connection = bleManager.getConnection(
                handle);

        if (connection == null) {
            return 0;
        }
        return connection.getProtocolVersion();
    }

    @Override
    public int getRemaining() {
        BleConnection connection = bleManager.getConnection(
                handle);

        if (connection == null) {
            return 0;
        }
        return connection.getRetryLimit();
    }

    @Override
    public boolean isReady() {
        if (handle == 0) {
            return true;
        }
        BleConnection connection = bleManager.getConnection(
                handle);

        if (connection == null) {
            return true;
        }
        return connection.isConnectionLost();
    }

    @Override
    public boolean sendA8Commands() {
        if (handle != 0) {
            byte[] fwCmd = new byte[]{-1, -86, 0, 4, -1, -5, 8, -88, 50, 100};
            byte[] otpCmd = new byte[]{-1, -86, 0, 4, -1, -5, 0, -88, -126, 103};

            long sendtime = System.currentTimeMillis();

            LogUtil.e(TAG, "start send A8 commond: ");
            this.send(fwCmd, fwCmd.length);
            this.send(otpCmd, otpCmd.length);

            long costtime = System.currentTimeMillis() - sendtime;

            LogUtil.e(TAG, "stop send A8 commond, cost time: " + costtime);
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            BleConnection connection = bleManager.getConnection(
                    handle);

            if (connection == null) {
                return true;
            }
            connection.disconnect();
        }
        return true;
    }

    @Override
    public void reset() {
        if (handle != 0) {
            BleConnection connection = bleManager.getConnection(
                    handle);

            if (connection == null) {
                return;
            }
            connection.resetReadBuffer();
        }
    }

    @Override
    public String getDeviceName() {
        BleConnection connection = bleManager.getConnection(
                handle);

        if (connection == null) {
            return null;
        }
        return connection.readManufacturerName();
    }

    @Override
    public String getDeviceId() {
        BleConnection connection = bleManager.getConnection(
                handle);

        if (connection == null) {
            return null;
        }
        return connection.readModelName();
    }
}
