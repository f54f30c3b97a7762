package net.belrerix.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import belrerix.secure.service.AuthPwdBackupService;

import java.util.concurrent.locks.LockSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import net.belrerix.stubs.keystore.AndroidKeyStoreStandIn;

/** The PIN-backup service (AuthPwdBackupService) run for an activity as the system would, behind the lock screen. */
public final class PinBackupSupport {
    private PinBackupSupport() {
    }

    /** A secure lock screen, the AndroidKeyStore stand-in and the "android_id" the backup module reads. */
    public static void secureDevice() {
        AndroidKeyStoreStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5c1f0a7e9b3d2a41");
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(app.getUserId(), true);
    }

    /**
     * Runs the operation, which ends by asking the activity for a backup operation; the service the
     * launcher starts is created and bound, the lock-screen prompt answered with result, and the
     * service released once the activity lets it go.
     */
    public static void run(Activity activity, Runnable operation, int result) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<AuthPwdBackupService> service = Robolectric.buildService(AuthPwdBackupService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AuthPwdBackupService.class),
                new ComponentName(app, AuthPwdBackupService.class), service.get().onBind(null));
        shadowOf(app).clearStartedServices();
        operation.run();
        // one task at a time: the service must get its start command before the bind reaches the activity
        for (int i = 0; i < 3000 && shadowOf(app).peekNextStartedService() == null; i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                LockSupport.parkNanos(5000000L);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        AppSupport.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, result, null);
        AppSupport.until(() -> shadowOf(app).getBoundServiceConnections().isEmpty());
        shadowOf(app).clearStartedServices();
        service.destroy();
    }
}
