/*
 * Creates a Robolectric USB device with one vendor-specific interface and registers it with the
 * shadow UsbManager, with permission granted. When a bulk function is given, bulk transfers to
 * that device name reach it through the shadow bulk connection. The device is built from a
 * configuration holding the interface, which holds two endpoints.
 */
package net.belrerix.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import net.belrerix.stubs.usb.BulkFunction;
import net.belrerix.stubs.usb.ShadowUsbBulkConnection;

/** Plugs emulated USB tokens into Robolectric's UsbManager. */
public final class UsbTokens {
    private UsbTokens() {
    }

    /**
     * A device with one vendor-specific interface (bulk IN 0x81, bulk OUT 0x02, 64-byte packets),
     * permission granted, whose bulk transfers reach function (none for a key whose vendor library holds the link).
     */
    public static UsbDevice plug(Context context, String deviceName, int vendorId, int productId, BulkFunction function) {
        // Interface id 0, alternate setting 0, vendor-specific class.
        UsbInterface intf = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        // 0x81 has the direction bit 0x80 set, so it is IN endpoint 1; 0x02 is OUT endpoint 2;
        // both use 64-byte packets and interval 0.
        intf.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[] {intf});
        UsbDevice device = new UsbDevice.Builder(deviceName, vendorId, productId, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return null;
                    }
                });
        // The true flag grants permission, so the app finds the device already usable.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        // A null function leaves no bulk link attached; the device is only listed.
        if (function != null) {
            ShadowUsbBulkConnection.attach(deviceName, function);
        }
        return device;
    }
}
