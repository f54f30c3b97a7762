/*
 * Wraps a GeneralDevice so that the full certificate list is read once and kept, while most other
 * calls go straight to the wrapped device. Optional abilities (data storage, certificate-store
 * management and key import) are found by instanceof checks on the wrapped device, and an
 * unsupported error is raised when one is absent. Operations that install certificates or import
 * keys drop the kept list, so the next getCerts() fills it again. Two device-specific methods are
 * reached by reflection, and helpers split the device id at its first '#' into an index and a
 * name.
 */
package net.belrerix.pki.crypto.android.device;

import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.CertStoreManager;
import net.belrerix.pki.CertReqSignHash;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.DataDevice;
import net.belrerix.pki.DecryptKeyProvider;
import net.belrerix.pki.Device;
import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.NonExistentException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.PrivateKeyDecryptObject;
import net.belrerix.pki.PublicKey;
import net.belrerix.pki.SignHash;
import net.belrerix.pki.Signature;
import net.belrerix.pki.Util;
import net.belrerix.pki.PwdVerifier;
import net.belrerix.pki.crypto.android.util.ErrorMessages;
import net.belrerix.pki.crypto.android.util.LogUtil2;
import net.belrerix.pki.crypto.android.util.ObjectFreeUtils;

/**
 * 证书缓存代理设备
 *
 * 本代理缓存证书列表，其余操作转交实际设备
 *
 * 注意，PrivateKeyDecryptObject和SignHash直接取自实际设备
 *
 */
public class CertCacheProxyDevice extends GeneralDevice implements CertStoreManager, DataDevice {
    /**
     * 实际设备
     */
    private final GeneralDevice device;
    /**
     * 证书缓存
     */
    private List<Certificate> certs;
	/**
	 * Id of the wrapped device, fetched by getId() while this field is empty and reused after
	 * that.
	 */
	private String deviceId;

    /**
     * 构造函数
     * @param device 实际设备
     */
    public CertCacheProxyDevice(GeneralDevice device) {
        // The certificate cache starts out null, so the first getCerts() reads from the device.
        this.device = device;
    }

    /**
     * 释放缓存
     */
    private void clearCertCache() {
        // Releases the held certificates before dropping the reference; setting the field to null
        // is what makes the next getCerts() reload.
        ObjectFreeUtils.freeAll(this.certs);
        this.certs = null;
    }

    /**
     * 获取实际设备
     * @return 实际设备
     */
    public GeneralDevice getDevice() {
        return this.device;
    }

    /**
     * Password operations pass straight to the wrapped device with no caching or checks of their
     * own.
     */
    @Override
    public boolean changePwd(int pwdType, String oldPwd, String newPwd) throws PkiException {
        return this.device.changePwd(pwdType, oldPwd, newPwd);
    }

    @Override
    public void createData(int id, String name, int length) throws PkiException {
        // Data-area operations work only when the wrapped device also implements DataDevice;
        // otherwise the caller gets the unsupported error instead of a failed cast.
        if (this.device instanceof DataDevice) {
            ((DataDevice) this.device).createData(id, name, length);
        } else {
            throw ErrorMessages.unsupportedError();
        }
    }

    @Override
    public void deleteCert(Certificate cert) throws PkiException {
        // Certificate-store operations are likewise gated on the wrapped device implementing
        // CertStoreManager.
        if (this.device instanceof CertStoreManager) {
            ((CertStoreManager) this.device).deleteCert(cert);
        } else {
            throw ErrorMessages.unsupportedError();
        }
    }

    @Override
    public void deleteData(int id) throws PkiException {
        if (this.device instanceof DataDevice) {
            ((DataDevice) this.device).deleteData(id);
        } else {
            throw ErrorMessages.unsupportedError();
        }
    }

    @Override
    public void deleteKeyPair(String id) throws PkiException {
        if (this.device instanceof CertStoreManager) {
            ((CertStoreManager) this.device).deleteKeyPair(id);
        } else {
            throw ErrorMessages.unsupportedError();
        }
    }

    @Override
    public void free() {
        // Releases the cached certificates and then the wrapped device itself, which this proxy
        // owns.
        ObjectFreeUtils.freeAll(this.certs);
        ObjectFreeUtils.free(this.device);
    }

    @Override
    public String generateKeyPair(int algorithm) throws PkiException {
        if (this.device instanceof CertStoreManager) {
            return ((CertStoreManager) this.device).generateKeyPair(algorithm);
        } else {
            throw ErrorMessages.unsupportedError();
        }
    }

    @Override
    public byte[] generatePKCS10CertReq(String dn, String keyPairId, int algorithm, Object uiObject) throws PkiException {
        if (this.device instanceof CertStoreManager) {
            return ((CertStoreManager) this.device).generatePKCS10CertReq(dn, keyPairId, algorithm, uiObject);
        } else {
            throw ErrorMessages.unsupportedError();
        }
    }

    @Override
    public CertReqSignHash getCertReqSignHashObject(String keyPairId) throws PkiException {
        if (this.device instanceof CertStoreManager) {
            return ((CertStoreManager) this.device).getCertReqSignHashObject(keyPairId);
        } else {
            throw ErrorMessages.unsupportedError();
        }
    }

