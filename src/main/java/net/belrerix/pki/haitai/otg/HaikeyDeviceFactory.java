/*
 * Finds one USB token by vendor and product ID, prepares it for transfers and hands it out as a
 * device list. The constructor runs findDevice, findInterface, openDevice and assignEndpoint in
 * that order. Each step uses the field the previous step filled, and setup stops at the first
 * failure with initFlag left false. On each call, getAllDevices wraps the shared connection and
 * endpoints in a new OtgCosToken and HaikeyOtgDevice.
 */
package net.belrerix.pki.haitai.otg;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.SupportiveDevice;

public class HaikeyDeviceFactory extends SupportiveDevice{
	//设备id
	private int VendorID = 0;
	private int ProductID = 0;
	/**
	 * True only after every setup step has succeeded. While it is false, getAllDevices returns an
	 * empty list, and it is cleared when the device fails to update.
	 */
	private boolean initFlag = false;
	private Context m_ctx;
	private UsbManager myUsbManager;
	private UsbDevice myUsbDevice;
	//接口
	private UsbInterface myInterface ;
	private UsbDeviceConnection myDeviceConnection;
	private UsbEndpoint epIn, epOut;
	
	public HaikeyDeviceFactory(Context ctx, int vid, int pid) {
		VendorID  = vid;
		ProductID = pid;
		
		this.m_ctx = ctx;
		
		if(initFlag)
			return ;
		 
		if(this.m_ctx != null)     
			myUsbManager = (UsbManager)this.m_ctx.getSystemService(Context.USB_SERVICE);  //获得服务
		
		if (!findDevice())         //寻找usb设备
			return ;        
		
		if(!findInterface())            //寻找接口
			return;
			 
		if(!openDevice())         //打开接口设备
			return; 
				
		if(!assignEndpoint())
		{
			myDeviceConnection.close();
			return;
		}
		
		initFlag = true;
	}

	private boolean assignEndpoint() {
		if (myInterface != null) {
			for (int i = 0; i < myInterface.getEndpointCount(); i++) {
				UsbEndpoint end = myInterface.getEndpoint(i);
				// If the interface has several endpoints in one direction, the last one scanned is
				// kept.
				if (end.getDirection() == UsbConstants.USB_DIR_OUT) {
					epOut = end;
				}
				else if (end.getDirection() == UsbConstants.USB_DIR_IN) {
					epIn = end;
				}
			}
		}
		else
			return false;
		
		return true;
	}

	private boolean findDevice() {       //寻找usb设备
		if (myUsbManager == null)
		{
			return false;
		}
		
		HashMap<String, UsbDevice> deviceList = myUsbManager.getDeviceList();
		if (!deviceList.isEmpty()) {
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
			UsbDevice device;
			StringBuffer sb = new StringBuffer();
			while (deviceIterator.hasNext()) {
				device = deviceIterator.next();
				// Takes the first device, in the map's iteration order, whose vendor and product
				// IDs both match. Other devices with the same IDs are ignored.
				if(device.getVendorId() == VendorID && device.getProductId() == ProductID)
				{
					myUsbDevice = device;
					return true;
				}
			}
		}
		
		return false;
	}
	
	private boolean findInterface() 
	{
		if (myUsbDevice != null) {
			// Only interface 0 is used, and its endpoints are the ones assignEndpoint scans.
			myInterface = myUsbDevice.getInterface(0);
			return true;
		}
		
		return false;
	}
	
	private boolean openDevice() {
		if (myInterface != null) {
			UsbDeviceConnection conn = null;
			// 在open前判断是否有连接权限
			if (myUsbManager.hasPermission(myUsbDevice)) {
				conn = myUsbManager.openDevice(myUsbDevice);                  //打开设备
			}
			else
				return false;
			
			if (conn == null) {
				return false;
			}
			
			byte[] desc = new byte[256];
			//获取设备的字符串描述符
			conn.controlTransfer(0x80, 0x06, 0x0301, 0, desc, desc.length, 2000);
			// Passing true makes Android detach the kernel driver from the interface if needed. If
			// the claim fails, the connection is closed so it is not left open.
			if (conn.claimInterface(myInterface, true)) {
				myDeviceConnection = conn;
				return true;
			}
			else {
				conn.close();
			}
		}
		
		return false;
	}
	
	@Override
	public List<GeneralDevice> getAllDevices() {
		List<GeneralDevice> outList = new ArrayList<GeneralDevice>();
		
		if(!initFlag)
			return outList;
		
		OtgCosToken token = new OtgCosToken(myDeviceConnection, epIn, epOut,VendorID,ProductID);
		HaikeyOtgDevice haikeyDevice = new HaikeyOtgDevice(token);
		
		boolean ret = haikeyDevice.update();
		if(ret)
			outList.add(haikeyDevice);
		else {
			haikeyDevice.free();
			// After a failed update, later calls return an empty list, since nothing here runs
			// setup again.
			initFlag = false;
		}
		
		return outList;
	}

}
