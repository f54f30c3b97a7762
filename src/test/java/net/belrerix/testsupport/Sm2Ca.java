/*
 * Acts as a small SM2 certificate authority for tests. The constructor makes the CA's own key
 * pair, and issue signs certificates with it. The static helpers build SM2 ciphertexts and key
 * envelopes without any CA instance; envelope reuses encrypt to wrap a random SM4 key under the
 * signing key.
 */
package net.belrerix.testsupport;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.stubs.token.Container;
import net.belrerix.stubs.token.TokenCrypto;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * An SM2 CA made at test time (real dates): issues certificates for given public keys, and
 * envelopes encryption key pairs as GB/T 35276 SM2EnvelopedKey.
 */
public final class Sm2Ca {
    /**
     * One day in milliseconds, used both for the back-dated start and for the 365-day validity.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();
    private final KeyPair key;
    private final X500Name name = new X500Name("C=CN,CN=Test SM2 CA");

    public Sm2Ca() throws Exception {
        key = TokenCrypto.generate(Container.SM2, 256);
    }

    public static KeyPair keyPair() throws Exception {
        return TokenCrypto.generate(Container.SM2, 256);
    }

    /** A certificate for the key with the KeyUsage bits given, valid from yesterday for a year. */
    public byte[] issue(String subject, SubjectPublicKeyInfo spki, int keyUsage) throws Exception {
        long now = System.currentTimeMillis();
        // The serial number is the issue time in milliseconds, and notBefore lies one day back.
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - DAY),
                new Date(now + 365 * DAY), new X500Name(subject), spki);
        b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        return b.build(new JcaContentSignerBuilder("SM3withSM2").setProvider(TokenCrypto.BC).build(key.getPrivate()))
                .getEncoded();
    }

    /** SM2 encryption, DER SEQUENCE { x, y, hash, ciphertext } (GM/T 0009). */
    public static byte[] encrypt(PublicKey to, byte[] data) throws Exception {
        SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C3C2);
        e.init(true, new ParametersWithRandom(ECUtil.generatePublicKeyParameter(to), RANDOM));
        byte[] c = e.processBlock(data, 0, data.length);
        // The engine's output starts with one point-format byte, skipped here; bytes 1 to 33 are
        // x, 33 to 65 are y, 65 to 97 are the 32-byte SM3 hash, and the rest is the ciphertext, so
        // 16 bytes of data give 113 bytes. The coordinates are read as unsigned, so one with its
        // top bit set stays positive.
        return new DERSequence(new ASN1Encodable[] { new ASN1Integer(new BigInteger(1, slice(c, 1, 33))),
                new ASN1Integer(new BigInteger(1, slice(c, 33, 65))), new DEROctetString(slice(c, 65, 97)),
                new DEROctetString(slice(c, 97, c.length)) }).getEncoded();
    }

    /** SM2EnvelopedKey: the private key SM4-encrypted, the SM4 key SM2-encrypted to signKey. */
    public static byte[] envelope(PublicKey signKey, KeyPair enc) throws Exception {
        byte[] sm4 = new byte[16];
        RANDOM.nextBytes(sm4);
        Cipher c = Cipher.getInstance("SM4/ECB/NoPadding", TokenCrypto.BC);
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sm4, "SM4"));
        // A 32-byte scalar is exactly two SM4 blocks, so no padding is needed.
        byte[] d = c.doFinal(TokenCrypto.fixed(((ECPrivateKey) enc.getPrivate()).getS(), 32));
        // The contents of the public key info's bit string, which is the encoded public point.
        byte[] point = SubjectPublicKeyInfo.getInstance(enc.getPublic().getEncoded()).getPublicKeyData().getOctets();
        return new DERSequence(new ASN1Encodable[] { new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.104")),
                DERSequence.getInstance(encrypt(signKey, sm4)), new DERBitString(point), new DERBitString(d) }).getEncoded();
    }

    private static byte[] slice(byte[] b, int from, int to) {
        return java.util.Arrays.copyOfRange(b, from, to);
    }
}
