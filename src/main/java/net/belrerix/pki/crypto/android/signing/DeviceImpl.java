/*
 * Adapts a CertCacheProxyDevice to Device2 and DataDevice. Each operation first calls
 * ensureDevice, which looks the device up again by id and stores it in the device field, then
 * forwards to it. Operations that change keys, certificates or seals, or that decrypt, first run
 * checkPin, which verifies PIN slot 1 and sets a KeyXPwdVerifier holding the PIN as the device's
 * verify-password UI object. CSR, install and decrypt clear the device error state first. On
 * failure they throw a PkiException whose text is the exception message plus the device's error
 * message.
 */
package net.belrerix.pki.crypto.android.signing;

import android.text.TextUtils;
import android.util.Base64;

import java.util.List;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.DataDevice;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.UnsupportedException;
import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.pki.crypto.android.device.CertCacheProxyDevice;
import net.belrerix.pki.crypto.android.device.DeviceManager2;
import net.belrerix.pki.crypto.android.device.KeyXPwdVerifier;
import net.belrerix.pki.crypto.android.device.SealManager;
import net.belrerix.pki.crypto.android.exceptions.DeviceNotFoundException;
import net.belrerix.pki.crypto.android.exceptions.PinErrorException;
import net.belrerix.pki.crypto.android.util.DeviceErrorUtils;
import net.belrerix.pki.crypto.android.util.ErrorMessages;
import net.belrerix.pki.crypto.android.util.LogUtil2;

/**
 * A handle that stores only the device id. Every operation resolves the device again from
 * DeviceManager2, so a handle survives disconnects and throws DeviceNotFoundException until the
 * device returns.
 */
public class DeviceImpl implements Device2, DataDevice {
    /**
     * Set only by the constructor and never changed, so a handle always points at the same id.
     */
    private String deviceId = "";

    /**
     * Shared by every method of this handle. Holds whatever the latest ensureDevice lookup
     * returned.
     */
    private CertCacheProxyDevice device;

    private DeviceImpl(String id) {
        this.deviceId = id;
    }

    /**
     * A null or empty PIN is refused before the device is touched, so it never reaches verifyPwd.
     * A wrong PIN throws PinErrorException carrying the device's own PIN status text.
     */
    private void checkPin(CertCacheProxyDevice deviceObj, String pin) throws PkiException {
        if (TextUtils.isEmpty(pin)) {
            throw new PinErrorException("PIN码未输入");
        }
        if (!deviceObj.verifyPwd(1, pin)) {
            throw new PinErrorException(deviceObj.getPinStatusMessage());
        } else {
            deviceObj.setVerifyPwdUIObject(new KeyXPwdVerifier(pin));
        }
    }

    /**
     * Does not check that the id exists; a handle for an unknown id fails only when used, with
     * DeviceNotFoundException.
     */
    public static DeviceImpl forId(String id) {
        return new DeviceImpl(id);
    }

    /**
     * The field is overwritten before the null check, so a failed lookup also clears the device
     * found by an earlier call.
     */
    private void ensureDevice() throws DeviceNotFoundException {
        try {
            // Never taken; keeps the checked catch below legal.
            if (false) {
                throw (PkiException) null;
            }
            device = findDevice(deviceId);
        } catch (PkiException e) {
            e.printStackTrace();
            LogUtil2.logThrowable("DeviceImpl", e);
        }
        if (device == null) {
            throw new DeviceNotFoundException("找不到相关设备！");
        }
    }

    @Override
    public int getDataLength(int dataType) throws PkiException {
        ensureDevice();
        return device.getDataLength(dataType);
    }

    @Override
    public int readData(int dataType, int pos, byte[] buffer, int offset, int length) throws PkiException {
        ensureDevice();
        return device.readData(dataType, pos, buffer, offset, length);
    }

    @Override
    public void createData(int dataType, String mode, int length) throws PkiException {
        ensureDevice();
        device.createData(dataType, mode, length);
    }

    @Override
    public void deleteData(int dataType) throws PkiException {
        ensureDevice();
        device.deleteData(dataType);
    }

    @Override
    public void writeData(int dataType, int offset, byte[] data) throws PkiException {
        ensureDevice();
        device.writeData(dataType, offset, data);
    }

    @Override
    public String getId() {
        return this.deviceId;
    }

