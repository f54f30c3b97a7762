/*
 * Adapts a DEVICE handle to the GeneralDevice and DataDevice interfaces. PIN, data-object and
 * identity calls pass straight through to the handle. Key-pair and certificate calls read the
 * key-pair list from the device once and build a label-to-certificate map from it.
 * updateDeviceInfo must run first, because it creates, initialises and connects the handle that
 * every other method uses. Signing and decryption look up a key pair by label and turn its key
 * type and algorithm into the integer flags the handle expects. The helper objects this class
 * hands out call back into Sign2, Decrypt and Decrypt2.
 */
package net.belrerix.pki.longmaigm3000.otg;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.DataDevice;
import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.NonExistentException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.PrivateKeyDecryptObject;
import net.belrerix.pki.PwdVerifier;
import net.belrerix.pki.Signature;
import net.belrerix.pki.SignHash;
import net.belrerix.pki.UnsupportedException;
import net.belrerix.pki.DecryptKeyProvider;

public class GM3000OtgDevice extends GeneralDevice implements DataDevice {

    private DEVICE m_dev = null;
    private PwdVerifier iVerifyPwd = null;
    /**
     * Key pairs read from the device. The list stays null until the first lookup loads it, and is
     * then kept for the life of this object.
     */
    private List<KEYPAIR> m_keypiars = null;
    /**
     * Label-to-certificate map built from m_keypiars by getKeypairCertificate. A label whose key
     * pair carries no certificate maps to null.
     */
    private HashMap<String, Certificate> m_certs = null;
    /**
     * Set to 1 once updateDeviceInfo has initialised and connected the handle.
     */
    private int m_isInit = 0;
    private String m_typeName = "Talbevel-OTG";

    private Context m_ctx = null;

    /**
     * 构造方法
     *
     * @param ctx 设备上下文
     */
    public GM3000OtgDevice(Context ctx) {
        m_ctx = ctx;
    }

    /**
     * Returns the first key pair, in device order, whose label equals keyPairName exactly, loading
     * the list first if needed. With duplicate labels the earliest one wins, and an unknown label
     * gives null.
     */
    private KEYPAIR GetKeypair(String keyPairName) throws PkiException {
        if (m_keypiars == null) {
            getKeypairCertificate();
        }

        for (int i = 0; i < m_keypiars.size(); ++i) {
            if (m_keypiars.get(i).m_label.equals(keyPairName)) {
                return m_keypiars.get(i);
            }
        }

        return null;
    }

    /**
     * Signs an already computed hash. An unknown label raises NonExistentException rather than
     * returning null. The handle gets the container name, a flag of 1 for key type 2 and 0
     * otherwise, and the hash algorithm id unchanged.
     */
    private byte[] Sign(String keyPairName, int hashAlgorithmId, byte[] hash) throws PkiException {
        KEYPAIR kp = GetKeypair(keyPairName);
        if (null == kp) {
            throw new NonExistentException("not find keypair.");
        }

        boolean isSignKey = false;
        // key type 2 selects the device's second key slot
        if (kp.m_keytype == 2) {
            isSignKey = true;
        }
        return m_dev.SignHash(kp.m_containerName, isSignKey ? 1 : 0, hashAlgorithmId, hash);
    }

    /**
     * Reads the key-pair list from the device only if it is not loaded yet, but always replaces
     * m_certs. A later call therefore rebuilds the certificates from the cached list. With
     * duplicate labels, the later key pair's entry overwrites the earlier one.
     */
    private void getKeypairCertificate() throws PkiException {
        if (m_keypiars == null) {
            m_keypiars = m_dev.DeviceGetAllKeypair();
        }

        m_certs = new HashMap<String, Certificate>();
        for (int i = 0; i < m_keypiars.size(); ++i) {
            if (m_keypiars.get(i).m_cert == null) {
                m_certs.put(m_keypiars.get(i).m_label, null);
            } else {
                Certificate cert = new Certificate(m_keypiars.get(i).m_cert);
                m_certs.put(m_keypiars.get(i).m_label, cert);
            }
        }
    }

