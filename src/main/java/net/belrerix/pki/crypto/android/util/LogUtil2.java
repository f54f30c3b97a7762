/*
 * Writes each message to Android's logcat at the chosen level and, through FileUtils, to a log
 * file using the application context held by ContextHolder. Empty messages and null throwables are
 * dropped, and all output is gated by the enabled flag.
 */
package net.belrerix.pki.crypto.android.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import net.belrerix.pki.crypto.android.app.ContextHolder;

public class LogUtil2 {


    /**
     * 控制是否记录日志
     */
    private static boolean enabled = true;


    /**
     * 记录错误日志
     *
     * @param tag     标签
     * @param message 内容
     */
    public static void logError(String tag, String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (enabled) {
            Log.e(tag, message);
            Context context = ContextHolder.getInstance().getAppContext();
            FileUtils.writeLog(context, tag, message);
        }
    }

    /**
     * 记录异常
     *
     * @param tag 标签
     * @param t   异常
     */
    public static void logThrowable(String tag, Throwable t) {
        if (t == null) {
            return;
        }
        if (enabled) {
            // String.valueOf keeps a null exception message from reaching logcat as null; the
            // whole throwable goes to the exception log file.
            Log.e(tag, String.valueOf(t.getMessage()));
            Context context = ContextHolder.getInstance().getAppContext();
            FileUtils.writeExceptionLog(context, tag, t);
        }
    }

    /**
     * 记录运行信息
     *
     * @param tag     标签
     * @param message 内容
     */
    public static void logInfo(String tag, String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (enabled) {
            Log.i(tag, message);
            Context context = ContextHolder.getInstance().getAppContext();
            FileUtils.writeLog(context, tag, message);
        }
    }

    /**
     * 记录调试信息
     *
     * @param tag     标签
     * @param message 内容
     */
    public static void logDebug(String tag, String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (enabled) {
            Log.d(tag, message);
            Context context = ContextHolder.getInstance().getAppContext();
            FileUtils.writeLog(context, tag, message);
        }
    }
}
