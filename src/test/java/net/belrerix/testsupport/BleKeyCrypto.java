package net.belrerix.testsupport;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;

/** JCA/BouncyCastle checks for the token tests: certificates, signature checks, encryption to a certificate. */
public final class BleKeyCrypto {
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private BleKeyCrypto() {
    }

    public static X509Certificate x509(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509", BC).generateCertificate(new ByteArrayInputStream(der));
    }

    /** SHA256withRSA or SM3withSM2 (default user id), after the certificate's key. */
    public static boolean verify(byte[] certDer, byte[] msg, byte[] sig) throws Exception {
        PublicKey key = x509(certDer).getPublicKey();
        Signature s = Signature.getInstance(key.getAlgorithm().equals("RSA") ? "SHA256withRSA" : "SM3withSM2", BC);
        s.initVerify(key);
        s.update(msg);
        return s.verify(sig);
    }

    /** e = SM3(Z || msg), Z for the default user id 1234567812345678: what an SM2 key signs. */
    public static byte[] sm2E(byte[] certDer, byte[] msg) throws Exception {
        ECPublicKeyParameters p = (ECPublicKeyParameters) ECUtil.generatePublicKeyParameter(x509(certDer).getPublicKey());
        SM3Digest d = new SM3Digest();
        byte[] id = "1234567812345678".getBytes();
        d.update((byte) (id.length * 8 >> 8));
        d.update((byte) (id.length * 8));
        d.update(id, 0, id.length);
        BigInteger[] v = {p.getParameters().getCurve().getA().toBigInteger(), p.getParameters().getCurve().getB().toBigInteger(),
                p.getParameters().getG().getAffineXCoord().toBigInteger(), p.getParameters().getG().getAffineYCoord().toBigInteger(),
                p.getQ().getAffineXCoord().toBigInteger(), p.getQ().getAffineYCoord().toBigInteger()};
        for (BigInteger b : v) {
            d.update(BigIntegers.asUnsignedByteArray(32, b), 0, 32);
        }
        byte[] z = new byte[32];
        d.doFinal(z, 0);
        d.update(z, 0, 32);
        d.update(msg, 0, msg.length);
        byte[] e = new byte[32];
        d.doFinal(e, 0);
        return e;
    }

    /** The certificate's subject key identifier. */
    public static byte[] ski(byte[] certDer) throws Exception {
        byte[] ext = x509(certDer).getExtensionValue("2.5.29.14");
        return SubjectKeyIdentifier.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getKeyIdentifier();
    }

    /** SM2 ciphertext to the certificate's key in DER (GM/T 0009: x, y, hash, ciphertext), as CMS carries it. */
    public static byte[] sm2Der(byte[] certDer, byte[] plain) throws Exception {
        byte[] raw = encrypt(certDer, plain);
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, 1, 33))));
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, 33, 65))));
        v.add(new DEROctetString(Arrays.copyOfRange(raw, raw.length - 32, raw.length)));
        v.add(new DEROctetString(Arrays.copyOfRange(raw, 65, raw.length - 32)));
        return new DERSequence(v).getEncoded();
    }

    /** RSA PKCS#1 v1.5, or SM2 (raw 04 || x || y || C2 || C3), to the certificate's key. */
    public static byte[] encrypt(byte[] certDer, byte[] plain) throws Exception {
        PublicKey key = x509(certDer).getPublicKey();
        if (key.getAlgorithm().equals("RSA")) {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", BC);
            c.init(Cipher.ENCRYPT_MODE, key);
            return c.doFinal(plain);
        }
        SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C2C3);
        e.init(true, new ParametersWithRandom(ECUtil.generatePublicKeyParameter(key), new java.security.SecureRandom()));
        return e.processBlock(plain, 0, plain.length);
    }
}
