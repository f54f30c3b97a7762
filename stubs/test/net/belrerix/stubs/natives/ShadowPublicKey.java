// Stand-in (Robolectric shadow) for the natives of net.belrerix.pki.PublicKey: SubjectPublicKeyInfo and native key blobs, RSA and EC components, encryption, SM2 Z.
package net.belrerix.stubs.natives;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import net.belrerix.pki.OaepParams;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.PublicKey;

import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/** encode gives the DER SubjectPublicKeyInfo, export the native key blob ({@link Algs#keyBlob}); the decoders take either. */
@Implements(value = PublicKey.class, isInAndroidSdk = false)
public class ShadowPublicKey {
    @RealObject
    private PublicKey real;

    private static java.security.PublicKey key(long h) throws PkiException {
        return NativeState.get(h, java.security.PublicKey.class);
    }

    @Implementation
    protected static long dupPublicKey(long hPublicKey) {
        return NativeState.put(NativeState.find(hPublicKey, java.security.PublicKey.class));
    }

    @Implementation
    protected static void freePublicKey(long hPublicKey) {
        NativeState.free(hPublicKey);
    }

    @Implementation
    protected static byte[] encode(long hPublicKey) throws PkiException {
        return key(hPublicKey).getEncoded();
    }

    @Implementation
    protected static byte[] export(long hPublicKey) throws PkiException {
        return Algs.keyBlob(key(hPublicKey));
    }

    @Implementation
    protected static int getPublicKeyAlgo(long hPublicKey) throws PkiException {
        return Algs.algoOf(key(hPublicKey));
    }

    @Implementation
    protected static int getPublicKeyBits(long hPublicKey) throws PkiException {
        return Algs.bitsOf(key(hPublicKey));
    }

    @Implementation
    protected static int getECCPublicKeyCurve(long hPublicKey) throws PkiException {
        return Algs.curveOf(key(hPublicKey));
    }

    @Implementation
    protected static boolean equals(long hPublicKey1, long hPublicKey2) throws PkiException {
        return java.util.Arrays.equals(key(hPublicKey1).getEncoded(), key(hPublicKey2).getEncoded());
    }

    @Implementation
    protected static byte[] encodeRSAPublicKey(byte[] modulus, byte[] publicExponent) throws PkiException {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, modulus),
                    new BigInteger(1, publicExponent))).getEncoded();
        } catch (Exception e) {
            throw NativeState.fail(-1, "bad rsa public key");
        }
    }

    @Implementation
    protected static byte[] encodeECCPublicKey(int curve, byte[] x, byte[] y) throws PkiException {
        int len = (net.belrerix.pki.algorithm.ecc.Curve.getCurve(Algs.curveOid(curve)).getBits() + 7) / 8;
        byte[] point = new byte[1 + 2 * len];
        point[0] = 4;
        System.arraycopy(Algs.unsigned(new BigInteger(1, x), len), 0, point, 1, len);
        System.arraycopy(Algs.unsigned(new BigInteger(1, y), len), 0, point, 1 + len, len);
        return Algs.ecSpki(curve, point);
    }

    /** Sets the modulus and exponent fields of the PublicKey from a key blob. */
    @Implementation
    protected void decodeRSAPublicKey(byte[] publicKey) throws PkiException {
        RSAPublicKey k = (RSAPublicKey) Algs.publicKey(publicKey);
        ReflectionHelpers.setField(real, "modulus", k.getModulus().toByteArray());
        ReflectionHelpers.setField(real, "publicExponent", k.getPublicExponent().toByteArray());
    }

    /** Sets the x and y fields of the PublicKey from a key blob and returns the curve code. */
    @Implementation
    protected int decodeECCPublicKey(byte[] publicKey) throws PkiException {
        java.security.PublicKey k = Algs.publicKey(publicKey);
        org.bouncycastle.math.ec.ECPoint q = ((ECPublicKey) k).getQ().normalize();
        ReflectionHelpers.setField(real, "x", q.getAffineXCoord().getEncoded());
        ReflectionHelpers.setField(real, "y", q.getAffineYCoord().getEncoded());
        return Algs.curveOf(k);
    }

    /** mode: 0x10 PKCS#1 v1.5, 0x20 OAEP (SHA-1), 0x30 raw RSA, 0x40 SM2 (raw 04||x||y||C2||C3 out). */
    @Implementation
    protected static byte[] encrypt(long hPublicKey, int mode, byte[] data, int pos, int size) throws PkiException {
        return Algs.encrypt(mode, key(hPublicKey), NativeState.slice(data, pos, size), null);
    }

    @Implementation
    protected static byte[] rsaOaepEncrypt(long hPublicKey, OaepParams oaep, byte[] data, int pos, int size)
            throws PkiException {
        return Algs.encrypt(0x20, key(hPublicKey), NativeState.slice(data, pos, size), oaep);
    }

    @Implementation
    protected static byte[] ComputeSM2Z(long hPublicKey, int hashAlgorithm, byte[] id) throws PkiException {
        return Algs.sm2Z(key(hPublicKey), hashAlgorithm, id);
    }
}
