package net.belrerix.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.spec.SecretKeySpec;

import net.belrerix.stubs.natives.NativeState;
import net.belrerix.stubs.server.LocalOcspResponder;
import net.belrerix.stubs.server.LocalTsa;
import net.belrerix.testsupport.TestCerts;
import net.belrerix.testsupport.TestPki;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The PKI services of the Java API (certificate paths, MACs, JOSE, S/MIME, seals, time stamps) on the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NativeServicesTest {

    @After
    public void resetNativeLibrary() {
        NativeState.reset();
    }

    /** A certificate of a PFX, holding its key, as CertStore.loadPfx gives it. */
    private static Certificate withKey(java.security.KeyPair kp, X509Certificate x) throws Exception {
        // The PFX holds exactly one certificate with its private key under the password "pfx", so
        // index 0 is that certificate and it can sign and decrypt.
        CertStore store = CertStore.loadPfx(TestPki.pfx("k", kp.getPrivate(), x, "pfx"), "pfx");
        return store.getCertificate(0);
    }

    @Test
    public void macMatchesJceAndDeviceMac() throws Exception {
        byte[] key = "0123456789abcdef".getBytes("UTF-8");
        byte[] data = "message".getBytes("UTF-8");
        javax.crypto.Mac jce = javax.crypto.Mac.getInstance("HmacSHA256");
        jce.init(new SecretKeySpec(key, "HmacSHA256"));
        byte[] expected = jce.doFinal(data);
        // The one-shot HMAC-SHA256 must equal the JCE result for the same key and data.
        assertArrayEquals(expected, Mac.computeMac(Mac.HMAC_SHA256, key, data));
        Mac mac = new Mac(Mac.HMAC_SM3, key);
        // HMAC-SM3 gives a 32-byte tag, the length of an SM3 digest.
        assertEquals(32, mac.getMacLength());
        mac.update(data, 0, 3);
        // The 7-byte message is fed as 3 and then 4 bytes, and the result must equal the one-shot
        // SM3 MAC.
        mac.update(data, 3, data.length - 3);
        assertArrayEquals(Mac.computeMac(Mac.HMAC_SM3, key, data), mac.doFinal());
        // AES-CMAC and SM4-CMAC get the same 16-byte key and data, so different outputs show that
        // the algorithm id selects the block cipher.
        assertFalse(java.util.Arrays.equals(Mac.computeMac(Mac.AES_CMAC, key, data),
                Mac.computeMac(Mac.SM4_CMAC, key, data)));
        try {
            // An unknown algorithm id is refused in the constructor with a JniException.
            new Mac(0x7f0000, key);
            fail("unknown algorithm made a mac");
        } catch (JniException e) {
        }
    }

    @Test
    public void certVerifyAcceptsAChainAndRefusesARevokedOrUnrootedCertificate() throws Exception {
        java.security.KeyPair rootKp = TestPki.keys("secp256r1");
        java.security.KeyPair caKp = TestPki.keys("secp256r1");
        java.security.KeyPair userKp = TestPki.keys("secp256r1");
        X509Certificate root = TestPki.ca("CN=Test Root", rootKp, null, null, "SHA256withECDSA");
        X509Certificate ca = TestPki.ca("CN=Test CA", caKp, root, rootKp.getPrivate(), "SHA256withECDSA");
        java.util.Date from = new java.util.Date(System.currentTimeMillis() - TestPki.DAY);
        X509Certificate good = TestPki.cert("CN=Good", userKp.getPublic(), ca, caKp.getPrivate(), TestPki.SIGN_USAGE, from, 30,
                "SHA256withECDSA");
        X509Certificate revoked = TestPki.cert("CN=Revoked", userKp.getPublic(), ca, caKp.getPrivate(), TestPki.SIGN_USAGE,
                from, 30, "SHA256withECDSA");
        // The CRL is signed by the CA and lists only the revoked certificate's serial number.
        byte[] crl = TestPki.crl(ca, caKp.getPrivate(), "SHA256withECDSA", revoked.getSerialNumber());

        CertVerify cv = new CertVerify();
        cv.addRootCert(new Certificate(root.getEncoded()));
        cv.addCACert(new Certificate(ca.getEncoded()));
        assertEquals(CertVerify.STATUS_UNREVOKED, cv.verify(new Certificate(good.getEncoded())));
        // The path holds the end entity, the CA and the root, which is three certificates.
        assertEquals(3, cv.getCertPath().length);
        cv.setOption(CertVerify.OPTION_VERIFYEEREVOKE);
        // With end-entity revocation checking switched on and no CRL added yet, the status is
        // NO_REVOKE_INFO instead of UNREVOKED.
        assertEquals(CertVerify.STATUS_NO_REVOKE_INFO, cv.verify(new Certificate(good.getEncoded())));
        cv.addCRL(crl);
        assertEquals(CertVerify.STATUS_UNREVOKED, cv.verify(new Certificate(good.getEncoded())));
        assertEquals(CertVerify.STATUS_REVOKED, cv.verify(new Certificate(revoked.getEncoded())));
        // The reason and time come from the CRL entry found by the last verify call.
        assertEquals(CRLReason.keyCompromise, cv.getRevokeInfo().getRevokeReason());
        assertNotNull(cv.getRevokeInfo().getRevokeTime());

        CertVerify noRoot = new CertVerify();
        noRoot.addCACert(new Certificate(ca.getEncoded()));
        // A chain without a root certificate stops at NO_ROOTCERT before any revocation check.
        assertEquals(CertVerify.STATUS_NO_ROOTCERT, noRoot.verify(new Certificate(good.getEncoded())));
        // a certificate the CA did not sign does not chain
        X509Certificate forged = TestPki.cert("CN=Forged", userKp.getPublic(), ca, userKp.getPrivate(), TestPki.SIGN_USAGE,
                from, 30, "SHA256withECDSA");
        // The issuer name is the CA's but the signature is made with the user's own key, so the
        // chain fails on the signature rather than on a missing issuer.
        assertEquals(CertVerify.STATUS_VERIFY_CERTPATH_FAIL, cv.verify(new Certificate(forged.getEncoded())));

        // a signature by the revoked certificate, with the CA and the CRL in it
        new CertStore(CertStore.CURRENT_USER, CertStore.ROOT).addCertificate(new Certificate(root.getEncoded()));
        SignedData signer = new SignedData(true);
        signer.setSignCertificate(withKey(userKp, revoked));
        signer.addCertificate(new Certificate(ca.getEncoded()));
        signer.addCRL(crl);
        SignedData read = new SignedData(false);
        read.verify(signer.sign("text".getBytes("UTF-8")));
        // The revocation reason comes from the CRL carried inside the signed data itself.
        assertEquals(CRLReason.keyCompromise, read.getCertVerifyObject(0).getRevokeInfo().getRevokeReason());

        // online: the OCSP responder the certificates name
        try (LocalOcspResponder ocsp = new LocalOcspResponder(ca, caKp.getPrivate())) {
            // The extension is given as its OID (authorityInfoAccess), a flag and its value, and
            // the value points the OCSP access method at the local responder's URL.
            Object[] aia = {"1.3.6.1.5.5.7.1.1", false, new AuthorityInformationAccess(AccessDescription.id_ad_ocsp,
                new GeneralName(GeneralName.uniformResourceIdentifier, ocsp.url()))};
            Certificate ok = new Certificate(TestCerts.cert("CN=Online Good", userKp.getPublic(), "CN=Test CA",
                    caKp.getPrivate(), aia));
            X509Certificate out = x509(TestCerts.cert("CN=Online Revoked", userKp.getPublic(), "CN=Test CA",
                    caKp.getPrivate(), aia));
            // The serial is marked revoked one minute in the past, so the responder reports it as
            // already revoked.
            ocsp.revoke(out.getSerialNumber(), new java.util.Date(System.currentTimeMillis() - 60_000));
            CertVerify online = new CertVerify();
            online.addRootCert(new Certificate(root.getEncoded()));
            online.addCACert(new Certificate(ca.getEncoded()));
            // Both flags are needed: one checks the end entity and the other lets revocation data
            // be fetched from the URL in the certificate.
            online.setOption(CertVerify.OPTION_VERIFYEEREVOKE | CertVerify.OPTION_ONLINE_GETREVOKEINFO);
            assertEquals(CertVerify.STATUS_UNREVOKED, online.verify(ok));
            assertEquals(CertVerify.STATUS_REVOKED, online.verify(new Certificate(out.getEncoded())));
            // verifyWithOcsp takes only a URL, so the CA certificate is first put in the current
            // user's CA store.
            new CertStore(CertStore.CURRENT_USER, CertStore.CA).addCertificate(new Certificate(ca.getEncoded()));
            assertEquals(Certificate.STATUS_REVOKED, new Certificate(out.getEncoded()).verifyWithOcsp(ocsp.url(), null));
            assertEquals(Certificate.CERT_STATUS_UNREVOKED, ok.verifyWithOcsp(ocsp.url(), null));
        }
    }

    @Test
    public void jwsVerifiesAndIsRejectedWhenChanged() throws Exception {
        java.security.KeyPair kp = TestPki.keys("secp256r1");
        X509Certificate x = TestPki.cert("CN=JWS Signer", kp, TestPki.SIGN_USAGE, "SHA256withECDSA");
        Certificate cert = withKey(kp, x);
        JWS jws = new JWS(JWS.COMPACT_SERIALIZATION);
        jws.setPayload("{\"sub\":\"alice\"}".getBytes("UTF-8"));
        // The compact form is three dot-separated base64url parts: header, payload and signature.
        String token = new String(jws.sign(JWS.ES256, cert), "UTF-8");

        JWS read = new JWS(JWS.COMPACT_SERIALIZATION, token);
        // A null certificate is passed and the signature still verifies.
        assertTrue(read.verifySignature(0, (Certificate) null));
        assertEquals(JWS.ES256, read.getSignAlgo(0));
        assertArrayEquals("{\"sub\":\"alice\"}".getBytes("UTF-8"), read.getPayload());
        // ES256 in JWS is the raw r and s values joined together, not DER, so JCA needs the P1363
        // format to check it.
        java.security.Signature jce = java.security.Signature.getInstance("SHA256withECDSAinP1363Format");
        String[] parts = token.split("\\.");
        jce.initVerify(x.getPublicKey());
        // The signed input is the ASCII text of the header and payload parts joined with a dot.
        jce.update((parts[0] + "." + parts[1]).getBytes("US-ASCII"));
        assertTrue(jce.verify(java.util.Base64.getUrlDecoder().decode(parts[2])));

        // Only the payload is swapped; the header and signature are kept, so the old signature no
        // longer covers the data.
        String changed = parts[0] + "." + java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(
                "{\"sub\":\"mallory\"}".getBytes("UTF-8")) + "." + parts[2];
        assertFalse(new JWS(JWS.COMPACT_SERIALIZATION, changed).verifySignature(0, cert));

        JWS hs = new JWS(JWS.JSON_SERIALIZATION);
        hs.setPayload("p".getBytes("UTF-8"));
        String json = new String(hs.mac(JWS.HS256, "secret".getBytes("UTF-8")), "UTF-8");
        assertTrue(new JWS(JWS.JSON_SERIALIZATION, json).verifyMac(0, "secret".getBytes("UTF-8")));
        // A key that differs by the case of one letter must fail the HMAC check.
        assertFalse(new JWS(JWS.JSON_SERIALIZATION, json).verifyMac(0, "secreT".getBytes("UTF-8")));
    }

    @Test
    public void jweAndJwtCarryClaimsToTheirRecipientOnly() throws Exception {
        java.security.KeyPair kp = TestPki.keys("RSA");
        X509Certificate x = TestPki.cert("CN=Recipient", kp, TestPki.ENC_USAGE, "SHA256withRSA");
        Certificate cert = withKey(kp, x);
        JWE jwe = new JWE(JWE.JSON_SERIALIZATION);
        jwe.setContentEncAlgo(JWE.A256GCM);
        jwe.addCert(JWE.RSA_OAEP_256, cert, JWE.CERTID_TYPE_X5T);
        // The second recipient, at index 1, is password-based; index 0 is the certificate
        // recipient.
        jwe.addPwd(JWE.PBES2_HMAC_SHA256_AES_128_KEYWRAP, "pw".getBytes("UTF-8"), 16, 1000);
        String text = jwe.encrypt("secret".getBytes("UTF-8"));
        JWE read = new JWE(JWE.JSON_SERIALIZATION, text);
        assertEquals(2, read.getRecipientCount());
        read.setDecryptCert(0, cert);
        assertArrayEquals("secret".getBytes("UTF-8"), read.decrypt());
        JWE byPwd = new JWE(JWE.JSON_SERIALIZATION, text);
        byPwd.setPwd(1, "wrong".getBytes("UTF-8"));
        try {
            byPwd.decrypt();
            fail("wrong password decrypted");
        } catch (Exception expected) {
            // Only a PkiException counts; fail throws an AssertionError, which this catch does not
            // take.
            assertTrue(expected instanceof PkiException);
        }
        // The same JWE object can be decrypted again after a failed attempt once the right
        // password is set.
        byPwd.setPwd(1, "pw".getBytes("UTF-8"));
        assertArrayEquals("secret".getBytes("UTF-8"), byPwd.decrypt());

        JWT jwt = new JWT(JWT.JWE_TYPE);
        jwt.setClaim(JWT.SUBJECT, "alice");
        // JWT times are in whole seconds, so the time is rounded down first: a time of 1,234,567
        // ms becomes 1234 s, plus 600 s is 1834 s, which is 1,834,000 ms, and that survives the
        // round trip unchanged.
        java.util.Date exp = new java.util.Date((System.currentTimeMillis() / 1000 + 600) * 1000);
        jwt.setExpirationTime(exp);
        // A128KW wraps the content key with the 16-byte key, and A128CBC_HS256 encrypts the
        // claims.
        String token = jwt.encryptByKey(JWE.A128KW, "0123456789abcdef".getBytes("UTF-8"), JWE.A128CBC_HS256);
        JWT got = new JWT(token);
        got.decryptByKey("0123456789abcdef".getBytes("UTF-8"));
        assertEquals("alice", got.getClaimStringValue(JWT.SUBJECT));
        assertEquals(exp, got.getExpirationTime());
    }

    @Test
    public void smimeMessageIsSignedAndVerifiedAndEncryptedAndDecrypted() throws Exception {
        java.security.KeyPair kp = TestPki.keys("RSA");
        Certificate cert = withKey(kp, TestPki.cert("CN=Mail User,E=user@example.com", kp,
                TestPki.SIGN_USAGE | TestPki.ENC_USAGE, "SHA256withRSA"));
        Smime msg = new Smime(Smime.MIME_TYPE_BASIC);
        msg.addHeader("Content-Type", "text/plain", new String[] {"charset=utf-8"});
        // The header is also accepted as one "Name: value" string instead of the name, value and
        // parameters form.
        msg.addHeader("Content-Transfer-Encoding: quoted-printable");
        msg.setBody("Hello = S/MIME\r\n");
        SignedData signer = new SignedData(true);
        signer.setSignCertificate(cert);
        for (boolean detached : new boolean[] {true, false}) {
            // The loop signs once detached and once enveloping, and each result is reparsed from
            // its encoded text.
            String text = msg.sign(signer, detached).encodeString();
            Smime got = new Smime(text);
            assertTrue(got.isSign());
            assertEquals("Hello = S/MIME\r\n", new Smime(got.verify()).getBody());
            assertArrayEquals(cert.derEncode(), got.getSignedData().getSignCertificate(0).derEncode());
            // In the detached form the body is in clear quoted-printable text, where "=" is
            // written as "=3D", so the body itself is changed. Otherwise ten characters near the
            // end of the encoded message are overwritten.
            String changed = detached ? text.replace("Hello =3D", "Hallo =3D") : text.replace(text.substring(
                    text.length() - 40, text.length() - 30), "AAAAAAAAAA");
            try {
                new Smime(changed).verify();
                fail("changed message verified");
            } catch (Exception expected) {
                // Only a PkiException counts as rejection of the changed message.
                assertTrue(expected instanceof PkiException);
            }
        }
        EnvelopedData env = new EnvelopedData(true);
        env.addCertificate(cert, false);
        Smime enc = new Smime(msg.encrypt(env).encodeString());
        assertTrue(enc.isEncrypt());
        // Once encrypted, the body text no longer appears in the encoded message.
        assertFalse(new String(enc.encode(), "UTF-8").contains("S/MIME"));
        // The decrypted text is parsed again as a message, and its body must match the original
        // exactly.
        assertEquals("Hello = S/MIME\r\n", new Smime(enc.decrypt(cert)).getBody());
    }

    @Test
    public void signedAndEnvelopedDataOpensForItsRecipientOnly() throws Exception {
        java.security.KeyPair sk = TestPki.keys("sm2p256v1");
        java.security.KeyPair rk = TestPki.keys("sm2p256v1");
        Certificate signer = withKey(sk, TestPki.cert("CN=P7 Signer", sk, TestPki.SIGN_USAGE, "SM3withSM2"));
        Certificate recipient = withKey(rk, TestPki.cert("CN=P7 Recipient", rk, TestPki.ENC_USAGE, "SM3withSM2"));
        SignedAndEnvelopedData p7 = new SignedAndEnvelopedData(true);
        p7.addEncCert(recipient);
        p7.setClearText("order".getBytes("UTF-8"));
        // The recipient's certificate and the signer's key are both needed; the clear text goes in
        // before signAndEncrypt.
        byte[] der = p7.signAndEncrypt(Signature.SM3WITHSM2, signer);

        SignedAndEnvelopedData open = new SignedAndEnvelopedData(false);
        open.addCert(recipient);
        assertArrayEquals("order".getBytes("UTF-8"), open.decryptAndVerify(true, der));
        // The signer's certificate is carried inside the message and read back at index 0.
        assertArrayEquals(signer.derEncode(), open.getSignCert(0).derEncode());
        try {
            new SignedAndEnvelopedData(false).decryptAndVerify(true, der);
            fail("opened without the recipient's key");
        } catch (PkiException expected) {
            // With no certificates added, decryption fails with exactly this message.
            assertEquals("decrypt cert not found", expected.getMessage());
        }
    }

    @Test
    public void envelopeRecipientIsDroppedThroughTheAsn1Classes() throws Exception {
        java.security.KeyPair ak = TestPki.keys("RSA");
        java.security.KeyPair bk = TestPki.keys("RSA");
        Certificate a = withKey(ak, TestPki.cert("CN=A", ak, TestPki.ENC_USAGE, "SHA256withRSA"));
        Certificate b = withKey(bk, TestPki.cert("CN=B", bk, TestPki.ENC_USAGE, "SHA256withRSA"));
        EnvelopedData enc = new EnvelopedData(true);
        enc.addCertificate(a, false);
        enc.addCertificate(b, false);
        byte[] der = enc.encrypt("note".getBytes("UTF-8"));

        // The ASN.1 classes edit the encoded envelope directly, without decrypting it.
        net.belrerix.pki.asn1.EnvelopedData edit = new net.belrerix.pki.asn1.EnvelopedData(der);
        net.belrerix.pki.asn1.KeyTransRecipientInfo[] ris = edit.getKeyTransRecipientInfo();
        assertEquals(2, ris.length);
        // Recipients keep the order they were added in, so index 0 is A, identified by issuer and
        // serial number.
        assertArrayEquals(new net.belrerix.pki.asn1.IssuerAndSerialNumber(a).encode(),
                ris[0].getRecipientIdentifier().getIssuerAndSerialNumber().encode());
        // 1.2.840.113549.1.1.1 is the rsaEncryption OID, the key transport used for both RSA
        // recipients.
        assertEquals("1.2.840.113549.1.1.1", ris[0].getKeyEncryptionAlgorithm().getAlgorithm());
        assertTrue(edit.deleteKeyTransRecipientInfo(new net.belrerix.pki.asn1.RecipientIdentifier(
                net.belrerix.pki.asn1.RecipientIdentifier.ISSUER_AND_SERIALNUMBER, a)));
        byte[] onlyB = edit.encode();
        EnvelopedData byB = new EnvelopedData(false);
        byB.addDecryptCertificate(b);
        // The content key is still wrapped for B, so the re-encoded envelope opens with B's key.
        assertArrayEquals("note".getBytes("UTF-8"), byB.decrypt(onlyB));
        EnvelopedData byA = new EnvelopedData(false);
        byA.addDecryptCertificate(a);
        try {
            // A's recipient info is gone, so A's key cannot open the envelope and a PkiException
            // is thrown.
            byA.decrypt(onlyB);
            fail("a dropped recipient decrypted");
        } catch (PkiException expected) {
        }
    }

    /** SM9's Java layer (cipher layout, hash prefixes) over the plain SM9 stand-in. */
    @Test
    public void sm9JavaLayerRoundTrips() throws Exception {
        // The 3 given here comes back from getHid on the user key at the end of the test.
        SM9MasterKey master = SM9MasterKey.generateKeyPair(1, 3);
        // Encryption and verification use only the imported public master key.
        SM9MasterKey pub = SM9MasterKey.importPublicKey(master.exportPublicKey());
        byte[] alice = "alice@example.com".getBytes("UTF-8");
        byte[] exported = master.generateUserKey(alice).export();
        SM9UserKey user = SM9UserKey.importUserKeyPair(exported, 0, exported.length);
        byte[] cipher = pub.encrypt(alice, "hello".getBytes("UTF-8"), 32);
        // The same value 32 is passed to encrypt and to decrypt.
        assertArrayEquals("hello".getBytes("UTF-8"), user.decrypt(cipher, 32));
        cipher[cipher.length - 1] ^= 1;
        // A changed ciphertext makes decrypt return null instead of throwing.
        assertEquals(null, user.decrypt(cipher, 32));
        Hash h = SM9UserKey.createHashObjectForSign();
        h.update("data".getBytes("UTF-8"));
        // The hash object from createHashObjectForSign is fed the data before sign is called.
        byte[] sig = user.sign(h);
        assertTrue(pub.verify(alice, "data".getBytes("UTF-8"), sig));
        // The signature is tied to alice's identity, so verifying it as bob fails.
        assertFalse(pub.verify("bob".getBytes("UTF-8"), "data".getBytes("UTF-8"), sig));
        assertEquals(3, user.getHid());
    }

    /**
     * Parses DER certificate bytes with the platform's X.509 CertificateFactory.
     */
    private static X509Certificate x509(byte[] der) throws Exception {
        return (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(der));
    }

    @Test
    public void timeStampIsFetchedFromTheTsaAndVerified() throws Exception {
        java.security.KeyPair kp = TestPki.keys("RSA");
        X509Certificate tsaCert = x509(TestCerts.cert("CN=Test TSA", kp.getPublic(), "CN=Test TSA", kp.getPrivate(),
                "2.5.29.37", true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping)));
        byte[] data = "document".getBytes("UTF-8");
        try (LocalTsa tsa = new LocalTsa(tsaCert, kp.getPrivate())) {
            TimeStamp ts = new TimeStamp();
            ts.setTsaURL(tsa.url());
            ts.setHashAlgorithm(Hash.SHA256);
            // The imprint is a SHA-256 digest, which matches the algorithm set on the line before.
            ts.setMessageImprint(java.security.MessageDigest.getInstance("SHA-256").digest(data));
            assertEquals(TimeStamp.RESP_STATUS_GRANTED, ts.getResponse());
            assertEquals(LocalTsa.POLICY, ts.getPolicy());
            assertArrayEquals(tsaCert.getEncoded(), ts.getTsaCertificate().derEncode());
            // The granted time must be within one minute of the local clock.
            assertTrue(Math.abs(ts.getTime().getTime() - System.currentTimeMillis()) < 60_000);

            TimeStamp verified = TimeStamp.verifyTimeStamp(data, ts.getToken());
            // verifyTimeStamp checks the token against the data and returns a TimeStamp with the
            // same serial number.
            assertEquals(ts.getSerialNumber(), verified.getSerialNumber());
            try {
                TimeStamp.verifyTimeStamp("documenT".getBytes("UTF-8"), ts.getToken());
                fail("time stamp verified over other data");
            } catch (PkiException expected) {
            }
            byte[] token = ts.getToken();
            // The same token is also checked through the IVerifyTimeStamp object that BelrerixPki
            // provides.
            net.belrerix.pki.global.IVerifyTimeStamp byPki = new net.belrerix.pki.impl.netcajni.BelrerixPki()
                    .getVerifyTimeStampObject();
            byPki.verifyTimeToken(token, 0, token.length, data, 0, data.length);
            assertEquals(ts.getSerialNumber(), byPki.getSerialNumber());
            try {
                // "documenT" has the same 8-byte length as "document", so only the content
                // differs.
                byPki.verifyTimeToken(token, 0, token.length, "documenT".getBytes("UTF-8"), 0, data.length);
                fail("time stamp verified over other data");
            } catch (PkiException expected) {
            }
            // the pure-Java TSP client over the native HTTP (HttpUtil through BelrerixHttp)
            net.belrerix.pki.encoding.asn1.pki.tsp.HttpGetTimeStamp client = new net.belrerix.pki.encoding.asn1.pki.tsp
                    .HttpGetTimeStamp();
            client.setHttpImplement(new net.belrerix.pki.encoding.asn1.pki.BelrerixHttp());
            // 2.16.840.1.101.3.4.2.1 is the NIST OID for SHA-256.
            client.setHashAlgorithm(net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier.CreateAlgorithmIdentifier(
                    "2.16.840.1.101.3.4.2.1"));
            client.setData(data);
            assertNotNull(client.getTimeStamp(tsa.url()));
            // a signature stamped by the TSA on signing
            java.security.KeyPair sk = TestPki.keys("RSA");
            SignedData signer = new SignedData(true);
            signer.setSignCertificate(withKey(sk, TestPki.cert("CN=Signer", sk, TestPki.SIGN_USAGE, "SHA256withRSA")));
            // signWithTimeStamp asks the TSA for a stamp while signing.
            byte[] signed = signer.signWithTimeStamp(data, tsa.url());
            SignedData read = new SignedData(false);
            read.verify(signed);
            // The time stamp of the first signer, index 0, is checked and its policy is read back.
            assertTrue(read.verifyTimeStamp(0));
            assertEquals(LocalTsa.POLICY, read.getSignatureTimeStamp(0).getPolicy());
        }
    }

    @Test
    public void sealIsMadeAndASignatureWithItVerifies() throws Exception {
        java.security.KeyPair mk = TestPki.keys("sm2p256v1");
        java.security.KeyPair sk = TestPki.keys("sm2p256v1");
        Certificate maker = withKey(mk, TestPki.cert("CN=Seal Maker", mk, TestPki.SIGN_USAGE, "SM3withSM2"));
        Certificate signer = withKey(sk, TestPki.cert("CN=Seal Owner", sk, TestPki.SIGN_USAGE, "SM3withSM2"));
        // The time is cut to whole seconds so that the dates read back from the seal compare equal
        // to the ones set.
        long now = System.currentTimeMillis() / 1000 * 1000;
        byte[] hash = java.security.MessageDigest.getInstance("SM3", TestPki.BC).digest("contract".getBytes("UTF-8"));
        // The same steps run for both seal formats.
        for (int format : new int[] {SEStamp.GMT_0031, SEStamp.GBT_38540}) {
            SEStamp stamp = new SEStamp(format);
            stamp.setId("44010000000001");
            stamp.setVid("BX");
            stamp.setType(1);
            stamp.setName("Test Seal");
            // Only the signer's certificate is added to the stamp, while the maker's key signs the
            // stamp itself.
            stamp.addCert(signer);
            stamp.setCreateDate(new java.util.Date(now));
            stamp.setValidStart(new java.util.Date(now - TestPki.DAY));
            stamp.setValidEnd(new java.util.Date(now + 30 * TestPki.DAY));
            stamp.setPicture("png", new byte[] {1, 2, 3}, 40, 40);
            SEStamp seal = new SEStamp(stamp.sign(Signature.SM3WITHSM2, maker));
            assertTrue(seal.verify());
            assertEquals("Test Seal", seal.getName());
            assertEquals(new java.util.Date(now + 30 * TestPki.DAY), seal.getValidEnd());

            SESeal sig = new SESeal(format);
            sig.setStamp(seal);
            sig.setDataHash(hash);
            sig.setProperty("contract.pdf");
            byte[] signed = sig.sign(Signature.SM3WITHSM2, signer);
            SESeal read = new SESeal(signed);
            // The seal signature verifies and carries both the data hash and the signer's
            // certificate.
            assertTrue(read.verify());
            assertArrayEquals(hash, read.getDataHash());
            assertArrayEquals(signer.derEncode(), read.getSignCert().derEncode());
            // the seal does not list the maker, so the maker cannot sign with it
            SESeal foreign = new SESeal(format);
            foreign.setStamp(seal);
            foreign.setDataHash(hash);
            assertFalse(new SESeal(foreign.sign(Signature.SM3WITHSM2, maker)).verify());
            byte[] changed = signed.clone();
            // Finds the first place where the hash bytes appear in the encoding and flips one bit
            // there, so the signed content changes.
            int at = Collections.indexOfSubList(Arrays.asList(box(changed)), Arrays.asList(box(hash)));
            changed[at] ^= 1;
            assertFalse(new SESeal(changed).verify());
        }
    }

    /**
     * Boxes each byte, because Arrays.asList on a byte[] would give a list with the array as its
     * only element, not a list of its bytes.
     */
    private static Byte[] box(byte[] b) {
        Byte[] r = new Byte[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = b[i];
        }
        return r;
    }
}
