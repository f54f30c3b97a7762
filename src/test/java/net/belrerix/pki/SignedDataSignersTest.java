/*
 * Tests CMS signed data with more than one signer: co-signing over attached and detached content
 * and countersigning an existing signer, plus the CRL and S/MIME encryption key preference a
 * signature carries. Signers come from PFX files through signer(), and each result is checked both
 * with SignedData and with BouncyCastle through bcVerifies. Co-signing and countersigning need the
 * earlier signature loaded into the signing SignedData first. NativeState.reset() runs after each
 * test.
 */
package net.belrerix.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;

import net.belrerix.stubs.natives.NativeState;
import net.belrerix.testsupport.TestCerts;
import net.belrerix.testsupport.TestPki;

import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.smime.SMIMEAttributes;
import org.bouncycastle.asn1.smime.SMIMEEncryptionKeyPreferenceAttribute;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** More signers on one document (co-signing, countersigning) and what a SignedData carries, checked with BouncyCastle. */
@RunWith(RobolectricTestRunner.class)
public class SignedDataSignersTest {
    /**
     * Content signed by every test here.
     */
    private final byte[] data = "contract text".getBytes(java.nio.charset.StandardCharsets.UTF_8);

    @After
    public void resetNativeLibrary() {
        NativeState.reset();
    }

    /** A signing certificate with its key pair, loaded from a PFX as a caller does. */
    private static Certificate signer(String cn, java.security.KeyPair kp) throws Exception {
        // Builds a self-signed certificate for the key, packs it into a PFX with password "p" and
        // reads it back, so the result holds the private key.
        return CertStore.loadPfx(TestPki.pfx(cn, kp.getPrivate(), TestPki.cert("C=CN,CN=" + cn, kp, TestPki.SIGN_USAGE,
                "SHA256withRSA"), "p"), "p").getCertificate(0);
    }

    private static boolean bcVerifies(SignerInformation si, Certificate cert) throws Exception {
        return si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(TestPki.BC).build(new X509CertificateHolder(
                cert.derEncode())));
    }

    /** The signer of cert in cms verifies under BouncyCastle. */
    private static boolean bcVerifies(CMSSignedData cms, Certificate cert) throws Exception {
        X509CertificateHolder x = new X509CertificateHolder(cert.derEncode());
        // Picks the signer by issuer and serial, so the check holds whatever order the signers are
        // in.
        return bcVerifies(cms.getSignerInfos().get(new SignerId(x.getIssuer(), x.getSerialNumber())), cert);
    }

    @Test
    public void coSignedDocumentVerifiesForBothSignersAndCarriesTheirCertificatesAndCrl() throws Exception {
        java.security.KeyPair ak = TestPki.keys("RSA");
        Certificate alice = signer("Alice", ak);
        Certificate bob = signer("Bob", TestPki.keys("RSA"));
        // The CRL is issued by Alice's own certificate and key.
        byte[] crl = TestPki.crl(TestCerts.x509(alice.derEncode()), ak.getPrivate(), "SHA256withRSA");
        SignedData first = new SignedData(true);
        first.setSignCertificate(alice);
        first.addCRL(CertVerify.newCRL(crl, 0, crl.length));
        // With the issuer-and-serial type, Bob's certificate is named in the signed S/MIME
        // encryption key preference attribute; the signature also carries it, as getEncCertificate
        // shows.
        first.setEncCertificate(0, SignedData.SMIME_ENCRYPKEY_PREF_TYPE_ISSUER_SN, bob);
        byte[] one = first.sign(data);
        SignedData read = new SignedData(false);
        read.verify(one);
        assertArrayEquals(bob.derEncode(), read.getEncCertificate(0).derEncode());
        X509CertificateHolder b = new X509CertificateHolder(bob.derEncode());
        assertEquals(new SMIMEEncryptionKeyPreferenceAttribute(new IssuerAndSerialNumber(b.getIssuer(), b.getSerialNumber())),
                new CMSSignedData(one).getSignerInfos().getSigners().iterator().next().getSignedAttributes()
                .get(SMIMEAttributes.encrypKeyPref));

        SignedData second = new SignedData(true);
        second.setSignCertificate(bob);
        // Loading Alice's signature first lets coSign add Bob as another signer over the same
        // content.
        second.verify(one);
        byte[] two = second.coSign();
        SignedData v = new SignedData(false);
        assertArrayEquals(data, v.verify(two));
        assertEquals(2, v.getSignerCount());
        // The co-signed result keeps both certificates and the single CRL, returned byte for byte.
        assertEquals(2, v.getAllPublicKeyCert().length);
        assertEquals(1, v.getRevocationInfoChoices().length);
        assertArrayEquals(crl, v.getRevocationInfoChoices()[0]);
        assertEquals(1, v.getAllRevokeInfo().length);
        CMSSignedData cms = new CMSSignedData(two);
        assertTrue(bcVerifies(cms, alice) && bcVerifies(cms, bob));

        // detached: the second signer has only the content's hash
        first.setDetached(true);
        SignedData fromHash = new SignedData(true);
        fromHash.setSignCertificate(bob);
        // In detached mode the co-signer gets no content; detachedSetHashValue gives signer 0's
        // SHA-256 hash, which must match the digest the first signature used.
        fromHash.detachedVerifyInit(first.sign(data));
        fromHash.detachedSetHashValue(0, MessageDigest.getInstance("SHA-256").digest(data));
        byte[] both = fromHash.coSign();
        assertTrue(new SignedData(false).detachedVerify(data, both));
        cms = new CMSSignedData(new CMSProcessableByteArray(data), both);
        assertEquals(2, cms.getSignerInfos().size());
        assertTrue(bcVerifies(cms, alice) && bcVerifies(cms, bob));
    }

    @Test
    public void countersignatureOverASignatureVerifiesAndGivesItsCertificate() throws Exception {
        Certificate alice = signer("Alice", TestPki.keys("RSA"));
        Certificate bob = signer("Bob", TestPki.keys("RSA"));
        SignedData first = new SignedData(true);
        first.setSignCertificate(alice);
        SignedData counter = new SignedData(true);
        counter.verify(first.sign(data));
        // Bob countersigns signer 0 of the loaded signature with SHA256WITHRSA.
        byte[] signed = counter.countersign(0, Signature.SHA256WITHRSA, bob, null);

        SignedData v = new SignedData(false);
        assertArrayEquals(data, v.verify(signed));
        // verifyCountersign with Alice's certificate fails because Bob made the countersignature;
        // without a certificate it uses the one carried inside.
        assertEquals(1, v.getCountersignCount(0));
        assertTrue(v.verifyCountersign(0, 0));
        assertFalse(v.verifyCountersign(0, 0, alice));
        assertArrayEquals(bob.derEncode(), v.getCountersignCert(0, 0).derEncode());
        assertTrue(bcVerifies(new CMSSignedData(signed).getSignerInfos().getSigners().iterator().next()
                .getCounterSignatures().getSigners().iterator().next(), bob));
    }
}
