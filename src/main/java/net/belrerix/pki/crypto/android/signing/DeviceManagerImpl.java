/*
 * Implements the api DeviceManager2 by forwarding to the device-layer DeviceManager2 singleton,
 * which is written fully qualified because the api interface has the same simple name. Lookups
 * wrap each found device in a DeviceImpl handle that keeps only the id, so the device is resolved
 * again on each later call. Lookups return null when nothing is found, and the remaining methods
 * forward their arguments and results unchanged.
 */
package net.belrerix.pki.crypto.android.signing;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.pki.crypto.android.api.DeviceManager2;
import net.belrerix.pki.crypto.android.device.CertCacheProxyDevice;
import net.belrerix.pki.crypto.android.util.FileUtils;

public class DeviceManagerImpl implements DeviceManager2 {

    @Override
    public List<Device2> getDevices() {
        // Builds a fresh list of new handles on each call. A handle stays in the caller's list
        // after its device disconnects and then throws DeviceNotFoundException when used.
        List<CertCacheProxyDevice> devices = net.belrerix.pki.crypto.android.device.DeviceManager2.getInstance().getDevices();
        List<Device2> handles = new ArrayList<>();

        for (GeneralDevice device : devices) {
            handles.add(DeviceImpl.forId(device.getId()));
        }
        return handles;
    }

    @Override
    public Device2 getDeviceById(String deviceId) {
        CertCacheProxyDevice device = net.belrerix.pki.crypto.android.device.DeviceManager2.getInstance().getDeviceById(deviceId);
        // Null means no device has this id. Otherwise the handle takes the id from the found
        // device.
        if (device == null) return null;
        return DeviceImpl.forId(device.getId());
    }

    @Override
    public Device2 getDeviceByCertificate(Certificate cert) throws PkiException {
        // Can throw PkiException from the registry's certificate lookup. A null result means no
        // device holds the certificate.
        GeneralDevice device = net.belrerix.pki.crypto.android.device.DeviceManager2.getInstance().getDeviceByCertificate(cert);
        if (device == null) return null;
        return DeviceImpl.forId(device.getId());
    }

    @Override
    public void createDevice(int deviceId, String pin) throws PkiException {
        net.belrerix.pki.crypto.android.device.DeviceManager2.getInstance().createDevice(deviceId, pin);
    }

    @Override
    public boolean containsDeviceId(int deviceId) {
        return net.belrerix.pki.crypto.android.device.DeviceManager2.getInstance().containsDeviceId(deviceId);
    }

    @Override
    public void refreshDevices() {
        // Forwards to the registry's refreshAll.
        net.belrerix.pki.crypto.android.device.DeviceManager2.getInstance().refreshAll();
    }

    @Override
    public boolean hasCreateParam(int deviceId) {
        return net.belrerix.pki.crypto.android.device.DeviceManager2.getInstance().hasCreateParam(deviceId);
    }

    @Override
    public String getSoftDeviceFileName() {
        return FileUtils.getSoftDeviceFileName();
    }
}
