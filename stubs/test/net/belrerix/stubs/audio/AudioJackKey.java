// Stand-in for the audio-jack key: the microphone line it drives, read through Robolectric's AudioRecord shadow.
package net.belrerix.stubs.audio;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Plugged in, the key's line delivers 16-bit mono samples at 48 kHz in real time (a read of n bytes
 * takes n/96 ms; the line is silent) and counts the reads, so a test sees whether capture runs.
 */
public final class AudioJackKey implements ShadowAudioRecord.AudioRecordSource {
    private final AtomicInteger reads = new AtomicInteger();

    public static AudioJackKey plugIn() {
        AudioJackKey key = new AudioJackKey();
        ShadowAudioRecord.setSource(key);
        return key;
    }

    public static void unplug() {
        ShadowAudioRecord.clearSource();
    }

    public int reads() {
        return reads.get();
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        reads.incrementAndGet();
        try {
            Thread.sleep(Math.max(1, sizeInBytes / 96));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
        return sizeInBytes;
    }
}
