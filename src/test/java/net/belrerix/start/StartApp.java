// The start: runs the app under Robolectric as Android starts it and writes a PNG of each screen to target/screens/ (mvn -B test -Pstart).
package net.belrerix.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import net.belrerix.pki.crypto.service.R;
import net.belrerix.stubs.server.LocalUpdateServer;
import net.belrerix.testsupport.TestPki;

/**
 * The Application named by the manifest is created first (Robolectric does that), then the launcher
 * activity from the manifest's MAIN/LAUNCHER intent; the agreement is accepted, and the main screen
 * and its four tabs are shown in turn, then the update check of the Setting tab (against a local update
 * server). Where a screen comes up with a dialog, the PNG "N-name-dialog"
 * shows it, the dialog is answered (its negative button, or its only one) and "N-name" shows the
 * screen under it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private static final File SCREENS = new File("target/screens");

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the update server is a local one, offering version 1.0.1 signed by a test key
        KeyPair kp = TestPki.keys("RSA");
        LocalUpdateServer updates = new LocalUpdateServer(TestPki.cert("CN=Update Signer", kp, TestPki.SIGN_USAGE,
                "SHA256withRSA"), kp.getPrivate(), "1.0.1", new byte[] {'P', 'K'});
        app.getSharedPreferences("setting", 0).edit().putString("update_url", updates.url()).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = open(launch);
        List<Dialog> agreement = dialogs(splash);
        if (agreement.isEmpty()) {
            throw new AssertionError("the splash shows no agreement");
        }
        screen(splash, "1-splash", false);
        agreement.get(0).findViewById(R.id.btn_agree_and_next).performClick();

        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null || !splash.isFinishing()) {
            throw new AssertionError("the agreement did not lead on from the splash");
        }
        Activity main = open(next);
        screen(main, "2-main", true);
        int[] tabs = {R.id.rl_home_tab, R.id.rl_device_tab, R.id.rl_tools_tab, R.id.rl_set_tab};
        String[] names = {"3-home", "4-device", "5-tools", "6-setting"};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            screen(main, names[i], true);
        }

        // the user has let the app install packages; the update check on the Setting tab finds 1.0.1
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        main.findViewById(R.id.rl_check_update).performClick();
        for (int i = 0; i < 1000 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        screen(main, "7-update", true);
        updates.close();
    }

    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("start: " + type.getSimpleName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Writes the screen (with its dialogs, if any); then, if answer, answers them and writes the screen again. */
    private static void screen(Activity a, String name, boolean answer) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<Dialog> shown = dialogs(a);
        if (shown.isEmpty() || !answer) {
            write(a, shown, name);
            return;
        }
        write(a, shown, name + "-dialog");
        for (Dialog d : shown) {
            if (d instanceof AlertDialog) {
                View b = ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEGATIVE);
                (b.getVisibility() == View.VISIBLE ? b : ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE)).performClick();
            } else if (d instanceof android.support.v7.app.AlertDialog) {
                View b = ((android.support.v7.app.AlertDialog) d).getButton(AlertDialog.BUTTON_NEGATIVE);
                (b.getVisibility() == View.VISIBLE ? b : ((android.support.v7.app.AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE)).performClick();
            } else {
                d.cancel();
            }
        }
        screen(a, name, true);
    }

    /** The dialogs showing on the activity's window, oldest first. */
    private static List<Dialog> dialogs(Activity a) {
        List<Dialog> shown = new ArrayList<Dialog>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            if (c == a && d.isShowing()) {
                shown.add(d);
            }
        }
        return shown;
    }

    /** Draws the decor view into a bitmap, each dialog centred over a dimmed screen, and saves it as PNG. */
    private static void write(Activity a, List<Dialog> shown, String name) throws Exception {
        View decor = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog d : shown) {
            View dv = d.getWindow().getDecorView();
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            canvas.save();
            canvas.translate((bitmap.getWidth() - dv.getWidth()) / 2f, (bitmap.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        SCREENS.mkdirs();
        File png = new File(SCREENS, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: wrote " + png);
    }
}
