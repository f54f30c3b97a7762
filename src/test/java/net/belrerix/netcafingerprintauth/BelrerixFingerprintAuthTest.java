package net.belrerix.netcafingerprintauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import net.belrerix.stubs.keystore.AndroidKeyStoreStandIn;
import net.belrerix.stubs.server.LocalFingerprintServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** Fingerprint registration and login from a netcack QR code, against the local fingerprint server. */
@RunWith(RobolectricTestRunner.class)
public class BelrerixFingerprintAuthTest {

    /** A host that records what the fingerprint flow reports. */
    public static class Host extends AppCompatActivity implements AuthCallback {
        final List<String> results = new ArrayList<String>();

        public void onCheckFingerprintSupport(boolean isSupport, String msg) {
            results.add("support " + isSupport + " " + msg);
        }

        public void onFingerprintAuthStart(String msg) {
            results.add("start " + msg);
        }

        public void onFingerprintAuthSuccess(String result) {
            results.add("success " + result);
        }

        public void onFingerprintAuthFail(int failType, String result) {
            results.add("fail " + result);
        }
    }

    private LocalFingerprintServer server;
    private ShadowFingerprintManager fingerprints;
    private Host host;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        server = new LocalFingerprintServer();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        fingerprints = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Hands a scanned code's JSON on, lets the finger (if asked) succeed or fail, and returns the one result. */
    private String scan(int o, String n, Boolean finger) {
        String qr = "{\"a\":4,\"n\":\"" + n + "\",\"o\":" + o + ",\"u\":\"" + server.url() + "\"}";
        BelrerixFingerprintAuth auth = BelrerixFingerprintAuth.newInstance(host);
        assertTrue(auth.isQrCodeSupport(qr));
        auth.startFingerprintAuth(qr);
        shadowOf(Looper.getMainLooper()).idle();
        if (finger == Boolean.TRUE) {
            fingerprints.authenticationSucceeds();
        } else if (finger == Boolean.FALSE) {
            fingerprints.authenticationFails();
        }
        for (int i = 0; i < 1000 && host.results.isEmpty(); i++) {
            LockSupport.parkNanos(10000000L); // the request runs on a thread of its own
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, host.results.size());
        return host.results.remove(0);
    }

    @Test
    public void registersThenLogsInWithTheFingerprintKey() throws Exception {
        assertEquals("support false 当前设备没有录入指纹信息", scan(1, server.challenge(), null));
        fingerprints.setDefaultFingerprints(1);
        assertEquals("fail 该手机未绑定，请使用绑定手机扫描或重绑手机", scan(2, server.challenge(), null));

        assertEquals("success 绑定手机成功", scan(1, server.challenge(), true));
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertEquals(keyStore.getCertificate("belrerix_fingerprint_key").getPublicKey(), server.registeredKey());

        assertEquals("success 登录成功", scan(2, server.challenge(), true));
        assertEquals(1, server.logins());
        assertEquals("success 指纹认证失败", scan(2, server.challenge(), false));
        String used = server.challenge();
        assertEquals("success 登录成功", scan(2, used, true));
        // the server's refusal is shown as the flow's message
        assertEquals("success unknown challenge", scan(2, used, true));
        assertEquals(2, server.logins());
    }
}
