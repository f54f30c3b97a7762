// Stand-in (Robolectric shadow) for the natives of net.belrerix.pki.Cipher: symmetric ciphers (AES, SM4, DES, 3DES, RC4; ECB, CBC, CTR, OFB, GCM) through JCA/BouncyCastle.
package net.belrerix.stubs.natives;

import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.pki.Cipher;
import net.belrerix.pki.PkiException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The key is given, or a key pair handle decrypts it from encKey (pubKeyEncAlgo as KeyPair.decrypt).
 * The JCA cipher is made at the first update or final call, after setPadding (PADDING_NONE or
 * PADDING_PKCS5).
 */
@Implements(value = Cipher.class, isInAndroidSdk = false)
public class ShadowCipher {
    private static final class Ctx {
        final boolean enc;
        final String transform;
        final byte[] key;
        final byte[] iv;
        int tLen;
        byte[] aad;
        int padding = Cipher.PADDING_NONE;
        javax.crypto.Cipher c;

        Ctx(boolean enc, int algo, byte[] key, byte[] iv) throws PkiException {
            this.enc = enc;
            this.transform = transform(algo);
            this.key = key;
            this.iv = iv;
        }

        javax.crypto.Cipher cipher() throws PkiException {
            if (c == null) {
                try {
                    String alg = transform.substring(0, transform.indexOf('/') < 0 ? transform.length() : transform.indexOf('/'));
                    boolean block = transform.endsWith("/ECB") || transform.endsWith("/CBC");
                    c = javax.crypto.Cipher.getInstance(transform.indexOf('/') < 0 ? transform
                            : transform + (block && padding == Cipher.PADDING_PKCS5 ? "/PKCS5Padding" : "/NoPadding"), NativeState.BC);
                    int mode = enc ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE;
                    SecretKeySpec k = new SecretKeySpec(key, alg);
                    if (tLen > 0) {
                        c.init(mode, k, new GCMParameterSpec(tLen * 8, iv));
                        if (aad != null) {
                            c.updateAAD(aad);
                        }
                    } else if (iv != null) {
                        c.init(mode, k, new IvParameterSpec(iv));
                    } else {
                        c.init(mode, k);
                    }
                } catch (Exception e) {
                    throw NativeState.fail(-1, "cipher init fail: " + e.getMessage());
                }
            }
            return c;
        }
    }

    static String transform(int algo) throws PkiException {
        switch (algo) {
        case Cipher.DES_ECB: return "DES/ECB";
        case Cipher.TDES_ECB: return "DESede/ECB";
        case Cipher.AES_ECB: return "AES/ECB";
        case Cipher.SM4_ECB: return "SM4/ECB";
        case Cipher.DES_CBC: return "DES/CBC";
        case Cipher.TDES_CBC: return "DESede/CBC";
        case Cipher.AES_CBC: return "AES/CBC";
        case Cipher.SM4_CBC: return "SM4/CBC";
        case Cipher.TDES_CTR: return "DESede/CTR";
        case Cipher.AES_CTR: return "AES/CTR";
        case Cipher.SM4_CTR: return "SM4/CTR";
        case Cipher.AES_OFB: return "AES/OFB";
        case Cipher.SM4_OFB: return "SM4/OFB";
        case Cipher.AES_GCM: return "AES/GCM";
        case Cipher.RC4: return "RC4";
        default: throw NativeState.fail(-9, "unsupported cipher " + algo);
        }
    }

    private static long ctx(boolean enc, int algo, byte[] key, byte[] iv) {
        try {
            return NativeState.put(new Ctx(enc, algo, key, iv));
        } catch (PkiException e) {
            return 0;
        }
    }

    private static byte[] unwrap(long hKeyPair, int pubKeyEncAlgo, byte[] encKey) throws PkiException {
        byte[] c = pubKeyEncAlgo == 0x40 && encKey.length > 0 && encKey[0] == 0x30 ? Algs.sm2RawFromDer(encKey) : encKey;
        return Algs.decrypt(pubKeyEncAlgo, NativeState.get(hKeyPair, KeyRef.class).priv(), c, null);
    }

    @Implementation
    protected static long newCipher(long hDevice, boolean bEnc, int algo, byte[] key, byte[] iv) {
        return ctx(bEnc, algo, key, iv);
    }

    @Implementation
    protected static long newCipher(long hDevice, boolean bEnc, int algo, byte[] key, int countBits, byte[] iv) {
        return ctx(bEnc, algo, key, iv);
    }

    @Implementation
    protected static long newCipher(long hDevice, boolean bEnc, int algo, byte[] key) {
        return ctx(bEnc, algo, key, null);
    }

    @Implementation
    protected static long newCipher(long hKeyPair, int pubKeyEncAlgo, byte[] encKey, boolean bEnc, int algo, byte[] iv)
            throws PkiException {
        return ctx(bEnc, algo, unwrap(hKeyPair, pubKeyEncAlgo, encKey), iv);
    }

    @Implementation
    protected static long newCipher(long hKeyPair, int pubKeyEncAlgo, byte[] encKey, boolean bEnc, int algo, int countBits,
            byte[] iv) throws PkiException {
        return ctx(bEnc, algo, unwrap(hKeyPair, pubKeyEncAlgo, encKey), iv);
    }

    @Implementation
    protected static long newCipher(long hKeyPair, int pubKeyEncAlgo, byte[] encKey, boolean bEnc, int algo)
            throws PkiException {
        return ctx(bEnc, algo, unwrap(hKeyPair, pubKeyEncAlgo, encKey), null);
    }

    @Implementation
    protected static long newGCM(long hDevice, boolean bEnc, int algo, byte[] key, int tLen, byte[] iv, byte[] aad)
            throws PkiException {
        long h = ctx(bEnc, algo, key, iv);
        Ctx c = NativeState.get(h, Ctx.class);
        c.tLen = tLen;
        c.aad = aad;
        return h;
    }

    @Implementation
    protected static long newGCM(long hKeyPair, int pubKeyEncAlgo, byte[] encKey, boolean bEnc, int algo, int tLen,
            byte[] iv, byte[] aad) throws PkiException {
        return newGCM(0, bEnc, algo, unwrap(hKeyPair, pubKeyEncAlgo, encKey), tLen, iv, aad);
    }

    @Implementation
    protected static void setPadding(long hCipher, int padding) throws PkiException {
        NativeState.get(hCipher, Ctx.class).padding = padding;
    }

    @Implementation
    protected static byte[] update(long hCipher, byte[] a, int offset, int length) throws PkiException {
        byte[] r = NativeState.get(hCipher, Ctx.class).cipher().update(a, offset, length);
        return r == null ? new byte[0] : r;
    }

    @Implementation
    protected static byte[] cipher(long handle) throws PkiException {
        return cipher(handle, new byte[0], 0, 0);
    }

    @Implementation
    protected static byte[] cipher(long handle, byte[] a, int offset, int length) throws PkiException {
        Ctx ctx = NativeState.get(handle, Ctx.class);
        try {
            byte[] r = ctx.cipher().doFinal(a, offset, length);
            ctx.c = null;
            return r;
        } catch (java.security.GeneralSecurityException e) {
            ctx.c = null;
            throw NativeState.fail(-1, "cipher fail: " + e.getMessage());
        }
    }

    @Implementation
    protected static void freeCipher(long hCipher) {
        NativeState.free(hCipher);
    }

    @Implementation
    protected static long cipherToStream(long hCipher, long hInputStream) throws PkiException {
        byte[] b = NativeBuffer.take(hInputStream);
        return NativeBuffer.put(cipher(hCipher, b, 0, b.length));
    }
}
