/*
 * Builds CAdES signatures with the library's SignedData against a LocalTsa that signs with a
 * self-issued TSA certificate, then recomputes each time-stamp imprint on its own with
 * BouncyCastle and compares it with the library's own verification. The TSA key pair and
 * certificate are made once per test instance in the constructor, and token() checks every token's
 * signature against that certificate, so a token signed by any other key fails the test. Tests
 * that need stamps open a LocalTsa in try-with-resources and pass its URL to the library. Native
 * state is reset after each test.
 */
package net.belrerix.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import net.belrerix.stubs.natives.NativeState;
import net.belrerix.stubs.server.LocalTsa;
import net.belrerix.testsupport.TestCerts;
import net.belrerix.testsupport.TestPki;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CAdES time stamps on a SignedData (RFC 5126, ETSI EN 319 122-1) from the local TSA, checked with BouncyCastle. */
@RunWith(RobolectricTestRunner.class)
public class SignedDataTimeStampsTest {
    /**
     * Attribute types looked up among the SignerInfo's unsigned attributes; ATS_V2 and ATS_V3 are
     * also removed from a copy to rebuild the hash input as it stood before archiving.
     */
    private static final ASN1ObjectIdentifier ATS_V2 = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.48");
    private static final ASN1ObjectIdentifier ATS_V3 = new ASN1ObjectIdentifier("0.4.0.1733.2.4");
    private static final ASN1ObjectIdentifier TST = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.14");

    /**
     * The LocalTsa signs with this private key and token() validates with the certificate, so the
     * two must stay a pair.
     */
    private final KeyPair tsaKeys;
    private final X509Certificate tsaCert;

