package app.audio.effect;

import android.content.Context;

import java.lang.reflect.Method;

public class DtsModeSetter {
    private static boolean enabled = true;
    private static boolean pending;
    private static Method setMethod;
    private static Context context;

    /**
     * Static reflective call. pending clears even on failure, so the call is never retried.
     */
    public static void apply() {
        if (enabled && pending) {
            try {
                setMethod.invoke(null, context.getContentResolver(), "dts_mode", 3);
            } catch (Exception e) {}
            pending = false;
        }
    }
}
