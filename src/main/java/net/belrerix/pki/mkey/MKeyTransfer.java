/*
 * Static helpers that report app-level values: the app files directory, the native library
 * directory, sensor entropy and Build.ID. Every method except getDeviceInfo reads the stored
 * context, so setAppContext must be called first.
 */
package net.belrerix.pki.mkey;

import android.content.Context;
import android.os.Build;

public class MKeyTransfer {
	static {
		System.loadLibrary("MKeyTransfer");
		System.loadLibrary("BelrerixMobileCryptoModule");
		System.loadLibrary("BelrerixJMKeyModule");
	}

	private static Context appContext;
	public static String getAppDataPath() {
		try {
			// If setAppContext has not run, the null context throws, the catch handles it, and
			// null is returned.
			return appContext.getFilesDir().getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	public static byte[] getEntropy() {
		try {
			EntropySensor es = EntropySensor.getInstance();
			es.startSensor(appContext);
			byte[] randbuf = es.getEntropy();
			es.stopSensor();
			return randbuf;
		} catch (Exception e) {
			return null;
		}
	}

	public static String getLibPath() {
		try {
			return appContext.getApplicationInfo().nativeLibraryDir;
		} catch (Exception e) {
			return null;
		}
	}

	public static void setAppContext(Context app) {
		appContext = app.getApplicationContext();
	}

	public static String getDeviceInfo() {
		return Build.ID;
	}

}
