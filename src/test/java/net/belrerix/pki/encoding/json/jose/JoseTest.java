/*
 * Checks JWT signing, MAC checking and JWE encryption through JWTBuilder, JWT.decode and
 * JWE.decode, with the JCE implementations plugged in. Each decoded object needs its
 * implementations set before the verify or decrypt call that uses them. The tests sign and encrypt
 * with fresh EC keys and self-signed certificates, and open fixed example tokens with known keys.
 * They also check that a changed token, a wrong key or certificate, and an oversized PBES2 count
 * are refused.
 */
package net.belrerix.pki.encoding.json.jose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.Base64Url;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEJWECipher;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEJWEKDF;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEJWEKeyAgreement;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEJWEKeyUnwrap;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEJWEKeyWrap;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEJWSSigner;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEJWSVerifier;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEMac;
import net.belrerix.testsupport.TestCerts;

import org.junit.Test;

/** JWS/JWT and JWE through JWTBuilder, JWT.decode and the JCE implementations. */
public class JoseTest {

    /**
     * Self-signed under the given pair, so the certificate's public key belongs to the private key
     * the signer or key agreement uses.
     */
    private static X509Certificate cert(KeyPair kp) throws Exception {
        return new X509Certificate(TestCerts.cert("CN=jose", kp.getPublic(), "CN=jose", kp.getPrivate()));
    }

    private static JWTClaimsSet claims() throws PkiException {
        JWTClaimsSet claims = new JWTClaimsSet();
        claims.setIssuerClaim("belrerix");
        claims.setSubjectClaim("alice");
        return claims;
    }

    @Test
    public void jwtSignedVerifiedAndRejectedWhenChanged() throws Exception {
        KeyPair kp = TestCerts.keyPair("EC");
        X509Certificate cert = cert(kp);
        // getInstance(1) gives a signing builder here and getInstance(2) an encrypting one below;
        // the token is encoded to compact form right after signing.
        String jwt = JWTBuilder.getInstance(1).setClaimsSet(claims())
                .setSignCert(4, "ES256", cert, new JCEJWSSigner(kp.getPrivate())).sign().encode();

        JWT decoded = JWT.decode(jwt).setVerifyImplement(new JCEJWSVerifier());
        assertTrue(decoded.verifySignature(cert));
        assertEquals("alice", decoded.getClaimsSet().getSubjectClaim());
        assertEquals("ES256", decoded.getProtectedHeaderString("alg"));

        // Keeping the first and third parts and swapping only the middle leaves a well-formed
        // token whose signature covers other claims, so verification returns false instead of
        // throwing.
        String[] parts = jwt.split("\\.");
        byte[] claims = "{\"iss\":\"belrerix\",\"sub\":\"mallory\"}".getBytes(StandardCharsets.UTF_8);
        String other = Base64Url.encode(false, false, 0, null, claims, 0, claims.length);
        assertFalse(JWT.decode(parts[0] + "." + other + "." + parts[2]).setVerifyImplement(new JCEJWSVerifier())
                .verifySignature(cert));
        // x5t#S256 names the signer: another certificate is refused
        try {
            // A certificate that does not match the header throws, while changed content above
            // only makes the check return false.
            decoded.verifySignature(cert(TestCerts.keyPair("EC")));
            fail();
        } catch (PkiException expected) {
        }

        // RFC 7515 A.1: HS256 over a claims set with CR LF in it
        String rfc = "eyJ0eXAiOiJKV1QiLA0KICJhbGciOiJIUzI1NiJ9"
                + ".eyJpc3MiOiJqb2UiLA0KICJleHAiOjEzMDA4MTkzODAsDQogImh0dHA6Ly9leGFtcGxlLmNvbS9pc19yb290Ijp0cnVlfQ"
                + ".dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk";
        byte[] key = Base64Url.decode(false, true,
                "AyM1SysPpbyDfgZld3umj1qzKObwVMkoqQ-EstJQLr_T-1qS0gZH75aKtMN3Yj0iPS4hcgUuTwjAzZr1Z9CAow");
        // A MAC token needs a MAC implementation instead of a verifier, and verifyMac takes the
        // raw key bytes.
        JWT hs = JWT.decode(rfc).setMacImplement(new JCEMac());
        assertTrue(hs.verifyMac(key));
        assertEquals("joe", hs.getClaimsSet().getIssuerClaim());
        // Flipping the lowest bit of the first byte keeps the key length, so only the computed MAC
        // changes and the check must fail.
        key[0] ^= 1;
        assertFalse(hs.verifyMac(key));
    }