    @Override
    public List<Certificate> getCerts() throws PkiException {
        // A null cache and an empty cache both count as not loaded, so a device with no
        // certificates is asked again on every call. The list comes from the superclass
        // getCerts(), not from a direct call on the wrapped device.
        if (this.certs == null || this.certs.isEmpty()) {
            this.certs = super.getCerts();
        }
        // Callers receive a new list of dup() results; the cached list itself is never handed out,
        // so adding to or removing from the returned list leaves the cache unchanged.
        List<Certificate> list = new ArrayList<>();
        for (Certificate cert : this.certs) {
            list.add(cert.dup());
        }
        return list;
    }

    @Override
    public List<Certificate> getCerts(String keyPairName) throws PkiException {
        // Lookups by key-pair name bypass the cache and always ask the wrapped device.
        return this.device.getCerts(keyPairName);
    }

    @Override
    public int getDataLength(int id) throws PkiException {
        if (this.device instanceof DataDevice) {
            return ((DataDevice) this.device).getDataLength(id);
        } else {
            throw ErrorMessages.unsupportedError();
        }
    }

    /**
     * Decryption and signing helper objects come directly from the wrapped device rather than from
     * anything cached here.
     */
    @Override
    public DecryptKeyProvider getEnvelopedDataDecryptKeyObject() throws PkiException {
        return this.device.getEnvelopedDataDecryptKeyObject();
    }

    @Override
    public String getId() {
		// A null or empty id is fetched again from the device, so a device that reports no id is
		// queried on each call.
		if(TextUtils.isEmpty(deviceId))
			deviceId=this.device.getId();
        return deviceId;
    }

    @Override
    public int getKeyPairBits(String keyPairId) throws PkiException {
        return this.device.getKeyPairBits(keyPairId);
    }

    @Override
    public String getKeyPairName(Certificate cert) throws PkiException {
        return this.device.getKeyPairName(cert);
    }

    @Override
    public List<String> getKeyPairNames() throws PkiException {
        return this.device.getKeyPairNames();
    }

    @Override
    public int getKeyPairType(String keyPairId) throws PkiException {
        return this.device.getKeyPairType(keyPairId);
    }

    @Override
    public PrivateKeyDecryptObject getPrivateKeyDecryptObject(String keyPairId) throws NonExistentException {
        return this.device.getPrivateKeyDecryptObject(keyPairId);
    }

    @Override
    public int getPwdRetryNumber(int pwdType) throws PkiException {
        return this.device.getPwdRetryNumber(pwdType);
    }

    @Override
    public SignHash getSignHashObject() throws PkiException {
        return this.device.getSignHashObject();
    }

    @Override
    public Signature getSignatureObjectForSign(Certificate cert, int signAlg, Object uiObject) throws PkiException {
        return this.device.getSignatureObjectForSign(cert, signAlg, uiObject);
    }

    @Override
    public String getTypeName() {
        return this.device.getTypeName();
    }

    @Override
    public void installCert(Certificate cert) throws PkiException {
        if (this.device instanceof CertStoreManager) {
            ((CertStoreManager) this.device).installCert(cert);
            // Broadcasting and cache clearing run only after the device install returns; if it
            // throws, neither happens and the old cache stays.
            DeviceBroadcaster.getInstance().sendCertChange(cert);
            clearCertCache();
        } else {
            throw ErrorMessages.unsupportedError();
        }
    }

    @Override
    public void installCert(Certificate encCert, Certificate signCert, int ekIndex, byte[] sealedEk) throws PkiException {
        if (this.device instanceof CertStoreManager) {
            ((CertStoreManager) this.device).installCert(encCert, signCert, ekIndex, sealedEk);
            // For a paired install the change is announced with the signing certificate.
            DeviceBroadcaster.getInstance().sendCertChange(signCert);
            clearCertCache();
        } else {
            throw ErrorMessages.unsupportedError();
        }
    }

    @Override
    public void installEncCert(byte[] encCert, int ekIndex, byte[] sealedEk) throws PkiException {
        if (this.device instanceof CertStoreManager) {
            ((CertStoreManager) this.device).installEncCert(encCert, ekIndex, sealedEk);
            // The cache is dropped so the next getCerts() reloads from the device after the
            // encryption certificate is installed.
            clearCertCache();
        } else {
            throw ErrorMessages.unsupportedError();
        }
    }

    @Override
    public int readData(int id, int offset, byte[] buffer, int bufferOffset, int length) throws PkiException {
        if (this.device instanceof DataDevice) {
            return ((DataDevice) this.device).readData(id, offset, buffer, bufferOffset, length);
        } else {
            throw ErrorMessages.unsupportedError();
        }
    }

    @Override
    public void setTypeName(String name) throws PkiException {
        this.device.setTypeName(name);
    }

    @Override
    public void setVerifyPwdUIObject(PwdVerifier UIObject) throws PkiException {
        this.device.setVerifyPwdUIObject(UIObject);
    }

