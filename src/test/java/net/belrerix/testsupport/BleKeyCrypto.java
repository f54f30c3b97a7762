package net.belrerix.testsupport;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;

import net.belrerix.stubs.token.TokenCrypto;

/** JCA checks against a certificate's key: a signature's verification, encryption to the key. */
public final class BleKeyCrypto {
    private BleKeyCrypto() {
    }

    private static PublicKey key(byte[] certDer) throws Exception {
        return CertificateFactory.getInstance("X.509", TokenCrypto.BC)
                .generateCertificate(new ByteArrayInputStream(certDer)).getPublicKey();
    }

    /** SHA256withRSA or SM3withSM2 (default user id), after the certificate's key. */
    public static boolean verify(byte[] certDer, byte[] msg, byte[] sig) throws Exception {
        PublicKey key = key(certDer);
        Signature s = Signature.getInstance(key.getAlgorithm().equals("RSA") ? "SHA256withRSA" : "SM3withSM2", TokenCrypto.BC);
        s.initVerify(key);
        s.update(msg);
        return s.verify(sig);
    }

    /** RSA PKCS#1 v1.5, or SM2 as the raw 04 || x || y || C2 || C3 the devices take. */
    public static byte[] encrypt(byte[] certDer, byte[] plain) throws Exception {
        PublicKey key = key(certDer);
        if (key.getAlgorithm().equals("RSA")) {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", TokenCrypto.BC);
            c.init(Cipher.ENCRYPT_MODE, key);
            return c.doFinal(plain);
        }
        SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C2C3);
        e.init(true, new ParametersWithRandom(ECUtil.generatePublicKeyParameter(key), new SecureRandom()));
        return e.processBlock(plain, 0, plain.length);
    }
}
