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
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Keys, certificates (with real dates), PFX files and device files made at test time. */
public final class TestPki {
    public static final Provider BC = new BouncyCastleProvider();
    public static final long DAY = 24L * 3600 * 1000;
    public static final int SIGN_USAGE = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
    public static final int ENC_USAGE = KeyUsage.keyEncipherment | KeyUsage.dataEncipherment;
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    private TestPki() {
    }

    public static KeyPair keys(String alg) throws Exception {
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
        X500Name iss = issuer == null ? sub : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(iss, BigInteger.valueOf(SERIAL.incrementAndGet()),
                notBefore, new Date(notBefore.getTime() + days * DAY), sub, key);
        b.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        return new JcaX509CertificateConverter().setProvider(BC).getCertificate(b.build(
                new JcaContentSignerBuilder(alg).setProvider(BC).build(issuerKey)));
    }

    /** Self-signed, valid from a day ago for a year; alg e.g. SHA256withRSA, SM3withSM2. */
    public static X509Certificate cert(String subject, KeyPair kp, int usage, String alg) throws Exception {
        return cert(subject, kp.getPublic(), null, kp.getPrivate(), usage, new Date(System.currentTimeMillis() - DAY), 365, alg);
    }

    public static byte[] pfx(String alias, PrivateKey key, X509Certificate cert, String pwd) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry(alias, key, pwd.toCharArray(), new java.security.cert.Certificate[] {cert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, pwd.toCharArray());
        return out.toByteArray();
    }

    /** A device file as the app's Setting writes it: int 2, int n, ["id","name",[]], SHA-512. */
    public static File deviceFile(File f) throws Exception {
        byte[] payload = "[\"0123456789abcdef0123456789abcdef\",\"BelrerixSoftDevice\",[]]".getBytes("UTF-8");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            out.writeInt(2);
            out.writeInt(payload.length);
            out.write(payload);
            out.write(MessageDigest.getInstance("SHA-512").digest(payload));
        }
        return f;
    }
}
