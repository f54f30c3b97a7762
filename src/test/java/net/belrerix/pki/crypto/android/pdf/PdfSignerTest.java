/*
 * Signs a one-page PDF with a key imported on the file device and a time stamp from a local TSA,
 * then checks both through the signer and independently. The provider's key installer writes the
 * signed copy to a temporary file, asks for its validity, and PDFBox and Bouncy Castle then read
 * the embedded CMS signature and its time stamp token, whose message imprint must be the SHA-256
 * of the signature value. tearDown releases the provider and resets the shared native and
 * soft-token state.
 */
package net.belrerix.pki.crypto.android.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.crypto.android.api.KeyInstaller;
import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.stubs.natives.NativeState;
import net.belrerix.stubs.server.LocalTsa;
import net.belrerix.stubs.token.SoftTokens;
import net.belrerix.testsupport.ProviderSupport;
import net.belrerix.testsupport.TestCerts;
import net.belrerix.testsupport.TestPdfs;
import net.belrerix.testsupport.TestPki;

/** The PDF signer (provider.getKeyInstaller()) with a key on the file device. */
@RunWith(RobolectricTestRunner.class)
public class PdfSignerTest {
    /**
     * Set by the test itself so that tearDown can release it.
     */
    private Provider provider;

    @After
    public void tearDown() throws Exception {
        provider.release();
        NativeState.reset();
        SoftTokens.reset();
    }

    @Test
    public void signatureInAFieldGetsATimeStampFromTheTsa() throws Exception {
        provider = ProviderSupport.start();
        KeyPair kp = TestPki.keys("RSA");
        X509Certificate x = TestPki.cert("CN=PDF Signer", kp, TestPki.SIGN_USAGE, "SHA256withRSA");
        ProviderSupport.importPfx(ProviderSupport.fileDevice(provider), kp, x, 2);
        // Both files are temporary; the source holds a PDF made by TestPdfs with the field name
        // sig1, which signPdf is given as its target field.
        File src = File.createTempFile("src", ".pdf");
        Files.write(src.toPath(), TestPdfs.make(1, "sig1"));
        File dst = File.createTempFile("dst", ".pdf");
        KeyPair tsaKeys = TestPki.keys("RSA");
        X509Certificate tsaCert = TestCerts.x509(TestCerts.cert("CN=TSA", tsaKeys.getPublic(), "CN=TSA", tsaKeys.getPrivate(),
                "2.5.29.37", true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping)));
        KeyInstaller signer = provider.getKeyInstaller();
        try (LocalTsa tsa = new LocalTsa(tsaCert, tsaKeys.getPrivate())) {
            // The TSA URL is only valid inside this block, so signing, which fetches the stamp,
            // has to happen here; the PIN matches the one ProviderTest signs with.
            signer.signPdf(src.getPath(), TestPdfs.png(90, 30), dst.getPath(), new Certificate(x.getEncoded()), "12345678",
                    null, null, tsa.url(), 1, "sig1", 100, 100, 90, 30);
        }
        // The signer's own check of the output's signature at index 0 must pass before the bytes
        // are inspected independently.
        assertTrue(signer.isValid(dst.getPath(), 0));

        byte[] pdf = Files.readAllBytes(dst.toPath());
        try (PDDocument doc = PDDocument.load(pdf)) {
            PDSignature sig = doc.getSignatureFields().get(0).getSignature();
            // The Contents value is padded with zeros after the DER signature, so ASN1InputStream
            // reads just the first object and its re-encoding feeds CMSSignedData.
            CMSSignedData cms = new CMSSignedData(new ASN1InputStream(sig.getContents(pdf)).readObject().getEncoded());
            SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
            TimeStampToken token = new TimeStampToken(new CMSSignedData(si.getUnsignedAttributes()
                    .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
            // As with SignedData, the time stamp must be over the signature value, not over the
            // document.
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(si.getSignature()),
                    token.getTimeStampInfo().getMessageImprintDigest());
        }
    }
}
