package net.belrerix.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The peripheral side of a Feitian BLE key under Robolectric's Bluetooth shadows: it advertises the
 * key service (beside a device that is no key) and, once the host's GATT client appears, offers the
 * service (write and notify characteristics) and reports the link as connected.
 */
public final class BleKeyPeer {
    private static final UUID SERVICE = UUID.fromString("46540001-0001-00c3-0000-465453414645");
    private static final UUID WRITE = UUID.fromString("46540002-0001-00c3-0000-465453414645");
    private static final UUID NOTIFY = UUID.fromString("46540003-0001-00c3-0000-465453414645");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device;
    private final String name;

    /** Switches on BLE, grants the location permissions and puts a key with that address and name in range. */
    public BleKeyPeer(Application app, String address, String name) throws Exception {
        this.name = name;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.requestedPermissions = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED,
                PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
    }

    /**
     * Runs connect on another thread (it waits for the link) while this thread plays the key and
     * runs the main looper; returns connect's result.
     */
    public <T> T connect(Callable<T> connect) throws Exception {
        FutureTask<T> task = new FutureTask<T>(connect);
        new Thread(task).start();
        boolean advertised = false, served = false;
        long end = System.currentTimeMillis() + 30000;
        while (!task.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!advertised && !shadowOf(adapter).getLeScanCallbacks().isEmpty()) {
                for (BluetoothAdapter.LeScanCallback c : shadowOf(adapter).getLeScanCallbacks()) {
                    // a device in range that is no key: it advertises its name only
                    c.onLeScan(adapter.getRemoteDevice("C8:FD:19:00:00:99"), -60, new byte[] {6, 0x09, 'M', 'o', 'u', 's', 'e'});
                    c.onLeScan(device, -40, advertisement());
                }
                advertised = true;
            }
            List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
            if (!served && !gatts.isEmpty() && ft.key.bt.sdk.BluetoothKeyDevice.getState() == 2) {
                serve(shadowOf(gatts.get(0)));
                served = true;
            }
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return task.get(1, TimeUnit.SECONDS);
    }

    private void serve(ShadowBluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        gatt.addDiscoverableService(service);
        gatt.allowCharacteristicNotification(notify);
        gatt.notifyConnection(device.getAddress());
    }

    /** Advertising data: the key service's 128-bit UUID (little-endian) and the complete local name. */
    private byte[] advertisement() {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(17);
        ad.write(0x07);
        long[] halves = {SERVICE.getLeastSignificantBits(), SERVICE.getMostSignificantBits()};
        for (long h : halves) {
            for (int i = 0; i < 8; i++) {
                ad.write((int) (h >>> (8 * i)));
            }
        }
        byte[] n = name.getBytes();
        ad.write(n.length + 1);
        ad.write(0x09);
        ad.write(n, 0, n.length);
        return ad.toByteArray();
    }
}
