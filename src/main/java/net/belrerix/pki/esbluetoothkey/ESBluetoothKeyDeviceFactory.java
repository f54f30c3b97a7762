/*
 * Produces the device list for one configured key. It builds a single ESBluetoothKeyDevice from
 * the stored context, MAC and name, then connects it before returning it.
 */
package net.belrerix.pki.esbluetoothkey;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.CryptoException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.SupportiveDevice;

public class ESBluetoothKeyDeviceFactory extends SupportiveDevice {
	private String   m_name   = null;
	private String   m_mac    = null;
	private Context  m_ctx    = null;
	
	public ESBluetoothKeyDeviceFactory( Context ctx, String mac, String name){
		m_ctx  = ctx;
		m_name = name;
		m_mac  = mac;
	}
	
    @Override
    public List<GeneralDevice> getAllDevices() throws PkiException {
		
		List<GeneralDevice> devices = new ArrayList<GeneralDevice>();
		
		// Connection happens here, so a failure propagates as an exception and no list is
		// returned.
		ESBluetoothKeyDevice instance = new ESBluetoothKeyDevice(m_ctx, m_mac, m_name);
		instance.GetDeviceInfomation();
		devices.add(instance);
		
		return devices;
	}
}
