/*
 * Robolectric tests that open the PDF screens straight from their intents, with the signing key
 * imported into the file device. The first signs a picked PDF in a long-pressed area, verifies it,
 * and checks that a one-byte change fails verification. The second fetches, signs and uploads a
 * stock job, with a certificate chain whose status comes from local OCSP and CRL servers. Two more
 * test a preview that is downloaded, shown and shared, and a PDF view asked for a new page while
 * another loads. The helpers wait through ProviderSupport.until for the next dialog, a drawn page
 * or a toast. The local servers are gathered in servers and closed after each test, along with
 * stub resets.
 */
package net.belrerix.pki.keyx.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.io.Closeable;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import net.belrerix.pki.CertStore;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.pki.crypto.android.res.AppResources;
import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.keyx.BelrerixApplication;
import net.belrerix.pki.keyx.adapter.PdfMenuAdapter;
import net.belrerix.pki.keyx.bean.PDFAreaModel;
import net.belrerix.pki.keyx.fragments.PdfPreviewFragment;
import net.belrerix.pki.keyx.views.BelrerixPDFView;
import net.belrerix.pki.keyx.views.BelrerixPDFViewListener;
import net.belrerix.stubs.natives.NativeState;
import net.belrerix.stubs.server.LocalCrlServer;
import net.belrerix.stubs.server.LocalOcspResponder;
import net.belrerix.stubs.server.LocalStockServer;
import net.belrerix.stubs.token.SoftTokens;
import net.belrerix.testsupport.ProviderSupport;
import net.belrerix.testsupport.TestCerts;
import net.belrerix.testsupport.TestPdfs;
import net.belrerix.testsupport.TestPki;

/** The PDF screens run from their intents, with the signing key on the file device. */
@RunWith(RobolectricTestRunner.class)
public class PdfJobsTest {
    /**
     * The file device's PIN. It is typed at every PIN prompt in these tests.
     */
    static final String PIN = "12345678";

    /**
     * Each local server a test opens is added here, so tearDown closes it even when the test
     * fails.
     */
    private final List<Closeable> servers = new ArrayList<Closeable>();

