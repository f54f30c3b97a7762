/*
 * Returns the absolute path of the primary external storage directory; the context argument is not
 * read.
 */
package com.zenlevex.storage;

import android.content.Context;
import android.os.Environment;

public class DeviceIdUtils {
	public static String getStoragePath(Context context){
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
