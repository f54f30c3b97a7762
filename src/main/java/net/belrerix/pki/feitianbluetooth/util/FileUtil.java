/*
 * Static stream and image helpers. copy and getBytes read in 1024-byte chunks until read returns
 * zero or less. copy closes both streams afterward, while getBytes closes only its own buffer and
 * leaves the input open for the caller.
 */
package net.belrerix.pki.feitianbluetooth.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	public static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	public static byte[] getBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Writes the bitmap as PNG to the given path, returning false for a null bitmap or for any
	 * exception raised while creating or writing the file.
	 */
	public static boolean saveBitmap(Bitmap bm, String picName) {
		if (bm == null)
			return false;
		File file = new File(picName);
		FileOutputStream out = null;
		try {
			// The result of createNewFile is ignored, so an existing file is overwritten by the
			// stream.
			file.createNewFile();
			out = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	
	
}
