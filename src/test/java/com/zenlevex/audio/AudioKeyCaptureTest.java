package com.zenlevex.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.audio.AudioKeyDevice;
import net.belrerix.stubs.audio.AudioJackKey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The audio-jack key: capture from the microphone follows the headset plug, through BluetoothManager2. */
@RunWith(RobolectricTestRunner.class)
public class AudioKeyCaptureTest {

    @After
    public void unplug() {
        AudioJackKey.unplug();
    }

    private static void headset(Context context, int state) {
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The reads the line sees over 300 ms. */
    private static int readsWhileWaiting(AudioJackKey key) throws InterruptedException {
        int before = key.reads();
        Thread.sleep(300);
        return key.reads() - before;
    }

    @Test
    public void headsetPlugEnablesCaptureAndUnplugStopsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AudioJackKey key = AudioJackKey.plugIn();
        BluetoothManager2 manager = BluetoothManager2.getInstance(context);
        AudioKeyDevice.setRecordState(new int[] {1});
        manager.resetAudioUse();
        assertEquals(0, key.reads()); // not before the headset is in

        headset(context, 1);
        manager.resetAudioUse();
        assertTrue(key.reads() > 0); // the start reads one buffer to check the line
        assertTrue(readsWhileWaiting(key) > 0);

        headset(context, 0);
        assertEquals(0, readsWhileWaiting(key));
        manager.releaseAudio(); // the record state went with the headset: no restart
        assertEquals(0, readsWhileWaiting(key));
        manager.release();

        // the SDK's first run left the device details on external storage
        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                "FT_AkeySDK_2015.08.26.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.endsWith("SDK_VERSION:2015.08.26\r\n"));
    }
}
