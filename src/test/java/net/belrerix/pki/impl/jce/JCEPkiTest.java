/*
 * Builds a test CA, a user signing certificate and a TSA certificate, stores the user key and
 * chain in a PKCS#12 file, and starts a local time-stamping server. JCEPki is set up from a JSON
 * string that names that file, its password and alias, the CA as root and the TSA address. The
 * user certificate it returns then drives attached signing with a time stamp, detached signing fed
 * in pieces, and plain sign and verify objects. Each part checks that a change in the data makes
 * verification fail.
 */
package net.belrerix.pki.impl.jce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.global.ISign;
import net.belrerix.pki.global.ISignedDataDetachedSign;
import net.belrerix.pki.global.ISignedDataDetachedVerify;
import net.belrerix.pki.global.ISignedDataSign;
import net.belrerix.pki.global.ISignedDataVerify;
import net.belrerix.pki.global.IVerify;
import net.belrerix.pki.global.X509Certificate;
import net.belrerix.stubs.server.LocalTsa;
import net.belrerix.testsupport.TestCerts;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * JCEPki over a PKCS#12 key store made at test time: attached SignedData with a time stamp from the
 * local TSA, detached SignedData, and the certificate's own sign and verify objects.
 */
public class JCEPkiTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Parses DER into a JCA certificate so it can go into the key store's chain.
     */
    private static Certificate x509(byte[] der) throws Exception {
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    @Test
    public void signsAndVerifiesDataWithAKeyFromAPkcs12() throws Exception {
        KeyPair ca = TestCerts.keyPair("EC");
        KeyPair user = TestCerts.keyPair("EC");
        byte[] caDer = TestCerts.cert("CN=Test CA", ca.getPublic(), "CN=Test CA", ca.getPrivate(), "2.5.29.19", true,
                new BasicConstraints(true), "2.5.29.15", true, new KeyUsage(KeyUsage.keyCertSign));
        byte[] userDer = TestCerts.cert("CN=alice,O=Belrerix", user.getPublic(), "CN=Test CA", ca.getPrivate(),
                "2.5.29.15", true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // The chain is the user certificate first, then the CA, stored under alias sign with the
        // same password the JSON gives JCEPki.
        ks.setKeyEntry("sign", user.getPrivate(), "123456".toCharArray(),
                new Certificate[] { x509(userDer), x509(caDer) });
        KeyPair tsaKeys = TestCerts.keyPair("EC");
        byte[] tsaDer = TestCerts.cert("CN=TSA", tsaKeys.getPublic(), "CN=Test CA", ca.getPrivate(), "2.5.29.37", true,
                new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        File p12 = tmp.newFile("user.p12");
        try (FileOutputStream out = new FileOutputStream(p12)) {
            ks.store(out, "123456".toCharArray());
        }
        // Try-with-resources closes the local TSA when the test ends, including on failure.
        try (LocalTsa tsa = new LocalTsa((java.security.cert.X509Certificate) x509(tsaDer), tsaKeys.getPrivate())) {
            JCEPki pki = new JCEPki();
            // Backslashes in the path are doubled so a Windows path stays a valid JSON string. The
            // CA goes in as Base64 DER.
            pki.init("{\"keystoreName\":\"" + p12.getPath().replace("\\", "\\\\") + "\",\"keystoreType\":\"PKCS12\","
                    + "\"keystorePwd\":\"123456\",\"keystoreSignAlias\":\"sign\",\"rootCert\":[\""
                    + Base64.getEncoder().encodeToString(caDer) + "\"],\"timestamp\":{\"tsa\":[{\"url\":\"" + tsa.url()
                    + "\"}]}}");
            X509Certificate cert = pki.getUserCert(2, null, null);
            assertEquals("alice", cert.getCN()[0]);
            assertEquals(3, cert.getPublicKeyType());
            assertEquals(1, cert.verify(0));

            byte[] data = "the data to sign".getBytes(StandardCharsets.UTF_8);
            ISignedDataSign signer = pki.getSignedDataSignObject(cert);
            signer.sign(data, 0, data.length);
            byte[] signed = signer.attachSignatureTimeStamp();
            assertTrue(pki.isSignedData(signed, 0, signed.length));
            ISignedDataVerify verify = pki.getSignedDataVerifyObject();
            assertArrayEquals(data, verify.verify(signed, 0, signed.length));
            assertEquals("Belrerix", verify.getSignCert().getO());
            // The verifier reads back the same time stamp time the signer recorded, so the stamp
            // travelled inside the SignedData.
            assertEquals(signer.getSignatureTimeStampTime(), verify.getSignatureTimeStampTime());
            // the content changed inside the SignedData
            String text = new String(signed, StandardCharsets.ISO_8859_1).replace("the data", "ANY data");
            byte[] changed = text.getBytes(StandardCharsets.ISO_8859_1);
            try {
                pki.getSignedDataVerifyObject().verify(changed, 0, changed.length);
                fail();
            } catch (PkiException expected) {
            }

            ISignedDataDetachedSign detached = pki.getSignedDataDetachedSignObject(cert);
            detached.detachedSignUpdate(data, 0, 4);
            // The data is fed as 4 bytes and then the rest; the result must verify against the
            // whole data below.
            detached.detachedSignUpdate(data, 4, data.length - 4);
            byte[] signature = detached.detachedSignFinal();
            assertTrue(pki.isDetachedSignedData(signature, 0, signature.length));
            ISignedDataDetachedVerify dv = pki.getSignedDataDetachedVerifyObject();
            dv.detachedVerifyInit(signature, 0, signature.length);
            dv.detachedVerifyUpdate(data, 0, data.length);
            dv.detachedVerifyFinal();
            dv = pki.getSignedDataDetachedVerifyObject();
            dv.detachedVerifyInit(signature, 0, signature.length);
            // Dropping the first byte makes the final check throw PkiException.
            dv.detachedVerifyUpdate(data, 1, data.length - 1);
            try {
                dv.detachedVerifyFinal();
                fail();
            } catch (PkiException expected) {
            }

            ISign sign = cert.newSignObject();
            sign.signUpdate(data, 0, data.length);
            signature = sign.signFinal();
            IVerify v = cert.newVerifyObject();
            v.verifyUpdate(data, 0, data.length);
            assertTrue(v.verifyFinal(signature));
            v = cert.newVerifyObject();
            v.verifyUpdate(data, 1, data.length - 1);
            // The plain verify object reports a mismatch by returning false, not by throwing.
            assertFalse(v.verifyFinal(signature));
        }
    }
}
