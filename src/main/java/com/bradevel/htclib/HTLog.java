/*
 * Appends "tag:log" lines to the file named by the reassignable fn, reopening it per call and
 * printing any failure's stack trace.
 */
package com.bradevel.htclib;

import java.io.FileOutputStream;

public class HTLog {


	public static String fn = "/storage/sdcard0/htlog.txt";
	public static void Log(String tag, String log)
	{
		try (FileOutputStream outStream = new FileOutputStream(fn,true))
		{
			String Ln = tag + ":" + log +"\n";
			outStream.write(Ln.getBytes());
			outStream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}	
	
	
}
