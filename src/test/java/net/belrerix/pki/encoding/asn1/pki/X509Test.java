package net.belrerix.pki.encoding.asn1.pki;

import static net.belrerix.testsupport.TestCerts.BC;
import static net.belrerix.testsupport.TestCerts.cert;
import static net.belrerix.testsupport.TestCerts.keyPair;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.NameConstraints;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Test;

import net.belrerix.pki.encoding.globalplatform.Certificate;
import net.belrerix.testsupport.TestPki;

public class X509Test {

    private static final String CA_DN = "CN=Belrerix Test CA,O=Belrerix Test,C=CN";
    private static final String BELRERIX_ID = "1.3.6.1.4.1.18760.1.14";

    private static org.bouncycastle.asn1.x509.GeneralName bcName(int tag, String value) {
        return new org.bouncycastle.asn1.x509.GeneralName(tag, value);
    }

    private static org.bouncycastle.asn1.x509.GeneralNames bcNames(org.bouncycastle.asn1.x509.GeneralName... names) {
        return new org.bouncycastle.asn1.x509.GeneralNames(names);
    }

    private static byte[] leaf(String cn, KeyPair keys, KeyPair ca, String dns, String mail) throws Exception {
        org.bouncycastle.asn1.x509.GeneralName ocsp = bcName(6, "http://ocsp.example.com");
        org.bouncycastle.asn1.x509.GeneralName crl = bcName(6, "http://crl.example.com/ca.crl");
        return cert("CN=" + cn + ",O=Belrerix Test,C=CN", keys.getPublic(), CA_DN, ca.getPrivate(),
                "2.5.29.15", true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation),
                "2.5.29.32", false, new DERSequence(new org.bouncycastle.asn1.x509.PolicyInformation(
                        new ASN1ObjectIdentifier("1.2.156.1.8888.1"), new DERSequence(
                                new org.bouncycastle.asn1.x509.PolicyQualifierInfo("http://cps.example.com")))),
                "1.3.6.1.5.5.7.1.1", false, new AuthorityInformationAccess(new org.bouncycastle.asn1.x509.AccessDescription[] {
                        new org.bouncycastle.asn1.x509.AccessDescription(
                                org.bouncycastle.asn1.x509.AccessDescription.id_ad_caIssuers, bcName(6, "http://ca.example.com/ca.cer")),
                        new org.bouncycastle.asn1.x509.AccessDescription(
                                org.bouncycastle.asn1.x509.AccessDescription.id_ad_ocsp, ocsp) }),
                "2.5.29.31", false, new CRLDistPoint(new org.bouncycastle.asn1.x509.DistributionPoint[] {
                        new org.bouncycastle.asn1.x509.DistributionPoint(
                                new org.bouncycastle.asn1.x509.DistributionPointName(bcNames(crl)), null, null) }),
                BELRERIX_ID, false, new DERUTF8String("BX-" + cn),
                "2.5.29.17", false, bcNames(bcName(2, dns), bcName(1, mail)));
    }

    private static PublicKey publicKey(KeyPair keys) throws Exception {
        return SubjectPublicKeyInfo.decode(keys.getPublic().getEncoded()).getPublicKey();
    }

    /** Each key kind: subject, issuer, validity and every extension read from the certificate; signature checked. */
    @Test
    public void certificateIsReadAndItsSignatureVerified() throws Exception {
        for (String kind : new String[] { "RSA", "EC", "SM2" }) {
            KeyPair ca = keyPair(kind);
            byte[] der = leaf("Alice " + kind, keyPair(kind), ca, "www.example.com", "alice@mail.example.com");
            java.security.cert.X509Certificate jdk = (java.security.cert.X509Certificate) CertificateFactory
                    .getInstance("X.509", BC).generateCertificate(new ByteArrayInputStream(der));
            X509Certificate cert = new X509Certificate(der);

            assertEquals(jdk.getSubjectX500Principal().getName(), cert.getSubject().getLdapName());
            assertEquals("C=CN,O=Belrerix Test,CN=Belrerix Test CA", cert.getIssuer().getLdapName());
            assertEquals(jdk.getNotBefore(), cert.getNotBefore());
            assertEquals(jdk.getNotAfter(), cert.getNotAfter());
            assertTrue(cert.isInValidity());
            assertEquals(X509Certificate.V3, cert.getVersion());
            assertEquals(kind.equals("SM2"), cert.isSM2());
            assertEquals(kind.equals("RSA"), cert.isRSA());

            Extensions exts = cert.getExtensions();
            Extension ku = exts.get("2.5.29.15");
            assertTrue(ku.isCritical());
            NamedBitStringExtension bits = (NamedBitStringExtension) ku.getExtensionObject();
            assertTrue(bits.isSet(0) && bits.isSet(1) && !bits.isSet(2));
            assertFalse(exts.get("2.5.29.32").isCritical());
            CertificatePolicies policies = ((CertificatePoliciesExtension) exts.get("2.5.29.32").getExtensionObject())
                    .getCertificatePolicies();
            assertEquals("1.2.156.1.8888.1", policies.get(0).getPolicyIdentifier());
            PolicyQualifierInfo cps = policies.get(0).getPolicyQualifiers().get(0);
            assertEquals(PolicyQualifierInfo.CPS_OID, cps.getPolicyQualifierId());
            assertArrayEquals("http://cps.example.com".getBytes(StandardCharsets.US_ASCII),
                    ((net.belrerix.pki.encoding.asn1.IA5String) ((net.belrerix.pki.encoding.asn1.Unknown) cps.getQualifier())
                            .toBasicASN1Object()).getString().getBytes(StandardCharsets.US_ASCII));
            assertEquals("http://ocsp.example.com", cert.getOcspUrl());
            assertEquals("http://ca.example.com/ca.cer", cert.getCACertUrl()[0]);
            assertEquals("http://crl.example.com/ca.crl", cert.getCRLUrl()[0]);
            assertEquals("BX-Alice " + kind, ((UTF8StringExtension) exts.get(BELRERIX_ID).getExtensionObject()).getString());
            GeneralNames san = (GeneralNames) exts.get("2.5.29.17").getExtensionObject();
            assertEquals("www.example.com", san.get(0).getDNSName());
            assertEquals("alice@mail.example.com", san.get(1).getRFC822Name());

            assertTrue(kind, cert.verifySignature(new JCEVerifier(), publicKey(ca)));
            assertFalse(kind, cert.verifySignature(new JCEVerifier(), cert.getSubjectPublicKeyInfo().getPublicKey()));
            byte[] tampered = der.clone();
            int at = new String(der, StandardCharsets.ISO_8859_1).indexOf("Alice");
            tampered[at] = 'M';
            X509Certificate changed = new X509Certificate(tampered);
            assertEquals(jdk.getSubjectX500Principal().getName().replace("Alice", "Mlice"), changed.getSubject().getLdapName());
            assertFalse(kind, changed.verifySignature(new JCEVerifier(), publicKey(ca)));
        }
    }

    /** PKCS#10 through CertificationRequestBuilder: read back, verified by the project and by BouncyCastle. */
    @Test
    public void certificationRequestIsBuiltAndReadBack() throws Exception {
        for (String kind : new String[] { "RSA", "SM2" }) {
            KeyPair keys = keyPair(kind);
            CertificationRequestBuilder builder = new CertificationRequestBuilder();
            builder.setSubject(X500Name.decode(new org.bouncycastle.asn1.x500.X500Name("CN=Bob,O=Belrerix Test,C=CN").getEncoded()));
            builder.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.decode(keys.getPublic().getEncoded()));
            AlgorithmIdentifier alg = kind.equals("RSA")
                    ? AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(AlgorithmIdentifier.SHA256WithRSA_OID)
                    : AlgorithmIdentifier.CreateAlgorithmIdentifier(AlgorithmIdentifier.SM3WithSM2_OID);
            CertificationRequest req = builder.sign(new JCESigner(PrivateKeyInfo.decode(keys.getPrivate().getEncoded())), alg);

            CertificationRequest back = new CertificationRequest(req.pemEncode());
            assertEquals("C=CN,O=Belrerix Test,CN=Bob", back.getSubject().getLdapName());
            assertEquals(0, back.getVersion());
            assertTrue(kind, back.verify(new JCEVerifier()));
            assertTrue(kind, new PKCS10CertificationRequest(req.derEncode())
                    .isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(keys.getPublic())));
        }
    }

    /** A CRL through X509CRLBuilder: read back, verified, and accepted by the JDK. */
    @Test
    public void crlIsBuiltAndReadBack() throws Exception {
        KeyPair ca = keyPair("EC");
        X509Certificate caCert = new X509Certificate(cert(CA_DN, ca.getPublic(), CA_DN, ca.getPrivate(),
                "2.5.29.19", true, new BasicConstraints(true)));
        Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
        X509CRLBuilder builder = new X509CRLBuilder(caCert);
        builder.setThisUpdate(now);
        builder.setNextUpdate(new Date(now.getTime() + 86400_000L));
        CRLEntries entries = new CRLEntries();
        entries.add(new CRLEntry(new byte[] { 0x01, 0x23 }, now, null));
        builder.setCRLEntries(entries);
        Extensions exts = new Extensions();
        exts.add(new Extension("2.5.29.20", false, new IntegerExtension(7)));
        builder.setExtensions(exts);
        X509CRL crl = builder.sign(new JCESigner(ca.getPrivate()),
                AlgorithmIdentifier.CreateAlgorithmIdentifier(AlgorithmIdentifier.ECDSAWithSHA256_OID));

        X509CRL back = new X509CRL(crl.pemEncode().getBytes(StandardCharsets.US_ASCII));
        assertEquals(caCert.getSubject(), back.getIssuer());
        assertEquals(now, back.getThisUpdate());
        assertEquals(now, back.getCRLEntry(new byte[] { 0x01, 0x23 }).getRevocationDate());
        assertNull(back.getCRLEntry(new byte[] { 0x01, 0x24 }));
        assertEquals(7, ((IntegerExtension) back.getExtensions().get("2.5.29.20").getExtensionObject()).getIntegerValue());
        assertEquals(X509CRL.ALL_REASONS, back.getReasonsMask());
        assertTrue(back.verifySignature(new JCEVerifier(), caCert.getSubjectPublicKeyInfo().getPublicKey()));
        java.security.cert.X509CRL jdk = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509")
                .generateCRL(new ByteArrayInputStream(crl.derEncode()));
        jdk.verify(ca.getPublic());
        assertEquals(BigInteger.valueOf(0x123), jdk.getRevokedCertificates().iterator().next().getSerialNumber());

        byte[] tampered = crl.derEncode().clone();
        tampered[new String(tampered, StandardCharsets.ISO_8859_1).indexOf("Test CA")] = 'B';
        assertFalse(new X509CRL(tampered).verifySignature(new JCEVerifier(), caCert.getSubjectPublicKeyInfo().getPublicKey()));
    }

    private static GeneralSubtree[] ofType(GeneralSubtrees trees, int type) throws Exception {
        List<GeneralSubtree> out = new ArrayList<GeneralSubtree>();
        for (int i = 0; i < trees.size(); i++) {
            if (trees.get(i).getBase().getType() == type)
                out.add(trees.get(i));
        }
        return out.toArray(new GeneralSubtree[0]);
    }

    /** The CA's name constraints, read from its certificate, checked against the names of two end entities. */
    @Test
    public void nameConstraintsViolationIsReported() throws Exception {
        KeyPair ca = keyPair("EC");
        NameConstraints nc = new NameConstraints(new org.bouncycastle.asn1.x509.GeneralSubtree[] {
                new org.bouncycastle.asn1.x509.GeneralSubtree(bcName(2, "example.com")),
                new org.bouncycastle.asn1.x509.GeneralSubtree(bcName(1, ".example.com")) },
                new org.bouncycastle.asn1.x509.GeneralSubtree[] {
                        new org.bouncycastle.asn1.x509.GeneralSubtree(bcName(2, "bad.example.com")) });
        X509Certificate caCert = new X509Certificate(cert(CA_DN, ca.getPublic(), CA_DN, ca.getPrivate(), "2.5.29.30", true, nc));
        NameConstraintsExtension constraints = (NameConstraintsExtension) caCert.getExtensions().get("2.5.29.30").getExtensionObject();
        GeneralSubtree[] dnsPermitted = ofType(constraints.getPermittedSubtrees(), 2);
        GeneralSubtree[] mailPermitted = ofType(constraints.getPermittedSubtrees(), 1);
        GeneralSubtree[] dnsExcluded = ofType(constraints.getExcludedSubtrees(), 2);

        NameConstraintListChecker checker = NameConstraintListChecker.BaseChecker();
        X509Certificate good = new X509Certificate(leaf("Alice", keyPair("EC"), ca, "www.example.com", "alice@mail.example.com"));
        GeneralNames goodNames = (GeneralNames) good.getExtensions().get("2.5.29.17").getExtensionObject();
        assertTrue(checker.check(true, dnsPermitted, goodNames, good.getSubject()));
        assertTrue(checker.check(true, mailPermitted, goodNames, good.getSubject()));
        assertTrue(checker.check(false, dnsExcluded, goodNames, good.getSubject()));

        X509Certificate bad = new X509Certificate(leaf("Mallory", keyPair("EC"), ca, "www.bad.example.com", "mallory@evil.org"));
        GeneralNames badNames = (GeneralNames) bad.getExtensions().get("2.5.29.17").getExtensionObject();
        assertTrue(checker.check(true, dnsPermitted, badNames, bad.getSubject()));
        assertFalse(checker.check(false, dnsExcluded, badNames, bad.getSubject()));
        assertFalse(checker.check(true, mailPermitted, badNames, bad.getSubject()));
        try {
            checker.check(true, new GeneralSubtree[] { dnsPermitted[0], mailPermitted[0] }, badNames, bad.getSubject());
            fail("mixed subtrees");
        } catch (UnsupportedNameConstraintsException expected) {
        }
    }

    /** A GlobalPlatform card certificate: signed, parsed back and verified with the issuer's key; a P-384 issuer's r and s take 48 bytes each. */
    @Test
    public void globalPlatformCertificateIsSignedParsedAndVerified() throws Exception {
        KeyPair ca = keyPair("EC");
        byte[] point = SubjectPublicKeyInfo.decode(keyPair("EC").getPublic().getEncoded()).getSubjectPublicKey().getValue();
        byte[] gpKey = new byte[3 + 2 + point.length + 3];
        System.arraycopy(new byte[] { 0x7f, 0x49, (byte) (gpKey.length - 3), (byte) 0xb0, (byte) point.length }, 0, gpKey, 0, 5);
        System.arraycopy(point, 0, gpKey, 5, point.length);
        System.arraycopy(new byte[] { (byte) 0xf0, 0x01, 0x00 }, 0, gpKey, 5 + point.length, 3);

        Certificate gp = new Certificate();
        gp.setSerialNumber(new byte[] { 1, 2, 3 });
        gp.setCAIdentifier(new byte[] { 4, 5 });
        gp.setSubjectIdentifier(new byte[] { 6, 7 });
        gp.setKeyUsage(Certificate.DIGITAL_SIGNATURE);
        gp.setExpirationDate("20301231");
        gp.setDiscretionaryData(Certificate.DISCRETIONARY_DATA_TYPE_UNSPECIFIED_FORMAT, new byte[] { 8 });
        gp.setPublicKey(new ECCPublicKey(gpKey, 0, gpKey.length));
        AlgorithmIdentifier alg = AlgorithmIdentifier.CreateAlgorithmIdentifier(AlgorithmIdentifier.ECDSAWithSHA256_OID);
        gp.sign(new JCESigner(ca.getPrivate()), (ECCPublicKey) publicKey(ca), alg);

        byte[] encoded = gp.getEncode();
        Certificate back = new Certificate(encoded);
        assertArrayEquals(gpKey, back.getPublicKey().encode());
        assertEquals(256, back.getPublicKey().getBits());
        assertEquals("20301231", back.getExpirationDate());
        assertTrue(back.verify(new JCEVerifier(), publicKey(ca), alg));
        encoded[encoded.length - 75] ^= 1;
        assertFalse(new Certificate(encoded).verify(new JCEVerifier(), publicKey(ca), alg));

        KeyPair ca384 = TestPki.keys("secp384r1");
        AlgorithmIdentifier alg384 = AlgorithmIdentifier.CreateAlgorithmIdentifier(AlgorithmIdentifier.ECDSAWithSHA384_OID);
        gp.sign(new JCESigner(ca384.getPrivate()), (ECCPublicKey) publicKey(ca384), alg384);
        assertEquals(96, gp.getSignature().length);
        assertTrue(new Certificate(gp.getEncode()).verify(new JCEVerifier(), publicKey(ca384), alg384));
    }
}
