// Stand-in (Robolectric shadow) for the natives of net.belrerix.pki.Mac: HMAC over every hash of the library, AES/SM4/3DES CMAC, AES GMAC and the ZUC MAC (128-EIA3), through BouncyCastle.
package net.belrerix.stubs.natives;

import net.belrerix.pki.Mac;
import net.belrerix.pki.PkiException;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.engines.Zuc128Engine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.macs.GMac;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.Pack;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Algorithm codes are Mac's: the HMAC ones carry the hash in bits 17 and up (HMAC_SHA256 0x080000). */
@Implements(value = Mac.class, isInAndroidSdk = false)
public class ShadowMac {
    /** HMAC code >> 16 to the library's hash code */
    private static final int[][] HMACS = {{0x02, 1}, {0x04, 2}, {0x06, 3}, {0x08, 4}, {0x0a, 5}, {0x0c, 6}, {0x10, 7},
        {0x14, 8}, {0x18, 9}, {0x24, 10}, {0x28, 11}, {0x2a, 12}, {0x2c, 13}};

    /** A MAC for an algorithm code and key; null (handle 0) when the code is none the stand-in knows. */
    static org.bouncycastle.crypto.Mac create(int algo, byte[] key) throws PkiException {
        org.bouncycastle.crypto.Mac m;
        if (algo == Mac.AES_CMAC) {
            m = new CMac(AESEngine.newInstance());
        } else if (algo == Mac.SM4_CMAC) {
            m = new CMac(new SM4Engine());
        } else if (algo == Mac.TDES_CMAC) {
            m = new CMac(new DESedeEngine());
        } else {
            m = null;
            for (int[] h : HMACS) {
                if (algo == h[0] << 16) {
                    m = new HMac(Algs.bcDigest(h[1] << 12));
                }
            }
            if (m == null) {
                throw NativeState.fail(-9, "unsupported mac algorithm " + algo);
            }
        }
        try {
            m.init(new KeyParameter(key));
        } catch (IllegalArgumentException e) {
            throw NativeState.fail(-1, "bad mac key: " + e.getMessage());
        }
        return m;
    }

    /** AES GMAC: a tag of tLen bytes over aad and the data, keyed by key and iv. */
    static org.bouncycastle.crypto.Mac createGmac(int algo, byte[] key, int tLen, byte[] iv, byte[] aad) throws PkiException {
        if (algo != Mac.AES_GMAC) {
            throw NativeState.fail(-9, "unsupported gmac algorithm " + algo);
        }
        try {
            GMac m = new GMac(GCMBlockCipher.newInstance(AESEngine.newInstance()), tLen * 8);
            m.init(new ParametersWithIV(new KeyParameter(key), iv));
            if (aad != null) {
                m.update(aad, 0, aad.length);
            }
            return m;
        } catch (IllegalArgumentException e) {
            throw NativeState.fail(-1, "bad gmac parameters: " + e.getMessage());
        }
    }

    /**
     * The ZUC integrity algorithm (GB/T 33133.3, 128-EIA3) over the input less its last unusedBits bits: a 32-bit MAC.
     * BouncyCastle's Zuc128Mac takes whole bytes only, so this one sums ZUC-128's key stream (Zuc128Engine) itself.
     */
    static final class Eia3 extends java.io.ByteArrayOutputStream implements org.bouncycastle.crypto.Mac {
        private final byte[] key;
        private final byte[] iv = new byte[16];
        private final int unusedBits;

        Eia3(byte[] key, int count, int bearer, int direction, int unusedBits) throws PkiException {
            if (key == null || key.length != 16) {
                throw NativeState.fail(-9, "unsupported zuc mac key");
            }
            this.key = key;
            this.unusedBits = unusedBits;
            Pack.intToBigEndian(count, iv, 0);
            iv[4] = (byte) (bearer << 3);
            System.arraycopy(iv, 0, iv, 8, 8);
            iv[8] ^= direction << 7;
            iv[14] ^= direction << 7;
        }

        @Override
        public void init(CipherParameters params) {
        }

        @Override
        public String getAlgorithmName() {
            return "ZUC-128-EIA3";
        }

        @Override
        public int getMacSize() {
            return 4;
        }

        @Override
        public void update(byte in) {
            write(in);
        }

        @Override
        public void update(byte[] in, int off, int len) {
            write(in, off, len);
        }

        @Override
        public int doFinal(byte[] out, int outOff) {
            int bits = size() * 8 - unusedBits, l = (bits + 31) / 32 + 2;
            byte[] z = new byte[4 * l + 4];
            Zuc128Engine e = new Zuc128Engine();
            e.init(true, new ParametersWithIV(new KeyParameter(key), iv));
            e.processBytes(z, 0, z.length, z, 0);
            int t = word(z, 32 * (l - 1));
            for (int i = 0; i <= bits; i++) {
                if (i == bits || (buf[i >> 3] >> (7 - (i & 7)) & 1) != 0) {
                    t ^= word(z, i);
                }
            }
            Pack.intToBigEndian(t, out, outOff);
            reset();
            return 4;
        }

        /** the 32 key stream bits from bit i */
        private static int word(byte[] z, int i) {
            return (int) (((Pack.bigEndianToInt(z, i >> 3) & 0xffffffffL) << 8 | z[(i >> 3) + 4] & 0xff) >>> (8 - (i & 7)));
        }
    }

    @Implementation
    protected static long newZUCMac(byte[] key, int count, int bearer, int direction, int unusedBits) {
        try {
            return NativeState.put(new Eia3(key, count, bearer, direction, unusedBits));
        } catch (PkiException e) {
            return 0;
        }
    }

    @Implementation
    protected static long newMac(int algo, byte[] key) {
        try {
            return NativeState.put(create(algo, key));
        } catch (PkiException e) {
            return 0;
        }
    }

    @Implementation
    protected static long newGmac(int algo, byte[] key, int tLen, byte[] iv, byte[] aad) {
        try {
            return NativeState.put(createGmac(algo, key, tLen, iv, aad));
        } catch (PkiException e) {
            return 0;
        }
    }

    @Implementation
    protected static void freeMac(long hMac) {
        NativeState.free(hMac);
    }

    @Implementation
    protected static int getMacLen(long hMac) throws PkiException {
        return NativeState.get(hMac, org.bouncycastle.crypto.Mac.class).getMacSize();
    }

    @Implementation
    protected static void update(long hMac, byte[] data, int pos, int size) throws PkiException {
        NativeState.get(hMac, org.bouncycastle.crypto.Mac.class).update(data, pos, size);
    }

    @Implementation
    protected static byte[] mac(long hMac) throws PkiException {
        org.bouncycastle.crypto.Mac m = NativeState.get(hMac, org.bouncycastle.crypto.Mac.class);
        byte[] out = new byte[m.getMacSize()];
        m.doFinal(out, 0);
        return out;
    }
}
