/*
 * Completes the set-up of one BleConnection after service discovery, ending either in
 * notifyConnected or in disconnectGatt. It works on the connection's fields directly: it sets
 * retryLimit to 1, 2 or 3 and grows extraDelay, and it polls ffc1Received, needRetryDisFfc1 and
 * ffc1ReadStatus, which other connection code must set while this task waits. It blocks its thread
 * with sleeps of 1 ms, 100 ms, 500 ms and 1 s between checks. A reconnect is requested by raising
 * reconnectCount and setting mbReconnect before disconnectGatt.
 */
package com.mividex.driver.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.mividex.driver.util.LogUtil;

import java.util.List;

/**
 * Runs once services are known. It classifies the key by the characteristics it exposes. A direct
 * key only enables notifications. Other keys go through bonding and a read of ffc1 before the
 * connection is reported. Most failure paths add one to reconnectCount, set mbReconnect and
 * disconnect.
 */
final class PairingTask implements Runnable {
    final BleConnection connection;

    PairingTask(BleConnection conn) {
        this.connection = conn;
    }

    @Override
    public final void run() {
        // A null service list leads straight to the reconnect path.
        List<BluetoothGattService> services = this.connection.getServices();
        if (services == null) {
            LogUtil.e(BleConnection.logTag, "gatt get services failed, reconnect");
            this.connection.reconnectCount = this.connection.reconnectCount + 1;
            this.connection.mbReconnect = true;
            this.connection.disconnectGatt();
            return;
        }
        // Becomes true when any ffc3 or long char 3 characteristic in an ffc1 or long service has
        // write or signed-write; for example, a characteristic with only notify set leaves it
        // false.
        boolean directKey = false;
        for (BluetoothGattService service : services) {
            if (!service.getUuid().equals(this.connection.ffc1ServiceUUID)
                    && !service.getUuid().equals(this.connection.longServiceUUID)) {
                continue;
            }
            List<BluetoothGattCharacteristic> chars = service.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : chars) {
                if (!characteristic.getUuid().equals(this.connection.ffc3UUID)
                        && !characteristic.getUuid().equals(this.connection.longCharUUID3)) {
                    continue;
                }
                // The break only leaves this service's characteristics, so the next matching
                // service is still checked.
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) == 0 && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) {
                    break;
                }
                LogUtil.i(BleConnection.logTag, "is direct link key");
                directKey = true;
                break;
            }
        }
        if (!directKey) {
            // 2 is the default for non-direct keys; the scan below can raise it to 3.
            this.connection.retryLimit = 2;
            // Failing to set up notifications takes the reconnect path before any bonding or read.
            if (!this.connection.disablePack()) {
                LogUtil.e(BleConnection.logTag, "EsServiceSetTxNotify failed");
                this.connection.reconnectCount = this.connection.reconnectCount + 1;
                this.connection.mbReconnect = true;
                this.connection.disconnectGatt();
                return;
            }
            BleSettings.prepareSettings();
            BleConnection.clearNeedKeyAuth(this.connection);
            BleConnection.clearAuthKey(this.connection);
            // The key is interactive if ffc2 allows signed write or ffc3 allows write without
            // response. Either case raises retryLimit to 3.
            boolean interactiveKey = false;
            // Each matching service that has an ffc1 or long characteristic overwrites this, so
            // the last such service wins; it stays null if none has one.
            BluetoothGattCharacteristic ffc1Char = null;
            for (BluetoothGattService service : services) {
                if (!service.getUuid().equals(this.connection.ffc1ServiceUUID)
                        && !service.getUuid().equals(this.connection.longServiceUUID)) {
                    continue;
                }
                List<BluetoothGattCharacteristic> chars = service.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : chars) {
                    if (characteristic.getUuid().equals(this.connection.ffc2UUID)) {
                        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0) {
                            LogUtil.i(BleConnection.logTag, "is interactive key(old version)");
                            this.connection.retryLimit = 3;
                            interactiveKey = true;
                        }
                    } else if ((characteristic.getUuid().equals(this.connection.ffc3UUID) || characteristic.getUuid().equals(this.connection.longCharUUID3))
                            && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                        LogUtil.i(BleConnection.logTag, "is interactive key(new version)");
                        this.connection.retryLimit = 3;
                        interactiveKey = true;
                    }
                    // This break leaves only the current service's scan, so a later service can
                    // still be checked.
                    if (interactiveKey) {
                        break;
                    }
                }
                // Runs over the whole characteristic list, whether or not the scan above broke
                // early.
                for (BluetoothGattCharacteristic ch : chars) {
                    if (ch.getUuid().equals(this.connection.ffc1CharUUID) || ch.getUuid().equals(this.connection.longCharUUID)) {
                        ffc1Char = ch;
                        break;
                    }
                }
            }
            LogUtil.i(BleConnection.logTag, "keyType: " + this.connection.retryLimit);
            // extraDelay grows by one timeout on every run and is not reset here, so repeated
            // runs wait longer.
            this.connection.extraDelay = this.connection.extraDelay + (interactiveKey ? this.connection.connectInterval : this.connection.bondTime);
            this.connection.bBonding = false;
            if (BleManager.getInstance(this.connection.context).isBondNone(this.connection.address)) {
                // interactiveKey is true exactly when retryLimit is 3 on this path, so this picks
                // the same time as the extraDelay step above.
                long bondWaitMs = this.connection.retryLimit == 3 ? this.connection.connectInterval : this.connection.bondTime;
                // The run ends after starting the bond; no ffc1 read happens in this run.
                this.connection.createBond(bondWaitMs);
                return;
            }
            // Up to 5 read attempts. Both flags are cleared each round, and only ffc1Received or
            // needRetryDisFfc1 ends the waits below early.
            int attempt = 0;
            while (attempt < 5) {
                this.connection.ffc1Received = false;
                this.connection.needRetryDisFfc1 = false;
                if (this.connection.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                    return;
                }
                LogUtil.i(BleConnection.logTag, " read ffc1 try " + attempt);
                // With no ffc1 characteristic, no read is issued, but the attempt still waits for
                // the flags.
                if (ffc1Char != null) {
                    synchronized (this.connection.lock) {
                        if (this.connection.bluetoothGatt != null && !this.connection.bluetoothGatt.readCharacteristic(ffc1Char)) {
                            LogUtil.i(BleConnection.logTag, "readCharacteristic ffc1 failed");
                            // This break leaves the attempt loop with both flags false, so the run
                            // ends below in the timeout disconnect, with no reconnect requested.
                            break;
                        }
                    }
                }
                // The extra wait runs only when the system already reports the device as bonded.
                if (BleManager.getInstance(this.connection.context).isBonded(this.connection.address)) {
                    int waitCount = 0;
                    boolean bonded = false;
                    // Up to 10000 sleeps of 1 ms, so at least 10 s before giving up.
                    while (waitCount < 10000) {
                        if (this.connection.bBonding || BleManager.getInstance(this.connection.context).isBonding(this.connection.address)) {
                            LogUtil.i(BleConnection.logTag, "系统状态为已配对，但又重新触发了配对");
                            LogUtil.i(BleConnection.logTag, "[start]系统蓝牙状态为已配对，但又重新触发了配对");
                            LogUtil.i(BleConnection.logTag, "[stop]系统蓝牙状态为已配对，但又重新触发了配对");
                            // Bonding began again, so the attempt continues to the read wait below
                            // rather than failing.
                            bonded = true;
                            break;
                        }
                        if (this.connection.ffc1Received || this.connection.needRetryDisFfc1) {
                            break;
                        }
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        ++waitCount;
                    }
                    // Neither a new bonding nor a read result appeared, so the bond is dropped and
                    // a reconnect requested.
                    if (!(bonded || this.connection.needRetryDisFfc1 || this.connection.ffc1Received)) {
                        LogUtil.i(BleConnection.logTag, "没有触发配对，也没有返回结果");
                        this.connection.removeBond(this.connection.address);
                        this.connection.reconnectCount = this.connection.reconnectCount + 1;
                        this.connection.mbReconnect = true;
                        this.connection.disconnectGatt();
                        return;
                    }
                }
                // This waits extraDelay + 1000 sleeps of 1 ms each; for example, extraDelay
                // 5000 gives about 6000 iterations. If the link drops, it returns without
                // scheduling a reconnect.
                for (int waitTicks = 0; waitTicks < this.connection.extraDelay + 1000L; ++waitTicks) {
                    if (this.connection.ffc1Received || this.connection.needRetryDisFfc1) {
                        break;
                    }
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (this.connection.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                        return;
                    }
                }
                // A successful read ends the attempts at once.
                if (this.connection.ffc1Received) {
                    LogUtil.i(BleConnection.logTag, " mbEsRxRead ok ");
                    break;
                }
                if (this.connection.needRetryDisFfc1) {
                    LogUtil.i(BleConnection.logTag, " mbEsRxReadFailed, status: " + this.connection.ffc1ReadStatus);
                    // Status 133 refreshes the device cache and waits 1 s before the next try; any
                    // other failure status retries at once, skipping the 500 ms pause.
                    if (this.connection.ffc1ReadStatus == 133) {
                        BleConnection.refreshDeviceCache(this.connection, this.connection.bluetoothGatt);
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    ++attempt;
                    continue;
                }
                // With no result yet, one more 500 ms grace period is given, and it still counts
                // as an attempt; five such attempts end in the timeout disconnect.
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (this.connection.ffc1Received) {
                    LogUtil.i(BleConnection.logTag, "pairing success");
                    break;
                }
                ++attempt;
            }
            // Because the flags are reset every round, needRetryDisFfc1 reflects only the last attempt.
            // If neither flag is set, the task disconnects without touching reconnectCount or
            // mbReconnect.
            if (!this.connection.needRetryDisFfc1) {
                // On success the result of updateConnectionParam is ignored and the connection is
                // reported anyway.
                if (this.connection.ffc1Received) {
                    this.connection.checkKey();
                    this.connection.updateConnectionParam();
                    this.connection.mbReconnect = false;
                    this.connection.notifyConnected();
                    return;
                }
                LogUtil.i(BleConnection.logTag, "read ffc1 time out, disconnect");
                this.connection.disconnectGatt();
                return;
            }
            LogUtil.i(BleConnection.logTag, " mbEsRxReadFailed final");
            // A final status of 5 removes the bond before reconnecting. Any other status can still
            // accept the connection when authKey and needKeyAuth are both set.
            if (this.connection.ffc1ReadStatus == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                this.connection.removeBond(this.connection.address);
            } else {
                this.connection.checkKey();
                if (this.connection.authKey && this.connection.needKeyAuth) {
                    BleConnection.refreshDeviceCache(this.connection, this.connection.bluetoothGatt);
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    this.connection.updateConnectionParam();
                    this.connection.mbReconnect = false;
                    this.connection.notifyConnected();
                    return;
                }
            }
            // Reached after status 5, or when authKey and needKeyAuth are not both set.
            this.connection.reconnectCount = this.connection.reconnectCount + 1;
            this.connection.mbReconnect = true;
            this.connection.disconnectGatt();
            return;
        }
        // A direct key uses retryLimit 1 and no bonding or ffc1 read.
        this.connection.retryLimit = 1;
        boolean enableResult = this.connection.disablePack();
        if (!enableResult) {
            LogUtil.e(BleConnection.logTag, "EsServiceSetTxNotify failed, try again");
            // A reconnect is requested only when connectState is 2; otherwise the run ends with
            // neither a report nor a disconnect.
            if (this.connection.connectState == 2) {
                this.connection.reconnectCount = this.connection.reconnectCount + 1;
                this.connection.mbReconnect = true;
                this.connection.disconnectGatt();
                return;
            }
        } else {
            // The parameter update and a 100 ms sleep run between clearAutoDisconnect and
            // markInit. A failed update is only logged, and the connection is still
            // reported.
            BleConnection.clearAutoDisconnect(this.connection);
            // Times the whole step up to markInit, including the 100 ms sleep, for the log line
            // below.
            long paramStart = BleConnection.nowMillis();
            if (!this.connection.updateConnectionParam()) {
                LogUtil.i(BleConnection.logTag, "EsServiceUpdateConnectionParam failed!!");
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            BleConnection.markInit(this.connection);
            LogUtil.i(BleConnection.logTag, "EsServiceUpdateConnectionParam cost time: " + (BleConnection.nowMillis() - paramStart));
            this.connection.notifyConnected();
        }
    }
}
