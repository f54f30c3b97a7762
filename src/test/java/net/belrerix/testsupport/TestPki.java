/*
 * Builds keys, certificates with chosen dates and key usage, CA certificates, CRLs, PKCS#12 files
 * and device files for tests. The certificate and CA methods share one atomic serial counter and
 * sign through the BouncyCastle provider. Issuer names are copied from the issuer certificate's
 * encoded subject, so a chain's issuer and subject names match byte for byte. A CA made by ca()
 * can then sign leaf certificates with cert() and CRLs with crl().
 */
package net.belrerix.testsupport;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Keys, certificates (with real dates), PFX files and device files made at test time. */
public final class TestPki {
    public static final Provider BC = new BouncyCastleProvider();
    /**
     * One day in milliseconds: 86,400,000.
     */
    public static final long DAY = 24L * 3600 * 1000;
    public static final int SIGN_USAGE = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
    public static final int ENC_USAGE = KeyUsage.keyEncipherment | KeyUsage.dataEncipherment;
    /**
     * incrementAndGet hands each certificate a distinct serial even across threads; the first one
     * is the start time plus one.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    private TestPki() {
    }

    public static KeyPair keys(String alg) throws Exception {
        // "RSA" gives a 2048-bit RSA key; any other string is taken as an EC curve name, such as
        // secp256r1 or sm2p256v1.
        KeyPairGenerator g = KeyPairGenerator.getInstance(alg.equals("RSA") ? "RSA" : "EC", BC);
        if (alg.equals("RSA")) {
            g.initialize(2048);
        } else {
            g.initialize(new ECGenParameterSpec(alg));
        }
        return g.generateKeyPair();
    }

    /** A certificate valid from notBefore for days days, signed by issuerKey (self-signed when issuer is null). */
    public static X509Certificate cert(String subject, PublicKey key, X509Certificate issuer, PrivateKey issuerKey, int usage,
            Date notBefore, int days, String alg) throws Exception {
        X500Name sub = new X500Name(subject);
        // With issuer null the certificate names itself as issuer, but issuerKey must still be the
        // matching private key.
        X500Name iss = issuer == null ? sub : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(iss, BigInteger.valueOf(SERIAL.incrementAndGet()),
                notBefore, new Date(notBefore.getTime() + days * DAY), sub, key);
        // Key usage is marked critical; SIGN_USAGE or ENC_USAGE are the usual values.
        b.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        return new JcaX509CertificateConverter().setProvider(BC).getCertificate(b.build(
                new JcaContentSignerBuilder(alg).setProvider(BC).build(issuerKey)));
    }

    /** A CA certificate (basic constraints cA, certificate and CRL signing), self-signed when issuer is null. */
    public static X509Certificate ca(String subject, KeyPair kp, X509Certificate issuer, PrivateKey issuerKey, String alg)
            throws Exception {
        X500Name sub = new X500Name(subject);
        X500Name iss = issuer == null ? sub : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
        long now = System.currentTimeMillis();
        // Valid from one day ago to 365 days ahead.
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(iss, BigInteger.valueOf(SERIAL.incrementAndGet()),
                new Date(now - DAY), new Date(now + 365 * DAY), sub, kp.getPublic());
        // Critical basic constraints with cA true and no path length limit.
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        return new JcaX509CertificateConverter().setProvider(BC).getCertificate(b.build(
                new JcaContentSignerBuilder(alg).setProvider(BC).build(issuerKey == null ? kp.getPrivate() : issuerKey)));
    }

    /** A CRL of the CA, updated now, revoking the serial numbers given (reason keyCompromise), an hour ago. */
    public static byte[] crl(X509Certificate ca, PrivateKey caKey, String alg, BigInteger... revoked) throws Exception {
        long now = System.currentTimeMillis();
        // This update is one minute ago, so a check made right away finds the CRL already current.
        X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()),
                new Date(now - 60_000));
        b.setNextUpdate(new Date(now + DAY));
        // No serials give a CRL with no entries; each given serial is listed as revoked one hour
        // ago.
        for (BigInteger sn : revoked) {
            b.addCRLEntry(sn, new Date(now - 3600_000), CRLReason.keyCompromise);
        }
        return b.build(new JcaContentSignerBuilder(alg).setProvider(BC).build(caKey)).getEncoded();
    }

    /** Self-signed, valid from a day ago for a year; alg e.g. SHA256withRSA, SM3withSM2. */
    public static X509Certificate cert(String subject, KeyPair kp, int usage, String alg) throws Exception {
        // Starts one day ago so clock skew cannot make the certificate not yet valid.
        return cert(subject, kp.getPublic(), null, kp.getPrivate(), usage, new Date(System.currentTimeMillis() - DAY), 365, alg);
    }

    public static byte[] pfx(String alias, PrivateKey key, X509Certificate cert, String pwd) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store.
        ks.load(null, null);
        // The chain holds only this certificate; the same password protects the key entry and the
        // whole store.
        ks.setKeyEntry(alias, key, pwd.toCharArray(), new java.security.cert.Certificate[] {cert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, pwd.toCharArray());
        return out.toByteArray();
    }

    /** A device file as the app's Setting writes it: int 2, int n, ["id","name",[]], SHA-512. */
    public static File deviceFile(File f) throws Exception {
        // The payload is 60 bytes, so the file is 4 + 4 + 60 + 64 = 132 bytes.
        byte[] payload = "[\"0123456789abcdef0123456789abcdef\",\"BelrerixSoftDevice\",[]]".getBytes("UTF-8");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            // DataOutputStream writes both ints big-endian.
            out.writeInt(2);
            out.writeInt(payload.length);
            out.write(payload);
            // The SHA-512 digest covers the payload only, not the two leading ints.
            out.write(MessageDigest.getInstance("SHA-512").digest(payload));
        }
        return f;
    }
}
