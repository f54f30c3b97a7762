// Stand-in (Robolectric shadow) for the natives of net.belrerix.pki.Mac: HMAC over every hash of the library, AES/SM4/3DES CMAC and AES GMAC, through BouncyCastle.
package net.belrerix.stubs.natives;

import net.belrerix.pki.Mac;
import net.belrerix.pki.PkiException;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.macs.GMac;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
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
