package app.audio.effect;

import android.media.AudioManager;

public class SpeakerParameterSetter {
    private static String parameters;
    private static boolean pending;
    private static AudioManager audioManager;

    /**
     * One-shot: parameters are sent once until pending is set again. With no AudioManager, nothing
     * happens.
     */
    public static void apply() {
        if (audioManager != null && pending) {
            audioManager.setParameters(parameters);
            pending = false;
        }
    }
}
