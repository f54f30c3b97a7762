/*
 * Round-trips 3000 bytes through FileUtil.copy into a temporary file and FileUtil.getBytes back
 * out. It then checks that saveBitmap writes a non-empty file for a small ARGB bitmap and returns
 * false for a null one. Robolectric supplies the Android Bitmap class.
 */
package net.belrerix.pki.feitianbluetooth.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The FeiTian backend's file helpers: copy a stream to a file, read it back, save a bitmap. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copiesReadsAndSavesABitmap() throws Exception {
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            // Because 7 is odd, i * 7 runs through all 256 byte values every 256 indices. For
            // example, i = 37 gives 259, stored as 3, so the round trip covers every byte value.
            data[i] = (byte) (i * 7);
        }
        File f = tmp.newFile("ftkey_api.jar");
        FileUtil.copy(new ByteArrayInputStream(data), new FileOutputStream(f));
        try (FileInputStream in = new FileInputStream(f)) {
            assertArrayEquals(data, FileUtil.getBytes(in));
        }

        Bitmap bm = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        String png = new File(tmp.getRoot(), "seal.png").getPath();
        assertTrue(FileUtil.saveBitmap(bm, png));
        assertTrue(new File(png).length() > 0);
        assertFalse(FileUtil.saveBitmap(null, png));
    }
}
