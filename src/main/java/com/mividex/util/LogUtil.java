package com.mividex.util;

import android.util.Log;

/**
 * The SDK's log: every call goes to logcat. saveSd keeps its operation records in logcat too,
 * under the "EsSd" tag, since nothing in the SDK sets a log file.
 */
public final class LogUtil {
    private static final String SD_TAG = "EsSd";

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

    public static void saveSd(String record) {
        Log.i(SD_TAG, String.valueOf(record));
    }
}
