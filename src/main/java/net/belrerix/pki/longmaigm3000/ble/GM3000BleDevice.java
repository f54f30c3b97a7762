/*
 * Adapts a DEVICE object, m_dev, to the library's GeneralDevice and DataDevice interfaces. PIN,
 * data-object and serial-number calls pass straight through to m_dev. Key-pair and certificate
 * lookups go through two caches that are filled on first use. updateDeviceInfo must run before any
 * method that calls m_dev, because it creates, initialises and connects that object. Signing and
 * decryption turn a certificate or label into a key pair, then pass its container name and 0/1
 * flags taken from its type fields to m_dev.
 */
package net.belrerix.pki.longmaigm3000.ble;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.DataDevice;
import net.belrerix.pki.DecryptKeyProvider;
import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.NonExistentException;
import net.belrerix.pki.PrivateKeyDecryptObject;
import net.belrerix.pki.CryptoException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.SignHash;
import net.belrerix.pki.Signature;
import net.belrerix.pki.UnsupportedException;
import net.belrerix.pki.PwdVerifier;

public class GM3000BleDevice extends GeneralDevice implements DataDevice {

    private String m_typeName = "Talbevel-BLE";

    /**
     * Passed to the DEVICE constructor; the factory supplies its MAC value here.
     */
    private String m_name = null;

    private Context m_ctx = null;


    /**
     * While this is null, Decrypt skips its PIN check and verifyUserPwd returns false.
     */
    private PwdVerifier iVerifyPwd = null;

    private List<KEYPAIR> m_keypiars = null;
    /**
     * A null value marks a key pair with no certificate. If two key pairs share a label, only the
     * later one is kept, and HashMap order decides which match Decrypt2 or getKeyPairName finds
     * first.
     */
    private HashMap<String, Certificate> m_certs = null;
    private int m_isInit = 0;
    private DEVICE m_dev = null;

    //禁用了默认构造函数，android可以通过new直接调用这个构造函数
    public GM3000BleDevice(Context ctx, String name) {

        m_ctx = ctx;
        m_name = name;
    }

    /**
     * Scans in device order and returns the first key pair whose label is equal, or null if none
     * is.
     */
    private KEYPAIR GetKeypair(String keypairName) throws PkiException {
        if (m_keypiars == null)
            getKeypairCertificate();

        for (int i = 0; i < m_keypiars.size(); i++) {
            if (m_keypiars.get(i).m_label.equals(keypairName)) {
                return m_keypiars.get(i);
            }
        }
        return null;
    }

    /**
     * Unlike Decrypt, an unknown label throws here; the flag is 1 only for key type 0x02.
     */
    private byte[] Sign(String keypairName, int algoType, byte[] data) throws PkiException {
        KEYPAIR keypair = GetKeypair(keypairName);
        if (keypair == null)
            throw new NonExistentException("not find keypair.");

        int flag = (keypair.m_keytype == 0x02) ? 1 : 0;

        return m_dev.SignHash(keypair.m_containerName, flag, algoType, data);
    }

    /**
     * The key list is fetched only if none is cached, but m_certs is always rebuilt. For example,
     * labels A with certificate bytes and B without give {A: parsed certificate, B: null}, so B is
     * still a known name but has no certificates.
     */
    private void getKeypairCertificate() throws PkiException {
        if (m_keypiars == null)
            m_keypiars = m_dev.DeviceGetAllKeypair();

        m_certs = new HashMap<String, Certificate>();
        for (int i = 0; i < m_keypiars.size(); i++) {
            if (m_keypiars.get(i).m_cert == null) {
                m_certs.put(m_keypiars.get(i).m_label, null);
            } else {
                Certificate tempCert = new Certificate(m_keypiars.get(i).m_cert);
                m_certs.put(m_keypiars.get(i).m_label, tempCert);
            }
        }
    }

    private final boolean isEqualByteArray(byte[] src, byte[] dst) {
        if (src.length != dst.length)
            return false;
        for (int i = 0; i < src.length; i++)
            if (src[i] != dst[i])
                return false;
        return true;
    }

    /**
     * Two nulls also count as unequal; otherwise the DER encodings must match byte for byte.
     */
    private final boolean isEqualCertificate(Certificate cert1, Certificate cert2) {
        if (cert1 == null || cert2 == null)
            return false;
        return isEqualByteArray(cert1.derEncode(), cert2.derEncode());
    }

    /**
     * Checks PIN type 1 with the password the callback holds.
     */
    private boolean verifyUserPwd() throws PkiException {
        if (iVerifyPwd == null)
            return false;
        return verifyPwd(1, iVerifyPwd.getPassword());
    }

