package app.audio;

import app.audio.capture.RecordThread;
import com.zenlevex.util.Logger;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Lazily created singleton that wraps one AudioRecord and at most one reader thread.
 */
public class MicRecorder {
    /**
     * Rates are tried in this order, and the first one that initializes is kept.
     */
    public static int[] sampleRates = {48000, 44100, 22050, 16000, 11025, 8000};
    public static int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    public static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private static MicRecorder instance = null;
    private static final String TAG = MicRecorder.class.getSimpleName();
    private AudioRecord audioRecord;
    private int bufferSize;
    private RecordThread recordThread = null;

    private MicRecorder() {}

    public static synchronized MicRecorder getInstance() {
        if (instance == null) {
            instance = new MicRecorder();
        }
        return instance;
    }

    private synchronized boolean initAudioRecord(int sampleRate, int channelConfig, int audioFormat) {
        // A negative result means the platform rejects this combination.
        int length = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        if (length < 0) {
            return false;
        }
        // The buffer is at least 4096 bytes. A minimum of 1280 gives 4096, while 7680 stays 7680.
        bufferSize = Math.max(length, 4096);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            // This leaves audioRecord null, so the next rate or a later ensureRecord starts clean.
            release();
            return false;
        }
        return true;
    }

    private void initRecord() throws AudioKeyException {
        for (int index = 0; index < sampleRates.length; index++) {
            if (initAudioRecord(sampleRates[index], channelConfig, audioFormat)) {
                log("MicLowEnergyHelper initRecord() - ok : rate=" + sampleRates[index] + ",size=" + bufferSize);
                return;
            } else {
                log("MicLowEnergyHelper initRecord() - fail : rate=" + sampleRates[index]);
            }
        }
        // Thrown only after all six rates fail.
        throw new AudioKeyException(0x60030111);
    }

    public void ensureRecord() throws AudioKeyException {
        if (audioRecord == null) {
            initRecord();
        }
    }

    /**
     * Reading one buffer right after starting checks that data actually flows. That data is
     * discarded. If capture is already running, both checks are skipped.
     */
    public void startCapture() throws AudioKeyException {
        ensureRecord();
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.startRecording();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new AudioKeyException(0x60030112);
            }
            byte[] data = new byte[bufferSize];
            if (audioRecord.read(data, 0, data.length) <= 0) {
                throw new AudioKeyException(0x60030113);
            }
        }
    }

    /**
     * The reader thread is stopped first, and cancel waits for run() to end, so no read touches a
     * released AudioRecord.
     */
    public synchronized void release() {
        log("MicLowEnergyHelper release()");
        if (recordThread != null) {
            recordThread.cancel();
            recordThread = null;
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Call this after ensureRecord, since the current audioRecord is handed to the thread.
     */
    public void startReadThread() {
        if (recordThread == null) {
            recordThread = new RecordThread(audioRecord, bufferSize);
            log("start Record Thread.");
            recordThread.start();
        }
    }

    private static void log(String message) {
        Logger.logVerbose(TAG, message);
    }
}
