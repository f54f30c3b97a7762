package com.bradevel.htclib;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Pairing calls on BluetoothDevice made through reflection: setPin and createBond as the device
 * class declares them.
 */
public class ClsUtils {

	public static boolean setPin(Class<?> btClass, BluetoothDevice btDevice, String str) throws Exception {
		Method setPin = btClass.getDeclaredMethod("setPin", byte[].class);
		Boolean ret = (Boolean) setPin.invoke(btDevice, str.getBytes());
		return ret.booleanValue();
	}

	public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
		Method createBond = btClass.getMethod("createBond");
		Boolean ret = (Boolean) createBond.invoke(btDevice);
		return ret.booleanValue();
	}
}
