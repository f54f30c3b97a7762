/*
 * Coordinates finding and connecting a Bluetooth key through one shared instance that holds the
 * context, link type, handler, connecting flag and last address. A device is reached in one of two
 * ways. scanForDevice starts a scanner whose ScanResultCallback matches a name and connects.
 * showSelectDialog posts a ShowDialogTask whose DeviceSelectDialog hands the user's pick to
 * connect through ManagerDeviceListener. connect initializes BluetoothKeyDevice with the type and
 * handler, then runs ConnectTask on a new thread. setHandler must come before showSelectDialog,
 * and setBtType before the first scan.
 */
package com.zenlevex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.zenlevex.util.Logger;

import ft.key.bt.sdk.BluetoothKeyDevice;
import ft.key.bt.sdk.scan.BtScanner;
import ft.key.bt.sdk.scan.LeScanner;
import ft.key.bt.sdk.scan.Scanner;

public class BluetoothKeyManager {

    static String TAG = "BluetoothKeyApi";

    private static BluetoothKeyManager instance;

    public Scanner transport = null;

    /**
     * Set true by ScanResultCallback on a name match, which stops further matches from connecting;
     * cleared by disconnect and destroy.
     */
    public boolean connecting = false;

    /**
     * 2 selects LeScanner and 1 selects BtScanner; any other value makes scanForDevice throw.
     */
    int btType = 1;

    private Handler handler = null;

    private String lastAddress = "";

    private String deviceName = "";

    public BluetoothKeyManager(Context context) {
        this.context = context;
    }

    Context context;

    synchronized public static BluetoothKeyManager getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothKeyManager(context);
        }
        // Each call swaps in the new context even when the instance already exists, so later
        // dialogs and scans use the most recent caller's context.
        instance.context = context;
        Logger.logVerbose(TAG, "BluetoothKeyApi getInstance " + instance.context.toString());
        return instance;
    }

    public void disconnect() {
        // The scanner is released but kept, so the next scanForDevice reuses it; only destroy
        // clears it.
        if (transport != null)
            this.transport.release();
        BluetoothKeyDevice.disconnectDevice();
        connecting = false;
    }

    public void setBtType(int type) {
        this.btType = type;
    }

    public void connect(BluetoothDevice device) {
        this.setDeviceName(device.getName());
        BluetoothKeyDevice.init(btType);
        BluetoothKeyDevice.setHandler(handler);

        // The connection runs on its own thread, so connect returns at once.
        new Thread(new ConnectTask(this, device)).start();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void scanForDevice(String deviceName) {

        // A scanner is built only while none exists, so changing btType later has no effect until
        // destroy clears it.
        if (transport == null)
            try {
                Scanner scanner;
                if (this.btType == 2) {
                    scanner = new LeScanner();
                } else {
                    if (this.btType != 1) {
                        throw new IllegalArgumentException("BtType Illegal");
                    }

                    scanner = new BtScanner();
                }

                this.transport = scanner;
            } catch (Exception e) {
                throw new IllegalArgumentException("BtType Illegal");
            }

        // init is called again with a fresh ScanResultCallback for this target before each
        // startScan, so only the latest target name is matched.
        this.transport.init(this.context, new ScanResultCallback(this, deviceName));
        this.transport.startScan();
    }

    public void destroy() {
        if (this.transport != null) {
            this.transport.release();
            this.transport = null;
        }
        BluetoothKeyDevice.destroy();
        connecting = false;

        // Cancels the dialog made by ShowDialogTask, if any.
        if (this.dialog != null) {
            dialog.cancel();
        }
    }


    public void connectByAddress(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        Logger.logVerbose(TAG, "连接设备" + device.toString());
        connect(device);
    }

    public void reconnect() {
        String address = getLastAddress();
        // An empty address means no device has been matched yet, so nothing happens.
        if (!address.equalsIgnoreCase("")) {
            Logger.logVerbose(TAG, "发起重连!");
            connectByAddress(address);
        }
    }

    public void setLastAddress(String address) {
        lastAddress = address;
    }

    DeviceSelectDialog dialog = null;
    /**
     * Created once per manager; it forwards a chosen device to connect and ignores null.
     */
    DeviceSelectDialog.DeviceSelectListener dialogCallback = new ManagerDeviceListener(this);

    public void showSelectDialog() {
        // handler must already be set, since the dialog is built inside the posted task.
        handler.post(new ShowDialogTask(this));
    }

    public void setDeviceName(String name) {
        deviceName = name;
    }

    public String getLastAddress() {
        return lastAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
