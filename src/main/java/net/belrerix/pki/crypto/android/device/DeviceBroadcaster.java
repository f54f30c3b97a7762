/*
 * Singleton that announces device events to the app through broadcast Intents sent on the
 * application context held by ContextHolder. A certificate change carries the certificate's DER
 * bytes as a single-line Base64 string, and a device change carries the integer 1. Each extra uses
 * its action string as its key.
 */
package net.belrerix.pki.crypto.android.device;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.crypto.android.app.ContextHolder;

/**
 * 设备广播工具类
 * 
 * 
 */
public class DeviceBroadcaster {
		
	private static DeviceBroadcaster instance = new DeviceBroadcaster();
	
	private DeviceBroadcaster() {}
	
	public static DeviceBroadcaster getInstance() {
		return instance;
	}
	
	/**
	 * 发送设备证书变化广播
	 */
	public void sendCertChange(Certificate cert) {
		Context context = ContextHolder.getInstance().getAppContext();
		Intent intent = new Intent();
		intent.setAction("net.belrerix.pki.keyx.cert.change");
		// NO_WRAP keeps the Base64 text free of line breaks, so receivers get one continuous
		// string.
		intent.putExtra("net.belrerix.pki.keyx.cert.change", Base64.encodeToString(cert.derEncode(), Base64.NO_WRAP));
		context.sendBroadcast(intent);
	}
	
	/**
	 * 发送设备变化广播
	 */
	public void sendDeviceChange() {
		Context context = ContextHolder.getInstance().getAppContext();
		Intent intent = new Intent();
		intent.setAction("net.belrerix.pki.keyx.device.change");
		intent.putExtra("net.belrerix.pki.keyx.device.change", 1);
		context.sendBroadcast(intent);
	}
}
