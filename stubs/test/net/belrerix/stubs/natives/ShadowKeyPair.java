// Stand-in (Robolectric shadow) for the natives of net.belrerix.pki.KeyPair: key pair attributes, private key decryption, key agreement, export, its certificates and device.
package net.belrerix.stubs.natives;

import java.security.PrivateKey;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

import net.belrerix.pki.KeyPair;
import net.belrerix.pki.OaepParams;
import net.belrerix.pki.PkiException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Export gives PKCS#8, the blob Device.importKeyPair takes; a device key pair needs the user PIN for it. */
@Implements(value = KeyPair.class, isInAndroidSdk = false)
public class ShadowKeyPair {
    private static KeyRef ref(long h) throws PkiException {
        return NativeState.get(h, KeyRef.class);
    }

    @Implementation
    protected static long findKeyPair(int deviceType, byte[] sn, int flag, byte[] pwd, int keyPairType, byte[] label)
            throws PkiException {
        for (SoftDevice d : Devices.list(deviceType)) {
            if (d.sn.equals(new String(sn, java.nio.charset.StandardCharsets.US_ASCII))) {
                if (pwd != null && !d.verifyPin(1, NativeState.utf8(pwd))) {
                    return 0;
                }
                KeyEntry e = d.find(keyPairType, NativeState.utf8(label));
                return e == null ? 0 : NativeState.put(new KeyRef(d, e));
            }
        }
        return 0;
    }

    /** str is a key pair info string "type#serial#label" (Certificate attribute 103). */
    @Implementation
    protected static long getKeyPair(byte[] str, int flag, byte[] pwd) throws PkiException {
        String[] p = NativeState.utf8(str).split("#", 3);
        if (p.length != 3) {
            throw NativeState.fail(-1, "bad keypair string");
        }
        for (SoftDevice d : Devices.list(Integer.parseInt(p[0]))) {
            if (d.sn.equals(p[1])) {
                if (pwd != null && !d.verifyPin(1, NativeState.utf8(pwd))) {
                    return 0;
                }
                for (KeyEntry e : d.keys()) {
                    if (e.label.equals(p[2])) {
                        return NativeState.put(new KeyRef(d, e));
                    }
                }
            }
        }
        return 0;
    }

    @Implementation
    protected static void freeKeyPair(long hKeyPair) {
        NativeState.free(hKeyPair);
    }

    @Implementation
    protected static long dupKeyPair(long hKeyPair) {
        return NativeState.put(NativeState.find(hKeyPair, KeyRef.class));
    }

    @Implementation
    protected static int getKeyPairType(long hKeyPair) throws PkiException {
        return ref(hKeyPair).type;
    }

    @Implementation
    protected static byte[] getKeyPairLabel(long hKeyPair) throws PkiException {
        return NativeState.utf8(ref(hKeyPair).label);
    }

    @Implementation
    protected static int getKeyPairAlgo(long hKeyPair) throws PkiException {
        return Algs.algoOf(ref(hKeyPair).pub());
    }

    @Implementation
    protected static int getKeyPairBits(long hKeyPair) throws PkiException {
        return Algs.bitsOf(ref(hKeyPair).pub());
    }

    @Implementation
    protected static int getECCKeyPairCurve(long hKeyPair) throws PkiException {
        return Algs.curveOf(ref(hKeyPair).pub());
    }

    @Implementation
    protected static long getPublicKey(long hKeyPair) throws PkiException {
        return NativeState.put(ref(hKeyPair).pub());
    }

    @Implementation
    protected static byte[] export(long hKeyPair) throws PkiException {
        return ref(hKeyPair).priv().getEncoded();
    }

    @Implementation
    protected static void delete(long hKeyPair) throws PkiException {
        KeyRef k = ref(hKeyPair);
        if (k.dev == null) {
            throw NativeState.fail(-1, "keypair on no device");
        }
        k.dev.delete(k.entry());
    }

    /** algo: 0x10 PKCS#1 v1.5, 0x30 raw RSA, 0x40 SM2 over the raw form 04||x||y||C2||C3. */
    @Implementation
    protected static byte[] decrypt(long hKeyPair, int algo, byte[] cipher, int offset, int length) throws PkiException {
        return Algs.decrypt(algo, ref(hKeyPair).priv(), NativeState.slice(cipher, offset, length), null);
    }

    @Implementation
    protected static byte[] rsaOaepDecrypt(long hKeyPair, OaepParams oaepParam, byte[] cipher, int offset, int length)
            throws PkiException {
        return Algs.decrypt(0x20, ref(hKeyPair).priv(), NativeState.slice(cipher, offset, length), oaepParam);
    }

    /** ECDH (0x30000000) or cofactor ECDH (0x60000000): the first keyLen bytes of the shared x coordinate. */
    @Implementation
    protected static byte[] keyagreement(int type, long hOurKeyPair, long hOthersPublicKey, int keyLen) throws PkiException {
        if (type != KeyPair.KEYAGREEMENT_ALGORITHM_ECDH && type != KeyPair.KEYAGREEMENT_ALGORITHM_ECC_CDH) {
            throw NativeState.fail(-9, "unsupported key agreement " + type);
        }
        PrivateKey priv = ref(hOurKeyPair).priv();
        try {
            KeyAgreement ka = KeyAgreement.getInstance(type == KeyPair.KEYAGREEMENT_ALGORITHM_ECDH ? "ECDH" : "ECCDH",
                    NativeState.BC);
            ka.init(priv);
            ka.doPhase(NativeState.get(hOthersPublicKey, java.security.PublicKey.class), true);
            byte[] z = ka.generateSecret();
            return Arrays.copyOf(z, Math.min(keyLen, z.length));
        } catch (java.security.GeneralSecurityException e) {
            throw NativeState.fail(-1, "key agreement fail: " + e.getMessage());
        }
    }

    @Implementation
    protected static long getDevice(long hKeyPair) throws PkiException {
        return NativeState.put(ref(hKeyPair).dev);
    }

    @Implementation
    protected static int getCertificateCount(long hKeyPair) throws PkiException {
        return ref(hKeyPair).entry().certs.size();
    }

    @Implementation
    protected static long getCertificate(long hKeyPair, int certIndex) throws PkiException {
        KeyRef k = ref(hKeyPair);
        java.util.List<byte[]> certs = k.entry().certs;
        if (certIndex < 0 || certIndex >= certs.size()) {
            return 0;
        }
        CertObj c = CertObj.of(certs.get(certIndex));
        c.key = k;
        return NativeState.put(c);
    }

    @Implementation
    protected static void deleteCertificate(long hKeyPair, int cert) throws PkiException {
        KeyRef k = ref(hKeyPair);
        if (k.dev != null) {
            k.dev.removeCert(k.entry(), cert);
        } else {
            k.entry().certs.remove(cert);
        }
    }

    /** Binds a certificate of this key pair's public key to it. */
    @Implementation
    protected static void updateCertificate(long hKeyPair, long hCert) throws PkiException {
        KeyRef k = ref(hKeyPair);
        CertObj c = NativeState.get(hCert, CertObj.class);
        if (!Arrays.equals(c.spki(), k.entry().spki)) {
            throw NativeState.fail(-1, "certificate of another key");
        }
        if (k.dev != null) {
            k.dev.addCert(c.der, c.spki());
        } else if (!k.entry().hasCert(c.der)) {
            k.entry().certs.add(c.der);
        }
    }
}
