/*
 * Tests the phone acting as a key for a simulated PC (MobileKeyPc). The PC's link is resolved
 * through the manifest to MobileKeyActivity, and the PC then sends named functions as JSON and
 * reads status and params from the answers. PC calls run on a single background thread while the
 * test thread drives the main looper and types the PIN into any password dialog the phone shows.
 * tearDown closes the PC link and resets the shadowed communication, the provider registry,
 * NativeState and the soft tokens.
 */
package net.belrerix.pki.keyx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.belrerix.pki.CertStore;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.Signature;
import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.pki.keyx.activitys.MobileKeyActivity;
import net.belrerix.pki.keyx.bean.mobilekey.MobileGetCertsReqModel;
import net.belrerix.pki.keyx.dialog.PasswordDialog;
import net.belrerix.stubs.mobilekey.MobileKeyPc;
import net.belrerix.stubs.mobilekey.ShadowBelrerixMobileKeyMobileComm;
import net.belrerix.stubs.natives.NativeState;
import net.belrerix.stubs.token.SoftTokens;
import net.belrerix.testsupport.ProviderSupport;
import net.belrerix.testsupport.RegistrySupport;
import net.belrerix.testsupport.TestPki;

/** The phone as a PC's key: a mobilekey:// link opens MobileKeyActivity, which answers the PC's functions on the phone's devices. */
@RunWith(RobolectricTestRunner.class)
public class MobileKeyTest {
    /**
     * Used both as the device PIN when importing keys and as the answer typed into PIN dialogs.
     */
    static final String PIN = "12345678";
    /**
     * Static and single-threaded, so PC calls run one at a time and off the main thread; this lets
     * the test thread keep the main looper moving while a call waits on the phone.
     */
    private static final ExecutorService PC_THREAD = Executors.newSingleThreadExecutor();
    private Provider provider;
    private MobileKeyPc pc;

    @After
    public void tearDown() throws Exception {
        pc.close();
        ShadowBelrerixMobileKeyMobileComm.reset();
        RegistrySupport.stop(provider);
        NativeState.reset();
        SoftTokens.reset();
    }

    /** Opens the link as Android does for a scanned mobilekey:// code. */
    private Activity open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Checks that the link resolves to MobileKeyActivity before building it; setup() then
        // takes the activity through create, start and resume.
        assertEquals(MobileKeyActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        return Robolectric.buildActivity(MobileKeyActivity.class, view).setup().get();
    }

    /** Runs the PC's call; a PIN dialog the phone shows meanwhile is answered as the user would. */
    private <T> T pc(Callable<T> call) throws Exception {
        // The loop has no time limit and ends only when the call finishes. Each pass runs pending
        // main-thread work, then answers a showing PasswordDialog whose OK button is enabled.
        // f.get rethrows a failure of the call wrapped in an ExecutionException.
        Future<T> f = PC_THREAD.submit(call);
        while (!f.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            View ok = d == null ? null : d.findViewById(belrerix.secure.R.id.input_dialog_ok);
            // The instanceof check comes first, so ok is only used when d is a PasswordDialog.
            if (d instanceof PasswordDialog && d.isShowing() && ok.isEnabled()) {
                ((EditText) d.findViewById(belrerix.secure.R.id.input_dialog_password)).setText(PIN);
                ok.performClick();
            }
            Thread.sleep(5);
        }
        return f.get();
    }

    /** Imports a PKCS#12 made now into the device under usage (2 sign, 1 encryption), as the Setting screen does. */
    static X509Certificate importPfx(Device2 device, String cn, int keyUsage, int usage) throws Exception {
        KeyPair kp = TestPki.keys("RSA");
        X509Certificate x = TestPki.cert(cn, kp, keyUsage, "SHA256withRSA");
        Certificate c = CertStore.loadPfx(TestPki.pfx("key", kp.getPrivate(), x, "pfx-pwd"), "pfx-pwd").getCertificate(0);
        // The key pair gets the label "k" plus the certificate serial, and its private part is
        // exported with the PKCS#12 password.
        device.importKeyPair(PIN, usage, "k" + x.getSerialNumber(), c, c.getKeyPair(0, usage, "pfx-pwd").export());
        return x;
    }

    /** The label of the EnumDevices key pair of the given type (2 sign, 1 encryption). */
    static String keyPair(JSONObject device, int type) {
        // Returns the first key pair of the type; if none matches, the AssertionError carries the
        // device JSON.
        for (Object k : device.getJSONArray("keypairs")) {
            if (((JSONObject) k).getIntValue("type") == type) {
                return ((JSONObject) k).getString("label");
            }
        }
        throw new AssertionError(device.toString());
    }

