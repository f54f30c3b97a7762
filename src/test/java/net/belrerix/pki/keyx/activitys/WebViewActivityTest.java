/*
 * Runs the self-service portal's page inside WebViewActivity and calls the belrerixSelfService
 * bridge object the way the page's script would. openPortal loads a LocalPortal page and fetches
 * the bridge from the WebView shadow before each test, and tearDown closes the portal and resets
 * the stubs. Calls that show a PIN dialog go through withPin, which runs them on a pool thread
 * while the test thread pumps the main looper and fills in the dialog. Calls that answer
 * asynchronously are read back from the last loadUrl through callback(). Results that the bridge
 * waits for from a started activity are fed back through returnResult.
 */
package net.belrerix.pki.keyx.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sensetime.liveness.silent.SilentLivenessActivity;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.Signature;
import net.belrerix.pki.crypto.android.api.SignOperator;
import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.crypto.service.wxapi.WXPayEntryActivity;
import net.belrerix.pki.keyx.BelrerixApplication;
import net.belrerix.pki.keyx.views.BelrerixSelfServiceJSInterface;
import net.belrerix.stubs.natives.NativeState;
import net.belrerix.stubs.server.LocalPortal;
import net.belrerix.stubs.token.SoftTokens;
import net.belrerix.testsupport.ProviderSupport;
import net.belrerix.testsupport.TestPki;