    /**
     * An unknown label returns null rather than throwing. With a callback set, verifyPassword must
     * return exactly 1, or CryptoException is thrown before m_dev is called.
     */
    public byte[] Decrypt(String keypairName, byte[] cipherText) throws PkiException {
        KEYPAIR keypair = GetKeypair(keypairName);
        if (keypair == null)
            return null;

        if (iVerifyPwd != null) {
            if (iVerifyPwd.verifyPassword(this, 1, iVerifyPwd.getPassword()) != 1)
                throw new CryptoException("verify pin fail.");
        }

        // keyType comes from the key type and flag from the algorithm field. They are 1 only for
        // 0x02 and 0x04 respectively.
        int keyType = (keypair.m_keytype == 0x02) ? 1 : 0;
        int flag = (keypair.m_algo == 0x04) ? 1 : 0;

        // m_dev.Decrypt takes flag before keyType.
        return m_dev.Decrypt(keypair.m_containerName, flag, keyType, cipherText);
    }

    /**
     * Decrypts with the first key pair met whose certificate passes Certificate.match, then
     * appends that certificate's PEM to recipientPem; no match throws CryptoException.
     */
    public byte[] Decrypt2(int type, byte[] cert, int padMode, byte[] cipherText, StringBuffer recipientPem) throws PkiException {
        if (m_certs == null)
            getKeypairCertificate();

        String keypairName = null;
        Certificate matchCert = null;
        for (Map.Entry<String, Certificate> entry : m_certs.entrySet()) {
            Certificate pubCert = entry.getValue();
            if (pubCert != null && pubCert.match(type, cert)) {
                keypairName = entry.getKey();
                matchCert = pubCert;
                break;
            }
        }
        if (keypairName == null)
            throw new CryptoException("not find keypair.");

        verifyUserPwd();

        byte[] plainText = Decrypt(keypairName, cipherText);
        // On a null or empty result, recipientPem is left untouched.
        if (plainText == null || plainText.length == 0)
            return plainText;

        recipientPem.append(matchCert.pemEncode());
        return plainText;
    }

