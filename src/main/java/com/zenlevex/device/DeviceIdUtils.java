package com.zenlevex.device;

import android.content.Context;
import android.provider.Settings;

public class DeviceIdUtils {
	/**
	 * The phone's id handed to the key engine at initialization: the Android id of this device.
	 */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
