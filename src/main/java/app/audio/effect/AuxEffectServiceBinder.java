package app.audio.effect;

import android.content.Context;
import android.content.ServiceConnection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AuxEffectServiceBinder {
    static Method createMethod;
    static Object effectService;
    private static boolean bound;
    private static boolean enabled;
    private static Method isEnabledMethod;
    private static Method setEnabledMethod;
    private static Context context;
    private static ServiceConnection connection = new AuxEffectConnection();

    /**
     * Mirrors EffectServiceBinder.unbind: it restores the effect, unbinds, and resets the flags
     * even if an error occurs.
     */
    public static synchronized void unbind() {
        if (!bound) {
            return;
        }
        try {
            if (enabled && effectService != null) {
                setEnabledMethod.invoke(effectService, true);
            }
            context.unbindService(connection);
        } catch (Exception ignored) {}
        bound = false;
        enabled = false;
    }

    /**
     * The query fills a one-element array. The effect counts as on only when the call returns 0
     * and the element is true; it is then switched off for unbind to restore.
     */
    static void queryEnabled() throws IllegalAccessException, InvocationTargetException {
        enabled = false;
        boolean[] array = new boolean[1];
        if ((Integer) isEnabledMethod.invoke(effectService, array) == 0 && array[0]) {
            enabled = true;
            setEnabledMethod.invoke(effectService, false);
        }
    }
}