    /**
     * Compares byte by byte and returns false at the first difference in length or value. A null
     * array throws NullPointerException.
     */
    private final boolean isEqualByteArray(byte[] b1, byte[] b2) {
        if (b1.length != b2.length) {
            return false;
        }
        for (int i = 0; i < b1.length; ++i) {
            if (b1[i] != b2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Certificates are equal only when both are non-null and their DER encodings match byte for
     * byte, so two nulls are not equal.
     */
    private final boolean isEqualCertificate(Certificate c1, Certificate c2) {
        if (c1 == null || c2 == null) {
            return false;
        }

        return isEqualByteArray(c1.derEncode(), c2.derEncode());
    }

    /**
     * Returns false without calling the device when no PIN verifier has been set.
     */
    private boolean verifyUserPwd() throws PkiException {
        if (this.iVerifyPwd == null) {
            return false;
        }
        // pin type 1: user pin
        return this.verifyPwd(1, this.iVerifyPwd.getPassword());
    }

    /**
     * Returns null rather than throwing for an unknown label. If a verifier is set, it must return
     * 1 for the user PIN before the device is called. Without a verifier, no PIN check happens
     * here.
     */
    public byte[] Decrypt(String keyPairName, byte[] cipherText) throws PkiException {
        KEYPAIR kp = GetKeypair(keyPairName);
        if (kp == null)
            return null;
        if (iVerifyPwd != null) {
            // verify the user pin (type 1); 1 means access granted
            int ret = iVerifyPwd.verifyPassword(this, 1, iVerifyPwd.getPassword());
            if (ret != 1) {
                throw new PkiException("verify pin fail.");
            }
        }
        boolean isSignKey = false;
        if (kp.m_keytype == 2) {
            isSignKey = true;
        }
        // Algorithm 4 is passed to the handle as 1 and any other value as 0, followed by the same
        // slot flag that Sign uses.
        boolean isSm2 = false;
        if (kp.m_algo == 4) {
            isSm2 = true;
        }
        return m_dev.Decrypt(kp.m_containerName, isSm2 ? 1 : 0, isSignKey ? 1 : 0, cipherText);
    }

    /**
     * Finds the first certificate in the map that matches matchType and matchValue, then decrypts
     * with that certificate's key pair. On a non-empty result it appends the certificate's PEM to
     * retCertificate. decryptAlgorithmId is not passed on, so the key pair's own algorithm decides
     * the mode. The map is a HashMap, so if several certificates match, which one is found is not
     * fixed.
     */
    public byte[] Decrypt2(int matchType, byte[] matchValue, int decryptAlgorithmId,
                           byte[] cipherText, StringBuffer retCertificate) throws PkiException {
        if (m_certs == null) {
            getKeypairCertificate();
        }

        String keypairName = null;
        Certificate cert = null;
        // After the break, cert holds the matched certificate. If nothing matches, keypairName
        // stays null and the throw below fires, so an unmatched cert is never used.
        for (Map.Entry<String, Certificate> entry : m_certs.entrySet()) {
            cert = entry.getValue();
            if (cert != null && cert.match(matchType, matchValue)) {
                keypairName = entry.getKey();
                break;
            }
        }

        if (keypairName == null) {
            throw new PkiException("not find keypair.");
        }

        verifyUserPwd();
        byte[] r = this.Decrypt(keypairName, cipherText);
        if (r != null && r.length != 0) {
            retCertificate.append(cert.pemEncode());
        }
        return r;
    }

    /**
     * Rejects a certificate outside its validity period. It then finds the key-pair label whose
     * certificate has the same DER encoding, and getKeyPairName throws if there is none.
     */
    public byte[] Sign2(Certificate certificate, int hashAlgorithmId, byte[] hash)
            throws PkiException {
        if (!certificate.isInValidity()) {
            throw new PkiException("cert not in validity");
        }

        //sign需要用户授权吗，待验证
        String kpName = getKeyPairName(certificate);
        return this.Sign(kpName, hashAlgorithmId, hash);
    }

    @Override
    public boolean changePwd(int pinType, String oldPin, String newPin)
            throws PkiException {
        return m_dev.DeviceChangePwd(pinType, oldPin, newPin);
    }

    @Override
    public void createData(int dataType, String mode, int length)
            throws PkiException {
        m_dev.DeviceCreateData(dataType, mode, length);
    }

    @Override
    public void deleteData(int dataType) throws PkiException {
        m_dev.DeviceDeleteData(dataType);
    }

    @Override
    public void free() {
        m_dev.DeviceFreeDevice();
    }

    /**
     * Returns at most one certificate: a dup copy of the one stored under this exact label. The
     * list is empty when the label is unknown or has no certificate.
     */
    @Override
    public List<Certificate> getCerts(String keyPairName) throws PkiException {
        if (keyPairName == null) {
            throw new PkiException("keypair name error.");
        }

        if (m_certs == null) {
            getKeypairCertificate();
        }

        List<Certificate> result = new ArrayList<Certificate>();
        Certificate c = null;
        for (Map.Entry<String, Certificate> entry : m_certs.entrySet()) {
            if (entry.getKey().equals(keyPairName)) {
                c = entry.getValue();
                if (c != null) {
                    result.add(c.dup());
                }
                break;
            }
        }
        return result;
    }

    @Override
    public int getDataLength(int dataType) throws PkiException {
        return m_dev.DeviceGetDataLength(dataType);
    }

    @Override
    public DecryptKeyProvider getEnvelopedDataDecryptKeyObject() {
        return new GM3000OtgEnvelopedDataDecryptKey(this);
    }

    /**
     * Every id starts with "54#". A serial of exactly 10 characters that begins with "L0" is used
     * on its own; for example, L012345678 gives 54#L012345678. Any other serial S gives 54#S::,
     * followed by the application name.
     */
    @Override
    public String getId() {
        String id = m_dev.DeviceGetSerialNumber();
        if (id.startsWith("L0") && id.length() == 10) {
            id = "54#" + id;
        } else {
            id = "54#" + id + "::" + m_dev.DeviceGetApplicationName();
        }
        return id;
    }

    /**
     * Takes the size from markers in the label, not from m_keybits. A known label containing
     * "#RSA_1024#" gives 1024, "#RSA_2048#" gives 2048 and "#SM2_256#" gives 256; for example,
     * "a#SM2_256#b" yields 256. Any other known label gives -1, and an unknown label throws
     * NonExistentException.
     */
    @Override
    public int getKeyPairBits(String pairName) throws PkiException {
        if (pairName == null) {
            throw new PkiException("keypair name error.");
        }

        if (m_certs == null) {
            getKeypairCertificate();
        }

        for (Map.Entry<String, Certificate> entry : m_certs.entrySet()) {
            if (entry.getKey().equals(pairName)) {
                if (pairName.lastIndexOf("#RSA_1024#") != -1) {
                    return 1024;
                } else if (pairName.lastIndexOf("#RSA_2048#") != -1) {
                    return 2048;
                } else if (pairName.lastIndexOf("#SM2_256#") != -1) {
                    return 256;
                }

                return -1;
            }
        }
        throw new NonExistentException("not find keypair.");
    }

    /**
     * Returns the label of a stored certificate whose DER encoding equals cert's, skipping labels
     * with no certificate. No match, or a null cert, throws NonExistentException.
     */
    @Override
    public String getKeyPairName(Certificate cert) throws PkiException {
        if (m_certs == null) {
            getKeypairCertificate();
        }

        Certificate t = null;
        for (Map.Entry<String, Certificate> entry : m_certs.entrySet()) {
            t = entry.getValue();
            if (t != null) {
                if (isEqualCertificate(cert, t)) {
                    return entry.getKey();
                }
            }
        }
        throw new NonExistentException("not find keypair.");
    }

    /**
     * Lists labels in device order, including key pairs without a certificate and any duplicate
     * labels.
     */
    @Override
    public List<String> getKeyPairNames() throws PkiException {
        List<String> result = new ArrayList<String>();

        if (m_keypiars == null) {
            getKeypairCertificate();
        }

        for (int i = 0; i < m_keypiars.size(); ++i) {
            result.add(m_keypiars.get(i).m_label);
        }
        return result;
    }

    /**
     * Classifies the key from label markers, as getKeyPairBits does. "#RSA_" is checked first, so
     * it wins when both markers appear.
     */
    @Override
    public int getKeyPairType(String keyPairName) throws PkiException {
        if (keyPairName == null) {
            throw new PkiException("keypair name error.");
        }

        if (m_certs == null) {
            getKeypairCertificate();
        }

        for (Map.Entry<String, Certificate> entry : m_certs.entrySet()) {
            if (entry.getKey().equals(keyPairName)) {
                // 1: RSA, 4: SM2
                if (keyPairName.lastIndexOf("#RSA_") != -1) {
                    return 1;
                } else if (keyPairName.lastIndexOf("#SM2_") != -1) {
                    return 4;
                }
                return -1;
            }
        }
        throw new NonExistentException("not find keypair.");
    }

    @Override
    public PrivateKeyDecryptObject getPrivateKeyDecryptObject(String keyPairName) {
        return new GM3000OtgPrivateKeyDecrypt(this, keyPairName);
    }

    @Override
    public int getPwdRetryNumber(int pinType) throws PkiException {
        return m_dev.DeviceGetPwdRetryNumber(pinType);
    }

    @Override
    public SignHash getSignHashObject() {
        return new GM3000OtgSignHash(this);
    }

    /**
     * Wraps a sign-hash helper bound to this device in a Signature, passing the mechanism id and
     * parameter through untouched.
     */
    @Override
    public Signature getSignatureObjectForSign(Certificate certificate, int mechanismId,
                                               Object mechanismParam) throws PkiException {
        //签发算法参数待确定param
        SignHash signHash = getSignHashObject();
        return new Signature(signHash, certificate, mechanismId, mechanismParam);
    }

    @Override
    public String getTypeName() {
        return m_typeName;
    }

    /**
     * Reads into a temporary buffer of the requested length, then copies only the rl bytes the
     * device reports into data at offset. data must have room for offset + rl bytes.
     */
    @Override
    public int readData(int dataType, int dataOffset, byte[] data, int offset, int length)
            throws PkiException {
        byte[] tb = new byte[length];
        int rl = m_dev.DeviceReadData(dataType, dataOffset, tb, length);
        System.arraycopy(tb, 0, data, offset, rl);
        return rl;
    }

    @Override
    public void setTypeName(String name) {
        m_typeName = name;
    }

    @Override
    public void setVerifyPwdUIObject(PwdVerifier verify) {
        iVerifyPwd = verify;
    }

    /**
     * Pin type 2 is rejected. Every other type goes to the same device call, because pinType is
     * not passed on.
     */
    @Override
    public boolean unlockPwd(int pinType, String adminPin, String newPin)
            throws PkiException {
        if (pinType == 2) {
            throw new UnsupportedException("not support type.");
        }
        return m_dev.DeviceUnlockPwd(adminPin, newPin);
    }

    /**
     * Creates a new handle, then initialises and connects it, in that order. Cached key pairs and
     * certificates are left as they were.
     */
    public void updateDeviceInfo() throws PkiException {
        m_dev = new DEVICE(m_ctx);

        m_dev.DeviceInit();
        m_dev.DeviceConnectDevice();
        m_isInit = 1;
    }

    @Override
    public boolean verifyPwd(int pinType, String pin) throws PkiException {
        return m_dev.DeviceVerifyPwd(pinType, pin);
    }

    @Override
    public void writeData(int dataType, int dataOffset, byte[] data)
            throws PkiException {
        m_dev.DeviceWriteData(dataType, dataOffset, data);
    }
}