    /**
     * Starts from MobileKeyPc.key(52, sn, null) and adds key/value pairs. For example, params(sn,
     * "pwd", PIN) adds a "pwd" entry. kv must have an even length with String keys, or the loop
     * throws.
     */
    static JSONObject params(String sn, Object... kv) {
        JSONObject p = MobileKeyPc.key(52, sn, null);
        for (int i = 0; i < kv.length; i += 2) {
            p.put((String) kv[i], kv[i + 1]);
        }
        return p;
    }

    @Test
    public void theLinkedPcUsesTheFileDeviceThroughThePhone() throws Exception {
        // Kept in a field so tearDown can stop it.
        provider = BelrerixApplication.getInstance().getCryptoService();
        Device2 file = ProviderSupport.fileDevice(provider);
        X509Certificate signCert = importPfx(file, "CN=Mobile Key Signer", TestPki.SIGN_USAGE, 2);
        importPfx(file, "CN=Mobile Key Decrypter", TestPki.ENC_USAGE, 1);
        pc = new MobileKeyPc("PC-01", "Windows 10");
        open(pc.link());

        JSONObject device = null;
        // Keeps the last device of type 52 from the EnumDevices answer.
        for (Object d : pc(() -> pc.call("EnumDevices", null)).getJSONObject("params").getJSONArray("devices")) {
            device = ((JSONObject) d).getIntValue("type") == 52 ? (JSONObject) d : device;
        }
        final String sn = device.getString("sn");
        final String sign = keyPair(device, 2);
        final String enc = keyPair(device, 1);
        assertArrayEquals(signCert.getEncoded(), pc(() -> pc.getCerts(52, sn, sign)).get(0).getEncoded());
        // The encryption label is fetched too, and only needs to succeed.
        pc(() -> pc.getCerts(52, sn, enc));

        // VerifyPwd: a wrong PIN is refused, the right one restores the retry count
        assertEquals(-5, pc(() -> pc.call("VerifyPwd", params(sn, "pwd", "00000000"))).getIntValue("status"));
        JSONObject right = pc(() -> pc.call("VerifyPwd", params(sn, "pwd", PIN)));
        assertEquals(1, right.getIntValue("status"));
        assertEquals(10, right.getJSONObject("params").getIntValue("retrynum"));

        // the user enters the PIN once on the phone; the PC checks the signature with the certificate it got
        assertTrue(pc(() -> pc.keyPairSign(52, sn, sign, Signature.SHA256WITHRSA, "SHA256withRSA", "to be signed".getBytes())));
        byte[] secret = "a session key".getBytes();
        assertArrayEquals(secret, pc(() -> pc.keyPairDecrypt(52, sn, enc, net.belrerix.pki.KeyPair.RSA_PKCS1_V1_5_ENC, secret)));

        // Creates data object 3 with length 16, writes 5 bytes as hex at offset 0, and reads the
        // same 5 bytes back.
        assertEquals(1, pc(() -> pc.call("CreateData", params(sn, "dataid", 3, "mode", "", "length", 16))).getIntValue("status"));
        assertEquals(1, pc(() -> pc.call("WriteData", params(sn, "dataid", 3, "offset", 0, "data", "0102030405"))).getIntValue("status"));
        JSONObject read = pc(() -> pc.call("ReadData", params(sn, "dataid", 3, "offset", 0, "length", 5)));
        assertEquals("0102030405", read.getJSONObject("params").getString("data"));
    }

    @Test
    public void theGetCertsRequestHoldsItsFunctionAndNoAnswerFields() throws Exception {
        pc = new MobileKeyPc("PC-01", "Windows 10");
        String json = "{\"function\":\"GetCerts\",\"params\":{\"keylabel\":\"k1\",\"sn\":\"SN-1\",\"type\":52}}";
        // Exact string equality also fixes the key order the model serialises and shows it adds no
        // fields of its own.
        assertEquals(json, JSON.toJSONString(JSON.parseObject(json, MobileGetCertsReqModel.class)));
    }

    @Test
    public void aLinkFromAnEarlierSessionIsRefusedAndTheScreenCloses() throws Exception {
        pc = new MobileKeyPc("PC-01", "Windows 10");
        // A "0" put in front of the sid makes it differ from the PC's current session, so the
        // screen must refuse it.
        Activity screen = open(pc.link().replace("\"sid\":\"", "\"sid\":\"0"));
        ProviderSupport.until("the screen to close", screen::isFinishing);
        assertEquals("二维码已过期,请重新获取二维码", ShadowToast.getTextOfLatestToast());
    }
}
