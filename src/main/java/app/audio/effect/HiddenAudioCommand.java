package app.audio.effect;

import android.media.AudioManager;

import java.lang.reflect.Method;

public class HiddenAudioCommand {
    private static boolean enabled = true;
    private static boolean pending;
    private static Method command;
    private static AudioManager audioManager;

    /**
     * pending is cleared even when the reflective call throws, so a failed call is not retried.
     */
    public static void execute() {
        if (enabled && pending) {
            try {
                command.invoke(audioManager, 800, "com.android.settings");
            } catch (Exception ignored) {}
            pending = false;
        }
    }
}
