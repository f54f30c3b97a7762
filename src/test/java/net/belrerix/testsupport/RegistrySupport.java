package net.belrerix.testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import net.belrerix.pki.crypto.android.api.ConnectionManager;
import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.pki.crypto.android.ble.BleDeviceManager;
import net.belrerix.pki.crypto.android.device.CertCacheProxyDevice;
import net.belrerix.pki.crypto.android.device.DeviceManager2;

/**
 * Reaches a token backend the way the app does, after {@link ProviderSupport#start()}, and yields the
 * device the registry (DeviceManager2) holds for it, which the app's Device2 handles resolve to.
 */
public final class RegistrySupport {
    private RegistrySupport() {
    }

    /** The registry's device whose id starts with prefix ("type#"), or null. */
    public static CertCacheProxyDevice find(String prefix) {
        for (CertCacheProxyDevice d : DeviceManager2.getInstance().getDevices()) {
            if (d.getId().startsWith(prefix)) {
                return d;
            }
        }
        return null;
    }

    /** Sends the system's attach broadcast for each plugged USB device; waits (main looper running) for the device. */
    public static CertCacheProxyDevice usb(String prefix) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        for (UsbDevice key : ((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).getDeviceList().values()) {
            ctx.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, key));
        }
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            CertCacheProxyDevice d = find(prefix);
            if (d != null) {
                return d;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + prefix + " device after the USB attach");
    }

    /** The device screen's Bluetooth path: the name checked against the config, then a connect (run it off the main thread). */
    public static Callable<CertCacheProxyDevice> bluetooth(Provider provider, final String mac, final String name,
            final String prefix) {
        final ConnectionManager connections = provider.getConnectionManager();
        assertTrue(name, connections.checkDevice(mac, name));
        return () -> {
            connections.connectDevice(mac, name);
            return find(prefix);
        };
    }

    /** The mobile key: its server config set as the config QR code sets it, created with the PIN, listed by a refresh. */
    public static CertCacheProxyDevice mobileKey(Provider provider, String conf, String pin) throws Exception {
        provider.setConfig("67", conf);
        provider.getDeviceManager().createDevice(67, pin);
        provider.getDeviceManager().refreshDevices();
        return find("67#");
    }

    /** Releases the provider as Application.onTerminate does, and drops the connected Bluetooth keys. */
    public static void stop(Provider provider) throws Exception {
        if (provider != null) {
            provider.release();
            BleDeviceManager.getInstance().clearDevices();
        }
    }
}
