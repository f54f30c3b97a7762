package app.audio.capture;

import com.zenlevex.util.Logger;

import android.media.AudioManager;

public class AudioVolumeRestorer {
    private AudioManager audioManager;
    private int savedVolume;
    private int restoreState;
    public static int streamType = AudioManager.STREAM_MUSIC;
    public static int flags = 1;
    public static boolean enabled = true;
    public static double scale = 1.0;
    private EffectSession session;
    private AudioRecordHolder recordHolder;
    private AudioManager.OnAudioFocusChangeListener focusListener;

    /**
     * restoreState is reset to 0. The saved volume is written back only if it differs, without
     * playing a sound or vibrating.
     */
    private void restoreVolume() {
        log("Volume ---- restore()");
        restoreState = 0;
        if (savedVolume != audioManager.getStreamVolume(streamType)) {
            audioManager.setStreamVolume(streamType, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    private void abandonFocus() {
        log("abandonAudioFocus()");
        audioManager.abandonAudioFocus(focusListener);
    }

    /**
     * The session and recorder are released before volume and focus are restored. audioManager
     * must already be set.
     */
    public void releaseAll() {
        if (session != null) {
            session.release();
        }
        if (recordHolder != null) {
            recordHolder.release();
        }
        restoreVolume();
        abandonFocus();
    }

    private static void log(String message) {
        Logger.logVerbose(AudioVolumeRestorer.class.getSimpleName(), message);
    }
}
