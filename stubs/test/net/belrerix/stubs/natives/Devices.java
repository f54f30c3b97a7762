// Stand-in part: the native library's device list: the file device named by BELRERIX_SOFTDEVICE_FILENAME, devices of providers added by path, and the pseudo device.
package net.belrerix.stubs.natives;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.belrerix.pki.Device;
import net.belrerix.pki.PkiException;

final class Devices {
    static final String FILE_ENV = "BELRERIX_SOFTDEVICE_FILENAME";

    private static SoftDevice pseudo;
    private static final Map<String, SoftDevice> FILES = new HashMap<String, SoftDevice>();
    private static final Map<Integer, SoftDevice> PROVIDERS = new LinkedHashMap<Integer, SoftDevice>();

    private Devices() {
    }

    static synchronized void reset() {
        pseudo = null;
        FILES.clear();
        PROVIDERS.clear();
    }

    /** The built-in software device (type 0): in memory, no login. */
    static synchronized SoftDevice pseudo() throws PkiException {
        if (pseudo == null) {
            pseudo = new SoftDevice(Device.BUILDIN_SOFTWARE_DEVICE, Device.DEVICE_CLASS_BUILDIN, "SOFTWARE0001", "Software",
                    false);
        }
        return pseudo;
    }

    /** The file device, while its file exists with a right digest; else null. */
    static synchronized SoftDevice fileDevice() throws PkiException {
        String path = NativeState.env(FILE_ENV);
        if (path == null || path.isEmpty()) {
            return null;
        }
        File f = new File(path).getAbsoluteFile();
        if (SoftDevice.readPayload(f) == null) {
            return null;
        }
        SoftDevice d = FILES.get(f.getPath());
        if (d == null) {
            d = new SoftDevice(f);
            FILES.put(f.getPath(), d);
        }
        return d;
    }

    /**
     * A provider library loaded from a path stands for one in-memory device of its type, with the
     * default PINs and no key pairs; the file device stands for a type 52 provider.
     */
    static synchronized void addProvider(int type, String path) throws PkiException {
        if (type != SoftDevice.FILE_DEVICE && !PROVIDERS.containsKey(type)) {
            String name = new File(path).getName();
            PROVIDERS.put(type, new SoftDevice(type, Device.DEVICE_CLASS_USB,
                    String.format("P%03d%08X", type & 0xfff, path.hashCode()), name, true));
        }
    }

    static synchronized void removeProvider(int type) {
        PROVIDERS.remove(type);
    }

    /** The devices of a type, -1 for every device but the pseudo one. */
    static synchronized List<SoftDevice> list(int type) throws PkiException {
        List<SoftDevice> r = new ArrayList<SoftDevice>();
        if (type == Device.BUILDIN_SOFTWARE_DEVICE) {
            r.add(pseudo());
            return r;
        }
        SoftDevice f = fileDevice();
        if (f != null && (type == -1 || type == SoftDevice.FILE_DEVICE)) {
            r.add(f);
        }
        for (SoftDevice p : PROVIDERS.values()) {
            if (type == -1 || type == p.type) {
                r.add(p);
            }
        }
        return r;
    }

    static synchronized int[] types() throws PkiException {
        List<SoftDevice> all = list(-1);
        int[] t = new int[all.size()];
        for (int i = 0; i < t.length; i++) {
            t[i] = all.get(i).type;
        }
        return t;
    }

    static String displayName(int type) {
        if (type == SoftDevice.FILE_DEVICE) {
            return "文件型设备";
        }
        SoftDevice p = PROVIDERS.get(type);
        return p != null ? p.label : type == 0 ? "Software" : "Device" + type;
    }
}