    @Test
    public void jweRoundTripsWithEcdhAndOpensTheRfcExample() throws Exception {
        KeyPair kp = TestCerts.keyPair("EC");
        X509Certificate cert = cert(kp);
        String jwe = JWTBuilder.getInstance(2).setContentEncAlgo("A256GCM").setEncryptCert(3, "ECDH-ES+A128KW", cert)
                .setKeyAgreementImplement(new JCEJWEKeyAgreement()).setKDFImplement(new JCEJWEKDF())
                .setKeyWrapImplement(new JCEJWEKeyWrap()).setSymEncrypter(new JCEJWECipher())
                .setClaimsSet(claims()).encrypt().encode();

        // The recipient needs the KDF, unwrap and cipher, plus the certificate paired with a key
        // agreement bound to its private key; decrypt then fills the claims set.
        JWT decoded = JWT.decode(jwe).setKDFImplement(new JCEJWEKDF()).setKeyUnWrapImplement(new JCEJWEKeyUnwrap())
                .setSymEncrypter(new JCEJWECipher()).setX509CertificateAndPrivateKey(
                        new JWEX509CertificateAndPrivateKey(cert, new JCEJWEKeyAgreement(kp.getPrivate())));
        decoded.decrypt();
        assertEquals("alice", decoded.getClaimsSet().getSubjectClaim());

        // a changed ciphertext fails the GCM tag
        String[] parts = jwe.split("\\.");
        // Index 3 is the ciphertext in compact form. Its first character becomes B if it was A and
        // A otherwise, so it always changes; for example "Abc" becomes "Bbc".
        parts[3] = (parts[3].charAt(0) == 'A' ? "B" : "A") + parts[3].substring(1);
        JWT changed = JWT.decode(String.join(".", parts)).setKDFImplement(new JCEJWEKDF())
                .setKeyUnWrapImplement(new JCEJWEKeyUnwrap()).setSymEncrypter(new JCEJWECipher())
                .setX509CertificateAndPrivateKey(
                        new JWEX509CertificateAndPrivateKey(cert, new JCEJWEKeyAgreement(kp.getPrivate())));
        try {
            changed.decrypt();
            fail();
        } catch (PkiException expected) {
        }

        // RFC 7516 A.3: A128KW with A128CBC-HS256
        JWE rfc = JWE.decode(1, "eyJhbGciOiJBMTI4S1ciLCJlbmMiOiJBMTI4Q0JDLUhTMjU2In0"
                + ".6KB707dM9YTIgHtLvtgWQ8mKwboJW3of9locizkDTHzBC2IlrT1oOQ.AxY8DCtDaGlsbGljb3RoZQ"
                + ".KDlTtXchhZTGufMYmOYGS4HffxPSUrfmqCHXaI9wOGY.U0m_YmjN04DJvceFICbCVQ");
        // This example wraps the content key directly with a fixed key, so the key is set on
        // recipient 0 and no key agreement or KDF is set.
        rfc.getRecipientInfo(0).setDecryptKey(Base64Url.decode(false, true, "GawgguFyGrWKav7AX4VKUg"));
        rfc.setKeyUnWrapImplement(new JCEJWEKeyUnwrap()).setSymEncrypter(new JCEJWECipher());
        assertEquals("Live long and prosper.", new String(rfc.decrypt(), StandardCharsets.UTF_8));
    }

    /**
     * The 10-second timeout fails the test if the huge iteration count is run instead of refused.
     */
    @Test(timeout = 10000)
    public void jweWithAHugePbes2CountIsRefused() throws Exception {
        // p2c is two billion. decrypt must reject it with a message naming p2c, and the remaining
        // parts only give the token its shape.
        byte[] head = "{\"alg\":\"PBES2-HS256+A128KW\",\"enc\":\"A128CBC-HS256\",\"p2s\":\"AAAAAAAAAAA\",\"p2c\":2000000000}"
                .getBytes(StandardCharsets.UTF_8);
        JWE jwe = JWE.decode(1, Base64Url.encode(false, false, 0, null, head, 0, head.length)
                + ".6KB707dM9YTIgHtLvtgWQ8mKwboJW3of9locizkDTHzBC2IlrT1oOQ.AxY8DCtDaGlsbGljb3RoZQ.AA.AA");
        jwe.getRecipientInfo(0).setDecryptKey("password".getBytes(StandardCharsets.UTF_8));
        jwe.setKDFImplement(new JCEJWEKDF()).setKeyUnWrapImplement(new JCEJWEKeyUnwrap()).setSymEncrypter(new JCEJWECipher());
        try {
            jwe.decrypt();
            fail();
        } catch (PkiException expected) {
            assertTrue(expected.getMessage().contains("p2c"));
        }
    }
}
