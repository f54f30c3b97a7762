package com.mividex.util;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtil {
    /** Posts to the main (UI) thread. */
    public static final Handler UI_THREAD_HANDLER = new Handler(Looper.getMainLooper());

    private ThreadUtil() {
    }
}
