package app.audio;

import app.audio.effect.AudioFlagSetter;
import app.audio.effect.AudioParameterSetter;
import app.audio.effect.AuxEffectServiceBinder;
import app.audio.effect.DtsModeSetter;
import app.audio.effect.EffectServiceBinder;
import app.audio.effect.HiddenAudioCommand;
import app.audio.effect.SpeakerParameterSetter;

import android.os.Build;

/**
 * Restores per-device audio state on close. Only one branch runs, picked by manufacturer or brand,
 * and each step acts only when its own flag is set.
 */
public class AudioDeviceTweaks {

    public static boolean applied = false;

    public static void applyTweaks() {
        if (applied) {
            return;
        }
        // Any exception silently skips the rest of the branch's steps.
        try {
            if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
                AuxEffectServiceBinder.unbind();
                SpeakerParameterSetter.apply();
                AudioFlagSetter.apply();
                AudioParameterSetter.apply();
            } else if (Build.MANUFACTURER.contains("HTC")) {
                HiddenAudioCommand.execute();
            } else if (Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
                EffectServiceBinder.unbind();
                DtsModeSetter.apply();
            } else if (Build.BRAND.equalsIgnoreCase("Coolpad")) {
                AuxEffectServiceBinder.unbind();
            }
        } catch (Exception ignored) {}
    }
}
