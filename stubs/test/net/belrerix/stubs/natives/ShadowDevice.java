// Stand-in (Robolectric shadow) for the natives of net.belrerix.pki.Device: the soft devices (file device, provider devices, pseudo device) with PINs, key pairs, certificates and data objects.
package net.belrerix.stubs.natives;

import java.security.PrivateKey;
import java.util.List;

import net.belrerix.pki.Device;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.PwdVerifier;

import org.bouncycastle.util.encoders.Hex;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = Device.class, isInAndroidSdk = false)
public class ShadowDevice {
    @RealObject
    private Device real;

    private static SoftDevice dev(long h) throws PkiException {
        return NativeState.get(h, SoftDevice.class);
    }

    private SoftDevice self() throws PkiException {
        return dev((Long) ReflectionHelpers.getField(real, "hDevice"));
    }

    private static String text(byte[] b) {
        return b == null ? null : NativeState.utf8(b);
    }

    // ---- the device itself

    @Implementation
    protected static int getDeviceType(long hDevice) throws PkiException {
        return dev(hDevice).type;
    }

    @Implementation
    protected static byte[] getDeviceSN(long hDevice) throws PkiException {
        SoftDevice d = dev(hDevice);
        d.sync();
        return NativeState.utf8(d.sn);
    }

    @Implementation
    protected static byte[] getDeviceLabel(long hDevice) throws PkiException {
        return NativeState.utf8(dev(hDevice).label);
    }

    @Implementation
    protected static int getDeviceClass(long hDevice) throws PkiException {
        return dev(hDevice).devClass;
    }

    @Implementation
    protected static long findDevice(int type, byte[] sn, int flag) throws PkiException {
        String s = text(sn);
        for (SoftDevice d : Devices.list(type)) {
            if (d.sn.equals(s)) {
                return NativeState.put(d);
            }
        }
        return 0;
    }

    @Implementation
    protected static void freeDevice(long hDevice) {
        NativeState.free(hDevice);
    }

    @Implementation
    protected static long dupDeviceHandle(long hDevice) {
        return NativeState.put(NativeState.find(hDevice, SoftDevice.class));
    }

    @Implementation
    protected static long getPseudoDeviceHandle() throws PkiException {
        return NativeState.put(Devices.pseudo());
    }

    @Implementation
    protected static String getInitString(int type) {
        return NativeState.INIT_STRINGS.get(type);
    }

    @Implementation
    protected static void setInitString(int type, byte[] strInit) {
        if (strInit == null) {
            NativeState.INIT_STRINGS.remove(type);
        } else {
            NativeState.INIT_STRINGS.put(type, NativeState.utf8(strInit));
        }
    }

    @Implementation
    protected static void resetInitString(int type) {
        NativeState.INIT_STRINGS.remove(type);
    }

    @Implementation
    protected static boolean isKeyInserted() {
        return true;
    }

    @Implementation
    protected static boolean isMultiDevice(int type) {
        return false;
    }

    /** 1 while the device is there (a file device whose file is gone gives 0). */
    @Implementation
    protected static int getState(long hDevice) throws PkiException {
        try {
            dev(hDevice).sync();
            return 1;
        } catch (PkiException e) {
            return 0;
        }
    }

    /** A file device loses its file; an in-memory device goes back to the default PINs with nothing on it. */
    @Implementation
    protected static void delete(long hDevice) throws PkiException {
        SoftDevice d = dev(hDevice);
        if (d.file != null) {
            d.file.delete();
        } else {
            d.format(SoftDevice.SO_PIN, SoftDevice.USER_PIN);
        }
    }

    @Implementation
    protected static void format(long hDevice, byte[] adminPwd, int adminFlag, byte[] userPwd, int userFlag)
            throws PkiException {
        dev(hDevice).format(text(adminPwd), text(userPwd));
    }

    @Implementation
    protected static void lockDevice(long hDevice) throws PkiException {
        dev(hDevice).lock.lock();
    }

    @Implementation
    protected static void unlockDevice(long hDevice) throws PkiException {
        SoftDevice d = dev(hDevice);
        if (d.lock.isHeldByCurrentThread()) {
            d.lock.unlock();
        }
    }

    // ---- PINs

    @Implementation
    protected static boolean isDeviceMustLogin(long hDevice) throws PkiException {
        return dev(hDevice).mustLogin;
    }

    @Implementation
    protected static void setVerifyPwdUIObject(long hDevice, PwdVerifier verifyPwdObj) throws PkiException {
        dev(hDevice).verifier = verifyPwdObj;
    }

    @Implementation
    protected boolean verifyPwd(int type, byte[] password) throws PkiException {
        return self().verifyPin(type, text(password));
    }

    @Implementation
    protected boolean changePwd(int type, byte[] oldPwd, byte[] newPwd) throws PkiException {
        return self().changePin(type, text(oldPwd), text(newPwd));
    }