    @Override
    public String generateCsr(String pin, String subjectDn, int signUsage, int publicKeyAlgorithm) throws PkiException {
        // The PIN is checked before a key pair is created, and again before the request is built.
        ensureDevice();
        checkPin(device, pin);
        String keyPairName = null;
        try {
            DeviceErrorUtils.clearError(device.getDeviceIndex());
            // Algorithms 2, 4 and 6 call generateKeyPair(1) and 25 calls generateKeyPair(4). Any
            // other value throws UnsupportedException, which the catch below rewraps as a
            // PkiException with the device message; keyPairName is still null then, so nothing is
            // deleted.
            if (publicKeyAlgorithm == 2 || publicKeyAlgorithm == 4 || publicKeyAlgorithm == 6) {
                keyPairName = device.generateKeyPair(1);
            } else if (publicKeyAlgorithm == 25) {
                keyPairName = device.generateKeyPair(4);
            }  else {
                throw new UnsupportedException("不支持的算法");
            }

            checkPin(device, pin);
            DeviceErrorUtils.clearError(device.getDeviceIndex());
            // The PKCS#10 request is returned as Base64 without line breaks.
            return Base64.encodeToString(device.generatePKCS10CertReq(subjectDn, keyPairName, publicKeyAlgorithm, null), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            // Read before any cleanup, so the message reflects the failed step rather than the
            // key-pair deletion.
            String message = DeviceErrorUtils.getErrorMessage(device.getDeviceIndex());
            LogUtil2.logThrowable("DeviceImpl", e);
            try {
                // A key pair created before the failure is deleted, so a failed CSR does not leave
                // it behind. Errors from the delete are ignored, so the original failure is what
                // gets thrown.
                if (!TextUtils.isEmpty(keyPairName))
                    device.deleteKeyPair(keyPairName);
            } catch (Exception ex) {
            }
            LogUtil2.logError("DeviceImpl", message);
            throw new PkiException(e.getMessage() + " " + message);
        }
    }

    @Override
    public String getKeyPairName(Certificate cert) throws PkiException {
        ensureDevice();
        return device.getKeyPairName(cert);
    }

    @Override
    public List<Certificate> getCerts(String keyPairName) throws PkiException {
        ensureDevice();
        return device.getCerts(keyPairName);
    }

    @Override
    public void importKeyPair(String pin, int keyPairType, String keyPairName, Certificate cert, byte[] keyPairData) throws PkiException {
        ensureDevice();
        checkPin(device, pin);
        // Unlike installCert and decrypt, errors here pass through without the device error
        // message appended.
        device.importKeyPair(keyPairType, keyPairName, cert, keyPairData);
    }

    @Override
    public void setSeal(String pin, int index, String sealName, byte[] sealData) throws PkiException {
        ensureDevice();
        checkPin(device, pin);
        SealManager sealManager = new SealManager(device);
        sealManager.setSeal(index, sealName, sealData);
    }

    @Override
    public void installCert(String pin, Certificate cert) throws PkiException {
        ensureDevice();
        checkPin(device, pin);
        try {
            DeviceErrorUtils.clearError(device.getDeviceIndex());
            device.installCert(cert);
        } catch (Exception e) {
            LogUtil2.logThrowable("DeviceImpl", e);
            String message = DeviceErrorUtils.getErrorMessage(device.getDeviceIndex());
            LogUtil2.logError("DeviceImpl", message);
            throw new PkiException(e.getMessage() + " " + message);
        }
    }

    @Override
    public void importCertChain(String pin, Certificate signCert, Certificate encCert, int algorithmId, String keyBase64) {
        try {
            ensureDevice();
            checkPin(device, pin);
            try {
                DeviceErrorUtils.clearError(device.getDeviceIndex());
                // The cases are: signCert with a non-empty key installs with the decoded key,
                // pairing it with encCert when present, or otherwise passing signCert's DER to
                // installEncCert. encCert alone (null or keyless signCert) goes to
                // installCert(encCert). Anything else, for example signCert with an empty key and
                // no encCert, throws "certificate parameter error".
                if (encCert != null || (signCert != null && !TextUtils.isEmpty(keyBase64))) {
                    if (signCert != null && !TextUtils.isEmpty(keyBase64)) {
                        byte[] rawOf = signCert.derEncode();
                        byte[] decode = Base64.decode(keyBase64, Base64.NO_WRAP);

                        int[] testAlgorithms = {2, 4, 3, 5};
                        // An algorithmId of -1 tries 2, 4, 3 and 5 in that order, and the first
                        // call that does not throw returns. For example, if 2 throws and 4
                        // succeeds, two attempts are made. If all four throw, the last exception
                        // is rethrown.
                        if (algorithmId == -1) {
                            Exception ex = null;
                            for (int algo : testAlgorithms) {
                                try {
                                    if (encCert != null) {
                                        device.installCert(signCert, encCert, algo, decode);
                                    } else {
                                        device.installEncCert(rawOf, algo, decode);
                                    }
                                    return;
                                } catch (Exception e) {
                                    ex = e;
                                    ex.printStackTrace();
                                    LogUtil2.logError("DeviceImpl", ex.getMessage());
                                }
                            }
                            // ex is non-null whenever the loop finishes, because reaching this
                            // point means all four attempts threw.
                            if (ex != null) {
                                throw ex;
                            }
                        } else {
                            if (encCert != null) {
                                device.installCert(signCert, encCert, algorithmId, decode);
                            } else {
                                device.installEncCert(rawOf, algorithmId, decode);
                            }
                        }
                    } else {
                        device.installCert(encCert);
                    }
                    return;
                }
                throw ErrorMessages.errorFromMessage("证书参数错误");
            } catch (Exception e) {
                LogUtil2.logThrowable("DeviceImpl", e);
                // device is non-null here, because this inner try runs only after ensureDevice
                // succeeded.
                String message = DeviceErrorUtils.getErrorMessage(device.getDeviceIndex());
                LogUtil2.logError("DeviceImpl", message);
                throw new PkiException(e.getMessage() + " " + message);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public boolean changePin(String oldPin, String newPin) throws PkiException {
        // Empty PINs are refused before any lookup. The old PIN is then verified so a wrong one
        // gets its own error, and the result of changePwd is returned as is.
        if (TextUtils.isEmpty(oldPin) || TextUtils.isEmpty(newPin)) {
            throw new PinErrorException("pin 码不能为空");
        }
        ensureDevice();
        if (!device.verifyPwd(1, oldPin)) {
            throw new PinErrorException("旧 pin 码错误");
        }
        return device.changePwd(1, oldPin, newPin);
    }

    @Override
    public byte[] decrypt(String pin, String containerName, int paddingMode, byte[] encrypted) throws PkiException {
        // containerName is the interface's keyPairName and paddingMode its algorithm, both
        // forwarded to privateKeyDecrypt.
        ensureDevice();
        checkPin(device, pin);
        try {
            DeviceErrorUtils.clearError(device.getDeviceIndex());
            byte[] ret = device.privateKeyDecrypt(containerName, paddingMode, encrypted);
            // A null result becomes an error, which the catch below wraps with the device message
            // like any other failure.
            if (ret == null) {
                throw ErrorMessages.errorFromMessage("解密失败");
            }
            return ret;
        } catch (Exception e) {
            LogUtil2.logThrowable("DeviceImpl", e);
            String message = DeviceErrorUtils.getErrorMessage(device.getDeviceIndex());
            LogUtil2.logError("DeviceImpl", message);
            throw new PkiException(e.getMessage() + " " + message);
        }
    }

    @Override
    public String getSealName(int index) throws PkiException {
        ensureDevice();
        // A new SealManager is built over the current device on each call, so no seal state is
        // kept in this handle.
        SealManager sealManager = new SealManager(device);
        return sealManager.getSealName(index);
    }

    @Override
    public List<Certificate> getAllCerts() throws PkiException {
        ensureDevice();
        return device.getCerts();
    }

    @Override
    public boolean verifyPin(String pin) throws PkiException {
        if (TextUtils.isEmpty(pin)) {
            throw new PinErrorException("pin 码不能为空");
        }
        ensureDevice();
        // A wrong PIN returns false here, whereas checkPin would throw.
        return device.verifyPwd(1, pin);
    }

    @Override
    public String getTypeName() throws DeviceNotFoundException {
        ensureDevice();
        return device.getTypeName();
    }

    /**
     * Returns null when no registered device has this id; ensureDevice turns that into
     * DeviceNotFoundException.
     */
    public CertCacheProxyDevice findDevice(String deviceId) {
        return DeviceManager2.getInstance().getDeviceById(deviceId);
    }

    @Override
    public byte[] getSealData(int index) throws PkiException {
        ensureDevice();
        SealManager sealManager = new SealManager(device);
        return sealManager.getSealData(index);
    }

    @Override
    public int getDeviceIndex() throws DeviceNotFoundException {
        ensureDevice();
        return device.getDeviceIndex();
    }

    @Override
    public List<String> getKeyPairNames() throws PkiException {
        ensureDevice();
        return device.getKeyPairNames();
    }

    @Override
    public int getPinRetryNumber() throws PkiException {
        ensureDevice();
        // Uses PIN slot 1, the same one that checkPin, verifyPin and changePin use.
        return device.getPwdRetryNumber(1);
    }

    @Override
    public int getSealCount() throws PkiException {
        // Every failure, including DeviceNotFoundException, is rewrapped as a plain PkiException
        // with only the message, so callers cannot tell the cause apart by type.
        try {
            ensureDevice();
            SealManager sealManager = new SealManager(device);
            return sealManager.count();
        } catch (Exception e) {
            throw new PkiException(e.getMessage());
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so it never fails at runtime. The method always
        // throws, and the RuntimeException return type only lets callers write throw
        // sneakyThrow(t).
        throw (T) thrown;
    }

}
