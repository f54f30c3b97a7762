// Stand-in (Robolectric shadow) for the natives of net.belrerix.pki.Cipher: symmetric ciphers (AES, SM4, DES, 3DES, RC2, RC4, ZUC; ECB, CBC, CTR, OFB, CFB, GCM, CCM, FF1, FF3, XTS) through JCA/BouncyCastle.
package net.belrerix.stubs.natives;

import java.lang.reflect.Method;

import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.pki.Cipher;
import net.belrerix.pki.PkiException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.util.RadixConverter;
import org.bouncycastle.jcajce.spec.FPEParameterSpec;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.Pack;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The key is given, or a key pair handle decrypts it from encKey (pubKeyEncAlgo as KeyPair.decrypt).
 * The JCA cipher is made at the first update or final call, after setPadding (PADDING_NONE or
 * PADDING_PKCS5). FF3 and XTS, which no JCA cipher does, work on the whole input at the final call.
 */
@Implements(value = Cipher.class, isInAndroidSdk = false)
public class ShadowCipher {
    /** a mode done on the whole input at the final call */
    private interface Whole {
        byte[] apply(byte[] in) throws Exception;
    }

    private static final class Ctx {
        final boolean enc;
        /** CFB appends its segment bits */
        String transform;
        final byte[] key;
        final byte[] iv;
        int tLen;
        byte[] aad;
        int padding = Cipher.PADDING_NONE;
        /** the JCA parameters where they are more than an IV (RC2's effective key bits, FF1's radix and tweak) */
        java.security.spec.AlgorithmParameterSpec spec;
        /** FF3, XTS: update only collects the input */
        Whole whole;
        final java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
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
                    if (spec != null) {
                        c.init(mode, k, spec);
                    } else if (tLen > 0) {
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
        case Cipher.RC2_ECB: return "RC2/ECB";
        case Cipher.RC2_CBC: return "RC2/CBC";
        case Cipher.AES_CFB: return "AES/CFB";
        case Cipher.SM4_CFB: return "SM4/CFB";
        case Cipher.AES_CCM: return "AES/CCM";
        case Cipher.SM4_CCM: return "SM4/CCM";
        case Cipher.AES_FF1: return "AES/FF1";
        case Cipher.SM4_FF1: return "SM4/FF1";
        case Cipher.AES_FF3: return "AES/FF3";
        case Cipher.SM4_FF3: return "SM4/FF3";
        case Cipher.AES_XTS: return "AES/XTS";
        case Cipher.ZUC:
        case Cipher.ZUC_BASE: return "ZUC-128";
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

    /** CFB with a segment of segmentBits (a multiple of 8) */
    @Implementation
    protected static long newCFB(long hDevice, boolean bEnc, int algo, byte[] key, int segmentBits, byte[] iv)
            throws PkiException {
        long h = ctx(bEnc, algo, key, iv);
        NativeState.get(h, Ctx.class).transform += segmentBits;
        return h;
    }

    @Implementation
    protected static long newCFB(long hKeyPair, int pubKeyEncAlgo, byte[] encKey, boolean bEnc, int algo, int segmentBits,
            byte[] iv) throws PkiException {
        return newCFB(0, bEnc, algo, unwrap(hKeyPair, pubKeyEncAlgo, encKey), segmentBits, iv);
    }

    @Implementation
    protected static long newRC2ECB(long hDevice, boolean bEnc, int algo, byte[] key, int efffbits) throws PkiException {
        return newRC2CBC(hDevice, bEnc, algo, key, efffbits, null);
    }

    @Implementation
    protected static long newRC2ECB(long hKeyPair, int pubKeyEncAlgo, byte[] encKey, boolean bEnc, int algo, int efffbits)
            throws PkiException {
        return newRC2CBC(0, bEnc, algo, unwrap(hKeyPair, pubKeyEncAlgo, encKey), efffbits, null);
    }

    /** RC2 (RFC 2268) with efffbits effective key bits; iv null for ECB */
    @Implementation
    protected static long newRC2CBC(long hDevice, boolean bEnc, int algo, byte[] key, int efffbits, byte[] iv)
            throws PkiException {
        long h = ctx(bEnc, algo, key, iv);
        NativeState.get(h, Ctx.class).spec = iv == null ? new RC2ParameterSpec(efffbits) : new RC2ParameterSpec(efffbits, iv);
        return h;
    }

    @Implementation
    protected static long newRC2CBC(long hKeyPair, int pubKeyEncAlgo, byte[] encKey, boolean bEnc, int algo, int efffbits,
            byte[] iv) throws PkiException {
        return newRC2CBC(0, bEnc, algo, unwrap(hKeyPair, pubKeyEncAlgo, encKey), efffbits, iv);
    }

    /** CCM (SP 800-38C) as GCM is made: a tag of tLen bytes, the nonce, aData; the JCA cipher takes pLen from the data. */
    @Implementation
    protected static long newCCM(long hDevice, boolean bEnc, int algo, byte[] key, int tLen, byte[] nonce, byte[] aData,
            long pLen) throws PkiException {
        return newGCM(hDevice, bEnc, algo, key, tLen, nonce, aData);
    }

    @Implementation
    protected static long newCCM(long hKeyPair, int pubKeyEncAlgo, byte[] encKey, boolean bEnc, int algo, int tLen,
            byte[] nonce, byte[] aData, long pLen) throws PkiException {
        return newGCM(0, bEnc, algo, unwrap(hKeyPair, pubKeyEncAlgo, encKey), tLen, nonce, aData);
    }

    /** FF1 (SP 800-38G): the data are numerals, one a byte, each below radix. */
    @Implementation
    protected static long newFF1(long hDevice, boolean bEnc, int algo, byte[] key, int radix, byte[] tweak)
            throws PkiException {
        long h = ctx(bEnc, algo, key, null);
        NativeState.get(h, Ctx.class).spec = new FPEParameterSpec(radix, tweak);
        return h;
    }

    @Implementation
    protected static long newFF1(long hKeyPair, int pubKeyEncAlgo, byte[] encKey, boolean bEnc, int algo, int radix,
            byte[] tweak) throws PkiException {
        return newFF1(0, bEnc, algo, unwrap(hKeyPair, pubKeyEncAlgo, encKey), radix, tweak);
    }

    /**
     * FF3 of SP 800-38G (the 64-bit tweak that Cipher.setFf3Param asks for; FF3-1 has 56 bits), numerals as FF1's.
     * BouncyCastle's public FPE engine is FF3-1 only; its FF3 (SP80038G.encryptFF3/decryptFF3) is reached by reflection.
     */
    @Implementation
    protected static long newFF3(long hDevice, boolean bEnc, int algo, byte[] key, int radix, byte[] tweak)
            throws PkiException {
        long h = ctx(bEnc, algo, key, null);
        Ctx c = NativeState.get(h, Ctx.class);
        try {
            Method m = Class.forName("org.bouncycastle.crypto.fpe.SP80038G").getDeclaredMethod(bEnc ? "encryptFF3" : "decryptFF3",
                    BlockCipher.class, RadixConverter.class, byte[].class, byte[].class, int.class, int.class);
            m.setAccessible(true);
            BlockCipher e = c.transform.startsWith("SM4") ? new SM4Engine() : AESEngine.newInstance();
            e.init(true, new KeyParameter(Arrays.reverse(key)));
            RadixConverter r = new RadixConverter(radix);
            c.whole = in -> (byte[]) m.invoke(null, e, r, tweak, in, 0, in.length);
        } catch (ReflectiveOperationException | RuntimeException e) {
            NativeState.free(h);
            throw NativeState.fail(-1, "ff3 init fail: " + e);
        }
        return h;
    }

    @Implementation
    protected static long newFF3(long hKeyPair, int pubKeyEncAlgo, byte[] encKey, boolean bEnc, int algo, int radix,
            byte[] tweak) throws PkiException {
        return newFF3(0, bEnc, algo, unwrap(hKeyPair, pubKeyEncAlgo, encKey), radix, tweak);
    }

    /** ZUC confidentiality (GB/T 33133.2, 128-EEA3): the IV of COUNT, BEARER and DIRECTION. */
    @Implementation
    protected static long newZUC(long hDevice, boolean bEnc, byte[] key, int zuc_count, int zuc_bearer, int zuc_direction) {
        byte[] iv = new byte[16];
        Pack.intToBigEndian(zuc_count, iv, 0);
        iv[4] = (byte) (zuc_bearer << 3 | zuc_direction << 2);
        System.arraycopy(iv, 0, iv, 8, 8);
        return ctx(bEnc, Cipher.ZUC, key, iv);
    }

    @Implementation
    protected static long newZUC(long hKeyPair, int pubKeyEncAlgo, byte[] encKey, boolean bEnc, int zuc_count, int zuc_bearer,
            int zuc_direction) throws PkiException {
        return newZUC(0, bEnc, unwrap(hKeyPair, pubKeyEncAlgo, encKey), zuc_count, zuc_bearer, zuc_direction);
    }

    /** XTS-AES (IEEE 1619): key is Key1 || Key2, tweak the 16-byte tweak (the data unit number, little-endian). */
    @Implementation
    protected static long newXTS(long hDevice, boolean bEnc, int algo, byte[] key, byte[] tweak) throws PkiException {
        long h = ctx(bEnc, algo, key, null);
        NativeState.get(h, Ctx.class).whole = in -> xts(bEnc, key, tweak, in);
        return h;
    }

    @Implementation
    protected static long newXTS(long hKeyPair, int pubKeyEncAlgo, byte[] encKey, boolean bEnc, int algo, byte[] tweak)
            throws PkiException {
        return newXTS(0, bEnc, algo, unwrap(hKeyPair, pubKeyEncAlgo, encKey), tweak);
    }

    /** One data unit of XTS-AES, with ciphertext stealing for a last partial block. */
    private static byte[] xts(boolean enc, byte[] key, byte[] tweak, byte[] in) {
        int h = key.length / 2, m = in.length / 16, r = in.length % 16;
        if (m == 0) {
            throw new IllegalArgumentException("XTS needs 16 bytes at least");
        }
        BlockCipher k1 = AESEngine.newInstance(), k2 = AESEngine.newInstance();
        k1.init(enc, new KeyParameter(key, 0, h));
        k2.init(true, new KeyParameter(key, h, h));
        byte[][] t = new byte[m + 1][16]; // the tweak of each block: T(j) = E(Key2, tweak) * alpha^j
        k2.processBlock(tweak, 0, t[0], 0);
        for (int j = 1; j <= m; j++) {
            for (int i = 0, c = t[j - 1][15] >> 7 & 0x87; i < 16; c = t[j - 1][i++] >> 7 & 1) {
                t[j][i] = (byte) (t[j - 1][i] << 1 ^ c);
            }
        }
        byte[] out = in.clone();
        for (int j = 0; j < m; j++) {
            xtsBlock(k1, out, j * 16, t[r > 0 && !enc && j == m - 1 ? m : j]);
        }
        if (r > 0) { // steal: the partial block takes the head of the last full one, which is done again over the tail
            int p = (m - 1) * 16;
            System.arraycopy(out, p, out, m * 16, r);
            System.arraycopy(in, m * 16, out, p, r);
            xtsBlock(k1, out, p, t[enc ? m : m - 1]);
        }
        return out;
    }

    private static void xtsBlock(BlockCipher k, byte[] b, int off, byte[] t) {
        for (int i = 0; i < 16; i++) {
            b[off + i] ^= t[i];
        }
        k.processBlock(b, off, b, off);
        for (int i = 0; i < 16; i++) {
            b[off + i] ^= t[i];
        }
    }

    @Implementation
    protected static void setPadding(long hCipher, int padding) throws PkiException {
        NativeState.get(hCipher, Ctx.class).padding = padding;
    }

    @Implementation
    protected static byte[] update(long hCipher, byte[] a, int offset, int length) throws PkiException {
        Ctx ctx = NativeState.get(hCipher, Ctx.class);
        if (ctx.whole != null) {
            ctx.buf.write(a, offset, length);
            return new byte[0];
        }
        byte[] r = ctx.cipher().update(a, offset, length);
        return r == null ? new byte[0] : r;
    }

    @Implementation
    protected static byte[] cipher(long handle) throws PkiException {
        return cipher(handle, new byte[0], 0, 0);
    }

    @Implementation
    protected static byte[] cipher(long handle, byte[] a, int offset, int length) throws PkiException {
        Ctx ctx = NativeState.get(handle, Ctx.class);
        if (ctx.whole != null) {
            ctx.buf.write(a, offset, length);
            byte[] in = ctx.buf.toByteArray();
            ctx.buf.reset();
            try {
                return ctx.whole.apply(in);
            } catch (Exception e) {
                throw NativeState.fail(-1, "cipher fail: " + (e.getCause() != null ? e.getCause() : e).getMessage());
            }
        }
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
