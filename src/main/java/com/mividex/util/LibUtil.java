package com.mividex.util;

import android.content.Context;

/** Holds the application context for the SDK parts that have no context of their own. */
public final class LibUtil {
    private static Context applicationContext;

    private LibUtil() {
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
