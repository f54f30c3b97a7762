/*
 * Wraps android.util.Log so that every level can be silenced at once through isShowLog.
 * One-argument forms log under the fixed tag HTClib, and two-argument forms log under the caller's
 * tag.
 */
package com.bradevel.htclib;

import android.util.Log;

public class L{
	private final static String TAG = "HTClib";
	private static boolean isDebug = true;

	/**
	 * Turns log output on or off; on by default.
	 * @param isshow
	 */
	public static void isShowLog(boolean isshow) {
		isDebug = isshow;
	}

	/**
	 * Throws so that the class is used only through its static methods, even if the constructor is
	 * reached by reflection.
	 */
	private L() {
		/* Protect from instantiations */
		throw new UnsupportedOperationException("cannot be instantiated");
	}

	public static void d(String msg) {
		if (isDebug) {
			Log.d(TAG, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (isDebug) {
			Log.d(tag, msg);
		}
	}

	public static void e(String msg) {
		if (isDebug) {
			Log.e(TAG, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (isDebug) {
			Log.e(tag, msg);
		}
	}

	public static void i(String msg) {
		if (isDebug) {
			Log.i(TAG, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (isDebug) {
			Log.i(tag, msg);
		}
	}

	public static void v(String msg) {
		if (isDebug) {
			Log.v(TAG, msg);
		}
	}

	public static void v(String tag, String msg) {
		if (isDebug) {
			Log.v(tag, msg);
		}
	}


}
