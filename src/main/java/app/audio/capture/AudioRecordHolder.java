package app.audio.capture;

import android.media.AudioFormat;
import android.media.AudioRecord;

public class AudioRecordHolder {
    public static int[] sampleRates = {48000, 44100, 22050, 16000, 11025, 8000};
    public static int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    public static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private static String lastError = null;
    private static final String TAG = AudioRecordHolder.class.getSimpleName();
    private AudioRecord audioRecord;
    private RecordThread recordThread = null;

    private AudioRecordHolder() {}

    /**
     * Cancels the reader before releasing the AudioRecord it reads from. Both are nulled, so a
     * second call does nothing.
     */
    public synchronized void release() {
        if (recordThread != null) {
            recordThread.cancel();
            recordThread = null;
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }
}