    /** Sets the user PIN after verifying the SO PIN. */
    @Implementation
    protected boolean unlockPwd(int type, byte[] soPwd, byte[] newPwd) throws PkiException {
        return self().unlockPin(text(soPwd), text(newPwd));
    }

    @Implementation
    protected static int getPwdRetryNumber(long hDevice, int type) throws PkiException {
        return dev(hDevice).triesLeft(type);
    }

    // ---- key pairs

    @Implementation
    protected static int getKeyPairCount(long hDevice) throws PkiException {
        return dev(hDevice).keys().size();
    }

    @Implementation
    protected static long getKeyPair(long hDevice, int index) throws PkiException {
        SoftDevice d = dev(hDevice);
        List<KeyEntry> keys = d.keys();
        return index < 0 || index >= keys.size() ? 0 : NativeState.put(new KeyRef(d, keys.get(index)));
    }

    @Implementation
    protected static long findKeyPair(long hDevice, int algorithm, byte[] label) throws PkiException {
        SoftDevice d = dev(hDevice);
        KeyEntry e = d.find(algorithm, text(label));
        return e == null ? 0 : NativeState.put(new KeyRef(d, e));
    }

    @Implementation
    protected static boolean isSupportGenerateRSAKeyPair(long hDevice, int bits) {
        return bits == 1024 || bits == 2048 || bits == 3072 || bits == 4096;
    }

    @Implementation
    protected static long generateRSAKeyPair(long hDevice, int bits, int type, byte[] label) throws PkiException {
        SoftDevice d = dev(hDevice);
        java.security.KeyPair kp = Algs.generate(Algs.RSA, bits);
        return NativeState.put(new KeyRef(d, d.add(type, text(label), kp.getPublic(), kp.getPrivate())));
    }

    /** A key pair on no device, in memory only. */
    @Implementation
    protected static long generateTempRSAKeyPair(long hDevice, int bits, int exc) throws PkiException {
        java.security.KeyPair kp = Algs.generate(Algs.RSA, bits);
        return NativeState.put(temp(exc, kp.getPublic(), kp.getPrivate()));
    }

    /** 0 with last error -9 for a curve the stand-in has no parameters for (WAPI). */
    @Implementation
    protected static long generateECCKeyPair(long hDevice, int curve, boolean istemp, int type, byte[] label) {
        try {
            SoftDevice d = dev(hDevice);
            java.security.KeyPair kp = Algs.generate(Algs.ECC, curve);
            if (istemp) {
                return NativeState.put(temp(type, kp.getPublic(), kp.getPrivate()));
            }
            return NativeState.put(new KeyRef(d, d.add(type, text(label), kp.getPublic(), kp.getPrivate())));
        } catch (PkiException e) {
            return 0;
        }
    }

    private static KeyRef temp(int type, java.security.PublicKey pub, PrivateKey priv) {
        KeyEntry e = new KeyEntry(type, "", pub.getEncoded());
        e.clear = priv;
        return new KeyRef(null, e);
    }

    /** keyblob: PKCS#8 (KeyPair.export, Util.getKeyPairFromKeyStore). */
    @Implementation
    protected static long importKeyPair(long hDevice, int type, byte[] label, byte[] keyblob) throws PkiException {
        SoftDevice d = dev(hDevice);
        PrivateKey priv = Algs.privateKey(keyblob);
        return NativeState.put(new KeyRef(d, d.add(type, text(label), Algs.publicOf(priv), priv)));
    }

    @Implementation
    protected static long importPublicKey(long hDevice, byte[] keyblob) throws PkiException {
        return NativeState.put(Algs.publicKey(PubkeyBlob.toSpki(keyblob)));
    }

    @Implementation
    protected static long importSubjectPublicKeyInfo(long hDevice, byte[] keyblob) throws PkiException {
        return NativeState.put(Algs.publicKey(keyblob));
    }

    /**
     * Binds the sign certificate to the key pair of its public key; an encryption key pair given
     * (PKCS#8) is stored first, under the sign key pair's label, then gets the encryption certificate.
     */
    @Implementation
    protected static void installCert(long hDevice, int type, byte[] encKeypair, long hEncCert, long hSignCert)
            throws PkiException {
        SoftDevice d = dev(hDevice);
        CertObj sign = hSignCert == 0 ? null : NativeState.get(hSignCert, CertObj.class);
        CertObj enc = hEncCert == 0 ? null : NativeState.get(hEncCert, CertObj.class);
        if (sign != null && !d.addCert(sign.der, sign.spki())) {
            throw NativeState.fail(-1, "no keypair matches the certificate");
        }
        if (enc != null) {
            if (encKeypair != null) {
                KeyEntry s = sign == null ? null : d.findByPublicKey(sign.spki());
                String label = s != null ? s.label : Hex.toHexString(enc.x.getSerialNumber().toByteArray());
                PrivateKey priv = Algs.privateKey(encKeypair);
                d.add(KeyPair.ENCRYPT, label, Algs.publicOf(priv), priv);
            }
            if (!d.addCert(enc.der, enc.spki())) {
                throw NativeState.fail(-1, "no keypair matches the encryption certificate");
            }
        }
    }

