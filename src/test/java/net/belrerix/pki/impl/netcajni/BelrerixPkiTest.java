/*
 * Tests that drive the BelrerixPki facade in two setups: a PKCS#12 key store named in the JSON
 * passed to init, and a file device whose path comes from an environment variable. Each test
 * builds its keys and certificates with TestPki under a temporary folder and initialises a new
 * facade with a JSON config. It then checks the facade's output with Bouncy Castle or plain JCA
 * rather than with the facade itself. NativeState is reset after each test, so one test's native
 * state is not carried into the next.
 */
package net.belrerix.pki.impl.netcajni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;
import net.belrerix.pki.global.Device;
import net.belrerix.pki.global.IEnvelopedDataDecrypt;
import net.belrerix.pki.global.IEnvelopedDataEncrypt;
import net.belrerix.pki.global.ISign;
import net.belrerix.pki.global.ISignedDataDetachedSign;
import net.belrerix.pki.global.ISignedDataDetachedVerify;
import net.belrerix.pki.global.ISignedDataVerify;
import net.belrerix.pki.global.IVerify;
import net.belrerix.pki.global.X509Certificate;
import net.belrerix.stubs.natives.NativeState;
import net.belrerix.testsupport.TestPki;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Pki facade over the native library, run on its stand-in: a key store certificate, and the file device. */
@RunWith(RobolectricTestRunner.class)
public class BelrerixPkiTest {

    /**
     * A fresh folder per test holds the key store or device file, and JUnit deletes it after the
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void resetNativeLibrary() {
        // @After runs even when the test fails, so this reset happens after every test whatever
        // its outcome.
        NativeState.reset();
    }

    /**
     * Flips the lowest bit of the middle byte of a copy, leaving the input untouched. For example,
     * for the 13 bytes of "contract text", index 6 ('c', 0x63) becomes 'b' (0x62). An empty array
     * throws, because index 0 does not exist. The length stays the same, so callers can reuse
     * data.length.
     */
    private static byte[] changed(byte[] b) {
        byte[] c = b.clone();
        c[c.length / 2] ^= 1;
        return c;
    }

