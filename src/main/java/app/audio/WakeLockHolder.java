package app.audio;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;

/**
 * Singleton. Only the context from the first getInstance call is ever used.
 */
public class WakeLockHolder {
	private static WakeLockHolder instance;
	private PowerManager.WakeLock wakeLock;
	private boolean held;
	
	private WakeLockHolder(Context context) {
		// This checks only that the manifest requests the permission. Without it, wakeLock stays
		// null and release does nothing.
		if (hasPermission(context, "android.permission.WAKE_LOCK")) {
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | 
					PowerManager.ACQUIRE_CAUSES_WAKEUP | 
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK, 
					"");
		} else {
			System.out.println("need permission WAKE_LOCK.");
		}
	}
	
	public static synchronized WakeLockHolder getInstance(Context context) {
		if (instance == null) {
			instance = new WakeLockHolder(context);
		}
		return instance;
	}
	
	/**
	 * Does nothing unless held is true, so repeated calls are no-ops.
	 */
	public synchronized void release() {
		if (wakeLock != null && held) {
			wakeLock.release();
			held = false;
		}
	}
	
	/**
	 * Returns false for null arguments, an unknown package, or no requested permissions. Matching
	 * is exact and case-sensitive.
	 */
	public static boolean hasPermission(Context context, String permission) {
		if (context == null || permission == null) {
			return false;
		}
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		if (packageInfo.requestedPermissions == null || 
				packageInfo.requestedPermissions.length <= 0) {
			return false;
		}
		for (String p : packageInfo.requestedPermissions) {
			if (permission.equals(p)) {
				return true;
			}
		}
		return false;
	}
}