    @Implementation
    protected static long newHash(long hDevice, int num) {
        return ShadowHash.newHash(num);
    }

    @Implementation
    protected static byte[] generateRandom(long hDevice, int num) {
        return NativeState.random(num);
    }

    // ---- data objects

    @Implementation
    protected static void createData(long hDevice, int n, byte[] mode, int size) throws PkiException {
        dev(hDevice).createData(n, Hex.toHexString(mode == null ? new byte[0] : mode), size);
    }

    @Implementation
    protected static void deleteData(long hDevice, int n) throws PkiException {
        dev(hDevice).deleteData(n);
    }

    @Implementation
    protected static int getDataLength(long hDevice, int n) throws PkiException {
        return dev(hDevice).readData(n).length;
    }

    @Implementation
    protected static int readData(long hDevice, int n, byte[] buf, int offset, int bytes) throws PkiException {
        return readData(hDevice, n, 0, buf, offset, bytes);
    }

    @Implementation
    protected static int readData(long hDevice, int n, int addr, byte[] buf, int offset, int bytes) throws PkiException {
        byte[] v = dev(hDevice).readData(n);
        int count = Math.max(0, Math.min(bytes, v.length - addr));
        System.arraycopy(v, addr, buf, offset, count);
        return count;
    }

    @Implementation
    protected static void writeData(long hDevice, int n, byte[] buf) throws PkiException {
        dev(hDevice).writeData(n, 0, buf);
    }

    @Implementation
    protected static void writeData(long hDevice, int n, int offset, byte[] buf) throws PkiException {
        dev(hDevice).writeData(n, offset, buf);
    }

    // ---- MACs the device computes (the soft devices compute them in software)

    @Implementation
    protected static long newMac(long hDevice, int type, byte[] key) throws PkiException {
        dev(hDevice);
        try {
            return NativeState.put(ShadowMac.create(type, key));
        } catch (PkiException e) {
            return 0;
        }
    }

    @Implementation
    protected static long newGmac(long hDevice, int type, byte[] key, int tlen, byte[] iv, byte[] aad) throws PkiException {
        dev(hDevice);
        try {
            return NativeState.put(ShadowMac.createGmac(type, key, tlen, iv, aad));
        } catch (PkiException e) {
            return 0;
        }
    }

    @Implementation
    protected static long newZUCMac(long hDevice, byte[] key, int count, int bearer, int direction, int unusedbits)
            throws PkiException {
        dev(hDevice);
        return ShadowMac.newZUCMac(key, count, bearer, direction, unusedbits);
    }

    // ---- encryption key pairs enveloped for a holder (KeyEnvelope), and devices made on a device

    @Implementation
    protected static byte[] encodeEncryptKeyPair(long hDevice, int algo, long hPublicKey, long hKeyPair) throws PkiException {
        return KeyEnvelope.seal(false, algo, hPublicKey, NativeState.get(hKeyPair, KeyRef.class).priv());
    }

    /** keypair: PKCS#8. */
    @Implementation
    protected static byte[] encodeEncryptKeyPair(long hDevice, int algo, long hPublicKey, byte[] keypair) throws PkiException {
        return KeyEnvelope.seal(false, algo, hPublicKey, Algs.privateKey(keypair));
    }

    @Implementation
    protected static byte[] encodeGBEncryptKeyPair(long hDevice, int algo, long hPublicKey, long hKeyPair) throws PkiException {
        return KeyEnvelope.seal(true, algo, hPublicKey, NativeState.get(hKeyPair, KeyRef.class).priv());
    }

    @Implementation
    protected static byte[] encodeGBEncryptKeyPair(long hDevice, int algo, long hPublicKey, byte[] keypair) throws PkiException {
        return KeyEnvelope.seal(true, algo, hPublicKey, Algs.privateKey(keypair));
    }

    /** A new in-memory device of the type (the class of this one) with the label and PINs given and nothing on it. */
    @Implementation
    protected static long newDevice(long hDevice, int deviceType, byte[] label, byte[] adminPwd, int adminFlag, byte[] userPwd,
            int userFlag) throws PkiException {
        SoftDevice d = new SoftDevice(deviceType, dev(hDevice).devClass, Hex.toHexString(NativeState.random(8)).toUpperCase(),
                text(label), true);
        d.format(text(adminPwd), text(userPwd));
        return NativeState.put(d);
    }
}
