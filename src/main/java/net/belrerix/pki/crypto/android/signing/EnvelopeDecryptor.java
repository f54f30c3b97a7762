/*
 * Decrypts enveloped data with keys held on the attached devices, through one EnvelopedData object
 * kept in a field. decrypt runs init, one decryptUpdate and decryptFinal in a row and returns the
 * update output. Streaming callers can instead call init once, call decryptUpdate repeatedly, then
 * call decryptFinal. The EnvelopedData stays allocated until release or the next init frees it.
 */
package net.belrerix.pki.crypto.android.signing;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.EnvelopedData;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.crypto.android.app.ContextHolder;
import net.belrerix.pki.crypto.android.device.CertCacheProxyDevice;
import net.belrerix.pki.crypto.android.device.DeviceDecryptor;
import net.belrerix.pki.crypto.android.device.DeviceManager2;
import net.belrerix.pki.crypto.android.device.KeyXPwdVerifier;
import net.belrerix.pki.crypto.android.exceptions.UserCancelException;
import net.belrerix.pki.crypto.android.api.CertEncryptor;
import net.belrerix.pki.crypto.android.util.DeviceUtils;
import net.belrerix.pki.crypto.android.util.PasswordInputUtil;

public class EnvelopeDecryptor implements CertEncryptor {

    EnvelopedData envelopedData;

    /**
     * Frees any earlier session first and obtains a password, prompting when none is passed. It
     * then configures every device that has key pairs with that password before starting
     * decryption.
     */
    private void initDecrypt(Context ctx, String pwd) throws PkiException {

        if (envelopedData != null) release();

        if (TextUtils.isEmpty(pwd)) {
            PasswordInputUtil passwordInput = new PasswordInputUtil(ctx, null, null);
            pwd = passwordInput.inputPassword();
        }

        // Checked again after the prompt: an empty result means the user gave no password, and it
        // is reported as a cancel.
        if (TextUtils.isEmpty(pwd)) {
            throw new UserCancelException("取消输入");
        }

        envelopedData = new EnvelopedData(false);

        List<CertCacheProxyDevice> devices = DeviceManager2.getInstance().getDevices();

        Iterator<CertCacheProxyDevice> iterator = devices.iterator();

        List<CertCacheProxyDevice> list = new ArrayList<>();

        while (iterator.hasNext()) {
            CertCacheProxyDevice device = iterator.next();

            // Devices that are null or hold no key pair names are removed from the list returned
            // by getDevices. Only devices with keys therefore reach prepareDevices and the
            // DeviceDecryptor.
            if (device == null || device.getKeyPairNames() == null || device.getKeyPairNames().isEmpty()) {
                iterator.remove();
                continue;
            }

            device.setVerifyPwdUIObject(new KeyXPwdVerifier(pwd));

            list.add(device);
        }

        DeviceUtils.prepareDevices(devices);

        envelopedData.setDecryptKeyObject(new DeviceDecryptor(devices, pwd));

        envelopedData.setPwd(pwd);

        envelopedData.decryptInit();
    }

    @Override
    public Certificate getCertificate() {
        if (envelopedData == null) return null;
        return envelopedData.getDecryptCertificate();
    }

    public void init(String pwd) throws PkiException {
        initDecrypt(ContextHolder.getInstance().getContext(), pwd);
    }

    @Override
    public byte[] decrypt(String pwd, byte[] input, int offset, int inputLen) throws PkiException {
        // Empty input is rejected before init, so no session is opened and no prompt is shown for
        // it.
        if (input == null || input.length == 0) throw new PkiException("data error");

        init(pwd);

        byte[] decryptUpdate = decryptUpdate(input, offset, inputLen);

        decryptFinal();

        return decryptUpdate;
    }

    public byte[] decryptUpdate(byte[] input, int offset, int inputLen) throws PkiException {
        if (envelopedData == null) throw new PkiException("call decryptInit first");
        // Range check example: with a 12-byte input, offset 4 and inputLen 10 need 14 bytes, so
        // the call is rejected.
        if (input == null || input.length < offset + inputLen) throw new PkiException("data error");
        return envelopedData.decryptUpdate(input, offset, inputLen);
    }

    public void decryptFinal() throws PkiException {
        if (envelopedData == null) throw new PkiException("call decryptInit first");
        envelopedData.decryptFinal();
    }

    public void release() {
        if (envelopedData != null) {
            envelopedData.free();
        }
        envelopedData = null;
    }
}
