package app.audio.effect;

import java.lang.reflect.Method;

public class AudioFlagSetter {
    private static boolean enabled = true;
    private static boolean pending;
    private static Method setMethod;
    private static Object target;

    /**
     * pending clears even if the reflective call throws, so the flag is set at most once per
     * request.
     */
    public static void apply() {
        if (enabled && pending) {
            try {
                setMethod.invoke(target, 1);
            } catch (Exception e) {}
            pending = false;
        }
    }
}
