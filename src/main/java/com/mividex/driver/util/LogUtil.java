package com.mividex.driver.util;

import android.util.Log;

/**
 * The BLE driver's log, to logcat; the serial-command trace (each frame sent) goes there too, at
 * debug level under "EsSerial".
 */
public final class LogUtil {
    private LogUtil() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    /** One trace record: ">" for a frame sent, "<" for one received, then the bytes in hex. */
    public static byte[] getSerialCommand(boolean sent, byte[] data, int off, int len) {
        if (data == null) {
            return null;
        }
        return ((sent ? ">" : "<") + BytesUtil.bytesToHexString(data, off, len)).getBytes();
    }

    public static void saveSerialCommand(byte[] record, int off, int len) {
        Log.d("EsSerial", new String(record, off, len));
    }
}
