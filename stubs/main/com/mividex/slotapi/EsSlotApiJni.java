// Stand-in for the ES SDK's native slot library (EsSlotApiJni): slot objects whose APDUs an ES slot-APDU emulator answers on the in-memory software token.
package com.mividex.slotapi;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.belrerix.stubs.es.EsSlotEmulator;
import net.belrerix.stubs.token.SoftTokens;
import net.belrerix.stubs.token.TokenException;

/**
 * The native calls of EsSlotApiImpl and EsBleDevice. A slot object (newInstance) is linked to the
 * software token at a Bluetooth address by connect; sendSlotApdu then goes to an
 * {@link EsSlotEmulator} on that token. Results are the library's codes: 0, or 0xE061xxxx with the
 * token's status word xxxx, 0xE0601700 when the slot is not connected, 0xE0603004 for a bad
 * argument. The SDK's higher-level calls (storage-indexed keys, messages signed on the key's
 * screen, battery, screen) are not used by the app's backend and answer 0xE0616A81 (function not
 * supported).
 */
final class EsSlotApiJni {
    static final int DISCONNECTED = 0xE0601700;
    static final int BAD_ARGUMENT = 0xE0603004;
    static final int NOT_SUPPORTED = 0xE0610000 | TokenException.NOT_SUPPORTED;

    private static final AtomicLong HANDLES = new AtomicLong();
    private static final Map<Long, EsSlotEmulator> LINKS = new HashMap<Long, EsSlotEmulator>();

    private EsSlotApiJni() {
    }

    static long newInstance(int communicatorType) {
        return HANDLES.incrementAndGet();
    }

    /** Links the slot to the key at that address. */
    static int connect(long obj, String address) {
        if (address == null) {
            return BAD_ARGUMENT;
        }
        synchronized (LINKS) {
            LINKS.put(obj, new EsSlotEmulator(SoftTokens.at(address)));
        }
        return 0;
    }

    /** Drops the link; the key loses its verified PINs as on power-off. */
    static int disconnect(long obj) {
        EsSlotEmulator e;
        synchronized (LINKS) {
            e = LINKS.remove(obj);
        }
        if (e != null) {
            e.close();
        }
        return 0;
    }

    static int sendSlotApdu(long obj, byte[] apdu, int apduLen, byte[] resp, int[] respLen, boolean wait) {
        EsSlotEmulator e;
        synchronized (LINKS) {
            e = LINKS.get(obj);
        }
        if (e == null) {
            return DISCONNECTED;
        }
        if (apdu == null || apduLen > apdu.length || resp == null || respLen == null) {
            return BAD_ARGUMENT;
        }
        try {
            byte[] out = e.process(java.util.Arrays.copyOf(apdu, apduLen));
            if (out.length > respLen[0] || out.length > resp.length) {
                return 0xE0610000 | 0x6A84;
            }
            System.arraycopy(out, 0, resp, 0, out.length);
            respLen[0] = out.length;
            return 0;
        } catch (TokenException t) {
            return 0xE0610000 | t.sw();
        }
    }

    static int setApduSendMode(long obj, int mode) {
        return NOT_SUPPORTED;
    }

    static int setPinMode(long obj, int pinType, int min, int max) {
        return NOT_SUPPORTED;
    }

    static int getPinMode(long obj, int[] mode) {
        return NOT_SUPPORTED;
    }

    static int setCharset(long obj, String charset) {
        return NOT_SUPPORTED;
    }

    static int clearCache(long obj) {
        return NOT_SUPPORTED;
    }

    static int doHandshake(long obj) {
        return NOT_SUPPORTED;
    }

    static int readInitInfo(long obj) {
        return NOT_SUPPORTED;
    }

    static int getMediaId(long obj, byte[] id, int[] len) {
        return NOT_SUPPORTED;
    }

    static int getBatteryStatus(long obj, int[] level) {
        return NOT_SUPPORTED;
    }