    @After
    public void tearDown() throws Exception {
        for (Closeable c : servers) {
            c.close();
        }
        NativeState.reset();
        SoftTokens.reset();
        // the share's FileProvider keeps the roots (this test's storage dirs) in a static cache
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    static Provider provider() {
        // The application's crypto service, used here as the Provider that owns the file device.
        return BelrerixApplication.getInstance().getCryptoService();
    }

    /** The file device, once the application's start-up device refresh (on its executor) is over. */
    static Device2 fileDevice() throws Exception {
        return ProviderSupport.fileDevice(provider());
    }

    /** The dialog shown after the given one (progress dialogs aside). */
    static Dialog next(final Dialog previous) throws Exception {
        // A null previous accepts the first dialog that is showing. Progress dialogs are skipped
        // so the caller gets the prompt that follows them.
        ProviderSupport.until("a dialog", () -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
    }

    static GeneralName uri(String url) {
        // A URI-type GeneralName, used both for the CA's OCSP access location and for the signer's
        // CRL distribution point.
        return new GeneralName(GeneralName.uniformResourceIdentifier, url);
    }

    /** The PDF view a screen shows, once its page is drawn. */
    static BelrerixPDFView shown(ViewGroup holder, int page) throws Exception {
        // Loading ends when the holder has exactly one child, that child is a BelrerixPDFView
        // whose page load is finished, and its current page is the one asked for.
        ProviderSupport.until("page " + page, () -> holder.getChildCount() == 1 && ((BelrerixPDFView) holder.getChildAt(0)).isLoadPageFinish()
                && ((BelrerixPDFView) holder.getChildAt(0)).getCurrentPageIndex() == page);
        return (BelrerixPDFView) holder.getChildAt(0);
    }

    static PdfMenuAdapter areas(PdfActivity activity) {
        // The adapter of the menu fragment's RecyclerView lists the PDF's signature areas. Its
        // count shows when loading or signing has finished.
        return (PdfMenuAdapter) ((RecyclerView) activity.menuFragment.getView().findViewById(R.id.rv_menu)).getAdapter();
    }

    static int areaCount(PdfActivity activity) {
        return areas(activity).getItemCount();
    }

    static String verify(PdfActivity activity) throws Exception {
        // The toast is cleared first, so the wait ends only on the toast of this verification, not
        // on an earlier one.
        ShadowToast.reset();
        activity.menuFragment.getView().findViewById(R.id.btn_verify).performClick();
        ProviderSupport.until("the verify result", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aPickedPdfIsSignedInALongPressedAreaAndVerifiedAndAChangedOneFails() throws Exception {
        // The seal stored as seal 0 is a 120 by 40 image, and that width is later asserted for the
        // placed box.
        KeyPair kp = TestPki.keys("RSA");
        Device2 file = fileDevice();
        ProviderSupport.importPfx(file, kp, TestPki.cert("CN=PDF Signer", kp, TestPki.SIGN_USAGE, "SHA256withRSA"), 2);
        file.setSeal(PIN, 0, "Seal A", TestPdfs.png(120, 40));
        File pdf = new File(Environment.getExternalStorageDirectory(), "contract.pdf");
        // The one-page test PDF opens with one area already listed.
        Files.write(pdf.toPath(), TestPdfs.make(1, "sig1"));

        // the file list (with the home screen's PDF filter) hands back the picked file
        FileListActivity list = Robolectric.buildActivity(FileListActivity.class,
                new Intent().putExtra("FILE_FILTER", ".*(.pdf)$")).setup().get();
        ListView files = list.findViewById(R.id.lv_file_list);
        // Each row is compared with the file, and the matching row is clicked. The list then sets
        // its result intent to the picked file's URI.
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (pdf.equals(files.getAdapter().getItem(i))) {
                files.performItemClick(null, i, i);
            }
        }
        Uri picked = shadowOf(list).getResultIntent().getData();
        PdfActivity activity = Robolectric.buildActivity(PdfActivity.class, new Intent().setData(picked)).setup().get();
        ProviderSupport.until("the area list", () -> areaCount(activity) == 1);

        // a long press in the middle of the page places an area there; the certificate, then the PIN
        BelrerixPDFView view = shown((ViewGroup) activity.findViewById(R.id.rl_main), 0);
        // a press at the page's corner puts the box off the page: refused with its reason
        long t = SystemClock.uptimeMillis();
        ShadowToast.reset();
        // The press is at (1, 1), the page's corner, and it is held for a second of looper time so
        // that it counts as a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ProviderSupport.until("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("签名失败：点击不在页面中", ShadowToast.getTextOfLatestToast());
        // The first press is released before the next starts, so the view treats the two as
        // separate gestures.
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        t = SystemClock.uptimeMillis();
        Dialog before = ShadowDialog.getLatestDialog();
        // The centre press leads to the certificate dialog. next(before) ignores whatever dialog
        // was latest before it.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog dialog = next(before);
        ListView certs = dialog.findViewById(AppResources.Id.select_cert_listview);
        for (int i = 0; i < certs.getAdapter().getCount(); i++) {
            // The certificate is chosen by subject CN, not by position, since the dialog may list
            // other certificates.
            if ("PDF Signer".equals(((Certificate) certs.getAdapter().getItem(i)).getSubjectCN())) {
                certs.performItemClick(null, i, i);
            }
        }
        dialog = next(dialog); // the seals of the certificate's device, then the PIN
        ((android.support.v7.app.AlertDialog) dialog).getListView().performItemClick(null, 0, 0);
        dialog = next(dialog);
        ((EditText) dialog.findViewById(AppResources.Id.input_dialog_password)).setText(PIN);
        dialog.findViewById(AppResources.Id.input_dialog_ok).performClick();
        // Signing adds a second area. The signed one is taken, whichever index it has.
        ProviderSupport.until("the signed PDF's areas", () -> areaCount(activity) == 2);
        PDFAreaModel placed = areas(activity).getItem(0).isSigned() ? areas(activity).getItem(0) : areas(activity).getItem(1);
        assertEquals(120, placed.getWidth()); // the box takes the seal's size
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pdf_verify_success), verify(activity));

        // one byte of the signed file changed: its check fails
        File signed = new File(pdf.getParent(), "contract_1.pdf");
        // ISO-8859-1 maps each byte to one char and back unchanged. Replacing "PDf" with "PDF"
        // therefore alters exactly one byte and leaves the rest of the file as signed.
        byte[] bytes = Files.readAllBytes(signed.toPath());
        String text = new String(bytes, "ISO-8859-1");
        Files.write(signed.toPath(), text.replace("Belrerix PDf sign", "Belrerix PDF sign").getBytes("ISO-8859-1"));
        // The signed file is reopened from its own URI and must list both areas before it is
        // verified.
        PdfActivity changed = Robolectric.buildActivity(PdfActivity.class, new Intent().setData(Uri.fromFile(signed))).setup().get();
        ProviderSupport.until("the area list", () -> areaCount(changed) == 2);
        assertTrue(verify(changed).startsWith("验证失败"));
    }

    @Test
    public void aStockJobIsFetchedSignedAndUploadedAndTheServerChecksItsSignature() throws Exception {
        // the signer's chain: root, CA (its status from the root's OCSP responder), signer (its status from the CA's CRL)
        KeyPair rootKeys = TestPki.keys("RSA");
        KeyPair caKeys = TestPki.keys("RSA");
        KeyPair keys = TestPki.keys("RSA");
        X509Certificate root = TestPki.cert("CN=Stock Root", rootKeys, KeyUsage.keyCertSign | KeyUsage.cRLSign, "SHA256withRSA");
        LocalOcspResponder ocsp = new LocalOcspResponder(root, rootKeys.getPrivate());
        servers.add(ocsp);
        X509Certificate ca = TestCerts.x509(TestCerts.cert("CN=Stock CA", caKeys.getPublic(), "CN=Stock Root", rootKeys.getPrivate(),
                "2.5.29.19", true, new BasicConstraints(true), "2.5.29.15", true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign),
                "1.3.6.1.5.5.7.1.1", false, new AuthorityInformationAccess(AccessDescription.id_ad_ocsp, uri(ocsp.url()))));
        LocalCrlServer crl = new LocalCrlServer(ca, caKeys.getPrivate());
        servers.add(crl);
        X509Certificate signer = TestCerts.x509(TestCerts.cert("CN=Stock Signer", keys.getPublic(), "CN=Stock CA", caKeys.getPrivate(),
                "2.5.29.15", true, new KeyUsage(TestPki.SIGN_USAGE), "2.5.29.31", false, new CRLDistPoint(new DistributionPoint[] {
                        new DistributionPoint(new DistributionPointName(new GeneralNames(uri(crl.url()))), null, null)})));
        // The root goes into the current user's ROOT store and the CA into its CA store, so the
        // signer's chain can be built up to a trusted root.
        new CertStore(CertStore.CURRENT_USER, CertStore.ROOT).addCertificate(new Certificate(root.getEncoded()));
        new CertStore(CertStore.CURRENT_USER, CertStore.CA).addCertificate(new Certificate(ca.getEncoded()));
        ProviderSupport.importPfx(fileDevice(), keys, signer, 2);

        // 7788 is the value typed into the access-code dialog below. The server's record of
        // signatures is keyed by party, as with partyA here.
        LocalStockServer stock = new LocalStockServer("T1", TestPdfs.make(2, "partyA"), "7788", "partyA");
        servers.add(stock);
        // The config URL is committed before the activity is built, so the stock screen reaches
        // the local server.
        RuntimeEnvironment.getApplication().getSharedPreferences("setting", 0).edit().putString("stock_config_url", stock.configUrl()).commit();
        // Both URLs are URL-encoded, so their own ? and & characters do not split the link's query
        // parameters.
        String link = "belrerix://sign?pdfFileName=" + URLEncoder.encode(stock.pdfUrl(), "UTF-8") + "&type=T1&clientId=C1&successUrl="
                + URLEncoder.encode("https://stock.example/done", "UTF-8");
        StockActivity activity = Robolectric.buildActivity(StockActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        Dialog dialog = next(null); // the access code for the PDF
        ((EditText) dialog.findViewById(R.id.edt_password)).setText("7788");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        ViewGroup holder = activity.findViewById(R.id.rl_main);
        shown(holder, 0);
        // The test PDF has two pages. Sign is pressed only after page 1 is shown.
        activity.findViewById(R.id.btn_next).performClick(); // every page read
        shown(holder, 1);
        activity.findViewById(R.id.btn_sign).performClick();
        click(dialog = next(dialog), DialogInterface.BUTTON_POSITIVE); // agree
        dialog = next(dialog);
        ((EditText) dialog.findViewById(R.id.edt_password)).setText(PIN);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        ListView certs = ((AlertDialog) (dialog = next(dialog))).getListView();
        for (int i = 0; i < certs.getAdapter().getCount(); i++) {
            // Certificate rows are matched by their text, which begins with the CN followed by a
            // space.
            if (certs.getAdapter().getItem(i).toString().startsWith("Stock Signer ")) {
                certs.performItemClick(null, i, i);
            }
        }
        click(dialog = next(dialog), DialogInterface.BUTTON_POSITIVE); // signed: upload now
        click(next(dialog), DialogInterface.BUTTON_POSITIVE); // uploaded: on to the success page
        // Idling the main looper lets the start of the success page be queued before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        // The server checked the uploaded signature and recorded the signer's subject for partyA.
        assertEquals("CN=Stock Signer", stock.signed().get("partyA"));
        // The next started activity opens the successUrl given in the link.
        assertEquals("https://stock.example/done", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPreviewIsDownloadedShownAndShared() throws Exception {
        byte[] pdf = TestPdfs.make(3);
        // The server is given no access code, so the preview opens without a prompt.
        LocalStockServer server = new LocalStockServer("T1", pdf, null);
        servers.add(server);
        PdfPreviewActivity activity = Robolectric.buildActivity(PdfPreviewActivity.class,
                new Intent().putExtra("pdf_file_url", server.pdfUrl())).setup().get();
        assertEquals(3, shown((ViewGroup) activity.findViewById(R.id.rl_main), 0).getPageSize());
        // The fragment's local path points at the downloaded copy, whose bytes must match the
        // served three-page PDF.
        String path = ((PdfPreviewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frm_pdf_preview)).getLocalPath();
        assertArrayEquals(pdf, Files.readAllBytes(new File(path).toPath()));

        activity.findViewById(R.id.tv_title_right_text).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        // The share is started as a chooser, so the ACTION_SEND intent is found inside its
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void aPageChosenWhileAnotherLoadsIsTheOnlyOneShown() throws Exception {
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "two.pdf");
        Files.write(pdf.toPath(), TestPdfs.make(2));
        BelrerixPDFView view = new BelrerixPDFView(RuntimeEnvironment.getApplication(), pdf.getPath());
        List<Integer> shown = new ArrayList<Integer>();
        view.setListener(new BelrerixPDFViewListener() {
            public void onLongClick(BelrerixPDFView v, float x, float y) {
            }

            public void onPageChange(BelrerixPDFView v, int index) {
                shown.add(index);
            }
        });
        view.setPage(0);
        view.setPage(1); // before page 0 is drawn
        // The wait ends once page 1 is reported. The list must then hold only 1, with no report
        // for page 0.
        ProviderSupport.until("page 1", () -> shown.contains(1));
        assertEquals(Arrays.asList(1), shown);
        // The view is released here, since it was built directly rather than inside an activity.
        view.release();
    }
}
