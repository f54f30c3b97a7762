// Stand-in part: the real crypto under the in-memory software token (JCE and BouncyCastle: RSA, SM2 over the sm2p256v1 curve).
package net.belrerix.stubs.token;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;

/** Key generation, the private-key operations and the encodings the token and its stand-ins share. */
public final class TokenCrypto {
    /** BouncyCastle, used as an instance (not registered), so nothing depends on provider order. */
    public static final Provider BC = new BouncyCastleProvider();
    public static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");
    private static final SecureRandom RANDOM = new SecureRandom();

    private TokenCrypto() {
    }

    /** A new RSA key pair of the given size, or (for {@link Container#SM2}) an SM2 key pair. */
    public static KeyPair generate(int type, int bits) throws GeneralSecurityException {
        if (type == Container.SM2) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
            g.initialize(new ECGenParameterSpec("sm2p256v1"), RANDOM);
            return g.generateKeyPair();
        }
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", BC);
        g.initialize(bits, RANDOM);
        return g.generateKeyPair();
    }

    /** DER DigestInfo { hash algorithm with NULL parameters, hash }, the input of a PKCS#1 v1.5 signature. */
    public static byte[] digestInfo(ASN1ObjectIdentifier hashAlgorithm, byte[] hash) {
        try {
            return new DigestInfo(new AlgorithmIdentifier(hashAlgorithm, DERNull.INSTANCE), hash).getEncoded("DER");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Unsigned big-endian, left-padded with zeros to len bytes. */
    public static byte[] fixed(BigInteger v, int len) {
        return BigIntegers.asUnsignedByteArray(len, v);
    }

    /** SM2 signature (GM/T 0003) over a given e = SM3(Z || M): r || s, 32 bytes each. */
    static byte[] sm2SignE(PrivateKey key, byte[] e) {
        BigInteger n = SM2_CURVE.getN();
        BigInteger d = ((ECPrivateKey) key).getS();
        BigInteger ev = new BigInteger(1, e);
        while (true) {
            BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
            BigInteger x1 = SM2_CURVE.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
            BigInteger r = ev.add(x1).mod(n);
            if (r.signum() == 0 || r.add(k).equals(n)) {
                continue;
            }
            BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
            if (s.signum() != 0) {
                byte[] out = new byte[64];
                System.arraycopy(fixed(r, 32), 0, out, 0, 32);
                System.arraycopy(fixed(s, 32), 0, out, 32, 32);
                return out;
            }
        }
    }

    /** SM2 decryption of C1 || C3 || C2, C1 being the uncompressed point 04 || x || y. */
    static byte[] sm2Decrypt(PrivateKey key, byte[] c1c3c2) throws TokenException {
        try {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(false, ECUtil.generatePrivateKeyParameter(key));
            return engine.processBlock(c1c3c2, 0, c1c3c2.length);
        } catch (InvalidCipherTextException | GeneralSecurityException | RuntimeException e) {
            throw new TokenException(TokenException.WRONG_DATA, "SM2 ciphertext rejected: " + e.getMessage());
        }
    }

    /** SM2 DER ciphertext SEQUENCE { x, y, hash, ciphertext } (GM/T 0009) to C1 || C3 || C2. */
    public static byte[] sm2DerToRaw(byte[] der) throws TokenException {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(der);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(4);
            out.write(fixed(ASN1Integer.getInstance(seq.getObjectAt(0)).getPositiveValue(), 32));
            out.write(fixed(ASN1Integer.getInstance(seq.getObjectAt(1)).getPositiveValue(), 32));
            out.write(ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets());
            out.write(ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets());
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            throw new TokenException(TokenException.WRONG_DATA, "not an SM2 DER ciphertext");
        }
    }
}
