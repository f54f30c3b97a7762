package app.audio.capture;

import com.zenlevex.util.Logger;

import android.media.AudioRecord;

/**
 * Producer thread that fills a ring of 8 chunks of chunkSize bytes. Both indices wrap from 7 back
 * to 0.
 */
public class RecordThread extends Thread {
    private boolean running;  // Whether or not this is running
    private AudioRecord audioRecord;
    private byte[][] buffers;
    private int[] readLengths;
    private int writeIndex;
    private int readIndex;
    private int chunkSize;
    private Object monitor;

    public RecordThread(AudioRecord audioRecord, int chunkSize) {
        this.audioRecord = audioRecord;
        this.chunkSize = chunkSize;
        this.running = true;
        monitor = new Object();
        readIndex = writeIndex = 0;
        log("onceReadLen = " + chunkSize);
    }

    /**
     * Reads audio into a ring of 8 buffers until cancelled or a read fails.
     */
    @Override
    public synchronized void run() {
        // run holds this thread's monitor for its whole life. cancel waits on that monitor to
        // know the loop has ended.
        log("run() - enter");
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        buffers = new byte[8][chunkSize];
        readLengths = new int[8];
        while (running) {
            log("run() - read [pW=" + writeIndex + ",pR=" + readIndex + "]");
            readLengths[writeIndex] = audioRecord.read(buffers[writeIndex], 0, chunkSize);
            log("run() - read len = " + readLengths[writeIndex]);
            // A read of 0 keeps looping. A negative error code, or cancellation during the read,
            // ends the thread.
            if (running && readLengths[writeIndex] >= 0) {
                synchronized (monitor) {
                    advanceWriteIndex();
                    // When write catches read, the ring is full. The oldest chunk is dropped so
                    // that equal indices always mean empty.
                    if (readIndex == writeIndex) {
                        log("!!! Buf overflow, abandon one");
                        advanceReadIndex();
                    }
                    log("run() - notify");
                    monitor.notify();
                }
            } else {
                running = false;
                break;
            }
        }
    }

    private void advanceReadIndex() {
        readIndex++;
        if (readIndex == 8) {
            readIndex = 0;
        }
    }

    private void advanceWriteIndex() {
        writeIndex++;
        if (writeIndex == 8) {
            writeIndex = 0;
        }
    }

    private static void log(String message) {
        Logger.logVerbose("RecordThread", message);
    }

    public void cancel() {
        log("cancel() - enter");
        // The wait can last one blocking read, since running is checked only between reads.
        if (running) {
            running = false;  // Break out of run()
            synchronized (this) { /* blocks until run() has returned */ }
        }
        log("cancel() - exit");
    }
}
