package net.belrerix.testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.activitys.MainActivity;
import net.belrerix.pki.keyx.activitys.SplashActivity;

/** Drives the app from its launcher as a person does: the splash, the agreement, the screens and their dialogs. */
public final class AppSupport {
    private AppSupport() {
    }

    /** The manifest's launcher, the agreement accepted, then the main screen with its first-run dialogs cancelled. */
    public static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree_and_next).performClick();
        MainActivity main = next(splash, MainActivity.class);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog) {
                ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            }
        }
        return main;
    }

    /** Forgets the shared-file roots that FileProvider keeps for the process: each test has storage dirs of its own. */
    public static void forgetSharedFileRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Sets up the activity that from started last, which must be of the type given. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper, to which the worker threads post, until the condition holds. */
    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The newest dialog, once it is a showing one of the type given. */
    public static <T extends Dialog> T dialog(Class<T> type) {
        until(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /** Types the text into the view with that id of the newest dialog of the type given, and clicks the button with that id. */
    public static <T extends Dialog> T type(Class<T> type, int field, String text, int button) {
        T d = dialog(type);
        ((TextView) d.findViewById(field)).setText(text);
        d.findViewById(button).performClick();
        return d;
    }

    /** The texts under the view, an adapter view's items included (laid out or not), one a line. */
    public static String text(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof AdapterView) {
            Adapter a = ((AdapterView<?>) v).getAdapter();
            for (int i = 0; a != null && i < a.getCount(); i++) {
                b.append(text(a.getView(i, null, (ViewGroup) v)));
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(text(((ViewGroup) v).getChildAt(i)));
            }
        } else if (v instanceof TextView) {
            b.append(((TextView) v).getText()).append('\n');
        }
        return b.toString();
    }

    /** The first view of the type given under root (root included), or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the view and runs the main looper. */
    public static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
