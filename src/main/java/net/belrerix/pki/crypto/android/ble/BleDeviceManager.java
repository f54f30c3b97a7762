/*
 * Keeps a process-wide list of Bluetooth devices that connect to the phone and are accepted by
 * ConfigManager, driven by system broadcasts. register installs one receiver that adds devices on
 * ACL connect, removes them on ACL disconnect and clears everything when the adapter starts
 * turning off. Removal and clearing are mirrored into DeviceManager2, and disconnects and adapter
 * shutdown are announced through DeviceBroadcaster. register must run before any events arrive,
 * and unregister needs the context register stored.
 */
package net.belrerix.pki.crypto.android.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.belrerix.pki.crypto.android.device.DeviceBroadcaster;
import net.belrerix.pki.crypto.android.device.DeviceManager2;
import net.belrerix.pki.crypto.android.util.ConfigManager;
import net.belrerix.pki.crypto.android.util.LogUtil2;

public class BleDeviceManager {
    /**
     * Created eagerly, so the device list and receiver live for the whole process and are shared
     * by every caller of getInstance.
     */
    private static BleDeviceManager ourInstance = new BleDeviceManager();
    private Context context = null;
    BroadcastReceiver receiver;
    /**
     * When entries come through addDevice, the list holds at most one entry per address, compared
     * ignoring case.
     */
    private List<BleDevice> devices = new ArrayList<>();

    private BleDeviceManager() {}

    public static BleDeviceManager getInstance() {
        return ourInstance;
    }

    /**
     * A null name becomes "", but removal matches only the address. Any exception is logged and
     * swallowed, so a failure here never escapes the broadcast receiver.
     */
    private void onDeviceDisconnected(BluetoothDevice disconnectedDevice) {
        String address = disconnectedDevice.getAddress();
        String name = disconnectedDevice.getName();
        if (name == null) {
            name = "";
        }
        try {
            getInstance().removeDevice(new BleDevice(name, address));
            DeviceBroadcaster.getInstance().sendDeviceChange();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil2.logThrowable("BLEDeviceMgr", e);
        }
    }

    /**
     * Drops every entry whose address matches ignoring case. It goes through the iterator so that
     * entries can be removed while the loop is still running.
     */
    private void removeDevice(String address) {
        Iterator<BleDevice> iter = devices.iterator();
        while (iter.hasNext()) {
            BleDevice d = iter.next();
            if (d.getAddress().equalsIgnoreCase(address)) {
                iter.remove();
            }
        }
    }

    private void onDeviceConnected(BluetoothDevice connectedDevice) {
        String address = connectedDevice.getAddress();
        String name = connectedDevice.getName();
        if (name == null) {
            name = "";
        }
        // Devices the configuration does not accept for this address and name are ignored
        // entirely.
        if (ConfigManager.getInstance().isSupportiveDevice(address, name)) {
            getInstance().addDevice(new BleDevice(name, address));
        }
    }

    /**
     * A null context is ignored. The receiver object is built once and reused across calls, and it
     * is registered with the given context each time.
     */
    public void register(Context context) {
        if (context == null) {
            return;
        }
        this.context = context;
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        onDeviceConnected(device);
                    }
                    if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        onDeviceDisconnected(device);
                    }
                    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                        // A missing state extra reads as 0. Only STATE_TURNING_OFF acts, so
                        // devices are cleared before the adapter is fully off.
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                        if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                            clearDevices();
                            DeviceBroadcaster.getInstance().sendDeviceChange();
                        }
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(receiver, filter);
    }

    /**
     * Any older entry with the same address is replaced, so a reconnect refreshes the name instead
     * of adding a duplicate. For example, with "AA:BB" present, adding "aa:bb" removes the old
     * entry and appends the new one.
     */
    public void addDevice(BleDevice device) {
        if (device != null) {
            Iterator<BleDevice> iter = devices.iterator();
            while (iter.hasNext()) {
                BleDevice d = iter.next();
                if (d.getAddress().equalsIgnoreCase(device.getAddress())) {
                    iter.remove();
                }
            }
            devices.add(device);
        }
    }

    /**
     * Returns the internal list itself, so callers see later additions and removals.
     */
    public List<BleDevice> getDevices() {
        return devices;
    }

    /**
     * Removes the device from DeviceManager2 first, then removes local entries matching its
     * address.
     */
    public synchronized void removeDevice(BleDevice device) {
        if (device == null) {
            return;
        }
        DeviceManager2.getInstance().removeBleDevice(device);
        removeDevice(device.getAddress());
    }

    public void clearDevices() {
        devices.clear();
        DeviceManager2.getInstance().clearBleDevices();
    }

    /**
     * Does nothing if register never stored a context. Nulling the receiver makes the next
     * register build a fresh one.
     */
    public void unregister() {
        if (context == null) {
            return;
        }

        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
