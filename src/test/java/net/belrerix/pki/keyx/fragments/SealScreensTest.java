/*
 * Exercises the seal screens against the file device with type 52: drawing and writing a seal,
 * picking an image file, and browsing seals from the tools tab. Writes go through confirmWithPin,
 * which confirms the preview, types the PIN and waits for the success toast. The screens load and
 * show dialogs from worker threads, so the helpers alternate between running the main looper and
 * sleeping briefly. fileDevice() must run first, because it sets dm, which the device-picking
 * helpers read.
 */
package net.belrerix.pki.keyx.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.pki.crypto.android.api.DeviceManager2;
import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.BelrerixApplication;
import net.belrerix.pki.keyx.activitys.MainActivity;
import net.belrerix.pki.keyx.activitys.SealViewActivity;
import net.belrerix.pki.keyx.activitys.WriteSealActivity;
import net.belrerix.pki.keyx.dialog.ImagePreviewDialog;
import net.belrerix.pki.keyx.dialog.PasswordDialog;
import net.belrerix.pki.keyx.views.HandWriteDrawingView;
import net.belrerix.stubs.natives.NativeState;
import net.belrerix.stubs.token.SoftTokens;
import net.belrerix.testsupport.ProviderSupport;

/** The seal screens on the file device (type 52): write a seal, view it, browse it from the tools tab. */
@RunWith(RobolectricTestRunner.class)
public class SealScreensTest {
    /**
     * The PIN used both for the file device and in the PIN dialog of every write.
     */
    static final String PIN = "12345678";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DeviceManager2 dm;

    @After
    public void tearDown() {
        NativeState.reset();
        SoftTokens.reset();
    }