    static int reverseScreen(long obj, int mode) {
        return NOT_SUPPORTED;
    }

    static int enumApplication(long obj, byte[] list, int[] size) {
        return NOT_SUPPORTED;
    }

    static int selectApplication(long obj, String name) {
        return NOT_SUPPORTED;
    }

    static int selectStorage(long obj, int storageType) {
        return NOT_SUPPORTED;
    }

    static int verifyPin(long obj, String pin) {
        return NOT_SUPPORTED;
    }

    static int changePin(long obj, String oldPin, String newPin) {
        return NOT_SUPPORTED;
    }

    static int getPinRetry(long obj, byte[] remain) {
        return NOT_SUPPORTED;
    }

    static int generateRandomBytes(long obj, byte[] out) {
        return NOT_SUPPORTED;
    }

    static int getKeyPairList(long obj, int asymAlgType, int[] list, int[] len) {
        return NOT_SUPPORTED;
    }

    static int readPubKeyProperty(long obj, int keyPairIndex, int[] algType, int[] algUsage) {
        return NOT_SUPPORTED;
    }

    static int readPublicKey(long obj, int keyPairIndex, int[] bits, int[] alg, byte[] v1, int[] v1Len, byte[] v2,
            int[] v2Len) {
        return NOT_SUPPORTED;
    }

    static int readCert(long obj, int storageType, byte[] cert, int[] len) {
        return NOT_SUPPORTED;
    }

    static int readCertWithType(long obj, int storageType, int certType, byte[] cert, int[] len) {
        return NOT_SUPPORTED;
    }

    static int writeCertificate(long obj, int certType, byte[] cert) {
        return NOT_SUPPORTED;
    }

    static int writeCertificateWithOutIndex(long obj, byte[] cert) {
        return NOT_SUPPORTED;
    }

    static int generateKeypair(long obj, String pin, int alg, int keyPairType, int usage, int[] index) {
        return NOT_SUPPORTED;
    }

    static int importKeyPair(long obj, String pin, int alg, int keyLen, int usage, byte[] blob, boolean cfca) {
        return NOT_SUPPORTED;
    }

    static int importKeyPairWithoutIndex(long obj, String pin, int alg, int keyLen, byte[] blob, boolean cfca) {
        return NOT_SUPPORTED;
    }

    static int removeKeypair(long obj, int usePin, int keyPairIndex) {
        return NOT_SUPPORTED;
    }

    static int removeKeypairByAlgAndUsage(long obj, int usePin, int alg, int usage) {
        return NOT_SUPPORTED;
    }

    static int asymEncrypt(long obj, int keyIndex, byte[] in, int inLen, byte[] out, int[] outLen) {
        return NOT_SUPPORTED;
    }

    static int asymDecrypt(long obj, int keyIndex, byte[] in, int inLen, byte[] out, int[] outLen) {
        return NOT_SUPPORTED;
    }

    static int asymDecryptWithoutIndex(long obj, byte[] name, int alg, int keyPairType, byte[] in, int inLen,
            byte[] out, int[] outLen) {
        return NOT_SUPPORTED;
    }

    static int sign1GData(long obj, int keyIndex, int hashAlg, byte[] in, int inLen, byte[] out, int[] outLen) {
        return NOT_SUPPORTED;
    }

    static int sign1GDataWithouIndex(long obj, int usePin, byte[] in, int inLen, byte[] out, int[] outLen) {
        return NOT_SUPPORTED;
    }

    static int sign2GData(long obj, int keyIndex, int hashAlg, byte[] in, int inLen, byte[] out, int[] outLen) {
        return NOT_SUPPORTED;
    }

    static int sign2GSendData(long obj, int keyIndex, int hashAlg, byte[] in, int inLen) {
        return NOT_SUPPORTED;
    }

    static int sign2GGetResponse(long obj, byte[] out, int[] outLen) {
        return NOT_SUPPORTED;
    }

    static int sign2GCancel(long obj) {
        return NOT_SUPPORTED;
    }
}
