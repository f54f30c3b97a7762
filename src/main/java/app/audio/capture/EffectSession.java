package app.audio.capture;

import android.media.audiofx.AudioEffect;

/**
 * An audio effect attached to the capture session; release() frees it once, later calls do
 * nothing.
 */
public class EffectSession {
    private AudioEffect effect;

    public EffectSession(AudioEffect effect) {
        this.effect = effect;
    }

    public void release() {
        if (effect != null) {
            effect.release();
            effect = null;
        }
    }
}
