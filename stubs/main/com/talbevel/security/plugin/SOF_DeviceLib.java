// Stand-in for the mToken SOF SDK, which can't be had: answers through the in-memory software token.
package com.talbevel.security.plugin;

import android.content.Context;

import com.talbevel.security.plugin.base.PluginException;
import com.talbevel.security.plugin.device.Device;
import com.talbevel.security.plugin.driver.Driver;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.belrerix.stubs.token.Application;
import net.belrerix.stubs.token.SoftToken;
import net.belrerix.stubs.token.TokenException;

/**
 * The SDK's device calls. Each returns 0 on success; on failure it returns the error code, which
 * SOF_GetLastError then gives: the token's status word (6982 PIN not verified, 63Cx wrong PIN with
 * x tries left, 6983 PIN blocked, 6A82 not found, ...).
 */
public class SOF_DeviceLib {
    /** loaded drivers by the library id SOF_LoadLibrary was given */
    private static final Map<String, Driver> drivers = new LinkedHashMap<String, Driver>();
    private static SoftToken connected;
    private static volatile int lastError;

    static int done() {
        lastError = 0;
        return 0;
    }

    static int failed(int code) {
        lastError = code;
        return code;
    }

    /** Loads the driver class named by driverClass and initialises it with the context. */
    public static synchronized int SOF_LoadLibrary(Context ctx, String id, String name, String driverClass, String product) {
        try {
            Driver driver = (Driver) Class.forName(driverClass).newInstance();
            driver.init(ctx);
            Driver old = drivers.put(id, driver);
            if (old != null) {
                old.uninit();
            }
            return done();
        } catch (PluginException e) {
            return failed(TokenException.CONDITIONS_NOT_SATISFIED);
        } catch (ReflectiveOperationException | ClassCastException e) {
            return failed(TokenException.NOT_FOUND);
        }
    }

    /** Adds the names of the devices every loaded driver lists. */
    public static synchronized int SOF_EnumDevices(Context ctx, List<String> names) {
        if (drivers.isEmpty()) {
            return failed(TokenException.CONDITIONS_NOT_SATISFIED);
        }
        try {
            for (Driver d : drivers.values()) {
                for (Device device : d.getDeviceManager().getDevices()) {
                    names.add(device.getName());
                }
            }
            return done();
        } catch (PluginException e) {
            return failed(TokenException.CONDITIONS_NOT_SATISFIED);
        }
    }

    /** Connects a device that SOF_EnumDevices listed. */
    public static synchronized int SOF_Connect(String name) {
        try {
            for (Driver d : drivers.values()) {
                for (Device device : d.getDeviceManager().getDevices()) {
                    if (device.getName().equals(name)) {
                        connected = d.getDeviceManager().connect(device);
                        return done();
                    }
                }
            }
        } catch (PluginException e) {
            // falls through: not connected
        }
        return failed(TokenException.NOT_FOUND);
    }

    /**
     * Connects the device the first loaded driver can reach. The pairing code belongs to the radio
     * link, which a software token does not have.
     */
    public static synchronized int SOF_ConnectEx(Device device, byte[] pairingCode) {
        for (Driver d : drivers.values()) {
            try {
                connected = d.getDeviceManager().connect(device);
                return done();
            } catch (PluginException e) {
                // try the next driver
            }
        }
        return failed(TokenException.NOT_FOUND);
    }

    public static synchronized int SOF_Disconnect() {
        connected = null;
        return done();
    }

    /**
     * Writes the label and the serial, each UTF-8 and NUL-terminated, into the first and second
     * buffer. The third argument is named differently at each call site and read by none; the
     * stand-in leaves it as it is.
     */
    public static synchronized int SOF_GetDeviceInfo(byte[] label, byte[] serial, int[] unused) {
        if (connected == null) {
            return failed(TokenException.CONDITIONS_NOT_SATISFIED);
        }
        Charset utf8 = Charset.forName("UTF-8");
        byte[] l = connected.label().getBytes(utf8);
        byte[] s = connected.serial().getBytes(utf8);
        if (l.length >= label.length || s.length >= serial.length) {
            return failed(TokenException.WRONG_LENGTH);
        }
        System.arraycopy(l, 0, label, 0, l.length);
        label[l.length] = 0;
        System.arraycopy(s, 0, serial, 0, s.length);
        serial[s.length] = 0;
        return done();
    }

    public static synchronized int SOF_EnumApplication(List<String> names) {
        if (connected == null) {
            return failed(TokenException.CONDITIONS_NOT_SATISFIED);
        }
        for (Application a : connected.applications()) {
            names.add(a.name());
        }
        return done();
    }

    /** The calls on one application of the connected device, or null (see SOF_GetLastError). */
    public static synchronized SOF_AppLib SOF_GetInstance(String appName) {
        if (connected == null) {
            failed(TokenException.CONDITIONS_NOT_SATISFIED);
            return null;
        }
        try {
            SOF_AppLib lib = new SOF_AppLib(connected.application(appName));
            done();
            return lib;
        } catch (TokenException e) {
            failed(e.sw());
            return null;
        }
    }

    public static int SOF_GetLastError() {
        return lastError;
    }
}
