/*
 * Turns the GATT callbacks of one BleConnection into state the connection waits on: the mark*
 * helpers, two counters, the config array and the ring buffer. Link-up posts delayed service
 * discovery to the main looper; link-down cancels any pending disconnect timer and hands the state
 * check to the worker. Reads and notifications are routed only by comparing the characteristic's
 * UUID with the UUIDs the connection holds, so an unmatched UUID is ignored.
 */
package com.mividex.driver.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.mividex.driver.util.LogUtil;

/**
 * The GATT callback of one BleConnection: it records what arrives in the connection's flags and
 * ring buffer and hands the slow work (service setup, disconnect handling) to the worker thread.
 */
final class GattEventHandler extends BluetoothGattCallback {
    final BleConnection connection;

    GattEventHandler(BleConnection conn) {
        this.connection = conn;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        LogUtil.i(BleConnection.logTag, "onConnectionStateChange status " + status + ", state " + newState);
        // Only the connected and disconnected states are acted on; other states are just logged.
        // The status is logged but not checked, so a link-down with an error status takes the same
        // path as a normal one.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            BleConnection.markConnected(this.connection);
            // services are discovered after a short settling delay on the main looper
            BleConnection.postDelayedMainTask(this.connection);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Clearing dcTimer here makes DisconnectTimeoutTask return at once if it still fires,
            // so the GATT is not closed and the state check is not posted twice.
            if (this.connection.dcTimer != null) {
                this.connection.dcTimer.cancel();
                BleConnection.clearDisconnectTimer(this.connection);
            }
            BleConnection.clearProtocolVersion(this.connection);
            BleConnection.postWorkerTask(this.connection);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BleConnection.postWorkerQueuedTask(this.connection);
        } else {
            // No retry here: the link is dropped, and the link-down event then drives the state
            // check.
            LogUtil.e(BleConnection.logTag, "discover services failed: " + status);
            this.connection.disconnectGatt();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
        BleConnection conn = this.connection;
        if (c.getUuid().equals(conn.ffc1CharUUID) || c.getUuid().equals(conn.longCharUUID)) {
            // A failed read keeps its status and sets the retry flag instead of marking the
            // characteristic as received.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                conn.ffc1Received = true;
            } else {
                conn.ffc1ReadStatus = status;
                conn.needRetryDisFfc1 = true;
            }
        } else if (c.getUuid().equals(conn.ffc2UUID) || c.getUuid().equals(conn.longCharUUID2)) {
            byte[] v = c.getValue();
            // The config counts as read only with a success status and at least 3 bytes. The copy
            // stops at config's length: a 5-byte value into a 4-byte config copies 4 bytes, while
            // a 3-byte value leaves config's later bytes as they were.
            conn.mbEsConfigRead = status == BluetoothGatt.GATT_SUCCESS && v != null && v.length >= 3;
            if (conn.mbEsConfigRead) {
                System.arraycopy(v, 0, conn.config, 0, Math.min(v.length, conn.config.length));
            }
            // Marked on failure too, so a waiter wakes either way and must check mbEsConfigRead.
            BleConnection.markConfigRead(conn);
        } else if (c.getUuid().equals(conn.mManufName)) {
            conn.manufName = c.getStringValue(0);
            BleConnection.markManufacturerNameRead(conn);
        } else if (c.getUuid().equals(conn.mModelName)) {
            conn.modelName = c.getStringValue(0);
            BleConnection.markModelNameRead(conn);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
        byte[] v = c.getValue();
        if (v == null) {
            return;
        }
        // Config answers are checked first and return, so they never reach the ring buffer or
        // notifyCount.
        if (c.getUuid().equals(this.connection.ffc2UUID) || c.getUuid().equals(this.connection.longCharUUID2)
                || c.getUuid().equals(this.connection.tertiaryNotifyUUID)) {
            // an answer on the config characteristic (sendConfigData waits for the count to move)
            this.connection.configDataCount++;
            BleConnection.markConfigDataReceived(this.connection);
            return;
        }
        // key data: into the ring buffer; each notification also acknowledges one sent block
        this.connection.writeBuffer(v);
        this.connection.notifyCount++;
        BleConnection.markGotData(this.connection);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // A failed descriptor write is not marked.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BleConnection.markDescriptorWritten(this.connection);
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // Marked whatever the status; the RSSI value itself is not kept.
        BleConnection.markRssiRead(this.connection);
    }
}
