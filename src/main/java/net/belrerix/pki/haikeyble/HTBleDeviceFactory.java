/*
 * Builds the device list for one configured Bluetooth address: it creates an HTBleDevice, connects
 * it and reads its serial number through getDeviceInfo, and returns it as the only entry. The
 * deviceName argument is not stored.
 */
package net.belrerix.pki.haikeyble;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.SupportiveDevice;

public class HTBleDeviceFactory extends SupportiveDevice
{
	private Context m_ctx;
	private String m_mac;
	
	public HTBleDeviceFactory(Context ctx, String mac, String deviceName)
	{
		m_ctx = ctx;
		m_mac = mac;
	}

	@Override
	public List<GeneralDevice> getAllDevices() throws PkiException
	{
		HTBleDevice dd_device = new HTBleDevice(m_ctx, m_mac);
		dd_device.getDeviceInfo();
		List<GeneralDevice> gds = new ArrayList<GeneralDevice>();
		gds.add(dd_device);
		return gds;
	}


}
