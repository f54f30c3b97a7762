package net.belrerix.pki.keyx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Closeable;
import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.activitys.ExternalQrcodeActivity;
import net.belrerix.pki.keyx.activitys.FileListActivity;
import net.belrerix.pki.keyx.activitys.MainActivity;
import net.belrerix.pki.keyx.activitys.QrCodeActivity;
import net.belrerix.pki.keyx.activitys.QrCodeSignActivity;
import net.belrerix.pki.keyx.activitys.WebViewActivity;
import net.belrerix.pki.keyx.fragments.ToolsFragment;
import net.belrerix.pki.keyx.prefs.SettingStore;
import net.belrerix.pki.keyx.sign.SignService;
import net.belrerix.stubs.natives.NativeState;
import net.belrerix.stubs.server.LocalQrLoginServer;
import net.belrerix.stubs.server.LocalSignedFormServer;
import net.belrerix.stubs.token.SoftTokens;
import net.belrerix.testsupport.BleKeyCrypto;
import net.belrerix.testsupport.ProviderSupport;
import net.belrerix.testsupport.QrImages;
import net.belrerix.testsupport.TestPki;

/** QR codes as the user scans them: the camera stand-in sees a QR image made here; the result goes where its scheme says. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {
    private final List<Closeable> servers = new ArrayList<>();

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // the login's spinner animates for ever: frames run only as the clock moves on
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() throws Exception {
        QrImages.camera(null);
        for (Closeable c : servers) {
            c.close();
        }
        // the app keeps one SignService (and its password cache) for its life
        java.lang.reflect.Field signService = SignService.class.getDeclaredField("instance");
        signService.setAccessible(true);
        signService.set(null, null);
        NativeState.reset();
        SoftTokens.reset();
    }

    /** Runs the main looper (its clock moving on) until done, for up to 20 s while background threads work. */
    static void until(BooleanSupplier done) throws Exception {
        long end = System.nanoTime() + 20_000_000_000L;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        } while (!done.getAsBoolean() && System.nanoTime() < end);
        assertTrue("timed out; toast " + toast() + ", dialog " + ShadowDialog.getLatestDialog(), done.getAsBoolean());
    }

    static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Waits for a password dialog, types pw and taps OK (null: taps cancel); returns the dialog. */
    static Dialog type(String pw) throws Exception {
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.input_dialog_password) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        if (pw != null) {
            ((EditText) d.findViewById(R.id.input_dialog_password)).setText(pw);
        }
        d.findViewById(pw == null ? R.id.input_dialog_cancel : R.id.input_dialog_ok).performClick();
        return d;
    }

    /** Waits for the certificate chooser (the TF card has a certificate too) and picks the user's. */
    static void pickUserCert() throws Exception {
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.select_cert_listview) != null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.select_cert_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("QR User".equals(((Certificate) list.getAdapter().getItem(i)).getSubjectCN())) {
                list.performItemClick(null, i, i);
            }
        }
    }

    /** Runs the scan screen that host started for a result, the camera seeing text, and hands its result back. */
    static void scan(Activity host, String text) throws Exception {
        QrImages.camera(text);
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(QrCodeActivity.class.getName(), request.intent.getComponent().getClassName());
        QrCodeActivity scanner = Robolectric.buildActivity(QrCodeActivity.class, request.intent).setup().get();
        until(scanner::isFinishing);
        shadowOf(host).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        until(() -> true);
    }

    /** The main screen's QR button on its home tab (or, with tools, the QR tool of its tools tab), the camera seeing text. */
    static MainActivity scanFromMain(MainActivity main, boolean tools, String text) throws Exception {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        if (tools) {
            main.findViewById(R.id.rl_tools_tab).performClick();
            until(() -> true);
            ((ToolsFragment) main.getSupportFragmentManager().findFragmentById(R.id.maincontent)).onItemClick(null, 1);
        } else {
            main.findViewById(R.id.rl_qrcode).performClick();
        }
        scan(main, text);
        return main;
    }

    /** The user's keys on the file device: a signing certificate and, when enc is given, an encryption one. */
    static void userKeys(KeyPair encKeys, X509Certificate enc) throws Exception {
        Device2 file = ProviderSupport.fileDevice(BelrerixApplication.getInstance().getCryptoService());
        KeyPair signKeys = TestPki.keys("RSA");
        ProviderSupport.importPfx(file, signKeys, TestPki.cert("CN=QR User", signKeys, TestPki.SIGN_USAGE, "SHA256withRSA"), 2);
        if (enc != null) {
            ProviderSupport.importPfx(file, encKeys, enc, 1);
        }
    }

    @Test
    public void eachSchemeTakesItsRoute() throws Exception {
        // a device config is saved and handed to the provider
        scanFromMain(null, true, "netca-cfg-67://{\"url\":\"http://127.0.0.1:1/\"}");
        assertEquals("设备信息配置成功", toast());
        assertEquals("{\"url\":\"http://127.0.0.1:1/\"}", new SettingStore(RuntimeEnvironment.getApplication()).getDeviceConfig("67"));

        // fingerprint authentication starts (the stand-in has no fingerprint hardware: the screen says so)
        Dialog before = ShadowDialog.getLatestDialog();
        scanFromMain(null, false, "netcack://{\"u\":\"x\"}");
        until(() -> ShadowDialog.getLatestDialog() != before);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // self-service opens the WebView (and is kept as the last self-service address)
        Intent web = shadowOf(scanFromMain(null, true, "netcaselfservice://order/1")).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("netcaselfservice://order/1", new SettingStore(RuntimeEnvironment.getApplication()).getLastSelfServiceUrl());

        // anything else goes to the system viewer (a signed form to its screen); text without a scheme is not supported
        Intent view = shadowOf(scanFromMain(null, false, "https://example.org/page?a=1")).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/page?a=1"), view.getData());
        scanFromMain(null, true, "just some text");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tools_qrcode_not_support), toast());
    }

    @Test
    public void anImageFileIsDecodedAndTheExternalLinkScansAndOpensTheResult() throws Exception {
        // without the camera permission the screen asks for it; refused, it says it cannot scan
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Robolectric.buildActivity(QrCodeActivity.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        until(() -> toast().equals(RuntimeEnvironment.getApplication().getString(R.string.camera_permission_fail)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // the file picker's choice: not an image, an image without a QR code, then one with it
        QrCodeActivity scanner = Robolectric.buildActivity(QrCodeActivity.class).setup().get();
        String[] files = {"/sdcard/a.webp", QrImages.png(null, ".png").getPath(), QrImages.png("二维码 QR", ".JPG").getPath()};
        int[] toasts = {R.string.qrcode_file_format_error, R.string.qrcode_spot_fail};
        for (int i = 0; i < files.length; i++) {
            scanner.findViewById(R.id.btnSelectImage).performClick();
            ShadowActivity.IntentForResult pick = shadowOf(scanner).getNextStartedActivityForResult();
            assertEquals(FileListActivity.class.getName(), pick.intent.getComponent().getClassName());
            shadowOf(scanner).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(files[i]))));
            if (i < toasts.length) {
                assertEquals(scanner.getString(toasts[i]), toast());
                assertFalse(scanner.isFinishing());
            }
        }
        assertTrue(scanner.isFinishing());
        assertEquals("二维码 QR", shadowOf(scanner).getResultIntent().getStringExtra("qrcode_result"));

        // BelrerixCertMgr://scanQRCode: scan, open the result, finish; any other link finishes at once
        ExternalQrcodeActivity external = Robolectric.buildActivity(ExternalQrcodeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("BelrerixCertMgr://scanQRCode"))).setup().get();
        scan(external, "https://example.org/ext");
        assertEquals(Uri.parse("https://example.org/ext"), shadowOf(external).getNextStartedActivity().getData());
        assertTrue(external.isFinishing());
        assertTrue(Robolectric.buildActivity(ExternalQrcodeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("BelrerixCertMgr://other"))).setup().get().isFinishing());
    }

    @Test
    public void theCameraScansAgainWhenTheScreenComesBack() throws Exception {
        // no camera image while the screen is shown first; it is left (file picker, home) and shown again
        ActivityController<QrCodeActivity> screen = Robolectric.buildActivity(QrCodeActivity.class).setup();
        until(() -> true);
        screen.pause();
        QrImages.camera("after resume");
        screen.resume();
        until(screen.get()::isFinishing);
        assertEquals("after resume", shadowOf(screen.get()).getResultIntent().getStringExtra("qrcode_result"));
    }

    @Test
    public void qrLoginIsAcceptedWithThePinAndTypeTwoDataIsDecrypted() throws Exception {
        // an RSA signing key and an SM2 encryption key
        KeyPair encKeys = TestPki.keys("sm2p256v1");
        X509Certificate enc = TestPki.cert("CN=QR User", encKeys, TestPki.ENC_USAGE, "SM3withSM2");
        userKeys(encKeys, enc);
        LocalQrLoginServer server = new LocalQrLoginServer();
        servers.add(server);

        // a wrong PIN is refused by the key; giving up sends nothing
        String refused = server.loginQr();
        MainActivity main = scanFromMain(null, true, "netcaas://" + refused);
        pickUserCert();
        Dialog pin = type("11111111");
        until(() -> ((TextView) pin.findViewById(R.id.input_dialog_remain_times)).getText().length() > 0);
        assertTrue(pin.isShowing());
        type(null);
        until(() -> toast().startsWith("签名失败"));
        assertFalse(server.signed(refused));

        String login = server.loginQr();
        scanFromMain(main, true, "netcaas://" + login);
        pickUserCert();
        type(ProviderSupport.PIN);
        until(() -> toast().startsWith("登录成功"));
        assertTrue(server.signed(login));

        String decrypt = server.decryptQr(enc);
        scanFromMain(main, true, "netcaas://" + decrypt);
        pickUserCert();
        until(() -> toast().equals("plain text accepted"));
        assertTrue(server.decrypted(decrypt));
    }

    @Test
    public void decryptBeforeAnySignAsksThePinOfTheEncryptionKey() throws Exception {
        KeyPair encKeys = TestPki.keys("RSA");
        X509Certificate enc = TestPki.cert("CN=QR User", encKeys, TestPki.ENC_USAGE, "SHA256withRSA");
        userKeys(encKeys, enc);
        String data = java.util.Base64.getEncoder().encodeToString(BleKeyCrypto.encrypt(enc.getEncoded(), "secret".getBytes("UTF-8")));
        String cert = java.util.Base64.getEncoder().encodeToString(enc.getEncoded());
        SignService service = SignService.getInstance(Robolectric.buildActivity(MainActivity.class).setup().get());
        String[] plain = new String[1];
        // the login SDK calls decrypt off the main thread
        new Thread(() -> service.decrypt(data, cert, "", (code, msg, text) -> plain[0] = text)).start();
        type(ProviderSupport.PIN);
        until(() -> plain[0] != null);
        assertEquals("secret", new String(java.util.Base64.getDecoder().decode(plain[0]), "UTF-8"));
    }

    @Test
    public void aSignedFormIsLoadedWithItsCheckPasswordAndSigned() throws Exception {
        userKeys(null, null);
        LocalSignedFormServer server = new LocalSignedFormServer("合同 #1: 100 元", "6666");
        servers.add(server);

        // the scanned code opens the form screen
        Intent open = shadowOf(scanFromMain(null, true, server.qr())).getNextStartedActivity();
        assertEquals(QrCodeSignActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(open, 0).activityInfo.name);
        QrCodeSignActivity form = Robolectric.buildActivity(QrCodeSignActivity.class, open).setup().get();

        // a wrong check password: the form does not load; scanned again, the right one loads it
        type("0000");
        until(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.input_dialog_password) == null);
        form.findViewById(R.id.btn_rescan).performClick();
        scan(form, server.qr());
        type("6666");
        TextView data = form.findViewById(R.id.tv_sign_data);
        until(() -> data.getText().toString().equals("合同 #1: 100 元"));

        form.findViewById(R.id.btn_sign_login).performClick();
        pickUserCert();
        type(ProviderSupport.PIN);
        until(() -> server.signer() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.input_dialog_password) == null);
        assertEquals("CN=QR User", server.signer());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(form::isFinishing);
    }
}
