package com.mividex.slotapi;

import android.content.Context;

/** Makes EsDevice objects and finds keys by their media id. One per process. */
public class EsDeviceManager {
    private static volatile EsDeviceManager instance;
    private final Context context;

    private EsDeviceManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static EsDeviceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (EsDeviceManager.class) {
                if (instance == null) {
                    instance = new EsDeviceManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * A Bluetooth key for type 2. The contact transport (type 1) has no driver in this SDK build,
     * so it is refused.
     */
    public EsDevice createDevice(EsDeviceDescriptor descriptor) {
        if (descriptor.getType() != 2) {
            throw new UnsupportedOperationException("no driver for connection type " + descriptor.getType());
        }
        return new EsBleDevice(descriptor.getDeviceInfo());
    }

    /** Scans for the key whose name matches the data (see EsDeviceScanner); null when not found. */
    public EsDeviceInfo getDeviceInfoByData(String data) {
        return EsDeviceScanner.createScanner(context).getDeviceInfoByData(data);
    }
}