/** The self-service portal (a local page) in WebViewActivity, driving the belrerixSelfService bridge as the page's script does. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * The PIN is typed both when a device is created and whenever a key is used. The signing step
     * later in the test reuses it.
     */
    private static final String PIN = "12345678";
    /**
     * Bridge calls block while their dialog is open, so they run on pool threads and leave the
     * test thread free to run the main looper.
     */
    private static final ExecutorService JAVA_BRIDGE = Executors.newCachedThreadPool();
    /**
     * The new-PIN dialog has two fields, the password and its repetition, and both get the same
     * PIN.
     */
    private static final int[] NEW_PIN = {R.id.edt_password, R.id.edt_password_check};
    /**
     * The PIN prompt from the secure library has a single password field, and its OK button is
     * ASK_OK.
     */
    private static final int[] ASK_PIN = {belrerix.secure.R.id.input_dialog_password};
    private static final int ASK_OK = belrerix.secure.R.id.input_dialog_ok;

    private LocalPortal portal;
    private WebViewActivity activity;
    private WebView webView;
    private BelrerixSelfServiceJSInterface bridge;

    @Before
    public void openPortal() throws Exception {
        portal = new LocalPortal();
        activity = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("self_service", portal.page())).setup().get();
        webView = activity.findViewById(R.id.webview);
        assertEquals(portal.page(), shadowOf(webView).getLastLoadedUrl());
        // The bridge is the object registered under the name the page's script uses. The cast
        // fails if another type is registered under that name.
        bridge = (BelrerixSelfServiceJSInterface) shadowOf(webView).getJavascriptInterface("belrerixSelfService");
    }

    @After
    public void tearDown() {
        portal.close();
        NativeState.reset();
        SoftTokens.reset();
    }

    /** Runs a bridge call off the main thread (as the page's calls run), types the PIN into the dialog it shows, clicks. */
    private JSONObject withPin(Callable<String> call, int[] fields, int... clicks) throws Exception {
        // The result is the bridge's JSON string, and f.get() returns it once the call returns.
        Future<String> f = JAVA_BRIDGE.submit(call);
        // The last id in clicks is taken as the confirming button. The loop waits until a showing
        // dialog contains it, and gives up after about 2000 rounds of at least 5 ms each.
        int ok = clicks[clicks.length - 1];
        Dialog d = null;
        for (int i = 0; i < 2000 && (d == null || d.findViewById(ok) == null || !d.isShowing()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            d = ShadowDialog.getLatestDialog();
            Thread.sleep(5);
        }
        for (int id : fields) {
            ((EditText) d.findViewById(id)).setText(PIN);
        }
        // Clicks run in the given order. For example, createNewDeviceWithType ticks the backup
        // checkbox before OK, so the backup request is already set when OK reads it.
        for (int id : clicks) {
            d.findViewById(id).performClick();
        }
        while (!f.isDone()) { // the clock moves on too: a refused backup is reported after 100 ms
            // Each round moves the clock 20 ms, so a step posted 100 ms ahead runs after about
            // five rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        return JSON.parseObject(f.get());
    }

    /** The JSON the app handed to the page's cb through loadUrl("javascript:cb('...')"). */
    private JSONObject callback() {
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:cb('"));
        // The prefix javascript:cb(' is 15 characters long, so the JSON runs from index 15 up to
        // the next single quote. For example, javascript:cb('{"result":"x"}') yields
        // {"result":"x"}. The JSON must therefore contain no single quote.
        return JSON.parseObject(url.substring(15, url.indexOf('\'', 15)));
    }

    /** Hands the result of the activity the bridge started back to the portal's screen. */
    private void returnResult(int resultCode, Intent data) {
        // This takes and removes the oldest pending start-for-result, so each call answers the
        // request that the bridge made earliest.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }

    @Test
    public void portalMakesAKeyOnTheFileDeviceAndInstallsItsCertificate() throws Exception {
        // Status 0 is the bridge's success value for these calls.
        assertEquals(0, JSON.parseObject(bridge.getClientVersion()).getIntValue("status"));
        // the page creates the file device: a new PIN, asked twice; the backup it asks for is not available here
        JSONObject created = withPin(() -> bridge.createNewDeviceWithType(52), NEW_PIN, R.id.cb_is_backup_pwd, R.id.btn_ok);
        // Creation succeeds even though the backup is refused; the refusal arrives only as the
        // toast checked next.
        assertEquals(0, created.getIntValue("status"));
        assertEquals("备份不可用，请检查手机权限和锁屏密码是否设置！", ShadowToast.getTextOfLatestToast());
        JSONObject devices = JSON.parseObject(ProviderSupport.offMain(() -> bridge.getDeviceInfoArray(new int[] {52})));
        // Only type 52 was asked for, so the first entry is the file device. Its sn identifies the
        // device in every later call.
        JSONObject file = devices.getJSONArray("devices").getJSONObject(0);
        assertEquals("52", file.getString("type"));
        String sn = file.getString("sn");

        // The arguments are the device sn, the type as a string, the subject DN and a key size of
        // 2048 bits; the test does not use the last argument.
        JSONObject p10 = withPin(() -> bridge.genP10(sn, "52", "CN=Self Service,C=CN", 2048, 2), ASK_PIN, ASK_OK);
        assertEquals(p10.toJSONString(), 0, p10.getIntValue("status"));
        assertEquals(BelrerixSelfServiceJSInterface.BELRERIX_PKI_ALGORITHM_AES_CBC, p10.getIntValue("symmAlgo"));
        JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(Base64.decode(p10.getString("p10"), 0));
        // The CSR's signature checks out against the public key it carries, which proves that the
        // device signed it with the new private key.
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
        assertEquals(new X500Name("CN=Self Service,C=CN"), csr.getSubject());

        // the CA issues a certificate for the P10; the portal installs it (the PIN is remembered from genP10)
        KeyPair caKeys = TestPki.keys("RSA");
        X509Certificate ca = TestPki.ca("CN=Portal CA", caKeys, null, null, "SHA256withRSA");
        X509Certificate issued = TestPki.cert("CN=Self Service,C=CN", csr.getPublicKey(), ca, caKeys.getPrivate(),
                TestPki.SIGN_USAGE, ca.getNotBefore(), 30, "SHA256withRSA");
        String b64 = Base64.encodeToString(issued.getEncoded(), Base64.NO_WRAP);
        // installCert is called without withPin because no dialog is expected here: the PIN from
        // genP10 is still held.
        JSONObject installed = JSON.parseObject(ProviderSupport.offMain(() -> bridge.installCert(sn, "52", 0, b64, "", "")));
        assertEquals(installed.toJSONString(), 0, installed.getIntValue("status"));
        JSONObject keyPairs = JSON.parseObject(bridge.queryKeyPairWithoutCert("52#" + sn));
        // Two hashes are listed: the key made when the device was created and the key made for the
        // P10. The portal's key counts as well, even now that it has a certificate.
        assertEquals(2, keyPairs.getJSONArray("publicKeyInfoSha256s").size()); // with the one made on creation

        // the installed certificate signs with the key the P10 was made for
        SignOperator signer = BelrerixApplication.getInstance().getCryptoService().getSignOperator();
        byte[] data = "signed with the portal's certificate".getBytes("UTF-8");
        byte[] sig = ProviderSupport.offMain(() -> {
            // The sign operator picks the key through the issued certificate. The signature is
            // then checked with the JCA against that certificate's public key, so it verifies only
            // if the device used the P10's key.
            signer.setCertificate(Signature.SHA256WITHRSA, new Certificate(issued.getEncoded()), PIN);
            signer.update(data, 0, data.length);
            return signer.getSignature();
        });
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withRSA");
        verifier.initVerify(issued.getPublicKey());
        verifier.update(data);
        assertTrue(verifier.verify(sig));

        // the page's own signInfo and delKeyPair answer "not implemented" (so written); an unknown key is not found
        assertEquals("未实现", JSON.parseObject(bridge.signInfo("52#" + sn, "52", "ZGF0YQ==")).getString("msg"));
        JSONObject del = withPin(() -> bridge.delKeyPair("52#" + sn, "52"), ASK_PIN, ASK_OK);
        assertEquals("未实现", del.getString("msg"));
        // An sn that matches no device gets the not-found message before any PIN is asked for, so
        // no dialog is handled here.
        assertEquals("没有找到相关的Key", JSON.parseObject(bridge.genP10("nothing", "52", "CN=x", 2048, 2)).getString("msg"));
        // A 1024-bit request is refused with this exact message, including its leading space.
        assertEquals(" 设备不支持1024位的密钥", JSON.parseObject(bridge.genP10(sn, "52", "CN=x", 1024, 2)).getString("msg"));
        // Passing the certificate in two of the argument positions is rejected as a parameter
        // error, while the same certificate with empty extras installs.
        assertEquals("参数错误", JSON.parseObject(bridge.installCert(sn, "52", 0, b64, b64, "")).getString("msg"));
    }

    @Test
    public void scanPayAndLivenessAnswerThroughTheCallback() throws Exception {
        // The scan starts an activity for result. Its qrcode_result extra comes back to the page's
        // cb as the result field.
        bridge.scanQRCode("cb");
        returnResult(android.app.Activity.RESULT_OK, new Intent().putExtra("qrcode_result", "https://portal/qr"));
        assertEquals("https://portal/qr", callback().getString("result"));

        // no WeChat here: the pay screen answers "not installed", which the page gets as an unpaid result
        bridge.callWxAppPay("{\"appid\":\"wx1\",\"prepayid\":\"p1\",\"sign\":\"s\"}", "cb");
        // peek leaves the request pending, so returnResult below can still take it.
        IntentForResult pay = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(WXPayEntryActivity.class.getName(), pay.intent.getComponent().getClassName());
        // Without WeChat installed, the pay screen sets a result code and intent that say so.
        // These are passed back unchanged as the pay request's result.
        WXPayEntryActivity payScreen = Robolectric.buildActivity(WXPayEntryActivity.class, pay.intent).setup().get();
        returnResult(shadowOf(payScreen).getResultCode(), shadowOf(payScreen).getResultIntent());
        assertEquals(1, callback().getIntValue("status"));
        // callback() reads the same last URL again, so both checks apply to one callback.
        assertEquals("未安装微信或微信版本不支持支付", callback().getString("msg"));

        // liveness: refused permissions report an error; granted, the liveness screen is cancelled
        bridge.getLiveDetectPicture("cb");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining the permission dialog posts the error callback to the main looper, and idle()
        // runs it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请授予相机和存储读写权限", callback().getString("msg"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        bridge.getLiveDetectPicture("cb");
        IntentForResult live = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(SilentLivenessActivity.class.getName(), live.intent.getComponent().getClassName());
        // With the permissions granted, the liveness screen opens. Built and set up without a
        // detection run, it returns a result that the bridge reports as cancelled with status 1.
        SilentLivenessActivity liveness = Robolectric.buildActivity(SilentLivenessActivity.class, live.intent).setup().get();
        returnResult(shadowOf(liveness).getResultCode(), shadowOf(liveness).getResultIntent());
        JSONObject cancelled = callback();
        assertEquals(1, cancelled.getIntValue("status"));
        assertEquals("活体检测已取消", cancelled.getString("msg"));
    }

    @Test
    public void deviceListCreatesTheFileDeviceLastScanPdfPreviewAndBackNavigation() throws Exception {
        String devices = ProviderSupport.offMain(() -> bridge.getDeviceInfoArray(new int[] {52}));
        // No device was created in this test, yet the file device is listed, because listing it
        // creates it.
        assertEquals("52", JSON.parseObject(devices).getJSONArray("devices").getJSONObject(0).getString("type"));
        bridge.setLastSelfServiceScan("https://portal/last");
        assertEquals("https://portal/last", JSON.parseObject(bridge.getLatestScanResult()).getString("result"));

        bridge.previewPDF(portal.url() + "a.pdf");
        // previewPDF starts PdfPreviewActivity right away (not for a result), with the URL in
        // pdf_file_url.
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfPreviewActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals(portal.url() + "a.pdf", pdf.getStringExtra("pdf_file_url"));

        // Back asks the page first; a page that says it goes back itself keeps the screen, otherwise it closes
        bridge.canGoBack(true);
        // After canGoBack(true), Back does not close the screen at first. It first calls the
        // page's clickBackBtn through loadUrl, and the screen stays open after the 500 ms wait.
        activity.onBackPressed();
        assertEquals("javascript:clickBackBtn();", shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(activity.isFinishing());
        // Without a new canGoBack(true) before it, the second press closes the screen after the
        // same wait.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void agreementScreenShowsItsPageOrCloses() throws Exception {
        String page = portal.url() + "weixin/agreement.html";
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class,
                new Intent().putExtra("agreement_url", page)).setup().get();
        // the fragment's WebView is its root view, which takes the <fragment> tag's id
        assertEquals(page, shadowOf((WebView) agreement.findViewById(R.id.frm_agreement)).getLastLoadedUrl());
        // Without an agreement_url extra, the agreement screen finishes during setup.
        assertTrue(Robolectric.buildActivity(AgreementActivity.class).setup().get().isFinishing());
    }
}
