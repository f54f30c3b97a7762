package net.belrerix.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

import net.belrerix.pki.CertStore;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.pki.crypto.android.api.DeviceManager2;
import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.pki.crypto.android.api.ProviderFactory;
import net.belrerix.pki.keyx.BelrerixApplication;

/** Starts the crypto provider as BelrerixApplication.onCreate does, and runs provider calls off the main thread. */
public final class ProviderSupport {
    public static final String PIN = "12345678";
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

    private ProviderSupport() {
    }

    /**
     * The application's start-up device refresh (on its executor) over: until then a refresh of its own may free the
     * devices a test holds.
     */
    public static void appStarted() throws Exception {
        final ExecutorService executor = ReflectionHelpers.getField(BelrerixApplication.getInstance(), "executor");
        offMain(() -> executor.submit(() -> null).get(2, TimeUnit.MINUTES));
    }

    /** createProvider(2), attachContext(application), then refreshDevices() on a background thread. */
    public static Provider start() throws Exception {
        appStarted();
        Application app = RuntimeEnvironment.getApplication();
        final Provider provider = ProviderFactory.createProvider(2);
        provider.attachContext(app);
        offMain(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                provider.refreshDevices();
                return null;
            }
        });
        return provider;
    }

    /** Runs the main looper (its clock too) until done holds; fails after about 20 s. */
    public static void until(String what, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Runs the call on a background thread while the main looper keeps running (dialogs are posted there). */
    public static <T> T offMain(Callable<T> call) throws Exception {
        Future<T> f = BACKGROUND.submit(call);
        while (!f.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        try {
            return f.get(0, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** Starts the call in the background and returns once it shows a dialog on the main looper. */
    public static <T> Future<T> untilDialog(Callable<T> call) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        Future<T> f = BACKGROUND.submit(call);
        for (int i = 0; i < 2000 && !f.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d != before && d.isShowing()) {
                return f;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no dialog shown");
    }

    /** The file device (type 52), created through the device manager as the self-service page does (after the start's refresh). */
    public static Device2 fileDevice(Provider provider) throws Exception {
        appStarted();
        DeviceManager2 dm = provider.getDeviceManager();
        dm.createDevice(52, PIN);
        dm.refreshDevices();
        for (Device2 d : dm.getDevices()) {
            if (d.getDeviceIndex() == 52) {
                return d;
            }
        }
        throw new AssertionError("no file device");
    }

    /** Imports a PKCS#12 into the device as the Setting screen does: each certificate with its key, under its usage. */
    public static Certificate importPfx(Device2 device, KeyPair kp, X509Certificate x, int usage) throws Exception {
        CertStore pfx = CertStore.loadPfx(TestPki.pfx("key", kp.getPrivate(), x, "pfx-pwd"), "pfx-pwd");
        Certificate c = pfx.getCertificate(0);
        device.importKeyPair(PIN, usage, "k" + x.getSerialNumber(), c, c.getKeyPair(0, usage, "pfx-pwd").export());
        return c;
    }
}
