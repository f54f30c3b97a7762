/*
 * Produces, for token tests, the SM2 values a host computes: the digest a token signs and a
 * public-key ciphertext. e() hashes the signer block Z with SM3, then hashes Z followed by the
 * message in the same digest object. encrypt() hands the key to BouncyCastle's SM2 engine. e()
 * needs a BouncyCastle EC key on the sm2p256v1 curve.
 */
package net.belrerix.testsupport;

import java.math.BigInteger;
import java.security.PublicKey;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/** SM2 on the host side of token tests (GM/T 0003, default user id). */
public final class Sm2Kit {
    private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");

    private Sm2Kit() {
    }

    /** e = SM3(Z || message), Z for the default id 1234567812345678: what a token signs. */
    public static byte[] e(PublicKey key, byte[] message) {
        // normalize() makes the affine coordinates readable; a key that is not a BouncyCastle EC
        // key fails this cast.
        ECPoint q = ((ECPublicKey) key).getQ().normalize();
        SM3Digest d = new SM3Digest();
        byte[] id = "1234567812345678".getBytes();
        d.update((byte) 0);
        // The two-byte length is the id length in bits: 16 bytes give 128, written as 0 then 0x80.
        d.update((byte) (id.length * 8));
        d.update(id, 0, id.length);
        BigInteger[] values = {CURVE.getCurve().getA().toBigInteger(), CURVE.getCurve().getB().toBigInteger(),
                CURVE.getG().getAffineXCoord().toBigInteger(), CURVE.getG().getAffineYCoord().toBigInteger(),
                q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger()};
        for (BigInteger v : values) {
            d.update(BigIntegers.asUnsignedByteArray(32, v), 0, 32);
        }
        byte[] z = new byte[32];
        // doFinal resets the digest, so the same object then hashes Z || message; each of the six
        // values went in as exactly 32 bytes.
        d.doFinal(z, 0);
        d.update(z, 0, 32);
        d.update(message, 0, message.length);
        byte[] e = new byte[32];
        d.doFinal(e, 0);
        return e;
    }

    /** SM2 encryption to C1 || C2 || C3, C1 being 04 || x || y. */
    public static byte[] encrypt(PublicKey key, byte[] plain) throws Exception {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
        engine.init(true, new ParametersWithRandom((ECPublicKeyParameters) ECUtil.generatePublicKeyParameter(key)));
        // The output is 65 bytes of C1, then C2 as long as the plaintext, then 32 bytes of C3: 16
        // bytes in give 113 out.
        return engine.processBlock(plain, 0, plain.length);
    }
}
