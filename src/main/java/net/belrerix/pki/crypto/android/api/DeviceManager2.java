/*
 * Finds devices as Device2 handles by id or by certificate, creates and refreshes devices, and
 * gives the soft-device file name. DeviceManagerImpl forwards it to the device-layer registry.
 */
package net.belrerix.pki.crypto.android.api;

import java.util.List;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;

public interface DeviceManager2 {
    List<Device2> getDevices();

    Device2 getDeviceById(String deviceId);

    Device2 getDeviceByCertificate(Certificate cert) throws PkiException;

    void createDevice(int deviceId, String pin) throws PkiException;

    boolean containsDeviceId(int deviceId);

    void refreshDevices();

    boolean hasCreateParam(int deviceId);

    String getSoftDeviceFileName();
}
