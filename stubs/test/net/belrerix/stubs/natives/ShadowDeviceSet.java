// Stand-in (Robolectric shadow) for the natives of net.belrerix.pki.DeviceSet: enumerating the stand-in's soft devices by type.
package net.belrerix.stubs.natives;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.DeviceSet;
import net.belrerix.pki.PkiException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = DeviceSet.class, isInAndroidSdk = false)
public class ShadowDeviceSet {
    private static final class Set {
        final List<SoftDevice> devices = new ArrayList<SoftDevice>();
    }

    @Implementation
    protected static long newDeviceSet(int deviceType, int tag) throws PkiException {
        Set s = new Set();
        s.devices.addAll(Devices.list(deviceType));
        return NativeState.put(s);
    }

    @Implementation
    protected static long newDeviceSetByTypeArray(int[] deviceTypes, int tag) throws PkiException {
        Set s = new Set();
        for (int t : deviceTypes) {
            for (SoftDevice d : Devices.list(t)) {
                if (!s.devices.contains(d)) {
                    s.devices.add(d);
                }
            }
        }
        return NativeState.put(s);
    }

    /** The stand-in has no native USB devices: an empty set. */
    @Implementation
    protected static long newUsbDeviceSet(int usbVid, int usbPid, int tag) {
        return NativeState.put(new Set());
    }

    @Implementation
    protected static void freeDeviceSet(long handle) {
        NativeState.free(handle);
    }

    @Implementation
    protected static int getDeviceCount(long handle) throws PkiException {
        return NativeState.get(handle, Set.class).devices.size();
    }

    @Implementation
    protected static long getDevice(long handle, int nDev) throws PkiException {
        List<SoftDevice> d = NativeState.get(handle, Set.class).devices;
        return nDev < 0 || nDev >= d.size() ? 0 : NativeState.put(d.get(nDev));
    }

    @Implementation
    protected static boolean isServerType(int deviceType) {
        return false;
    }

    @Implementation
    protected static byte[] getDeviceDisplayName(int deviceType) {
        return NativeState.utf8(Devices.displayName(deviceType));
    }

    @Implementation
    protected static int[] getAllDeviceType() throws PkiException {
        return Devices.types();
    }
}
