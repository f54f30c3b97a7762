/*
 * Drives fingerprint binding and login by handing MainActivity's home fragment a scanned code, as
 * the scanner would return it, and reading the alert the flow ends in. setUp provides a secure
 * keyguard and fingerprint hardware with nothing enrolled, and starts LocalFingerprintServer. scan
 * builds each code around that server and one of its challenges. Operation 1 binds the device and
 * registers its key with the server, and operation 2 logs in and is counted by the server.
 */
package net.belrerix.netcafingerprintauth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.security.KeyStore;
import java.util.concurrent.locks.LockSupport;

import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.activitys.MainActivity;
import net.belrerix.stubs.keystore.AndroidKeyStoreStandIn;
import net.belrerix.stubs.natives.NativeState;
import net.belrerix.stubs.server.LocalFingerprintServer;
import net.belrerix.stubs.token.SoftTokens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

/** Fingerprint registration and login from a scanned netcack code (the home tab hands it to MainActivity), against the local fingerprint server. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintQrTest {

    private LocalFingerprintServer server;
    private ShadowFingerprintManager fingerprints;
    private Fragment home;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        server = new LocalFingerprintServer();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        fingerprints = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        // No fingerprints are enrolled yet, and the first scan relies on that.
        fingerprints.setIsHardwareDetected(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home tab is the fragment inside R.id.maincontent.
        home = main.getSupportFragmentManager().findFragmentById(R.id.maincontent);
    }

    @After
    public void tearDown() {
        server.close();
        NativeState.reset();
        SoftTokens.reset();
    }

    /** The home tab gets the scan's result; the finger (if asked) succeeds or fails; returns the alert MainActivity shows. */
    private String scan(int o, String n, Boolean finger) {
        // Kept so that the loop can tell a new alert from the earlier one by identity.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        String qr = "netcack://{\"a\":4,\"n\":\"" + n + "\",\"o\":" + o + ",\"u\":\"" + server.url() + "\"}";
        // Request code 3 and the qrcode_result extra match what the home tab reads from the
        // scanner.
        home.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("qrcode_result", qr));
        shadowOf(Looper.getMainLooper()).idle();
        // The identity comparison works because the literals true and false autobox to
        // Boolean.TRUE and Boolean.FALSE. A null argument skips the finger entirely.
        if (finger == Boolean.TRUE) {
            fingerprints.authenticationSucceeds();
        } else if (finger == Boolean.FALSE) {
            fingerprints.authenticationFails();
        }
        // Runs at most 1000 rounds of 10 ms. On timeout, the earlier alert's message is returned
        // and the assertion fails.
        for (int i = 0; i < 1000 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) {
            LockSupport.parkNanos(10000000L); // the request runs on a thread of its own
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void registersThenLogsInWithTheFingerprintKey() throws Exception {
        assertEquals("当前设备没有录入指纹信息", scan(1, server.challenge(), null));
        fingerprints.setDefaultFingerprints(1);
        // a code with nothing after the scheme is not supported, and no flow starts
        home.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("qrcode_result", "netcack://"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("不支持的二维码", ShadowToast.getTextOfLatestToast());
        // A login attempted before any binding is refused.
        assertEquals("该手机未绑定，请使用绑定手机扫描或重绑手机", scan(2, server.challenge(), null));

        assertEquals("绑定手机成功", scan(1, server.challenge(), true));
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The server holds the public key of the fingerprint key stored in AndroidKeyStore.
        assertEquals(keyStore.getCertificate("belrerix_fingerprint_key").getPublicKey(), server.registeredKey());

        assertEquals("登录成功", scan(2, server.challenge(), true));
        assertEquals(1, server.logins());
        assertEquals("指纹认证失败", scan(2, server.challenge(), false));
        String used = server.challenge();
        // This challenge is used once here and then again below.
        assertEquals("登录成功", scan(2, used, true));
        // the server's refusal is shown as the flow's message
        assertEquals("unknown challenge", scan(2, used, true));
        // Only the two successful logins count; the failed finger and the refused reuse add none.
        assertEquals(2, server.logins());
    }
}
