/*
 * Holds one process-wide Bluetooth context: the adapter, the system BluetoothManager and a list of
 * BleConnection objects, one per device address. The constructor fills the adapter and manager, on
 * the main looper if needed, and records BLE support only when an adapter exists. connect reuses
 * or creates the connection for an address and starts it, while getConnection finds a connection
 * again by its connectId for BleCardChannel. The bond-state queries read the system's bond state
 * for an address through the adapter.
 */
package com.mividex.driver.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mividex.driver.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class BleManager {
    private static final String TAG = "s";
    private static volatile BleManager instance;
    /**
     * Set only when initialization has to be posted to the main looper.
     */
    private Handler handler;
    /**
     * Guarded by its own monitor in getConnection and connect; entries are added but never removed
     * here.
     */
    private List<BleConnection> connections = new ArrayList<>();
    private boolean initialized = false;
    Context context = null;
    BluetoothManager bluetoothManager = null;
    BluetoothAdapter bluetoothAdapter = null;
    /**
     * Stays false when no adapter was found, which makes connect return false.
     */
    private boolean bleSupported = false;

    private BleManager(Context ctx) {
        // The application context is kept, so the manager does not hold the caller's context.
        this.context = ctx.getApplicationContext();
        this.initBluetooth(ctx);
        if (this.bluetoothAdapter != null) {
            this.bleSupported = hasBleFeature(this.context);
        }
    }

    /**
     * Double-checked locking over a volatile field. Construction happens outside the lock; only
     * the first instance published is kept, with its caller's context.
     */
    public static BleManager getInstance(Context ctx) {
        if (instance == null) {
            BleManager created = new BleManager(ctx);
            synchronized (BleManager.class) {
                if (instance == null) {
                    instance = created;
                }
            }
        }

        return instance;
    }

    public static boolean hasBleFeature(Context ctx) {
        return ctx.getApplicationContext()
                .getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    private void initBluetooth(final Context ctx) {
        // On the main thread the fields are set directly; otherwise the thread posts
        // AdapterInitTask and blocks until it finishes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            this.bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        } else {
            // Adapter and manager are obtained on the main thread; wait until that is done
            Object lock = new Object();
            synchronized (lock) {
                this.handler = new Handler(ctx.getMainLooper());
                this.handler.post(new AdapterInitTask(this, lock));

                try {
                    // If interrupted, this returns and the fields may still be null; the getters
                    // then call initBluetooth again.
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final BluetoothManager getBluetoothManager() {
        // Retries initialization lazily when the first attempt left the field null.
        if (this.bluetoothManager == null) {
            this.initBluetooth(this.context);
        }
        return this.bluetoothManager;
    }

    public final BluetoothAdapter getBluetoothAdapter() {
        if (this.bluetoothAdapter == null) {
            this.initBluetooth(this.context);
        }
        return this.bluetoothAdapter;
    }

    public final BleConnection getConnection(long handle) {
        // Searches the list in order and returns the first connection whose connectId matches, or
        // null.
        synchronized (this.connections) {
            for (int i = 0; i < this.connections.size(); i++) {
                BleConnection connection = this.connections.get(i);
                if (connection.connectId == handle) {
                    return connection;
                }
            }
            return null;
        }
    }

    public final boolean isBondNone(String address) {
        LogUtil.i(TAG, "call IsBondNone");

        // Of the three bond queries, only this one also rejects an empty address, returning false
        // before calling getRemoteDevice.
        return this.bluetoothAdapter != null
                && !TextUtils.isEmpty(address)
                && this.bluetoothAdapter.getRemoteDevice(address).getBondState()
                == BluetoothDevice.BOND_NONE;
    }

    public final boolean isBonding(String address) {
        return this.bluetoothAdapter != null
                && this.bluetoothAdapter.getRemoteDevice(address).getBondState() == BluetoothDevice.BOND_BONDING;
    }

    public final boolean isBonded(String address) {
        if (this.bluetoothAdapter == null) {
            LogUtil.i(TAG, "Adapter is null");
            return false;
        }
        return this.bluetoothAdapter.getRemoteDevice(address)
                .getBondState() == BluetoothDevice.BOND_BONDED;
    }

    /**
     * Synchronized on the manager, so two connects cannot both create a connection for the same
     * address.
     */
    public final synchronized boolean connect(String address, BleConnection.ConnectCallback connectCallback, BleConnection.DisconnectCallback disconnectCallback) {
        if (!this.bleSupported) {
            return false;
        }

        BleConnection connection = null;
        synchronized (this.connections) {
            for (int i = 0; i < this.connections.size(); i++) {
                BleConnection conn = this.connections.get(i);
                if (address.equals(conn.getAddress())) {
                    connection = conn;
                    break;
                }
            }

            // A new connection is added before its connect call runs and stays in the list even if
            // that call fails.
            if (connection == null) {
                connection = new BleConnection(this.context);
                this.connections.add(connection);
            }
        }
        return connection != null && connection.connect(address, connectCallback, disconnectCallback);
    }
}
