/*
 * Tests the package's CMS builders and parsers against BouncyCastle in both directions: signed
 * data (attached and detached, with signed attributes and time stamps from a local TSA),
 * key-transport enveloped data, authenticated data and digested data. Each test creates fresh key
 * pairs and certificates issued under one CA name, builds a structure with one library, and
 * parses, verifies or decrypts it with the other, so an encoding difference on either side fails.
 * The replace helper corrupts attached content to show that verification rejects a changed
 * message.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import static net.belrerix.testsupport.TestCerts.BC;
import static net.belrerix.testsupport.TestCerts.cert;
import static net.belrerix.testsupport.TestCerts.keyPair;
import static net.belrerix.testsupport.TestCerts.x509;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSAuthenticatedData;
import org.bouncycastle.cms.CMSDigestedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransAuthenticatedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.Test;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Attributes;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.JCEPrivateKeyDecrypter;
import net.belrerix.pki.encoding.asn1.pki.JCEPublicKeyEncrypter;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.JCESigner;
import net.belrerix.pki.encoding.asn1.pki.JCESymEncrypter;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;
import net.belrerix.pki.encoding.asn1.pki.Time;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.X509CertificateAndPrivateKey;
import net.belrerix.pki.encoding.asn1.pki.tsp.TSTInfo;
import net.belrerix.pki.encoding.asn1.pki.tsp.TimeStampResp;
import net.belrerix.stubs.server.LocalTsa;

public class CmsTest {

    /**
     * Issuer name shared by every certificate the tests issue; each test signs them with its own
     * freshly generated CA key.
     */
    private static final String CA_DN = "CN=Belrerix Test CA,O=Belrerix Test,C=CN";
    private static final AlgorithmIdentifier SHA256 = AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.1");
    /**
     * Besides being the payload, these bytes are the pattern replace searches for, so they must
     * appear verbatim inside an attached encoding.
     */
    private static final byte[] MSG = "a message for CMS".getBytes(StandardCharsets.UTF_8);

    /**
     * Reference digest computed directly with the JDK, independent of the package's hasher.
     */
    private static byte[] sha256(byte[] b) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(b);
    }

    /**
     * Returns a copy of der with only the first byte of the first occurrence of what set to by,
     * leaving the caller's array unchanged. Comparing through ISO-8859-1 strings is byte equality,
     * because that charset maps each byte 0..255 to exactly one char. Example: what = MSG (17
     * bytes) and by = 'A' turns the embedded "a message for CMS" into "A message for CMS".
     */
    private static byte[] replace(byte[] der, byte[] what, byte by) {
        byte[] ret = der.clone();
        // The bound keeps the window inside the array: with a 17-byte pattern, the last start
        // tried is ret.length - 17.
        for (int i = 0; i + what.length <= ret.length; i++) {
            // Checking the first byte first skips building two strings at most offsets.
            if (ret[i] == what[0] && new String(ret, i, what.length, StandardCharsets.ISO_8859_1)
                    .equals(new String(what, StandardCharsets.ISO_8859_1))) {
                ret[i] = by;
                return ret;
            }
        }
        // Failing loudly when the pattern is absent keeps a test from passing on data that was
        // never changed.
        throw new AssertionError("not found");
    }

    /**
     * Signer + SignedDataBuilder with signing time, signing-certificate-v2 and a signature time stamp
     * from the local TSA: attached ones verify here (a changed content does not) and their token
     * verifies as a time stamp of the signature; detached ones verify with BouncyCastle; a
     * BouncyCastle signature (rsaEncryption) verifies here.
     */
    @Test
    public void signedDataWithSignedAttributesAndTimeStamp() throws Exception {
        // The CA key signs both the signer and TSA certificates; the TSA key is EC while the
        // signer key is RSA.
        KeyPair ca = keyPair("RSA");
        KeyPair keys = keyPair("RSA");
        KeyPair tsaKeys = keyPair("EC");
        byte[] der = cert("CN=Signer,O=Belrerix Test,C=CN", keys.getPublic(), CA_DN, ca.getPrivate());
        X509Certificate signCert = new X509Certificate(der);
        // The TSA certificate gets a critical extended-key-usage extension limited to time
        // stamping.
        byte[] tsaDer = cert("CN=TSA,O=Belrerix Test,C=CN", tsaKeys.getPublic(), CA_DN, ca.getPrivate(),
                "2.5.29.37", true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        // try-with-resources shuts the local TSA down after both the attached and detached runs,
        // which share it.
        try (LocalTsa tsa = new LocalTsa(x509(tsaDer), tsaKeys.getPrivate())) {
            // The whole build-and-check sequence runs first with attached content, then detached.
            for (boolean detached : new boolean[] { false, true }) {
                SignedDataBuilder builder = new SignedDataBuilder();
                builder.setContent(MSG);
                builder.setDetached(detached);
                builder.setHasher(new JCEHasher());
                Signer signer = new Signer(signCert, new JCESigner(keys.getPrivate()));
                signer.setSignatureAlgorithm(AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.1.1.11"));
                signer.setSigningTime(new Date());
                // Adds the signing-certificate-v2 attribute hashed with SHA-256; the check below
                // expects it present and the version-1 attribute absent.
                signer.setSigningCertificateV2Attribute(SHA256, signCert, new JCEHasher(), true);
                // During sign the signer asks the local TSA for a token over its signature value
                // and stores it as an unsigned attribute.
                signer.setSignatureTimeStampInfo(tsa.url(), SHA256);
                builder.addSigner(signer);
                // The assertion below expects this encoding to be wrapped in a ContentInfo.
                byte[] sdDer = builder.sign().encode(true);

                SignedData sd = new SignedData(sdDer);
                assertEquals(detached, sd.isDetached());
                assertTrue(sd.isContentInfo() && sd.hasSigningCertificateV2Attribute(0) && !sd.hasSigningCertificateAttribute(0));
                assertEquals(signCert, sd.getSignCert(0));
                SignerInfo si = sd.getSignerInfos().get(0);
                // Decoding the signed attributes from their own encoding and encoding again must
                // keep both the count and the bytes.
                Attributes signedAttrs = Attributes.decode(si.getSignedAttrs().getASN1Object().encode());
                assertEquals(si.getSignedAttrs().size(), signedAttrs.size());
                assertArrayEquals(si.getSignedAttrs().getASN1Object().encode(), signedAttrs.getASN1Object().encode());
                // The unsigned attribute under this OID carries the time-stamp token as its first
                // value, itself a SignedData.
                Attribute tsAttr = si.getUnsignedAttrs().get("1.2.840.113549.1.9.16.2.14");
                SignedData token = new SignedData(tsAttr.getValue(0).encode());
                assertTrue(TimeStampResp.verifyTimeStamp(token, new JCEVerifier(), new JCEHasher(), null));
                // The token's message imprint must equal SHA-256 of the signature value, so the
                // stamp covers this signature rather than the content.
                assertArrayEquals(sha256(si.getSignature()),
                        new TSTInfo(token.getEncapContentInfo().getTbs()).getMessageImprint().getHashedMessage());
                if (!detached) {
                    // No certificate is passed in, so verification relies on what the SignedData
                    // itself carries.
                    assertTrue(sd.verify(0, new JCEVerifier(), new JCEHasher(), (X509Certificate) null));
                    // Changing one byte of the content keeps the structure parseable but breaks
                    // the content digest, so verify must return false; an exception would fail the
                    // test.
                    SignedData changed = new SignedData(replace(sdDer, MSG, (byte) 'A'));
                    assertFalse(changed.verify(0, new JCEVerifier(), new JCEHasher(), Collections.<X509Certificate>emptyIterator()));
                } else {
                    // For detached data BouncyCastle needs the content supplied beside the
                    // encoding.
                    SignerInformation bc = new CMSSignedData(new CMSProcessableByteArray(MSG), sdDer).getSignerInfos()
                            .getSigners().iterator().next();
                    assertTrue(bc.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(x509(der))));
                    // BouncyCastle's TimeStampToken checks the token's signature against the TSA
                    // certificate.
                    assertTrue(new TimeStampToken(new CMSSignedData(tsAttr.getValue(0).encode())).isSignatureValid(
                            new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(x509(tsaDer))));
                    // Supplying different content must make BouncyCastle raise a digest mismatch;
                    // fail() runs only if verify returns normally.
                    bc = new CMSSignedData(new CMSProcessableByteArray("other".getBytes()), sdDer).getSignerInfos()
                            .getSigners().iterator().next();
                    try {
                        bc.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(x509(der)));
                        fail();
                    } catch (org.bouncycastle.cms.CMSSignerDigestMismatchException expected) {
                    }
                }
            }
        }
        // Reverse direction: BouncyCastle signs attached content with SHA256withRSA and embeds the
        // signer certificate.
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider(BC)
                .build("SHA256withRSA", keys.getPrivate(), x509(der)));
        gen.addCertificates(new JcaCertStore(Collections.singletonList(x509(der))));
        SignedData bcSd = new SignedData(gen.generate(new CMSProcessableByteArray(MSG), true).getEncoded("DER"));
        // The true signature algorithm must come out as the same OID the package's own Signer is
        // given above.
        assertEquals("1.2.840.113549.1.1.11", bcSd.getSignerInfos().get(0).getTrueSignatureAlgorithm().getOid());
        assertTrue(bcSd.verify(0, new JCEVerifier(), new JCEHasher(), (X509Certificate) null));
        // getTbs returns the encapsulated content bytes, which must equal the original message.
        assertArrayEquals(MSG, bcSd.getEncapContentInfo().getTbs());
    }

    /** A Signer with a content and a signature time stamp from the local TSA keeps the TSA certificate of each. */
    @Test
    public void signerKeepsTheTimeStampCertificates() throws Exception {
        KeyPair ca = keyPair("RSA");
        KeyPair keys = keyPair("RSA");
        KeyPair tsaKeys = keyPair("EC");
        X509Certificate signCert = new X509Certificate(cert("CN=Signer,O=Belrerix Test,C=CN", keys.getPublic(), CA_DN, ca.getPrivate()));
        byte[] tsaDer = cert("CN=TSA,O=Belrerix Test,C=CN", tsaKeys.getPublic(), CA_DN, ca.getPrivate(),
                "2.5.29.37", true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        try (LocalTsa tsa = new LocalTsa(x509(tsaDer), tsaKeys.getPrivate())) {
            Signer signer = new Signer(signCert, new JCESigner(keys.getPrivate()));
            signer.setSignatureAlgorithm(AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.1.1.11"));
            // Both the content and signature time stamps are fetched from the same local TSA, so
            // both kept certificates equal the TSA certificate.
            signer.setContentTimeStampInfo(tsa.url(), SHA256);
            signer.setSignatureTimeStampInfo(tsa.url(), SHA256);
            // sign triggers both TSA requests; the two certificate getters are read only
            // afterwards.
            signer.sign(ContentInfo.DATA_OID, MSG, new JCEHasher());
            assertEquals(new X509Certificate(tsaDer), signer.getContentTimeStampCert());
            assertEquals(new X509Certificate(tsaDer), signer.getSignatureTimeStampCert());
        }
    }

    /**
     * EnvelopedDataBuilder (key transport, AES) decrypts here and with BouncyCastle; a BouncyCastle
     * envelope for two recipients decrypts here, and its RecipientInfos, as the AIDL service gets
     * them, give each recipient's key and nothing for a stranger.
     */
    @Test
    public void envelopedDataWithKeyTransport() throws Exception {
        KeyPair ca = keyPair("RSA");
        // User 0 receives the package's envelope, users 0 and 1 receive BouncyCastle's, and user 2
        // is never a recipient.
        KeyPair[] keys = { keyPair("RSA"), keyPair("RSA"), keyPair("RSA") };
        byte[][] der = new byte[3][];
        X509Certificate[] certs = new X509Certificate[3];
        for (int i = 0; i < 3; i++) {
            der[i] = cert("CN=User " + i + ",O=Belrerix Test,C=CN", keys[i].getPublic(), CA_DN, ca.getPrivate());
            certs[i] = new X509Certificate(der[i]);
        }
        EnvelopedDataBuilder builder = new EnvelopedDataBuilder();
        builder.setEncryptAlgorithm(4);
        builder.setPublicKeyEncrypter(new JCEPublicKeyEncrypter());
        builder.setSecureRandomGenerator(JCESecureRandomGenerator.getInstance());
        builder.setSymEncrypter(new JCESymEncrypter());
        builder.addCert(certs[0], 1);
        // Encrypts the whole message, from offset 0 for its full length.
        byte[] ours = builder.encypt(MSG, 0, MSG.length).encode(true);
        assertArrayEquals(MSG, decrypt(ours, certs[0], keys[0]));
        // BouncyCastle decrypting with recipient 0's private key shows the package's envelope is
        // interoperable.
        RecipientInformation bcRi = new org.bouncycastle.cms.CMSEnvelopedData(ours).getRecipientInfos().getRecipients().iterator().next();
        assertArrayEquals(MSG, bcRi.getContent(new JceKeyTransEnvelopedRecipient(keys[0].getPrivate()).setProvider(BC)));

        CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
        gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(x509(der[0])).setProvider(BC));
        gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(x509(der[1])).setProvider(BC));
        org.bouncycastle.cms.CMSEnvelopedData bcEnv = gen.generate(new CMSProcessableByteArray(MSG),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider(BC).build());
        // Decrypting as the second recipient shows that the matching RecipientInfo is found, not
        // simply the first.
        assertArrayEquals(MSG, decrypt(bcEnv.getEncoded(), certs[1], keys[1]));
        try {
            // User 2 matches no RecipientInfo, so decrypt must throw PkiException; fail() runs
            // only if it returns.
            decrypt(bcEnv.getEncoded(), certs[2], keys[2]);
            fail();
        } catch (PkiException expected) {
        }

        // RecipientInfos is decoded from BouncyCastle's encoding of the set, taken out of the
        // ContentInfo's EnvelopedData.
        RecipientInfos ris = RecipientInfos.decode(org.bouncycastle.asn1.cms.EnvelopedData
                .getInstance(bcEnv.toASN1Structure().getContent()).getRecipientInfos().getEncoded());
        for (int i = 0; i < 2; i++) {
            RecipientInfo ri = ris.getMatchItem(certs[i]);
            assertEquals(RecipientInfo.KTRI_TYPE, ri.getType());
            KeyTransRecipientInfo ktri = ri.getKtri();
            assertEquals("1.2.840.113549.1.1.1", ktri.getKeyEncryptionAlgorithm().getOid());
            // Key transport must unwrap a 16-byte content key, matching the AES-128 encryptor
            // requested above.
            assertEquals(16, ktri.decrypt(new JCEPrivateKeyDecrypter(keys[i].getPrivate())).length);
        }
        // A certificate with no matching RecipientInfo yields null rather than an exception.
        assertNull(ris.getMatchItem(certs[2]));
    }

    /**
     * Decrypts envelope with the package's EnvelopedData acting as holder of cert, then asserts
     * the certificate it reports having decrypted with is that one. A PkiException from a
     * non-recipient goes straight to the caller.
     */
    private static byte[] decrypt(byte[] envelope, X509Certificate cert, KeyPair keys) throws PkiException {
        EnvelopedData env = new EnvelopedData(envelope, 0, envelope.length);
        env.setSymEncrypter(new JCESymEncrypter());
        env.setCertAndPrivKey(new X509CertificateAndPrivateKey(cert, null, new JCEPrivateKeyDecrypter(keys.getPrivate())));
        // The symmetric decrypter and the certificate-and-key pair must both be set before decrypt
        // is called.
        byte[] plain = env.decrypt();
        assertEquals(cert, env.getDecryptCert());
        return plain;
    }

    /** AuthenticatedDataBuilder (HMAC-SHA256 with authenticated attributes) and DigestedData check out with BouncyCastle. */
    @Test
    public void authenticatedAndDigestedData() throws Exception {
        KeyPair ca = keyPair("RSA");
        KeyPair keys = keyPair("RSA");
        byte[] der = cert("CN=Recipient,O=Belrerix Test,C=CN", keys.getPublic(), CA_DN, ca.getPrivate());
        // Each setter returns the builder, so the MAC algorithm, digest algorithm and an
        // authenticated attribute holding a Time value are chained in one expression.
        AuthenticatedDataBuilder builder = AuthenticatedDataBuilder.getInstance().setContent(MSG)
                .setMacAlgorithm(AuthenticatedDataBuilder.HMAC_SHA256).setDigestAlgorithm(SHA256)
                .addAuthAttributes(new Attribute("1.2.840.113549.1.9.5", new Time(new Date()).getASN1Object()))
                .setMacImplement((alg, key, data, off, len) -> {
                    try {
                        Mac mac = Mac.getInstance("HmacSHA256");
                        mac.init(new SecretKeySpec(key, "HmacSHA256"));
                        mac.update(data, off, len);
                        return mac.doFinal();
                    } catch (Exception e) {
                        throw new PkiException("mac fail", e);
                    }
                });
        // The MAC key is transported to this certificate's RSA key.
        builder.addCert(new X509Certificate(der));
        // BouncyCastle needs a digest calculator provider because the authenticated attributes
        // carry a content digest to check.
        CMSAuthenticatedData ad = new CMSAuthenticatedData(builder.mac().encode(true),
                new JcaDigestCalculatorProviderBuilder().setProvider(BC).build());
        RecipientInformation ri = ad.getRecipientInfos().getRecipients().iterator().next();
        // Unwrapping the MAC key with the recipient's private key must return the original
        // content.
        assertArrayEquals(MSG, ri.getContent(new JceKeyTransAuthenticatedRecipient(keys.getPrivate()).setProvider(BC)));
        // getMac is read after getContent, which is when BouncyCastle computes the MAC; it must
        // equal the stored one.
        assertArrayEquals(ad.getMac(), ri.getMac());
        // The content-digest attribute must equal an independent SHA-256 of the message.
        assertArrayEquals(sha256(MSG), ad.getContentDigest());
        // The builder adds a content-type attribute of data on its own, since only the Time
        // attribute was supplied.
        assertEquals(PKCSObjectIdentifiers.data, ad.getAuthAttrs().get(CMSAttributes.contentType).getAttrValues().getObjectAt(0));

        // Digested data built by hand: version 0, SHA-256, data content and a digest computed
        // independently.
        byte[] dd = new DigestedData(0, SHA256, new EncapsulatedContentInfo(ContentInfo.DATA_OID, MSG), sha256(MSG)).encode(true);
        // BouncyCastle recomputes the digest over the content and compares it with the stored one.
        assertTrue(new CMSDigestedData(dd).verify(new JcaDigestCalculatorProviderBuilder().setProvider(BC).build()));
        // Parsing the encoding back must return the original content.
        assertArrayEquals(MSG, new DigestedData(dd).getEncapContentInfo().getTbs());
    }
}
