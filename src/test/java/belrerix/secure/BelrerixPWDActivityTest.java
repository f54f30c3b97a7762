/*
 * Runs each backup, restore and delete through run. run registers the service binder, lets the
 * activity start and bind the service, and delivers the start command. It then plays the user's
 * answer and waits until the activity unbinds. Host turns every callback into a string, so one
 * assertion checks both the outcome and the message. setUp builds the activity both tests share,
 * and tearDown closes it and resets NativeState so that no backup carries over between tests.
 */
package belrerix.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import belrerix.secure.service.AuthPwdBackupService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import net.belrerix.stubs.keystore.AndroidKeyStoreStandIn;
import net.belrerix.stubs.natives.NativeState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** PIN backup, restore and delete through BelrerixPWDActivity, its local authentication and AuthPwdBackupService. */
@RunWith(RobolectricTestRunner.class)
public class BelrerixPWDActivityTest {

    /** The least a subclass does: it records what the base class reports. */
    public static class Host extends BelrerixPWDActivity {
        /**
         * There is one entry per callback, and null messages print as "null". A successful export
         * of 12345678 therefore reads "export true null 12345678".
         */
        final List<String> results = new ArrayList<String>();

        @Override
        protected void onBackupDone(boolean result, String errorMessage) {
            results.add("backup " + result + " " + errorMessage);
        }

        @Override
        protected void onExportPwdDone(boolean result, String errorMessage, String pwd) {
            results.add("export " + result + " " + errorMessage + " " + pwd);
        }

        @Override
        protected void onRemoveBackupDone(boolean result, String errorMessage) {
            results.add("remove " + result + " " + errorMessage);
        }

        @Override
        protected void onErrorOccurs(String errorMessage) {
            results.add("error " + errorMessage);
        }
    }

    private Application app;
    private ActivityController<Host> controller;
    private Host activity;

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        app = RuntimeEnvironment.getApplication();
        // a device answers Settings.System "android_id" with the Settings.Secure value; Robolectric keeps them apart
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5c1f0a7e9b3d2a41");
        // The keyguard and device are marked secure, both in general and for this user, so
        // checkBackupOperationAvailable reports true.
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(app.getUserId(), true);
        controller = Robolectric.buildActivity(Host.class).setup();
        activity = controller.get();
        activity.setLabel("SN0001");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        NativeState.reset();
    }

    /**
     * Runs one operation the way the system would: the service the launcher starts is created and
     * bound, the user answers, and the launcher releases the service. Returns what the activity
     * reported.
     */
    private String run(Runnable operation, Runnable userAnswer) {
        // The service is created but not started. Its binder is registered before the operation
        // runs, because the activity binds during the operation.
        ServiceController<AuthPwdBackupService> service = Robolectric.buildService(AuthPwdBackupService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AuthPwdBackupService.class),
                new ComponentName(app, AuthPwdBackupService.class), service.get().onBind(null));
        operation.run();
        // Delivers the intent that the operation started, with flags 0 and start id 1.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // Lets the main looper show the credential screen or the fingerprint dialog before the
        // answer arrives.
        shadowOf(Looper.getMainLooper()).idle();
        userAnswer.run();
        // The activity unbinds once it has reported, so an empty list marks the end of the
        // operation.
        waitUntil(() -> shadowOf(app).getBoundServiceConnections().isEmpty());
        // Cleared so that the next run's getNextStartedService returns that run's own intent.
        shadowOf(app).clearStartedServices();
        service.destroy();
        // Each operation must report exactly once.
        assertEquals(1, activity.results.size());
        return activity.results.remove(0);
    }

    private static void waitUntil(BooleanSupplier condition) {
        // Runs at most 1000 rounds of 10 ms, about 10 seconds, idling the main looper each round
        // so that work posted from other threads runs. The assertion fails on timeout.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            LockSupport.parkNanos(10000000L); // the service and the fingerprint timer run on threads of their own
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Runnable credential(int result) {
        // Answers the credential screen the operation launched, using the given result code.
        return () -> shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, result, null);
    }

    /** The fingerprint dialog, once the sensor listens (FingerprintKeyStoreManager starts it on a timer). */
    private Dialog fingerprintDialog() {
        Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        TextView message = dialog.findViewById(R.id.txt_fpDest);
        // Waiting for this text makes the test answer only after the sensor is listening.
        waitUntil(() -> "请把手指放到指纹按板上".equals(message.getText().toString()));
        return dialog;
    }

    @Test
    public void lockScreenCredentialBacksUpRestoresAndDeletesThePin() throws Exception {
        assertTrue(activity.checkBackupOperationAvailable());
        assertFalse(activity.backupExist());
        // A cancelled credential reports an error and stores nothing.
        assertEquals("error 验证失败", run(() -> activity.backupPwd("12345678"), credential(Activity.RESULT_CANCELED)));
        assertFalse(activity.backupExist());

        assertEquals("backup true null", run(() -> activity.backupPwd("12345678"), credential(Activity.RESULT_OK)));
        assertTrue(activity.backupExist());
        assertEquals("export true null 12345678", run(() -> activity.exportPwd(), credential(Activity.RESULT_OK)));
        assertEquals("remove true null", run(() -> activity.removeBackupByLabel(), credential(Activity.RESULT_OK)));
        assertFalse(activity.backupExist());
        // After removal, export reports NOT_EXIST and a null PIN.
        assertEquals("export false NOT_EXIST null", run(() -> activity.exportPwd(), credential(Activity.RESULT_OK)));
    }

    @Test
    public void fingerprintBacksUpAndRestoresThePinAndCancelRefuses() throws Exception {
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        // Hardware is present and one fingerprint is enrolled, so the operations go through the
        // fingerprint dialog.
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        Runnable finger = () -> {
            fingerprintDialog();
            fingerprints.authenticationSucceeds();
        };
        // Pressing cancel in the dialog reports the same error for both backup and export.
        Runnable cancel = () -> fingerprintDialog().findViewById(R.id.tv_fpauth_cancle).performClick();

        assertEquals("error 用户取消", run(() -> activity.backupPwd("123456"), cancel));
        assertFalse(activity.backupExist());
        assertEquals("backup true null", run(() -> activity.backupPwd("123456"), finger));
        assertEquals("error 用户取消", run(() -> activity.exportPwd(), cancel));
        assertEquals("export true null 123456", run(() -> activity.exportPwd(), finger));
    }
}
