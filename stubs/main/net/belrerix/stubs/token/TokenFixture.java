// Stand-in part: the small fixture the software tokens are seeded from: a test CA, RSA and SM2 key pairs and certificates made with BouncyCastle.
package net.belrerix.stubs.token;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.interfaces.RSAKey;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Made once per process, at first use, with current dates (valid from a day ago for a year): a test
 * CA for each algorithm (RSA 2048 with SHA256withRSA, SM2 with SM3withSM2) and, under each, a sign
 * certificate (digitalSignature, nonRepudiation) and an encryption certificate (keyEncipherment,
 * dataEncipherment, keyAgreement). Every seeded token holds the same keys.
 */
public final class TokenFixture {
    private static final long DAY = 24L * 3600 * 1000;
    private static final AtomicLong SERIALS = new AtomicLong(System.currentTimeMillis());
    private static KeyPair[][] keys; // [RSA, SM2][SIGN, ENC]
    private static byte[][][] certs;
    private static byte[][] caCerts;

    private TokenFixture() {
    }

    /** The DER certificates of the RSA and the SM2 test CA. */
    public static synchronized byte[][] caCertificates() {
        make();
        return new byte[][] {caCerts[0].clone(), caCerts[1].clone()};
    }

    static synchronized void seed(SoftToken t) {
        make();
        try {
            Application app = t.createApplication(SoftTokens.DEFAULT_APPLICATION, SoftTokens.SO_PIN,
                    SoftTokens.MAX_RETRIES, SoftTokens.USER_PIN, SoftTokens.MAX_RETRIES);
            String[] names = {SoftTokens.RSA_CONTAINER, SoftTokens.SM2_CONTAINER};
            for (int a = 0; a < 2; a++) {
                Container c = app.addContainer(names[a]);
                for (Container.Usage u : Container.Usage.values()) {
                    c.put(u, keys[a][u.ordinal()], certs[a][u.ordinal()]);
                }
            }
        } catch (TokenException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void make() {
        if (keys != null) {
            return;
        }
        try {
            KeyPair[][] k = new KeyPair[2][2];
            byte[][][] c = new byte[2][2][];
            byte[][] ca = new byte[2][];
            String[] alg = {"RSA", "SM2"};
            for (int a = 0; a < 2; a++) {
                int type = a == 0 ? Container.RSA : Container.SM2;
                KeyPair caKey = TokenCrypto.generate(type, 2048);
                X500Name caName = new X500Name("CN=SoftToken Test CA " + alg[a] + ",O=SoftToken Test,C=CN");
                ca[a] = issue(caName, caKey, caName, caKey, true, KeyUsage.keyCertSign | KeyUsage.cRLSign);
                for (Container.Usage u : Container.Usage.values()) {
                    k[a][u.ordinal()] = TokenCrypto.generate(type, 2048);
                    boolean sign = u == Container.Usage.SIGN;
                    X500Name subject = new X500Name("CN=SoftToken " + alg[a] + (sign ? " Sign" : " Enc") + ",O=SoftToken Test,C=CN");
                    c[a][u.ordinal()] = issue(caName, caKey, subject, k[a][u.ordinal()], false, sign
                            ? KeyUsage.digitalSignature | KeyUsage.nonRepudiation
                            : KeyUsage.keyEncipherment | KeyUsage.dataEncipherment | KeyUsage.keyAgreement);
                }
            }
            keys = k;
            certs = c;
            caCerts = ca;
        } catch (Exception e) {
            throw new IllegalStateException("cannot make the software token fixture", e);
        }
    }

    private static byte[] issue(X500Name issuer, KeyPair issuerKey, X500Name subject, KeyPair subjectKey, boolean ca,
            int usage) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(SERIALS.incrementAndGet()),
                new Date(now - DAY), new Date(now + 365 * DAY), subject, subjectKey.getPublic());
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        b.addExtension(Extension.subjectKeyIdentifier, false,
                new JcaX509ExtensionUtils().createSubjectKeyIdentifier(subjectKey.getPublic()));
        String sigAlg = issuerKey.getPublic() instanceof RSAKey ? "SHA256withRSA" : "SM3withSM2";
        return b.build(new JcaContentSignerBuilder(sigAlg).setProvider(TokenCrypto.BC).build(issuerKey.getPrivate()))
                .getEncoded();
    }
}
