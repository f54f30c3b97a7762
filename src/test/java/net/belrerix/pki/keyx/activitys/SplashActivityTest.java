/*
 * Drives the splash screen's first-start agreement through Robolectric in one test: a start where
 * the user declines, a start where they agree, and a later start that skips the dialog. Acceptance
 * carries over between activity instances within the test, while a decline does not, so the order
 * of the three starts matters.
 */
package net.belrerix.pki.keyx.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.BelrerixApplication;
import net.belrerix.pki.keyx.dialog.AgreementDialog;
import net.belrerix.pki.keyx.fragments.HomeFragment;
import net.belrerix.stubs.natives.NativeState;
import net.belrerix.stubs.token.SoftTokens;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Runs after each test and resets the native and soft-token stubs the app runs against.
     */
    @After
    public void tearDown() {
        NativeState.reset();
        SoftTokens.reset();
    }

    @Test
    public void declinedTheAppClosesAcceptedOnceTheSplashOpensTheMainScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BelrerixApplication);

        // declined: the app closes without going on, and asks again on the next start
        SplashActivity declined = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // setup() already shows the agreement dialog, so the latest dialog is that one; disagree
        // must finish the screen and start nothing.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_disagree).performClick();
        assertTrue(declined.isFinishing());
        assertNull(shadowOf(declined).getNextStartedActivity());

        // A second start shows the agreement again, which shows that the decline was not stored.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement instanceof AgreementDialog && agreement.isShowing());
        agreement.findViewById(R.id.btn_agree_and_next).performClick();
        Intent toMain = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Building MainActivity from the intent the splash sent checks that this intent opens the
        // main screen on the home fragment.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.maincontent) instanceof HomeFragment);

        // accepted once: the next start goes on to the main screen after a second, without asking
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Once the user has accepted, the dialog field stays null because no dialog is built. The
        // main screen is started only after the looper's clock moves on by one second.
        assertNull(again.agreementDialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
