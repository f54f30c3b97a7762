/*
 * Builds exactly one GM3000BleDevice per getAllDevices call from the stored context and MAC,
 * connects it with updateDeviceInfo, and returns it in a one-element list.
 */
package net.belrerix.pki.longmaigm3000.ble;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.SupportiveDevice;

public class GM3000BleDeviceFactory extends SupportiveDevice{
	private String m_name = null;
	private String m_mac = null;
	private Context m_ctx = null;
	//禁用了默认构造函数，android可以通过new直接调用这个构造函数
	public GM3000BleDeviceFactory(Context ctx, String mac, String name){
		m_ctx = ctx;
		m_name = name;
		m_mac = mac;
	}
	@Override
	public List<GeneralDevice> getAllDevices() throws PkiException {
		List<GeneralDevice> devList = new ArrayList<GeneralDevice>();
		// The MAC, not the name, becomes the device's identifier for DEVICE.
		GM3000BleDevice bleDev = new GM3000BleDevice(m_ctx, m_mac);
		bleDev.updateDeviceInfo();
		devList.add(bleDev);
		return devList;
	}


}