    @Override
    public boolean unlockPwd(int pwdType, String puk, String pwd) throws PkiException {
        return this.device.unlockPwd(pwdType, puk, pwd);
    }

    @Override
    public boolean verifyPwd(int pwdType, String pwd) throws PkiException {
        return this.device.verifyPwd(pwdType, pwd);
    }

    @Override
    public void writeData(int id, int offset, byte[] data) throws PkiException {
        if (this.device instanceof DataDevice) {
            ((DataDevice) this.device).writeData(id, offset, data);
        } else {
            throw ErrorMessages.unsupportedError();
        }
    }

    public void importKeyPair(int enveloperID, String keyPairName, Certificate certificate, byte[] ekData) throws PkiException {
        // Key import needs the wrapped device to be a Device; a null key pair from the import is
        // turned into an error before any certificate is attached.
        if (!(this.device instanceof Device)) {
            throw ErrorMessages.unsupportedError();
        }
        KeyPair kp = ((Device) this.device).importKeyPair(enveloperID, keyPairName, ekData);
        if (kp == null) {
            throw ErrorMessages.errorFromMessage("导入密钥对失败");
        }
        // The certificate is bound to the new key pair, and only then is the cache cleared so it
        // is reloaded on the next getCerts().
        kp.updateCertificate(certificate);
        clearCertCache();
    }

    /**
     * 重置user口令（通过反射调用实际设备的resetUserPin）
     *
     * @param puk puk
     * @param newPwd 新user口令
     */
    public void resetUserPin(byte[] puk, String newPwd) throws PkiException {
        try {
            // getDeclaredMethod searches only the runtime class of the wrapped device, not its
            // superclasses, and setAccessible lets a non-public resetUserPin be called.
            Method method = this.device.getClass().getDeclaredMethod("resetUserPin", byte[].class, String.class);
            method.setAccessible(true);
            method.invoke(this.device, puk, newPwd);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw ErrorMessages.unsupportedError();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw ErrorMessages.unsupportedError();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            // An exception thrown inside the device method arrives wrapped; the message of that
            // inner exception is passed on in the PkiException.
            throw ErrorMessages.errorFromMessage(e.getTargetException().getMessage());
        }
    }

    /**
     * 通过反射调用实际设备的createEncryptedSoPin
     *
     * @param publicKey 加密用公钥
     * @param soPin SO PIN码
     * @return 被加密的SO PIN码
     */
    public byte[] createEncryptedSoPin(PublicKey publicKey, String soPin) throws PkiException {
        try {
            // Looked up in the same way as resetUserPin: only on the runtime class, with access
            // forced, and the result cast to byte[].
            Method method = this.device.getClass().getDeclaredMethod("createEncryptedSoPin", PublicKey.class, String.class);
            method.setAccessible(true);
            return (byte[]) method.invoke(this.device, publicKey, soPin);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw ErrorMessages.unsupportedError();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            // Unlike resetUserPin, an access failure here also records last error -9 before
            // raising the unsupported error.
            Util.setLastError(-9);
            throw ErrorMessages.unsupportedError();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            throw ErrorMessages.errorFromMessage(e.getTargetException().getMessage());
        }
    }

    /**
     * 获取设备id索引
     */
    public int getDeviceIndex() {
        // The id is split at the first '#' only: "3#Token" gives ["3", "Token"] and returns 3, and
        // an id with no '#', such as "5", still yields 5.
        String[] temp = getId().split("#", 2);
        try {
            return Integer.parseInt(temp[0]);
        } catch (NumberFormatException e) {
            // A non-numeric prefix such as "abc#Token" is logged and mapped to 0 instead of
            // throwing.
            LogUtil2.logThrowable("GNDCertCacheProxy", e);
            LogUtil2.logError("GNDCertCacheProxy", "设备id格式错误");
            return 0;
        }
    }

    /**
     * 获取设备名
     */
    public String getDeviceName() throws PkiException {
		// With a split limit of 2 the name keeps any later '#': "3#Token#A" gives "Token#A".
		String[] temp = getId().split("#", 2);
        try {
            if(temp.length == 2) {
				return temp[1];
			} else {
				// An id without '#' splits into a single element and is reported as a malformed
				// id.
				throw ErrorMessages.errorFromMessage("设备id格式错误");
			}
        } catch (PkiException e) {
            // The catch only logs the error and rethrows the same exception to the caller.
            LogUtil2.logThrowable("GNDCertCacheProxy", e);
            throw e;
        }
    }

    public String getPinStatusMessage() {
        String msg = "PIN码错误";
        // -1 marks an unknown count; it stays -1 if reading the retry number fails, which leaves
        // the generic message.
        int left = -1;
        try {
            // The retry count is read for password type 1 through the wrapped device, and any
            // exception is logged and swallowed.
            left = getPwdRetryNumber(1);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil2.logThrowable("GNDCertCacheProxy", e);
        }
        // With 3 tries left the text is "PIN码错误,剩余次数3"; 0 means locked; any negative value keeps
        // the plain error text.
        if (left > 0) {
            msg = "PIN码错误,剩余次数" + left;
        } else if (left == 0) {
            msg = "PIN码已被锁定";
        }
        return msg;
    }
}