    /**
     * The label is found by DER equality, so a certificate not stored on the device throws
     * NonExistentException.
     */
    public byte[] Sign2(Certificate cert, int padMode, byte[] SignData) throws PkiException {
        if (!cert.isInValidity())
            throw new CryptoException("cert not in validity");

        String keypairName = getKeyPairName(cert);
        return Sign(keypairName, padMode, SignData);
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
     * Returns at most one copy made by dup; an unknown label, or one without a certificate, gives
     * an empty list.
     */
    @Override
    public List<Certificate> getCerts(String keyPairName)
            throws PkiException {
        if (keyPairName == null)
            throw new CryptoException("keypair name error.");
        if (m_certs == null)
            getKeypairCertificate();

        List<Certificate> list = new ArrayList<Certificate>();
        for (Map.Entry<String, Certificate> entry : m_certs.entrySet()) {
            if (!entry.getKey().equals(keyPairName))
                continue;
            Certificate pubCert = entry.getValue();
            if (pubCert != null)
                list.add(pubCert.dup());

            break;
        }
        return list;
    }

    @Override
    public int getDataLength(int dataType) throws PkiException {
        return m_dev.DeviceGetDataLength(dataType);
    }

    @Override
    public DecryptKeyProvider getEnvelopedDataDecryptKeyObject() {
        return new GM3000BleEnvelopedDataDecryptKey(this);
    }

    /**
     * A serial ABC123 gives 55#ABC123.
     */
    @Override
    public String getId() {
        return "55#" + m_dev.DeviceGetSerialNumber();
    }

    /**
     * An unknown label throws NonExistentException, and a known one with none of the three tags
     * returns -1. For example, a label containing #SM2_256# returns 256.
     */
    @Override
    public int getKeyPairBits(String keyPairName) throws PkiException {
        if (keyPairName == null)
            throw new CryptoException("keypair name error.");
        if (m_certs == null)
            getKeypairCertificate();

        // 密钥长度由密钥对名称中的算法标记得出
        for (Map.Entry<String, Certificate> entry : m_certs.entrySet()) {
            if (entry.getKey().equals(keyPairName)) {
                // Tags are tried in the order written, so #RSA_1024# wins over #RSA_2048# when one
                // label holds both.
                if (keyPairName.lastIndexOf("#RSA_1024#") != -1)
                    return 1024;
                else if (keyPairName.lastIndexOf("#RSA_2048#") != -1)
                    return 2048;
                else if (keyPairName.lastIndexOf("#SM2_256#") != -1)
                    return 256;
                return -1;
            }
        }
        throw new NonExistentException("not find keypair.");
    }


    /**
     * Entries without a certificate are skipped; if no DER encoding matches, NonExistentException
     * is thrown.
     */
    @Override
    public String getKeyPairName(Certificate cert)
            throws PkiException {
        if (m_certs == null)
            getKeypairCertificate();

        for (Map.Entry<String, Certificate> entry : m_certs.entrySet()) {
            Certificate pubCert = entry.getValue();
            if (pubCert == null)
                continue;

            if (isEqualCertificate(cert, pubCert))
                return entry.getKey();
        }

        throw new NonExistentException("not find keypair.");
    }


    /**
     * Duplicates in the device list are kept here, unlike the unique keys of m_certs.
     */
    @Override
    public List<String> getKeyPairNames() throws PkiException {

        List<String> list = new ArrayList<String>();

        if (m_keypiars == null)
            getKeypairCertificate();
        for (int i = 0; i < m_keypiars.size(); i++) {
            list.add(m_keypiars.get(i).m_label);
        }

        return list;
    }

    /**
     * #RSA_ gives 1 and #SM2_ gives 4, with RSA tested first; a known label with neither returns
     * -1.
     */
    @Override
    public int getKeyPairType(String keyPairName) throws PkiException {
        if (keyPairName == null)
            throw new CryptoException("keypair name error.");
        if (m_certs == null)
            getKeypairCertificate();

        // 算法类型由密钥对名称中的算法标记得出
        for (Map.Entry<String, Certificate> entry : m_certs.entrySet()) {
            if (entry.getKey().equals(keyPairName)) {
                if (keyPairName.lastIndexOf("#RSA_") != -1)
                    return 1;
                else if (keyPairName.lastIndexOf("#SM2_") != -1)
                    return 4;
                return -1;
            }
        }

        throw new NonExistentException("not find keypair.");
    }


    /**
     * The label is checked only at decryption, where an unknown one yields null.
     */
    @Override
    public PrivateKeyDecryptObject getPrivateKeyDecryptObject(
            String keyPairName) {

        return new GM3000BlePrivateKeyDecrypt(this, keyPairName);
    }


    @Override
    public int getPwdRetryNumber(int pinType) throws PkiException {
        return m_dev.DeviceGetPwdRetryNumber(pinType);

    }

    @Override
    public SignHash getSignHashObject() {
        return new GM3000BleSignHash(this);
    }


    @Override
    public Signature getSignatureObjectForSign(Certificate cert, int alg,
                                               Object pPaddingInfo) throws PkiException {
        SignHash SignObj = getSignHashObject();
        return new Signature(SignObj, cert, alg, pPaddingInfo);
    }


    @Override
    public String getTypeName() {
        return m_typeName;
    }


    @Override
    public int readData(int dataType, int dataOffset, byte[] data, int offset, int length)
            throws PkiException {
        // nRet must lie between 0 and length, and data needs room for nRet bytes from offset,
        // or arraycopy throws.
        byte[] bData = new byte[length];
        // The device fills a separate buffer of length bytes, and only the nRet bytes it reports
        // reach data at offset.
        int nRet = m_dev.DeviceReadData(dataType, dataOffset, bData, length);
        System.arraycopy(bData, 0, data, offset, nRet);
        return nRet;
    }


    @Override
    public void setTypeName(String name) {
        m_typeName = name;
    }


    @Override
    public void setVerifyPwdUIObject(PwdVerifier pwdVerifier) {
        iVerifyPwd = pwdVerifier;
    }


    /**
     * Type 2 throws UnsupportedException; other types reach DeviceUnlockPwd, which takes no type
     * argument.
     */
    @Override
    public boolean unlockPwd(int pinType, String adminPin, String newPin)
            throws PkiException {
        if (pinType == 2)
            throw new UnsupportedException("not support type.");
        return m_dev.DeviceUnlockPwd(adminPin, newPin);
    }

    /**
     * Frees any old m_dev, then builds a new one and calls DeviceInit before DeviceConnectDevice.
     * If either call throws, m_dev holds the new object and m_isInit stays unchanged. Cached key
     * pairs and certificates survive a reconnect.
     */
    public void updateDeviceInfo() throws PkiException {
        if (m_dev != null)
            m_dev.DeviceFreeDevice();
        m_dev = new DEVICE(m_ctx, m_name);
        m_dev.DeviceInit();
        m_dev.DeviceConnectDevice();
        m_isInit = 1;
    }


    @Override
    public boolean verifyPwd(int pinType, String pin)
            throws PkiException {
        return m_dev.DeviceVerifyPwd(pinType, pin);
    }


    @Override
    public void writeData(int dataType, int dataOffset, byte[] data)
            throws PkiException {
        m_dev.DeviceWriteData(dataType, dataOffset, data);
    }

}
