/*
 * Talks to a USB device over bulk endpoints using Android's USB host API, with all state in static
 * fields. Init keeps the application context and UsbManager and requests permission for the first
 * listed device; with no device present, it registers a receiver that requests permission once one
 * is attached. Connect opens the first listed device, takes bulk IN and OUT endpoints from
 * interface 0 and claims it into connection, which Transmit uses for one command/response exchange
 * until DisConnect releases it. Connect needs Init first because it reads mManager, and Final
 * unregisters the receiver.
 */
package com.bradevel.htclib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;

public class OtgLib {
	public static Context context = null;		// 上下文
	static final String ACTION_USB_PERMISSION = "com.bradevel.USB_PERMISSION";
	/**
	 * Latest permission answer written by the receiver: -1 before any answer, 1 when granted, 0
	 * when denied.
	 */
	static int iDeviceAllowed = -1;
	static UsbManager mManager = null;
	static UsbDeviceConnection connection = null;
	static UsbInterface intf = null;
	static UsbEndpoint epOut = null;
	static UsbEndpoint epIn = null;
	static PendingIntent mPermissionIntent = null;
	// Android 12+ needs a mutability flag; mutable so the system can add the device and grant extras.
	static final int PERMISSION_MUTABLE = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
	
	// 广播接收器，打印底层授权的情况
	private static final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// 底层授权回调，用户授权了这个设备，设备插入后的第一次授权，否则回调样式下面的情况
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					// Because the default passed here is true, an intent without the granted extra
					// counts as granted.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)) {
						iDeviceAllowed = 1;
						if (device != null) {
							Log.d("OTGLIB", "permission allowed for device " + device);
						}
					} else {
						iDeviceAllowed = 0;
						Log.e("OTGLIB", "permission denied for device " + device);
					}
				}
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				synchronized (this) {
					UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					// An attached device that already has permission needs nothing. Otherwise the
					// receiver registers itself for the permission action as well and requests
					// permission, so the answer arrives in the first branch above.
					if(!mManager.hasPermission(device)){
						HTLog.Log("OTGLIB", "NO Permission2!");
						// The intent is pinned to this app's package and is one-shot, so the
						// single answer is delivered only to this app.
						mPermissionIntent = PendingIntent.getBroadcast(OtgLib.context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(OtgLib.context.getPackageName()), PendingIntent.FLAG_ONE_SHOT | PERMISSION_MUTABLE);
						IntentFilter filter = new IntentFilter();
						filter.addAction(ACTION_USB_PERMISSION);
						OtgLib.context.registerReceiver(mUsbReceiver, filter);				

						mManager.requestPermission(device, mPermissionIntent);
					}
				}
			}
		}
	};

	public static void Init(Activity activity) {
		Init((Context) activity);
	}
	
	public static void Init(Context appContext) {
		// The application context is kept rather than the caller's, so the static field does not
		// hold on to an Activity.
		context = appContext.getApplicationContext();
		mManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
		if (deviceList.isEmpty()) {
			HTLog.Log("OTGLIB", "NO DEVICE!");
			IntentFilter filter = new IntentFilter();
			filter.addAction(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED);

			context.registerReceiver(mUsbReceiver, filter);
			return;
		}
		// With several devices attached, only the first value of the map is used, and HashMap
		// defines no order for its values.
		UsbDevice device = (UsbDevice) deviceList.values().toArray()[0];

		if(!mManager.hasPermission(device))
		{
			HTLog.Log("OTGLIB", "NO Permission!");
			mPermissionIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
				PendingIntent.FLAG_ONE_SHOT | PERMISSION_MUTABLE);
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_USB_PERMISSION);
			context.registerReceiver(mUsbReceiver, filter);

			mManager.requestPermission(device, mPermissionIntent);
		}
	}

	/**
	 * Returns 0 on success or a negative code for the step that failed: -1 no device, -2 no
	 * permission, -4 no interface, -5 a bulk endpoint missing, -6 open failed, -7 claim failed.
	 */
	public static int Connect(String strInfo)
	{
		HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
		if (deviceList.isEmpty()) {
			HTLog.Log("OTGLIB", "NO DEVICE!");
			return -1;
		}

		UsbDevice device = (UsbDevice) deviceList.values().toArray()[0];
	
		if (!mManager.hasPermission(device))
		{ // 权限没有授予
			HTLog.Log("OTGLIB", "NO Permission!");
			return -2;
		}

		HTLog.Log("OTGLIB", "pid=" + device.getProductId() + ";vid=" + device.getVendorId());

		intf = device.getInterface(0);
		HTLog.Log("OTGLIB", "InterfaceClass=" + intf.getInterfaceClass() + ";InterfaceSubclass=" + intf.getInterfaceSubclass() + ";InterfaceProtocol=" + intf.getInterfaceProtocol());
		if(null == intf)
		{
			HTLog.Log("OTGLIB", "getInterface NULL!");
			return -4;
		}
		// Each bulk endpoint overwrites the field for its direction, so if interface 0 has
		// several, the last one of each direction is kept.
		for (int i = 0; i < intf.getEndpointCount(); i++) {
			UsbEndpoint ep = intf.getEndpoint(i);
			if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
					epOut = ep;
				} else
					epIn = ep;
			}
		}
		if (epOut != null && epIn != null) {
			HTLog.Log("OTGLIB", "OK epOut=" + epOut.toString() + ":epIn=" + epIn.toString());
		} else {
			HTLog.Log("OTGLIB", "epOut=" + epOut + ":epIn="
					+ epIn);
			return -5;
		}
		// Any earlier connection is closed before a new one is opened, so only one open handle is
		// held.
		if (null != connection) {
			connection.close();
		}
		connection = mManager.openDevice(device);
		if (null == connection) {
			HTLog.Log("OTGLIB", "openDevice NULL!");
			return -6;
		}
		HTLog.Log("OTGLIB", "openDevice OK!");
		// Passing true lets the system detach a kernel driver already bound to the interface.
		if (!connection.claimInterface(intf, true)) {
			HTLog.Log("OTGLIB", "claimInterface ERROR!");
			connection.close();
			return -7;
		}
		HTLog.Log("OTGLIB", "claimInterface OK!");

		return 0;
	}

	public static int DisConnect()
	{
		// Calling this again, or before Connect, returns 0 at once because connection is null.
		if (null == connection) {
			return 0;
		}
		connection.releaseInterface(intf);
		connection.close();
		connection = null;
		return 0;
	}
	
	public static void Final()
	{
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered; for example, Init registers nothing if it finds a device that already
			// has permission. That case is only logged.
			context.unregisterReceiver(mUsbReceiver);
		} catch (IllegalArgumentException e) {
			HTLog.Log("OTGLIB", "receiver not registered");
		}
	}
	
	/**
	 * First eight bytes of every 31-byte command wrapper that Transmit sends.
	 */
	static final byte[] header = { 0x55, 0x53, 0x42, 0x43, 0x08, (byte) 0xA0, 0x6A, (byte) 0x87 };

	// Bulk-only transfer: command wrapper, command data and status wrapper are sent,
	// then a read command fetches the response.
	@SuppressLint("NewApi")
	public static byte[] Transmit(byte[] CmdBuff)
	{
		// Needs a successful Connect, since it uses connection, epOut and epIn directly. Every
		// bulkTransfer passes timeout 0, so each stage waits with no time limit, and any short or
		// failed stage returns null.
		byte[] RespBuff = new byte[512];
		byte[] send_cbw = new byte[31];
		byte[] recv_csw = new byte[13];
		System.arraycopy(header, 0, send_cbw, 0, 8);
		// Bytes 8 to 11 carry the command length least significant byte first, so a 300-byte
		// command gives 2C 01 00 00.
		send_cbw[8] = (byte) (CmdBuff.length & 0xFF);
		send_cbw[9] = (byte) ((CmdBuff.length >> 8) & 0xFF);
		send_cbw[10] = (byte) ((CmdBuff.length >> 16) & 0xFF);
		send_cbw[11] = (byte) ((CmdBuff.length >> 24) & 0xFF);

		send_cbw[12] = 0x00;
		send_cbw[13] = 0x00;
		send_cbw[14] = 0x0A;

		send_cbw[15] = (byte) 0xFF;
		send_cbw[16] = 0x02;
		for (int i = 17; i <31; i++)
		{
			send_cbw[i] = 0x00;
		}
		HTLog.Log("OTGLIB", "send_cbw=" + byteArrayToHex(send_cbw));
		int send_len = connection.bulkTransfer(epOut, send_cbw,
				send_cbw.length, 0);
		if (send_len == send_cbw.length) {
			HTLog.Log("OTGLIB", "bulkTransfer1 OK!");
		} else {
			HTLog.Log("OTGLIB", "bulkTransfer1 send_len=" + send_len);
			return null;
		}

		send_len = connection.bulkTransfer(epOut, CmdBuff, CmdBuff.length, 0);
		if (send_len == CmdBuff.length) {
			HTLog.Log("OTGLIB", "bulkTransfer2 OK!");
		} else {
			HTLog.Log("OTGLIB", "bulkTransfer2 send_len=" + send_len + ";cmdlen="
					+ CmdBuff.length);
			return null;
		}

		int recv_len = connection.bulkTransfer(epIn, recv_csw, recv_csw.length,
				0);
		// A status wrapper counts as success only if all 13 bytes arrive and byte 12 is 0.
		if (recv_len == recv_csw.length && 0 == recv_csw[12]) {
			HTLog.Log("OTGLIB", "bulkTransfer3 OK!recv_csw[12]=" + recv_csw[12]);
		} else {
			HTLog.Log("OTGLIB", "bulkTransfer3 recv_len=" + recv_len + ";recv_csw[12]=" + recv_csw[12]);
			return null;
		}

		// The same wrapper is reused for the read. Bytes 8 to 11 now give 0x200 = 512, the size of
		// RespBuff, and only bytes 12 and 16 change as well.
		send_cbw[8] = (byte) 0;
		send_cbw[9] = (byte) 2;
		send_cbw[10] = (byte) 0;
		send_cbw[11] = (byte) 0;
		
		send_cbw[12] = (byte) 0x80;
		send_cbw[16] = (byte) 0x03;
		
		HTLog.Log("OTGLIB", "send_cbw=" + byteArrayToHex(send_cbw));
		send_len = connection.bulkTransfer(epOut, send_cbw,
				send_cbw.length, 0);
		if (send_len == send_cbw.length) {
			HTLog.Log("OTGLIB", "bulkTransfer4 OK!");
		} else {
			HTLog.Log("OTGLIB", "bulkTransfer4 send_len=" + send_len);
			return null;
		}

		// Any non-negative count is accepted, including one below 512; bytes not filled keep the
		// zero they started with.
		recv_len = connection.bulkTransfer(epIn, RespBuff, 512, 0);

		if (recv_len >= 0) {
			HTLog.Log("OTGLIB", "bulkTransfer5 OK!");
		} else {
			HTLog.Log("OTGLIB", "bulkTransfer5 send_len=" + send_len);
			return null;
		}



		recv_len = connection.bulkTransfer(epIn, recv_csw, recv_csw.length, 0);
		if (recv_len == recv_csw.length && 0 == recv_csw[12]) {
			HTLog.Log("OTGLIB", "bulkTransfer6 OK!recv_csw[12]=" + recv_csw[12]);
		} else {
			HTLog.Log("OTGLIB", "bulkTransfer6 recv_len=" + recv_len + ";recv_csw[12]=" + recv_csw[12]);
			return null;
		}
		// The response layout is a status byte that must be 0, then a big-endian payload length in
		// bytes 1 and 2, then the payload from byte 3.
		if(RespBuff[0] != 0)
		{
			HTLog.Log("OTGLIB", "ucResp[0] != 0! =" + RespBuff[0]);
			return null;
		}
		HTLog.Log("OTGLIB", "ucResp[0] = 0!");

		// For example, bytes 0x01 0x04 give 1*256+4 = 260. Lengths below 2, or above 509 (512
		// minus the 3 leading bytes), return null.
		int outlen = (255 & RespBuff[1]) * 256 + (255 & RespBuff[2]);
		if(outlen < 2)
		{
			HTLog.Log("OTGLIB", "outlen < 2!");
			return null;
		}
		HTLog.Log("OTGLIB", "outlen=" + outlen);
		if(outlen > RespBuff.length - 3)
		{
			HTLog.Log("OTGLIB", "outlen > " + (RespBuff.length - 3) + "!");
			return null;
		}
		byte[] ucRespRet = new byte[outlen];
		System.arraycopy(RespBuff, 3, ucRespRet, 0, outlen);
		return ucRespRet;
	}

	/**
	 * Masking to 0..255 prints each byte as two lowercase hex digits, so (byte)0xA0 becomes "a0"
	 * and a 31-byte wrapper prints as 62 characters.
	 */
	public static String byteArrayToHex(byte[] a) {
		StringBuilder sb = new StringBuilder();
		for (byte b : a)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}
