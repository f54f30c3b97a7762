/*
 * Produces the device list for one Bluetooth key address through the vendor FTInterface SDK. The
 * SDK handle is static, shared by all instances, and loaded on first use from a jar in the app's
 * files directory. getAllDevices opens the device and treats an already-connected reply like
 * success, then wraps it in a FeiTianBluetoothDevice. If updating that device fails, the
 * connection is closed and the list stays empty.
 */
package net.belrerix.pki.feitianbluetooth;

import android.content.Context;
import android.util.Log;

import com.android.ftsafe.audioKey.FtsafeBankLoader;
import com.ft.keyinterface.FTErrCode;
import com.ft.keyinterface.FTInterface;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.SupportiveDevice;

public class FeiTianBluetoothDeviceFactory extends SupportiveDevice {

	public static final String FEITIAN_JAR = "ftkey_api.jar";
	static Object lock = new Object();
	/**
	 * Stays null until loading succeeds; once set, later factories skip the load.
	 */
	private static FTInterface ftInterface = null;
	
	private String mac;
	private Context m_ctx;
	
	public FeiTianBluetoothDeviceFactory(Context context, String mac, String devicename){
		m_ctx = context;
		this.mac = mac;
	}
	
	/**
	 * Returns null when the open succeeds, otherwise a message carrying the SDK error info when it
	 * has any.
	 */
	private String connect(String ble_mac){
		FTErrCode rc = null;
		Integer index = new Integer(0);	
		String msg = "";
		

		rc = ftInterface.FT_OpenDevice(ble_mac.getBytes(), index);
		Log.i("ERROR", rc.getInfo() + " " + rc.toString());
				
		if (rc != FTErrCode.FTR_OK)
		{
			if (rc.getInfo()!=null)
			{
				msg = String.format("连接错误:%s", rc.getInfo());
			}
			else
			{
				msg = "连接错误:";
			}
			return msg;
		}
		else
		{
			return null;
		}
	}
	
	private void initFeiTianSDK() throws PkiException {
		Log.d("initFeiTianSDK", "Enter");
		String filepath = m_ctx.getFilesDir() + "/" + FEITIAN_JAR;
		
		try {
			ftInterface = FtsafeBankLoader.a(m_ctx, filepath);
		} catch (Exception e) {
			throw new PkiException(e.getMessage());
		}
	}
	
	@Override
	public List<GeneralDevice> getAllDevices() throws PkiException {
		FTErrCode rc = null;
		Integer index = new Integer(0);
		
		
		if(ftInterface == null) {
			initFeiTianSDK();
		}
		
		List<GeneralDevice> list = new ArrayList<GeneralDevice>();

		// Covers a loader that returned no handle without throwing.
		if(ftInterface == null) {
			return list;
		}

		rc = ftInterface.FT_OpenDevice(mac.getBytes(), index);
		Log.i("ERROR", rc.getInfo() + " " + rc.toString());
		
		if (rc != FTErrCode.FTR_TOKEN_ISCONNECT)
		{
			if(rc != FTErrCode.FTR_OK){
				{
					throw  new PkiException(rc.getInfo());
				}
			}
		}
		
		FeiTianBluetoothDevice feiTianDevice = new FeiTianBluetoothDevice();
		boolean ret = feiTianDevice.updateDevice(ftInterface, mac);
		if(!ret) {
			ftInterface.FT_CloseDevice(mac.getBytes());
		}else {
			list.add(feiTianDevice);
		}

		return list;
	}
}