    @Test
    public void aDrawnSealIsWrittenReadBackAndBrowsedFromTheSealTool() throws Exception {
        Device2 device = fileDevice();
        WriteSealActivity write = openWriteSeal();
        HandWriteDrawingView pad = write.findViewById(R.id.handWriteView);
        long t = SystemClock.uptimeMillis();
        // A down, move and up sequence makes a single stroke on the pad from (20,20) through
        // (80,60) to (140,30), so there is something to write.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 140, 30, 0));
        // The question differs between a first write and an overwrite, so returning it shows which
        // case the screen saw.
        assertEquals("是否写入此签章图片?", confirmWithPin(write));

        // read back from the device: the same PNG, and "view" shows it
        byte[] drawn = pad.getBitmapData();
        assertEquals(1, device.getSealCount());
        assertArrayEquals(drawn, device.getSealData(0));
        // The stored bytes are the pad's PNG: the seal decodes to an image as wide as the pad.
        Bitmap image = BitmapFactory.decodeByteArray(drawn, 0, drawn.length);
        assertEquals(pad.getWidth(), image.getWidth());
        // The current dialog is kept so that await ignores it and waits for the new image preview.
        Dialog preview = ShadowDialog.getLatestDialog();
        write.findViewById(R.id.btn_view).performClick();
        Dialog view = await(ImagePreviewDialog.class, preview);
        assertTrue(image.sameAs(shown(view.findViewById(R.id.iv_image_preview))));

        // the tools tab's seal tool opens the seal browser, which shows seal 0 of the chosen device
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rl_tools_tab).performClick();
        // The tab's list must be laid out before its view holders exist, so the looper runs first.
        // The seal tool is the item at position 2.
        idle();
        RecyclerView tools = main.findViewById(R.id.rv_tools);
        tools.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SealViewActivity.class.getName(), next.getComponent().getClassName());
        SealViewActivity browse = Robolectric.buildActivity(SealViewActivity.class, next).setup().get();
        SealViewFragment seals = (SealViewFragment) browse.getSupportFragmentManager().findFragmentById(R.id.frm_seal_view);
        pickFileDevice(); // the main screen's refresh listed the TF card too
        // The browser's load thread runs twice, once for the page names and once for the page's
        // image. Each result is posted to the main looper, so each join is followed by idle(), and
        // each join waits up to 10 s.
        for (int step = 0; step < 2; step++) { // the page names, then the page's image (each posted as its thread ends)
            seals.loadThread.join(10000);
            idle();
        }
        // The index button shows the name of seal 0, and the image view shows the same pixels that
        // were drawn.
        assertEquals(device.getSealName(0), ((Button) browse.findViewById(R.id.btn_seal_index)).getText().toString());
        assertTrue(image.sameAs(shown(browse.findViewById(R.id.iv_seal))));
    }

    @Test
    public void aPickedImageUnder32KbOverwritesTheSealAndALargerOneIsRefused() throws Exception {
        Device2 device = fileDevice();
        device.setSeal(PIN, 0, "old", new byte[]{1});
        WriteSealActivity write = openWriteSeal();
        WriteSealFragment fragment = (WriteSealFragment) write.getSupportFragmentManager().findFragmentById(R.id.frm_write_seal);

        File big = tmp.newFile("big.png");
        // Exactly 32768 bytes, which is 32 × 1024, is already refused, so an accepted file must be
        // smaller than that.
        Files.write(big.toPath(), new byte[32768]);
        // The fragment's result handler is called directly with request code 1 and the file's URI,
        // standing in for the image picker.
        fragment.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
        idle();
        assertEquals("图片大于32KB", ShadowToast.getTextOfLatestToast());

        File small = tmp.newFile("seal.png");
        try (FileOutputStream out = new FileOutputStream(small)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        fragment.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(small)));
        assertEquals("是否覆盖已有的签章图片?", confirmWithPin(write));
        assertEquals(1, device.getSealCount());
        // An overwrite leaves one seal whose bytes are the picked file, and the old name is gone.
        assertArrayEquals(Files.readAllBytes(small.toPath()), device.getSealData(0));
        assertNotEquals("old", device.getSealName(0));
    }

    @Test
    public void aSealThatIsNoImageLeavesTheShownSealIntact() throws Exception {
        // With invalid image data refused, the one-byte seal 1 decodes to null instead of a
        // placeholder image.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a phone: bytes that are no image decode to null
        Device2 device = fileDevice();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        device.setSeal(PIN, 0, "seal", png.toByteArray());
        device.setSeal(PIN, 1, "other", new byte[]{1});

        SealViewActivity browse = Robolectric.buildActivity(SealViewActivity.class).setup().get();
        SealViewFragment seals = (SealViewFragment) browse.getSupportFragmentManager().findFragmentById(R.id.frm_seal_view);
        // The device dialog is handled only when more than one device is listed.
        if (dm.getDevices().size() > 1) {
            pickFileDevice();
        }
        for (int step = 0; step < 2; step++) {
            seals.loadThread.join(10000);
            idle();
        }
        ImageView image = browse.findViewById(R.id.iv_seal);
        Bitmap first = shown(image);

        // the second page does not decode: seal 0 stays shown and drawable
        seals.pageListView.performItemClick(null, 1, 1);
        seals.loadThread.join(10000);
        idle();
        assertTrue(first == shown(image));
        assertFalse(first.isRecycled());
    }

    private Device2 fileDevice() throws Exception {
        Provider provider = BelrerixApplication.getInstance().getCryptoService();
        // Stores the device manager in dm so that fileIndex can find the file device's position in
        // the device dialog.
        dm = provider.getDeviceManager();
        return ProviderSupport.fileDevice(provider);
    }

    private WriteSealActivity openWriteSeal() throws Exception {
        WriteSealActivity write = Robolectric.buildActivity(WriteSealActivity.class).setup().get();
        // The write screen asks for a device as soon as it opens, so the file device is picked
        // before anything else.
        pickFileDevice();
        return write;
    }

    /** Chooses the file device in the screen's device dialog. */
    private void pickFileDevice() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, fileIndex(), 0);
    }

    /**
     * Returns the position of the first listed device whose index is 52. The loop has no bound, so
     * if there is no such device, get throws once i reaches the list size.
     */
    private int fileIndex() throws Exception {
        for (int i = 0; ; i++) {
            if (dm.getDevices().get(i).getDeviceIndex() == 52) {
                return i;
            }
        }
    }

    /** "Write", OK in the preview, the PIN; waits for the write to end. Returns the preview's question. */
    private static String confirmWithPin(Activity write) throws Exception {
        write.findViewById(R.id.btn_ok).performClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        String question = ((TextView) preview.findViewById(R.id.tv_dialog_title)).getText().toString();
        preview.findViewById(R.id.btn_ok).performClick();
        // The PIN dialog is shown from a worker thread, so await runs the looper until it appears.
        Dialog pin = await(PasswordDialog.class, null);
        ((EditText) pin.findViewById(belrerix.secure.R.id.input_dialog_password)).setText(PIN);
        pin.findViewById(belrerix.secure.R.id.input_dialog_ok).performClick();
        // The write ends on a worker thread. The loop runs the looper for up to 2000 rounds of at
        // least 5 ms each until the success toast shows, and the assertion then fails if it never
        // did.
        for (int i = 0; i < 2000 && !"写入成功".equals(ShadowToast.getTextOfLatestToast()); i++) {
            idle();
        }
        assertEquals("写入成功", ShadowToast.getTextOfLatestToast());
        return question;
    }

    private static Bitmap shown(ImageView view) {
        // Expects the view to hold a BitmapDrawable; any other drawable throws a
        // ClassCastException.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The short sleep gives worker threads time to post their next step before the looper runs
        // again.
        Thread.sleep(5);
    }

    /** Runs the main looper until a new dialog of the type shows (the screens show them from their worker threads). */
    private static Dialog await(Class<? extends Dialog> type, Dialog before) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            idle();
            Dialog d = ShadowDialog.getLatestDialog();
            // A dialog counts only if it is of the asked type, is not the one passed in and is
            // showing. For example, with before set to the old preview, a stale preview is
            // skipped.
            if (type.isInstance(d) && d != before && d.isShowing()) {
                return d;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
