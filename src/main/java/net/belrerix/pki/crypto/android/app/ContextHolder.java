/*
 * Holds one process-wide application context and an optional activity, and starts and stops the
 * configuration, USB, BLE and NFC managers. init must run before getAppContext returns anything
 * but null. release unregisters the USB, BLE and NFC managers and calls DeviceManager2.clearAll.
 */
package net.belrerix.pki.crypto.android.app;

import android.app.Activity;
import android.content.Context;

import net.belrerix.pki.crypto.android.ble.BleDeviceManager;
import net.belrerix.pki.crypto.android.device.DeviceManager2;
import net.belrerix.pki.crypto.android.nfc.NfcDiscoveryManager;
import net.belrerix.pki.crypto.android.usb.UsbDeviceManager;
import net.belrerix.pki.crypto.android.util.ConfigManager;

public class ContextHolder {
    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static ContextHolder instance = new ContextHolder();
    private Context appContext = null;
    private Activity activity = null;

    private ContextHolder() {

    }

    public static ContextHolder getInstance() {
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void init(Context context) {
        // This runs first because every later call receives getAppContext(). A null context throws
        // NullPointerException here, before any manager is touched.
        appContext = context.getApplicationContext();
        ConfigManager.getInstance().init(getAppContext());
        UsbDeviceManager.getInstance().loadAllowedDevices();
        UsbDeviceManager.getInstance().init(getAppContext());
        BleDeviceManager.getInstance().register(getAppContext());
        NfcDiscoveryManager.getInstance().register(getAppContext());
    }

    public Context getAppContext() {
        return appContext;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Prefers the activity passed to setActivity, so callers get an activity context when one
     * exists. It returns null before init if no activity was set.
     */
    public Context getContext() {
        if (this.activity != null)
            return activity;
        else
            return appContext;
    }

    public void release() {
        UsbDeviceManager.getInstance().unregisterReceivers();
        BleDeviceManager.getInstance().unregister();
        NfcDiscoveryManager.getInstance().unregister();
        DeviceManager2.getInstance().clearAll();
    }
}
