package app.audio;

import app.audio.capture.AudioVolumeRestorer;
import com.zenlevex.util.Logger;
import app.audio.debug.LogFileWriter;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * Static entry point for starting and stopping capture and closing the device. All three share one
 * lock.
 */
public class AudioKeyDevice {
    private static Object lock = new Object();
    private static int recordState;
    private static boolean enabled;
    private static boolean recording;
    private static boolean running;
    private static MicRecorder recorder;
    private static AudioVolumeRestorer volumeRestorer;
    public static boolean closed;
    public static Context appContext;

    static {
        // Runs on class load. Device and build details are written to external storage only if the
        // file does not exist yet, so the first run's details are kept.
        String log = "BRAND:" + Build.BRAND + "\r\nMANUF:" + Build.MANUFACTURER + "\r\nMODEL:" + Build.MODEL + "\r\n"
                + "Android:" + Build.VERSION.SDK_INT + "," + Build.VERSION.RELEASE + "\r\n"
                + "ID:" + Build.ID + "\r\nIncremental:" + Build.VERSION.INCREMENTAL + "\r\n"
                + "------------------------------------------\r\n"
                + "SDK_VERSION:2015.08.26\r\n";
        byte[] buffer = log.getBytes();
        File file = new File(Environment.getExternalStorageDirectory(), "FT_AkeySDK_2015.08.26.txt");
        if (!file.exists()) {
            LogFileWriter.write(file, buffer, 0, buffer.length);
        }
    }

    public static void setEnabled(boolean enabled) {
        AudioKeyDevice.enabled = enabled;
    }

    /**
     * Only the first element is read. An empty array throws ArrayIndexOutOfBoundsException.
     */
    public static void setRecordState(int[] state) {
        recordState = state[0];
    }

    /**
     * This releases tweaks, the wake lock and restore state. The recorder is not stopped here;
     * stopRecording does that.
     */
    public static void closeDevice() {
        synchronized (lock) {
            log("closeDevice()==========================BEGIN");
            running = false;
            AudioDeviceTweaks.applyTweaks();
            WakeLockHolder.getInstance(appContext).release();
            if (volumeRestorer != null) {
                volumeRestorer.releaseAll();
            }
            log("closeDevice()========================== END ");
        }
    }

    public static void startRecording(Context context) throws AudioKeyException {
        synchronized (lock) {
            // Does nothing unless recordState is nonzero and enabled is set. Once recording,
            // further calls return at once.
            if (recordState != 0 && enabled) {
                if (recording) {
                    return;
                }
                log("startRecordThread()==========================BEGIN");
                recorder = MicRecorder.getInstance();
                // If any step throws, recording stays false, so a later call retries from scratch.
                boolean started = false;
                try {
                    recorder.ensureRecord();
                    recorder.startCapture();
                    recorder.startReadThread();
                    started = true;
                } finally {
                    if (!started) {
                        recorder.release();
                    }
                }
                recording = true;
                log("startRecordThread()========================== END ");
            }
        }
    }

    public static void stopRecording() {
        synchronized (lock) {
            if (recordState != 0 && enabled) {
                log("stopRecordThread()===========================BEGIN");
                // release also nulls the AudioRecord, so the next start builds a new one.
                recording = false;
                if (recorder != null) {
                    recorder.release();
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                log("stopRecordThread()=========================== END ");
            }
        }
    }

    private static void log(String message) {
        Logger.logVerbose("AudioKeyDevice.java", message);
    }
}
