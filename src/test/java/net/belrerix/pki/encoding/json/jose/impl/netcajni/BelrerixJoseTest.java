/*
 * Checks that the native-library JOSE signer, verifier and AES-GCM cipher produce output the JCE
 * side accepts, and the reverse. For an EC case and an RSA case the test issues a certificate and
 * loads its key from a PKCS#12 file as a native key pair. It signs a JWT with that key and checks
 * the token with both verifiers. A GCM round trip then encrypts natively and decrypts with both
 * ciphers.
 */
package net.belrerix.pki.encoding.json.jose.impl.netcajni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.belrerix.pki.CertStore;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.encoding.Base64Url;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.json.jose.JWT;
import net.belrerix.pki.encoding.json.jose.JWTBuilder;
import net.belrerix.pki.encoding.json.jose.JWTClaimsSet;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEJWECipher;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEJWSVerifier;
import net.belrerix.stubs.natives.NativeState;
import net.belrerix.testsupport.TestPki;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** JWS signatures and JWE content encryption made and checked by the JOSE primitives over the native library (its stand-in); JCA agrees. */
@RunWith(RobolectricTestRunner.class)
public class BelrerixJoseTest {

    /**
     * Resets the native state after each test so keys and objects do not carry over to the next
     * one.
     */
    @After
    public void resetNativeLibrary() {
        NativeState.reset();
    }

    @Test
    public void jwtSignedWithANativeKeyVerifiesAndChangedDoesNot() throws Exception {
        // Each row holds key type, certificate signature algorithm and JWS alg; the RSA row uses
        // PS256, so that key signs with PSS padding.
        String[][] cases = {{"P-256", "SHA256withECDSA", "ES256"}, {"RSA", "SHA256withRSA", "PS256"}};
        for (String[] c : cases) {
            java.security.KeyPair kp = TestPki.keys(c[0]);
            java.security.cert.X509Certificate x = TestPki.cert("CN=jose " + c[2], kp, TestPki.SIGN_USAGE, c[1]);
            Certificate pfxCert = CertStore.loadPfx(TestPki.pfx("jose", kp.getPrivate(), x, "pw"), "pw").getCertificate(0);
            // The key is read back from the PKCS#12 bytes with the same password, so signing goes
            // through the native key object, not the JCA private key.
            KeyPair key = pfxCert.getKeyPair(0, KeyPair.SIGNATURE, "pw");
            X509Certificate cert = new X509Certificate(x.getEncoded());
            JWTClaimsSet claims = new JWTClaimsSet();
            claims.setSubjectClaim("alice");
            String jwt = JWTBuilder.getInstance(1).setClaimsSet(claims)
                    .setSignCert(4, c[2], cert, new BelrerixJWSSigner(key)).sign().encode();
            // The key is freed once the token is encoded; verification below needs only the
            // certificate.
            key.free();

            JWT decoded = JWT.decode(jwt).setVerifyImplement(new BelrerixJWSVerifier());
            assertTrue(c[2], decoded.verifySignature(cert));
            // The JCE verifier accepting the same token shows the native signature is in the
            // standard form.
            assertTrue(c[2], JWT.decode(jwt).setVerifyImplement(new JCEJWSVerifier()).verifySignature(cert));
            assertEquals(c[2], decoded.getProtectedHeaderString("alg"));
            assertEquals("alice", decoded.getClaimsSet().getSubjectClaim());
            String[] parts = jwt.split("\\.");
            byte[] changed = "{\"sub\":\"mallory\"}".getBytes("UTF-8");
            String other = Base64Url.encode(false, false, 0, null, changed, 0, changed.length);
            // The changed payload has to be rejected by the native verifier too, not just accepted
            // when the token is untouched.
            assertFalse(c[2], JWT.decode(parts[0] + "." + other + "." + parts[2])
                    .setVerifyImplement(new BelrerixJWSVerifier()).verifySignature(cert));
        }
    }

    @Test
    public void aesGcmContentEncryptedNativelyDecryptsWithJca() throws Exception {
        byte[] key = new byte[16], iv = new byte[12], aad = "hdr".getBytes("UTF-8"), plain = "hello jwe".getBytes("UTF-8");
        BelrerixJWECipher gcm = new BelrerixJWECipher();
        byte[] enc = gcm.encrypt("A128GCM", key, iv, aad, plain, 0, plain.length);
        // getTag reads the tag of the last encrypt on that object, so it is taken after encrypt
        // and passed to both decrypts. A fresh native cipher decrypts just as JCE does.
        assertArrayEquals(plain, new JCEJWECipher().decrypt("A128GCM", key, iv, aad, enc, 0, enc.length, gcm.getTag()));
        assertArrayEquals(plain, new BelrerixJWECipher().decrypt("A128GCM", key, iv, aad, enc, 0, enc.length, gcm.getTag()));
    }
}
