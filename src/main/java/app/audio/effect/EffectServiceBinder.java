package app.audio.effect;

import android.content.Context;
import android.content.ServiceConnection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EffectServiceBinder {
    static Method createMethod;
    static Object effectService;
    private static boolean bound;
    private static boolean enabled;
    private static Method isEnabledMethod;
    private static Method setEnabledMethod;
    private static Context context;
    private static ServiceConnection connection = new EffectConnection();

    /**
     * Re-enables the effect only if queryEnabled turned it off, then unbinds. The flags reset even
     * when either call throws.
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
        } catch (Exception e) {}
        bound = false;
        enabled = false;
    }

    /**
     * Records whether the effect was on and turns it off if so, so that unbind can turn it back
     * on.
     */
    static void queryEnabled() throws IllegalAccessException, InvocationTargetException {
        enabled = false;
        if ((Boolean) isEnabledMethod.invoke(effectService)) {
            enabled = true;
            // effect is enabled
            setEnabledMethod.invoke(effectService, false);
        }
    }
}