    @Test
    public void keyStoreCertificateSignsWithTheConfiguredAlgorithmAndOpensEnvelopes() throws Exception {
        // One key pair carries both sign and encryption usage, so the single alias "signer" can
        // serve as both keystoreSignAlias and keystoreEncAlias.
        java.security.KeyPair kp = TestPki.keys("RSA");
        java.security.cert.X509Certificate x = TestPki.cert("C=CN,CN=Pki Signer", kp,
                TestPki.SIGN_USAGE | TestPki.ENC_USAGE, "SHA256withRSA");
        File ks = tmp.newFile("signer.p12");
        Files.write(ks.toPath(), TestPki.pfx("signer", kp.getPrivate(), x, "ks-pass"));
        BelrerixPki pki = new BelrerixPki();
        pki.init("{\"keystoreName\":\"" + ks.getPath().replace("\\", "\\\\") + "\",\"keystoreType\":\"PKCS12\","
                + "\"keystorePwd\":\"ks-pass\",\"keystoreSignAlias\":\"signer\",\"keystoreEncAlias\":\"signer\","
                + "\"signAlgo\":[{\"type\":\"RSA\",\"value\":\"SHA384WithRSA\"}]}");
        // 2 is passed here for signing and 1 below for the envelope; both aliases name the same
        // entry.
        X509Certificate cert = pki.getUserCert(2, null, null);
        assertEquals("Pki Signer", cert.getCN()[0]);
        byte[] data = "contract text".getBytes(StandardCharsets.UTF_8);

        byte[] p7 = pki.getSignedDataSignObject(cert).sign(data, 0, data.length);
        assertTrue(pki.isSignedData(p7, 0, p7.length));
        // The attached form carries the content inside, so it counts as signed data but not as
        // detached signed data.
        assertFalse(pki.isDetachedSignedData(p7, 0, p7.length));
        ISignedDataVerify verify = pki.getSignedDataVerifyObject();
        assertArrayEquals(data, verify.verify(p7, 0, p7.length));
        assertArrayEquals(x.getEncoded(), verify.getSignCert().derEncode());
        // The signature is parsed and verified independently of the facade; its digest OID must be
        // SHA-384 from the map, not the certificate's SHA-256.
        SignerInformation si = new CMSSignedData(p7).getSignerInfos().getSigners().iterator().next();
        assertEquals(NISTObjectIdentifiers.id_sha384.getId(), si.getDigestAlgOID());
        assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(TestPki.BC).build(x)));
        try {
            byte[] bad = p7.clone();
            bad[bad.length - 1] ^= 1; // the end of the signature value
            pki.getSignedDataVerifyObject().verify(bad, 0, bad.length);
            // fail throws an AssertionError, which is an Error, so the catch of Exception below
            // does not swallow it. The instanceof check then rejects any exception type other than
            // PkiException.
            fail("changed signature verified");
        } catch (Exception expected) {
            assertTrue(expected instanceof PkiException);
        }

        // Detached signing is update then final. Verifying needs init with the signature first,
        // then update with the content, then final.
        ISignedDataDetachedSign ds = pki.getSignedDataDetachedSignObject(cert);
        ds.detachedSignUpdate(data, 0, data.length);
        byte[] d7 = ds.detachedSignFinal();
        assertTrue(pki.isDetachedSignedData(d7, 0, d7.length));
        ISignedDataDetachedVerify dv = pki.getSignedDataDetachedVerifyObject();
        dv.detachedVerifyInit(d7, 0, d7.length);
        dv.detachedVerifyUpdate(data, 0, data.length);
        dv.detachedVerifyFinal();
        try {
            // A new verify object is used for the changed data, so nothing from the passing
            // verification above is reused.
            ISignedDataDetachedVerify other = pki.getSignedDataDetachedVerifyObject();
            other.detachedVerifyInit(d7, 0, d7.length);
            other.detachedVerifyUpdate(changed(data), 0, data.length);
            other.detachedVerifyFinal();
            fail("changed data verified");
        } catch (Exception expected) {
            assertTrue(expected instanceof PkiException);
        }

        // the certificate's own sign object follows the same map; a decoded copy verifies
        ISign sign = cert.newSignObject();
        sign.signUpdate(data, 0, data.length);
        byte[] sig = sign.signFinal();
        // Plain JCA with the public key accepts the raw signature, showing that newSignObject also
        // hashes with SHA-384 from the map.
        java.security.Signature jca = java.security.Signature.getInstance("SHA384withRSA");
        jca.initVerify(kp.getPublic());
        jca.update(data);
        assertTrue(jca.verify(sig));
        // Certificates decoded from PEM and from a DER slice both yield working verify objects.
        IVerify v = pki.decodeCert(cert.pemEncode()).newVerifyObject();
        v.verifyUpdate(data, 0, data.length);
        assertTrue(v.verifyFinal(sig));
        v = pki.decodeCert(x.getEncoded(), 0, x.getEncoded().length).newVerifyObject();
        v.verifyUpdate(changed(data), 0, data.length);
        // Unlike the CMS verify objects, which throw PkiException, this verifyFinal reports a
        // mismatch by returning false.
        assertFalse(v.verifyFinal(sig));

        // The envelope is encrypted to the type-1 certificate and opened with the private key
        // behind that same certificate.
        IEnvelopedDataEncrypt enc = pki.getEnvelopedDataEncryptObject();
        enc.addCert(pki.getUserCert(1, null, null));
        byte[] envelope = enc.encrypt(data, 0, data.length);
        IEnvelopedDataDecrypt dec = pki.getEnvelopedDataDecryptObject(pki.getUserCert(1, null, null));
        assertArrayEquals(data, dec.decrypt(envelope, 0, envelope.length));
        assertArrayEquals(x.getEncoded(), dec.getDecryptCert().derEncode());
        pki.free();
    }

    @Test
    public void fileDeviceThroughTheFacade() throws Exception {
        // The variable is set before the facade is built and initialised; the device file is
        // created inside the temporary folder.
        Util.setEnv("BELRERIX_SOFTDEVICE_FILENAME", TestPki.deviceFile(tmp.newFile("soft.key")).getPath());
        BelrerixPki pki = new BelrerixPki();
        pki.init("{\"signAlgo\":[[{\"algo\":4,\"curve\":7},[25]]]}");
        Device device = null;
        // Keeps the last device whose id starts with "52#".
        for (Device d : pki.getAllDevice()) {
            if (d.getId().startsWith("52#")) {
                device = d;
            }
        }
        assertEquals(device.getId(), pki.getDevice(device.getId(), "12345678").getId());
        // An unknown id in the right form returns null, while an id without '#' throws, so a
        // missing device and a malformed id are told apart.
        assertNull(pki.getDevice("52#no-such-device", null));
        try {
            pki.getDevice("52", null);
            fail("id without #");
        } catch (PkiException expected) {
        }
        try {
            pki.getDevice(device.getId(), "00000000");
            fail("wrong PIN accepted");
        } catch (PkiException expected) {
        }
        // The wrong PIN above used one try (10 to 9), and the right PIN restores the count to 10.
        assertEquals(9, device.getPwdRetryNumber());
        assertTrue(device.verifyPwd("12345678"));
        assertEquals(10, device.getPwdRetryNumber());

        // a request for a new SM2 key, signed SM3WithSM2 as the map says; its certificate installs and lists
        String pem = device.createCertificationRequest(256, 2, "CN=Device User,C=CN");
        PKCS10CertificationRequest req = (PKCS10CertificationRequest) new PEMParser(new java.io.StringReader(pem)).readObject();
        assertEquals("C=CN,CN=Device User", req.getSubject().toString()); // DER order
        assertEquals("1.2.156.10197.1.501", req.getSignatureAlgorithm().getAlgorithm().getId());
        assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(TestPki.BC)
                .build(req.getSubjectPublicKeyInfo())));
        // Before installCert the new key has no certificate on the device.
        assertTrue(device.getAllCertificates().isEmpty());
        // The CA certificate is self-signed with the CA key. The issued certificate is built over
        // the request's public key and starts TestPki.DAY in the past.
        java.security.KeyPair ca = TestPki.keys("sm2p256v1");
        java.security.PublicKey pub = java.security.KeyFactory.getInstance("EC", TestPki.BC)
                .generatePublic(new java.security.spec.X509EncodedKeySpec(req.getSubjectPublicKeyInfo().getEncoded()));
        java.security.cert.X509Certificate issued = TestPki.cert("CN=Device User,C=CN", pub,
                TestPki.cert("CN=Device CA", ca, TestPki.SIGN_USAGE, "SM3withSM2"), ca.getPrivate(), TestPki.SIGN_USAGE,
                new java.util.Date(System.currentTimeMillis() - TestPki.DAY), 30, "SM3withSM2");
        X509Certificate installed = pki.decodeCert(issued.getEncoded(), 0, issued.getEncoded().length);
        device.installCert(installed);
        List<X509Certificate> certs = device.getAllCertificates();
        assertEquals(1, certs.size());
        assertArrayEquals(issued.getEncoded(), certs.get(0).derEncode());
        // Both the listed copy and the installed object report the device as their owner.
        assertEquals(device.getId(), certs.get(0).getDevice().getId());
        assertEquals(device.getId(), installed.getDevice().getId());

        assertTrue(device.changePwd("12345678", "24680000"));
        assertFalse(device.verifyPwd("12345678"));
        // unlockPwd takes a different password and sets 13579000 as the new PIN, which then
        // verifies.
        assertTrue(device.unlockPwd("87654321", "13579000"));
        assertTrue(device.verifyPwd("13579000"));
        device.deleteCert(installed);
        assertTrue(device.getAllCertificates().isEmpty());
    }
}
