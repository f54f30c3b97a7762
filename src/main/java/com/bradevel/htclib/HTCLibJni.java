/*
 * Bridges Java to the native HTCLib library. A static initializer loads the library when the class
 * is first used. Three native methods pass a log path, the app package name and an audio status
 * into it, and two helpers build those arguments from a Context. SetPackage also makes sure an app
 * files directory exists on the last storage volume the system reports.
 */
package com.bradevel.htclib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;

public class HTCLibJni {
	public static final int AUDIO_STATUS_PLUG_OUT = 0;
	public static final int AUDIO_STATUS_PLUG_IN = 1;
	public static final int AUDIO_STATUS_CONN_OK = 2;
	public static final int AUDIO_STATUS_CONN_ERR = 3;
	
	public native static int SetLogFile(String file);
	public native static int SetPackageName(String package_name);
	public native static void SetAudioStatus(int status);

	/**
	 * Resolves the name inside the app's private files directory before handing the full path to
	 * the native call, so "ht.log" becomes <filesDir>/ht.log.
	 */
	public static int SetLogFile(Context context, String strFileName)
	{
		String AppPath = context.getFilesDir().getAbsolutePath();
		return SetLogFile(AppPath + "/" + strFileName);

	}
	
	@SuppressLint("NewApi")
	public static int SetPackage(Context context) { // 设置SD卡 (linux环境变量) //这里必须传递参数android_Context,为了获取包名

	     String version = android.os.Build.VERSION.RELEASE;
	     // Only on API levels above 18 does this method do anything; on older releases it returns
	     // 0 without calling the native side.
	     if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) //4.4
	     {
	         // The returned array is discarded.
	         context.getExternalFilesDirs(null);
	         String package_name = context.getPackageName();
	         SetPackageName(package_name);

	         try
	         {
	        	 StorageManager storageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
	        	 // getVolumePaths is looked up by reflection. If it is absent, the array is empty
	        	 // or creating the directory throws, the exception is logged and 0 is still
	        	 // returned.
	        	 Method getVolumePathsMethod = storageManager.getClass().getMethod("getVolumePaths");
	        	 String[] paths = (String[]) getVolumePathsMethod.invoke(storageManager);

	        	 File filesDir = new File(paths[paths.length - 1] +"/Android/data/"+ package_name +"/files");
	             if (!filesDir.exists())
	             {
	            	 filesDir.mkdirs();
	             }
	         }
	         catch (Exception e)
	         {
	        	 String szErr = String.valueOf(e.getMessage());
	        	 Log.e("HT:SetPackage", szErr);
	         }
	     }
	     return 0;
	 }

	
	static 
	{
		 System.loadLibrary("HTCLib");
	} 
}
