package net.belrerix.testsupport;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;

import net.belrerix.stubs.token.Container;
import net.belrerix.stubs.token.SoftTokens;
import net.belrerix.stubs.token.TokenCrypto;

/** The default software token's certificates as the tests need them. */
public final class TokenCerts {
    private TokenCerts() {
    }

    /** The DER certificate of a container (SoftTokens.RSA_CONTAINER or SM2_CONTAINER) of the default token. */
    public static byte[] der(String container, Container.Usage usage) throws Exception {
        return SoftTokens.defaultToken().application(SoftTokens.DEFAULT_APPLICATION).container(container)
                .certificate(usage);
    }

    /** The public key of a DER certificate, as BouncyCastle reads it. */
    public static PublicKey key(byte[] der) throws Exception {
        return CertificateFactory.getInstance("X.509", TokenCrypto.BC)
                .generateCertificate(new ByteArrayInputStream(der)).getPublicKey();
    }

    public static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }
}
