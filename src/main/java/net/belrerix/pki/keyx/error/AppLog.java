/*
 * Sends each message at one of four levels to Android logcat and also appends it, with its tag, to
 * the app's daily log file through FileUtils.appendLog. Clearing the static enabled flag makes
 * every method return before doing either. The file write goes through the application instance
 * from BelrerixApplication.getInstance(), so logging before that instance exists depends on what
 * it returns.
 */
package net.belrerix.pki.keyx.error;

import android.util.Log;

import net.belrerix.pki.keyx.BelrerixApplication;

public class AppLog {
    static boolean enabled = true;

    public static void logInfo(String tag, String content) {
        if (!enabled) {
            return;
        }

        Log.i(tag, content);

        FileUtils.appendLog(BelrerixApplication.getInstance(), tag, content);
    }

    public static void logThrowable(String tag, Throwable e) {
        if (!enabled) {
            return;
        }

        // String.valueOf turns a null message into the text "null" for logcat; the file entry gets
        // the raw message, and string concatenation there also writes "null".
        Log.e(tag, String.valueOf(e.getMessage()));
        FileUtils.appendLog(BelrerixApplication.getInstance(), tag, e.getMessage());
    }

    public static void logError(String tag, String content) {
        if (!enabled) {
            return;
        }

        Log.e(tag, content);
        FileUtils.appendLog(BelrerixApplication.getInstance(), tag, content);
    }

    public static void logDebug(String tag, String content) {
        if (!enabled) {
            return;
        }

        Log.d(tag, content);
        FileUtils.appendLog(BelrerixApplication.getInstance(), tag, content);
    }
}
