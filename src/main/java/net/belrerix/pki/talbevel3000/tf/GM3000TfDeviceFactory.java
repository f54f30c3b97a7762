/*
 * Builds the device list: each call makes one new GM3000TfDevice on the stored Context, connects
 * it, and returns it as the only entry.
 */
package net.belrerix.pki.talbevel3000.tf;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.SupportiveDevice;

public class GM3000TfDeviceFactory extends SupportiveDevice {
	
    private Context m_ctx = null;
    public GM3000TfDeviceFactory(Context ctx)
    {
        m_ctx = ctx;
    }

    public List<GeneralDevice> getAllDevices() throws PkiException{
		List<GeneralDevice> devices = new ArrayList<GeneralDevice> ();
		GM3000TfDevice dev = new GM3000TfDevice(m_ctx);
		// A PkiException from connecting propagates, so no list is returned.
		dev.updateDeviceInfo();
		devices.add(dev);
		return devices;
	}
}
