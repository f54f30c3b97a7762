/*
 * Prepares device wrappers before use by clearing their old errors and giving cloud key devices
 * the current Activity. The cloud key type is recognised by comparing the wrapped device's class
 * name with a string and is reached only through reflection, never referenced as a type.
 * prepareDevices drives the other helpers for a whole list.
 */
package net.belrerix.pki.crypto.android.util;

import android.app.Activity;
import android.content.Context;

import java.lang.reflect.Method;
import java.util.List;

import net.belrerix.pki.crypto.android.app.ContextHolder;
import net.belrerix.pki.crypto.android.device.CertCacheProxyDevice;

public class DeviceUtils {

    /**
     * A failing error clear for one device is logged and does not stop its context attach or the
     * remaining devices. A null element makes the clear throw, which is caught, and the attach
     * then returns early.
     */
    public static void prepareDevices(List<CertCacheProxyDevice> deviceList) {
        if (deviceList == null) {
            return;
        }
        for (CertCacheProxyDevice device : deviceList) {
            try {
                DeviceErrorUtils.clearError(device.getDeviceIndex());
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil2.logThrowable("DeviceUtils", e);
            }
            DeviceUtils.attachActivityContext(device);
        }
    }

    /**
     * A null wrapper counts as not a cloud key. The name must match exactly, so a subclass of the
     * cloud key class also counts as not a cloud key.
     */
    public static boolean isNotCloudKeyDevice(CertCacheProxyDevice certCacheProxyDevice) {
        if (certCacheProxyDevice == null) {
            return true;
        }
        return !certCacheProxyDevice.getDevice().getClass().getName()
                .equals("net.belrerix.pki.cloudkey.device.CloudKeyDevice");
    }

    /**
     * Performs the same exact class-name check as isNotCloudKeyDevice.
     */
    public static boolean isNotCloudDevice(CertCacheProxyDevice device) {
        if (device == null) {
            return true;
        }
        return !device.getDevice().getClass().getName()
                .equals("net.belrerix.pki.cloudkey.device.CloudKeyDevice");
    }

    /**
     * 给设备添加activity上下文
     */
    public static void attachActivityContext(CertCacheProxyDevice certCacheProxyDevice) {
        if (certCacheProxyDevice == null) {
            return;
        }
        try {
            Object device = certCacheProxyDevice.getDevice();
            Class<?> deviceClazz = device.getClass();
            // 云key
            if (deviceClazz.getName().equals("net.belrerix.pki.cloudkey.device.CloudKeyDevice")) {
                Activity activity = ContextHolder.getInstance().getActivity();
                // With no Activity held, the context is left unset and no error is raised.
                if (activity != null) {
                    // The setContext(Context) lookup is done by reflection. A missing method or a
                    // failed invoke lands in the catch below and is only printed.
                    Method method = deviceClazz.getMethod("setContext", Context.class);
                    method.invoke(device, activity);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
