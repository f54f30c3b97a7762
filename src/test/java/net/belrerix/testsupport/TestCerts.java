/*
 * Makes keys and certificates for tests on the fly. keyPair() gives RSA, P-256 or SM2 keys, and
 * cert() builds a certificate from subject and issuer names and a public key, signed by an issuer
 * key. The signature algorithm comes from sigAlg(), which looks at the issuer key's type and, for
 * EC keys, its curve. Every certificate takes the next number from one shared counter. x509()
 * turns the DER bytes into the JDK's certificate type.
 */
package net.belrerix.testsupport;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Keys and certificates made with BouncyCastle at test time, valid from an hour ago for a year. */
public final class TestCerts {

    /**
     * Shared provider instance: it makes SM2 keys and signs every certificate.
     */
    public static final BouncyCastleProvider BC = new BouncyCastleProvider();

    /**
     * Starts at the load time in milliseconds and is post-incremented per certificate, so each
     * certificate of a run gets a distinct serial.
     */
    private static long serial = System.currentTimeMillis();

    private TestCerts() {
    }

    /** kind: RSA, EC (P-256) or SM2 (BouncyCastle's key; the others are the JDK's). */
    public static KeyPair keyPair(String kind) throws Exception {
        // Only the exact strings "RSA" and "SM2" are special; any other kind yields a P-256 key
        // from the JDK's default provider.
        if (kind.equals("RSA")) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            return g.generateKeyPair();
        }
        boolean sm2 = kind.equals("SM2");
        KeyPairGenerator g = sm2 ? KeyPairGenerator.getInstance("EC", BC) : KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec(sm2 ? "sm2p256v1" : "secp256r1"));
        return g.generateKeyPair();
    }

    public static String sigAlg(PrivateKey key) {
        if (key.getAlgorithm().equals("RSA")) {
            return "SHA256withRSA";
        }
        // Any key that is not RSA is taken for EC, so an unexpected key type still gets an ECDSA
        // name.
        return isSM2(key) ? "SM3withSM2" : "SHA256withECDSA";
    }

    private static boolean isSM2(PrivateKey key) {
        // Reads the key's PKCS#8 encoding and compares its algorithm parameters, the named curve,
        // with a fixed OID string; RSA keys never reach here.
        return org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(key.getEncoded()).getPrivateKeyAlgorithm()
                .getParameters().toString().equals("1.2.156.10197.1.301");
    }

    /** extensions: oid, critical (Boolean), value (ASN1Encodable), repeated. */
    public static byte[] cert(String subject, PublicKey pub, String issuer, PrivateKey issuerKey, Object... extensions)
            throws Exception {
        long now = System.currentTimeMillis();
        // Valid from now minus 3,600,000 ms (one hour) to now plus 365 days.
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial++),
                new Date(now - 3600_000L), new Date(now + 365L * 86400_000L), new X500Name(subject),
                SubjectPublicKeyInfo.getInstance(pub.getEncoded()));
        // Arguments come in triples; a count that is not a multiple of three makes extensions[i +
        // 1] or [i + 2] run past the end.
        for (int i = 0; i < extensions.length; i += 3) {
            b.addExtension(new ASN1ObjectIdentifier((String) extensions[i]), (Boolean) extensions[i + 1],
                    (ASN1Encodable) extensions[i + 2]);
        }
        // The algorithm follows the issuer key, so a self-signed certificate passes the subject's
        // own private key as issuerKey.
        return b.build(new JcaContentSignerBuilder(sigAlg(issuerKey)).setProvider(BC).build(issuerKey)).getEncoded();
    }

    /** The JDK's view of a DER certificate, as BouncyCastle's JCA builders want it. */
    public static X509Certificate x509(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }
}
