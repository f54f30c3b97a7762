/*
 * Signs through the device that holds the private key for a given certificate, implementing
 * SignOperator. setCertificate records the algorithm, certificate and optional PIN and drops any
 * open signature object. The first update, or every signHash call, runs prepareSignature: it
 * checks validity, finds the device, gets and verifies a PIN where the device needs one, and asks
 * the device for a signature object. Streaming signing is one or more update calls followed by
 * getSignature. Device failures are rethrown with the device's detailed error text, read through
 * the stored deviceIndex.
 */
package net.belrerix.pki.crypto.android.signing;

import android.content.Context;
import android.text.TextUtils;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Signature;
import net.belrerix.pki.crypto.android.app.ContextHolder;
import net.belrerix.pki.crypto.android.device.CertCacheProxyDevice;
import net.belrerix.pki.crypto.android.device.DeviceManager2;
import net.belrerix.pki.crypto.android.device.KeyXPwdVerifier;
import net.belrerix.pki.crypto.android.exceptions.DeviceNotFoundException;
import net.belrerix.pki.crypto.android.exceptions.PinErrorException;
import net.belrerix.pki.crypto.android.exceptions.UserCancelException;
import net.belrerix.pki.crypto.android.api.SignOperator;
import net.belrerix.pki.crypto.android.util.CertificateUtil;
import net.belrerix.pki.crypto.android.util.DeviceErrorUtils;
import net.belrerix.pki.crypto.android.util.DeviceUtils;
import net.belrerix.pki.crypto.android.util.ErrorMessages;
import net.belrerix.pki.crypto.android.util.ObjectFreeUtils;
import net.belrerix.pki.crypto.android.util.PasswordInputUtil;

public class DeviceSigner implements SignOperator {
    /**
     * -1 means setCertificate has not run yet, and prepareSignature rejects that state.
     */
    private int algorithm = -1;
    Certificate certificate = null;
    private Signature signature = null;
    /**
     * Kept across calls so a PIN entered once is reused by later preparations; it is cleared when
     * device verification fails, so the next attempt prompts again.
     */
    private String pin = null;
    /**
     * Index of the device last prepared, used to clear and later read its error state.
     */
    private int deviceIndex = 0;

    @Override
    public void setCertificate(int algorithm, Certificate certificate, String pin) {
        this.algorithm = algorithm;
        this.certificate = certificate;
        this.pin = pin;
        // Drops any signature object built for the previous certificate, so the next update
        // prepares a new one.
        reset();
    }

    /**
     * Builds a fresh device signature object and returns true, or throws. The order matters:
     * validity is checked before any device lookup or PIN prompt, and the PIN is obtained before
     * it is verified and attached to the device.
     */
    private boolean prepareSignature() throws PkiException {
        if (this.certificate == null || this.algorithm == -1) {
            throw ErrorMessages.errorFromMessage("call init first");
        }
        // Frees the previous object before replacing it, so repeated signHash calls never hold two
        // at once.
        ObjectFreeUtils.free(this.signature);
        this.signature = null;
        CertificateUtil.checkValidity(certificate);

        CertCacheProxyDevice device = DeviceManager2.getInstance().getDeviceByCertificate(certificate);
        if (device == null) {
            throw new DeviceNotFoundException("找不到相关设备");
        }
        deviceIndex = device.getDeviceIndex();
        // Clears stale error state so a later getErrorMessage reports only errors from this
        // operation.
        DeviceErrorUtils.clearError(deviceIndex);
        // Devices that are not cloud-key devices need a PIN; if none was supplied, the user is
        // prompted with a dialog built on the held context.
        if (DeviceUtils.isNotCloudKeyDevice(device)) {
            if (TextUtils.isEmpty(pin)) {
                Context context = ContextHolder.getInstance().getContext();
                PasswordInputUtil util = new PasswordInputUtil(context, certificate, device);
                pin = util.inputPassword();
            }
            // An empty result after the prompt is treated as the user cancelling.
            if (TextUtils.isEmpty(pin)) {
                throw new UserCancelException("取消输入");
            }
        }

        // On non-cloud devices the PIN is verified first; a wrong PIN is forgotten so it is not
        // retried silently, and the exception carries the device's PIN status message.
        if (DeviceUtils.isNotCloudDevice(device)) {
            if (!device.verifyPwd(1, pin)) {
                pin = null;
                throw new PinErrorException(device.getPinStatusMessage());
            }
            device.setVerifyPwdUIObject(new KeyXPwdVerifier(pin));
        }
        signature = device.getSignatureObjectForSign(certificate, algorithm);
        DeviceErrorUtils.clearError(deviceIndex);
        if (signature == null) {
            throw ErrorMessages.errorFromMessage("无法创建签名对象");
        }
        return true;
    }

    @Override
    public void update(byte[] data, int offset, int length) throws PkiException {
        if (data == null || data.length == 0) {
            throw ErrorMessages.errorFromMessage("invalid param");
        }
        // Only the first update of a sequence prepares the signature; later updates feed the same
        // object until reset or setCertificate drops it.
        if (signature == null) {
            prepareSignature();
        }
        signature.update(data, offset, length);
    }

    @Override
    public byte[] getSignature() throws PkiException {
        // Requires at least one prior update, since that is what creates the signature object.
        if (signature == null) {
            throw ErrorMessages.errorFromMessage("call signUpdate first");
        }
        try {
            return signature.sign();
        } catch (Exception e) {
            String msg = DeviceErrorUtils.getErrorMessage(deviceIndex);
            //获取详细错误
            throw new PkiException(e.getMessage() + " "+ msg);
        }
    }


    @Override
    public byte[] signHash(byte[] hash) throws PkiException {
        if (hash == null || hash.length == 0) {
            throw ErrorMessages.errorFromMessage("invalid param");
        }
        // Unlike update, signHash prepares a new signature object on every call, so each call
        // repeats the validity, device and PIN steps.
        prepareSignature();
        try {
            // This local array shadows the signature field inside the try block.
            byte[] signature = this.signature.signHash(hash);
            if(signature == null){
                throw ErrorMessages.errorFromMessage("签名失败");
            }
            return signature;
        } catch (Exception e) {
            String msg = DeviceErrorUtils.getErrorMessage(deviceIndex);
            //获取详细错误
            throw new PkiException(e.getMessage() + " "+ msg);
        }
    }

    /**
     * Frees and drops only the signature object; the stored certificate, algorithm and PIN stay,
     * so the next update starts a new signature with them.
     */
    public void reset() {
        ObjectFreeUtils.free(this.signature);
        this.signature = null;
    }
}