    public SignedDataTimeStampsTest() throws Exception {
        tsaKeys = TestPki.keys("RSA");
        // Issuer and subject are the same name and the certificate is signed by its own key; the
        // extension it carries limits it to the time-stamping key purpose, which BouncyCastle's
        // TimeStampToken.validate looks for on a TSA certificate.
        tsaCert = TestCerts.x509(TestCerts.cert("CN=Test TSA", tsaKeys.getPublic(), "CN=Test TSA", tsaKeys.getPrivate(),
                "2.5.29.37", true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping)));
    }

    @After
    public void resetNativeLibrary() {
        // The native library stub keeps state between tests; resetting it after each one keeps one
        // test's state from reaching the next.
        NativeState.reset();
    }

    /** A signer certificate from a PFX (holding its key), with the extensions given. */
    private static Certificate signer(KeyPair kp, Object... extensions) throws Exception {
        // A self-issued certificate; the extensions come as flat triples of type, flag and value
        // and are passed on unchanged to TestCerts.
        X509Certificate x = TestCerts.x509(TestCerts.cert("CN=Signer", kp.getPublic(), "CN=Signer", kp.getPrivate(), extensions));
        // Loading through a PFX, under the same password it was built with, gives a library
        // Certificate that carries the private key SignedData.sign needs; index 0 takes the
        // store's first certificate.
        return CertStore.loadPfx(TestPki.pfx("k", kp.getPrivate(), x, "pfx"), "pfx").getCertificate(0);
    }

    /** The token of a BouncyCastle attribute, its TSA signature checked. */
    private TimeStampToken token(AttributeTable t, ASN1ObjectIdentifier type) throws Exception {
        // The attribute's first value is a ContentInfo wrapping the token; a missing attribute
        // makes t.get return null, and the test then fails with an exception rather than an
        // assertion.
        TimeStampToken tok = new TimeStampToken(ContentInfo.getInstance(t.get(type).getAttrValues().getObjectAt(0)));
        // Fails unless the token is signed by the LocalTsa's key and the certificate passes as a
        // TSA certificate, so every imprint compared later is known to come from the LocalTsa.
        tok.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(TestPki.BC).build(tsaCert));
        return tok;
    }

    /**
     * Hashes with the algorithm named in the token's message imprint, so the comparison holds
     * whatever hash the library asked the TSA for; the BouncyCastle provider accepts the OID
     * string as an algorithm name.
     */
    private static byte[] digest(TimeStampToken tok, byte[] data) throws Exception {
        return MessageDigest.getInstance(tok.getTimeStampInfo().getMessageImprintAlgOID().getId(), TestPki.BC).digest(data);
    }

    /**
     * attachSignatureTimeStamp is called here with no URL; the only places this test hands the TSA
     * URL over are the signer certificate's access description and setContentTimeStamp.
     */
    @Test
    public void signatureAndContentTimeStampsComeFromTheTsaAndVerify() throws Exception {
        byte[] data = "document".getBytes("UTF-8");
        try (LocalTsa tsa = new LocalTsa(tsaCert, tsaKeys.getPrivate())) {
            SignedData sd = new SignedData(true);
            sd.setSignCertificate(signer(TestPki.keys("RSA"), "1.3.6.1.5.5.7.1.1", false, new AuthorityInformationAccess(
                    new AccessDescription(new ASN1ObjectIdentifier("1.3.6.1.5.5.7.48.3"),
                    new GeneralName(GeneralName.uniformResourceIdentifier, tsa.url())))));
            // Set before sign: the content stamp lands among the signed attributes, which the
            // signature covers.
            sd.setContentTimeStamp(0, Hash.SHA256, tsa.url());
            sd.sign(data);
            byte[] stamped = sd.attachSignatureTimeStamp();

            // Only one signer was added, so the first SignerInformation is the one signed above.
            SignerInformation si = new CMSSignedData(stamped).getSignerInfos().iterator().next();
            TimeStampToken sig = token(si.getUnsignedAttributes(), TST);
            // A signature time stamp covers the SignerInfo's signature value, so its imprint must
            // equal the hash of exactly those bytes.
            assertArrayEquals(digest(sig, si.getSignature()), sig.getTimeStampInfo().getMessageImprintDigest());
            // The token under this type in the signed attributes is the content stamp; its imprint
            // is the hash of the raw data, not of any attribute.
            TimeStampToken content = token(si.getSignedAttributes(), new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.20"));
            assertArrayEquals(digest(content, data), content.getTimeStampInfo().getMessageImprintDigest());

            SignedData read = new SignedData(false);
            // A fresh SignedData(false) reads the encoding back; verify returns the encapsulated
            // content, which must be the original bytes.
            assertArrayEquals(data, read.verify(stamped));
            assertTrue(read.verifyTimeStamp(0) && read.hasContentTimeStamp(0));
            // The library's own reading of the content stamp must give the same imprint that
            // BouncyCastle found.
            assertArrayEquals(content.getTimeStampInfo().getMessageImprintDigest(), read.verifyContentTimeStamp(0).getMessageImprint());
        }
    }

    /**
     * The order matters: each archive stamp hashes the SignerInfo as it stands at that moment, so
     * the signature stamp added first is part of what both archive stamps cover.
     */
    @Test
    public void archiveTimeStampsVerifyAndAreRefusedOnceTheSignatureChanges() throws Exception {
        KeyPair kp = TestPki.keys("RSA");
        try (LocalTsa tsa = new LocalTsa(tsaCert, tsaKeys.getPrivate())) {
            SignedData sd = new SignedData(true);
            sd.setSignCertificate(signer(kp));
            sd.sign("document".getBytes("UTF-8"));
            sd.attachSignatureTimeStamp(0, Hash.SHA256, tsa.url());
            sd.addArchiveTimeStampV2(0, Hash.SHA256, tsa.url());
            sd.addArchiveTimeStampV3(0, Hash.SHA256, tsa.url());
            byte[] archived = sd.encode();

            // RFC 5126 6.4.1: encapContentInfo, certificates, the SignerInfo's fields before the archive time stamps
            CMSSignedData cms = new CMSSignedData(archived);
            SignerInformation si = cms.getSignerInfos().iterator().next();
            // Collects the bytes an archive time stamp v2 hashes, built here independently of the
            // library.
            ByteArrayOutputStream v2 = new ByteArrayOutputStream();
            // In the CMS SignedData SEQUENCE, index 2 is encapContentInfo and index 3 is the first
            // optional field, the [0] certificates.
            ASN1Sequence seq = ASN1Sequence.getInstance(cms.toASN1Structure().getContent());
            // Each element goes in as its full DER encoding, tag and length included.
            v2.write(seq.getObjectAt(2).toASN1Primitive().getEncoded("DER"));
            v2.write(seq.getObjectAt(3).toASN1Primitive().getEncoded("DER"));
            // A copy without either archive stamp stands for the state the v2 stamp saw; the
            // signature stamp stays in.
            SignerInformation before = SignerInformation.replaceUnsignedAttributes(si,
                    si.getUnsignedAttributes().remove(ATS_V2).remove(ATS_V3));
            // Every SignerInfo field is appended as its own DER encoding, in order and unsigned
            // attributes included, rather than the SignerInfo SEQUENCE as a whole.
            for (ASN1Encodable e : ASN1Sequence.getInstance(before.toASN1Structure())) {
                v2.write(e.toASN1Primitive().getEncoded("DER"));
            }
            TimeStampToken ats2 = token(si.getUnsignedAttributes(), ATS_V2);
            assertArrayEquals(digest(ats2, v2.toByteArray()), ats2.getTimeStampInfo().getMessageImprintDigest());
            // EN 319 122-1 5.5.3: eContentType, the content's hash, the SignerInfo but its unsigned attributes, the index
            TimeStampToken ats3 = token(si.getUnsignedAttributes(), ATS_V3);
            // Collects the v3 input in the order the comment above gives.
            ByteArrayOutputStream v3 = new ByteArrayOutputStream();
            v3.write(new ASN1ObjectIdentifier(cms.getSignedContentTypeOID()).getEncoded());
            // The content enters as its hash under the token's algorithm, not as raw bytes.
            v3.write(digest(ats3, (byte[]) cms.getSignedContent().getContent()));
            for (ASN1Encodable e : ASN1Sequence.getInstance(si.toASN1Structure())) {
                // Keeps every untagged field and the [0] signed attributes and drops [1], the
                // unsigned attributes, which the hash index stands for instead.
                if (!(e instanceof ASN1TaggedObject) || ((ASN1TaggedObject) e).getTagNo() == 0) {
                    v3.write(e.toASN1Primitive().getEncoded("DER"));
                }
            }
            // The hash-index attribute sits among the token's own unsigned attributes; its first
            // value in DER closes the input.
            v3.write(ats3.getUnsignedAttributes().get(new ASN1ObjectIdentifier("0.4.0.19122.1.5")).getAttrValues()
                    .getObjectAt(0).toASN1Primitive().getEncoded("DER"));
            assertArrayEquals(digest(ats3, v3.toByteArray()), ats3.getTimeStampInfo().getMessageImprintDigest());

            SignedData read = new SignedData(false);
            read.verify(archived);
            // Exactly one stamp of each version was added above.
            assertEquals(1, read.getArchiveTimeStampV2Count(0));
            assertEquals(1, read.getArchiveTimeStampV3Count(0));
            assertTrue(read.isATSHashIndexV3(0) && read.verifyATSHashIndex(0));
            // The v2 check takes the encoding again, since its hash input includes
            // encapContentInfo and certificates from the whole SignedData; the v3 check needs no
            // bytes.
            assertArrayEquals(ats2.getTimeStampInfo().getMessageImprintDigest(),
                    read.verifyArchiveTimeStampV2(archived, 0, 0).getMessageImprint());
            assertArrayEquals(ats3.getTimeStampInfo().getMessageImprintDigest(), read.verifyArchiveTimeStampV3(0, 0).getMessageImprint());

            // the signature time stamp taken away: the signature still verifies, the archive time stamps no more
            byte[] changed = CMSSignedData.replaceSigners(cms, new SignerInformationStore(SignerInformation
                    .replaceUnsignedAttributes(si, si.getUnsignedAttributes().remove(TST)))).getEncoded();
            // Removing the signature stamp leaves the signature and signed attributes intact, so
            // verify still passes, but both archive hash inputs include the unsigned attributes
            // and no longer match.
            SignedData other = new SignedData(false);
            other.verify(changed);
            // The hash index still lists the removed attribute, so it no longer fits the
            // SignerInfo.
            assertFalse(other.verifyATSHashIndex(0));
            // A PkiException is the only accepted outcome; returning normally fails the test.
            try {
                other.verifyArchiveTimeStampV2(changed, 0, 0);
                fail("archive time stamp v2 over other data verified");
            } catch (PkiException expected) {
            }
            try {
                other.verifyArchiveTimeStampV3(0, 0);
                fail("archive time stamp v3 over other data verified");
            } catch (PkiException expected) {
            }
        }
    }

    /**
     * No TSA here: reference attributes (hashes of certificates and CRLs) and value attributes
     * (the items themselves) are set on a freshly signed signer, then checked through a reader.
     */
    @Test
    public void completeReferencesAreCheckedAgainstTheValues() throws Exception {
        KeyPair caKeys = TestPki.keys("RSA");
        X509Certificate ca = TestPki.ca("CN=CA", caKeys, null, null, "SHA256withRSA");
        byte[] crl = TestPki.crl(ca, caKeys.getPrivate(), "SHA256withRSA");
        // The same CA certificate goes into both the references and the values, so the two agree.
        Certificate[] certs = {new Certificate(ca.getEncoded())};
        SignedData sd = new SignedData(true);
        sd.setSignCertificate(signer(TestPki.keys("RSA")));
        sd.sign("document".getBytes("UTF-8"));
        sd.setCompleteCertificateRefs(0, Hash.SHA256, true, certs);
        // The two flags are bit flags combined by OR.
        sd.addCompleteRevocationRef(0, SignedData.CRLOCSPREF_FLAG_USE_CRL | SignedData.CRLOCSPREF_FLAG_HAS_CRLIDENTIFIER,
                Hash.SHA256, crl, null);
        sd.setCertificateValues(0, certs);
        sd.setRevocationValues(0, new byte[][] {crl}, null);
        SignedData read = new SignedData(false);
        // Reading from the encoding makes the checks run on what was serialized, not on the
        // writer's fields.
        read.verify(sd.encode());
        assertTrue(read.verifyCompleteCertificateRefs(0) && read.verifyCertificateValues(0)
                && read.verifyCompleteRevocationRefs(0) && read.verifyRevocationValues(0));

        // the values of another CA of the same name: the references (hashes) name none of them
        X509Certificate other = TestPki.ca("CN=CA", caKeys, null, null, "SHA256withRSA");
        // The values are replaced on the writer itself, whose references still hold the hashes of
        // the first CA and CRL.
        sd.setCertificateValues(0, new Certificate[] {new Certificate(other.getEncoded())});
        sd.setRevocationValues(0, new byte[][] {TestPki.crl(other, caKeys.getPrivate(), "SHA1withRSA")}, null);
        // All four checks must fail: joined with ||, any single one passing fails the test.
        assertFalse(sd.verifyCertificateValues(0) || sd.verifyCompleteCertificateRefs(0) || sd.verifyRevocationValues(0)
                || sd.verifyCompleteRevocationRefs(0));
    }
}
