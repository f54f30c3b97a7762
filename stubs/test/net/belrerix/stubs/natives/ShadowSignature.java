// Stand-in (Robolectric shadow) for the natives of net.belrerix.pki.Signature: sign and verify data or a hash with RSA (PKCS#1 v1.5, PSS), ECDSA and SM2.
package net.belrerix.stubs.natives;

import java.security.MessageDigest;
import java.security.PublicKey;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.RsaPssParam;
import net.belrerix.pki.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A hash handed to SignHash/VerifyHash is the digest of the data; for SM2 it is e = H(Z || M), the
 * caller having hashed Z first (as Signature's Java side does). Streaming handles hash Z themselves.
 */
@Implements(value = Signature.class, isInAndroidSdk = false)
public class ShadowSignature {
    /** A streaming sign or verify handle. */
    static final class Ctx {
        final boolean sign;
        final int algo;
        final KeyRef key;
        final PublicKey pub;
        final RsaPssParam pss;
        final MessageDigest md;

        Ctx(boolean sign, int algo, KeyRef key, PublicKey pub, RsaPssParam pss) throws PkiException {
            this.sign = sign;
            this.algo = algo;
            this.key = key;
            this.pub = pub != null ? pub : key.pub();
            this.pss = pss;
            int h = algo == 22 ? pss.getHashAlgorithm() : Algs.hashOfSign(algo);
            if (h < 0) {
                throw NativeState.fail(-9, "signature algorithm " + algo + " has no hash");
            }
            this.md = Algs.digest(h);
            if (Algs.isSm2Sign(algo)) {
                md.update(Algs.sm2DefaultZ(this.pub, h));
            }
        }

        byte[] sign() throws PkiException {
            return Algs.signHash(algo, key.priv(), md.digest(), pss);
        }

        boolean verify(byte[] signature) throws PkiException {
            return Algs.verifyHash(algo, pub, md.digest(), signature, pss);
        }
    }

    private static long newCtx(boolean sign, int algo, long hKey, RsaPssParam pss) {
        try {
            return sign ? NativeState.put(new Ctx(true, algo, NativeState.get(hKey, KeyRef.class), null, pss))
                    : NativeState.put(new Ctx(false, algo, null, NativeState.get(hKey, PublicKey.class), pss));
        } catch (PkiException e) {
            return 0;
        }
    }

    @Implementation
    protected static long NewSign(int algorithm, long keyPair) {
        return newCtx(true, algorithm, keyPair, null);
    }

    @Implementation
    protected static long NewRsaPssSign(RsaPssParam param, long keyPair) {
        return newCtx(true, 22, keyPair, param);
    }

    @Implementation
    protected static long NewVerify(int algorithm, long publicKey) {
        return newCtx(false, algorithm, publicKey, null);
    }

    @Implementation
    protected static long NewRsaPssVerify(RsaPssParam param, long publicKey) {
        return newCtx(false, 22, publicKey, param);
    }

    @Implementation
    protected static void SignUpdate(long hSign, byte[] data, int offset, int num) throws PkiException {
        NativeState.get(hSign, Ctx.class).md.update(data, offset, num);
    }

    @Implementation
    protected static void VerifyUpdate(long hVerify, byte[] data, int offset, int num) throws PkiException {
        NativeState.get(hVerify, Ctx.class).md.update(data, offset, num);
    }

    @Implementation
    protected static byte[] SignFinal(long hSign) throws PkiException {
        return NativeState.get(hSign, Ctx.class).sign();
    }

    @Implementation
    protected static boolean VerifyFinal(long hVerify, byte[] sign) throws PkiException {
        return NativeState.get(hVerify, Ctx.class).verify(sign);
    }

    @Implementation
    protected static byte[] SignHash(int algorithm, long keyPair, byte[] hash) throws PkiException {
        return Algs.signHash(algorithm, NativeState.get(keyPair, KeyRef.class).priv(), hash, null);
    }

    @Implementation
    protected static byte[] RsaPssSignHash(RsaPssParam param, long keyPair, byte[] hash) throws PkiException {
        return Algs.signHash(22, NativeState.get(keyPair, KeyRef.class).priv(), hash, param);
    }

    @Implementation
    protected static boolean VerifyHash(int algorithm, long publicKey, byte[] hash, byte[] sign) throws PkiException {
        return Algs.verifyHash(algorithm, NativeState.get(publicKey, PublicKey.class), hash, sign, null);
    }

    @Implementation
    protected static boolean RsaPssVerifyHash(RsaPssParam param, long publicKey, byte[] hash, byte[] sign)
            throws PkiException {
        return Algs.verifyHash(22, NativeState.get(publicKey, PublicKey.class), hash, sign, param);
    }

    @Implementation
    protected static void freeSign(long hSign) {
        NativeState.free(hSign);
    }

    @Implementation
    protected static void freeVerify(long hVerify) {
        NativeState.free(hVerify);
    }
}
