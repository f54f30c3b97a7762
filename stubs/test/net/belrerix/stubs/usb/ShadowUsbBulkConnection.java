// Stand-in part: a Robolectric shadow of UsbDeviceConnection whose bulk transfers reach the emulated device function attached under the USB device's name.
package net.belrerix.stubs.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's own shadow sends every bulk transfer out; this one sends OUT transfers to the device
 * function and fills IN transfers from it. Tests attach a function per device name and {@link #clear()}
 * the table afterwards (no resetter runs for shadows registered in robolectric.properties).
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbBulkConnection {
    private static final Map<String, BulkFunction> FUNCTIONS = new ConcurrentHashMap<String, BulkFunction>();

    @RealObject
    private UsbDeviceConnection realConnection;

    public static void attach(String deviceName, BulkFunction function) {
        FUNCTIONS.put(deviceName, function);
    }

    public static void clear() {
        FUNCTIONS.clear();
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return function() != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        BulkFunction f = function();
        if (f == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return f.in(buffer, offset, length);
        }
        f.out(buffer, offset, length);
        return length;
    }

    private BulkFunction function() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return device == null ? null : FUNCTIONS.get(device.getDeviceName());
    }
}
