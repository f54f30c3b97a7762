/*
 * Builds a device list for the Bluetooth key that is either empty or holds one device. Each
 * getAllDevices call creates a fresh FT3000GMBleDevice from the stored context and name, and keeps
 * it only when its update call returns true.
 */
package net.belrerix.pki.ft3000gm.bluetoothkey;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.SupportiveDevice;

public class FT3000GMBleDeviceFactory extends SupportiveDevice {

    private Context m_ctx;
    private String  m_name = "";

    public FT3000GMBleDeviceFactory(Context ctx, String appid, String blename) {
        m_ctx = ctx;
        m_name = blename;
    }

    @Override
    public List<GeneralDevice> getAllDevices() throws PkiException {
        List<GeneralDevice> result = new ArrayList<GeneralDevice>();
        FT3000GMBleDevice device = new FT3000GMBleDevice(m_ctx, m_name);
        if (device.update()) {
            result.add(device);
        }
        return result;
    }
}
