/*
 * Decrypts enveloped data by scanning the given devices for a certificate that matches the scheme
 * and ciphertext, verifying the PIN on the first device that matches, and delegating to that
 * device's decrypt key object. The certificate that key used is kept until the next successful key
 * call or free(), and getDecryptCertificate hands out duplicates of it. Failures record a message
 * for getErrorMessage, which falls back to a generic message when nothing was recorded.
 */
package net.belrerix.pki.crypto.android.device;

import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.DecryptKeyProvider;
import net.belrerix.pki.ErrorMessageProvider;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.crypto.android.util.DeviceErrorUtils;
import net.belrerix.pki.crypto.android.util.ErrorMessages;
import net.belrerix.pki.crypto.android.util.ObjectFreeUtils;

/**
 * 应用层解密功能
 * 查找持有与数字信封匹配证书的设备，调用该设备进行解密，
 * 记录实际使用的解密证书信息，供外部获取
 * 
 */
public class DeviceDecryptor implements Freeable, DecryptKeyProvider, ErrorMessageProvider {
	private final List<CertCacheProxyDevice> devices;
	private Certificate decryptCertificate;
	private final String pin;
	private String errorMessage = "";

	public DeviceDecryptor(List<CertCacheProxyDevice> devices, String pin) {
		this.devices = devices;
		this.pin = pin;
	}

	@Override
	public byte[] decrypt(int scheme, byte[] edata, int ks, Object iv, byte[] aad)
			throws PkiException {
		// Starts as an empty list so the finally block has something to release even if the first
		// getCerts call throws.
		List<Certificate> certs = Collections.emptyList();
		try {
			for (CertCacheProxyDevice device : devices) {
				certs = device.getCerts();
				for (Certificate certificate : certs) {
					if (certificate.match(scheme, edata)) {
						// The first matching certificate decides the device; a failed PIN check
						// ends the whole call instead of moving on to other devices.
						if (!device.verifyPwd(1, pin)) {
							errorMessage = ErrorMessages.getMessage(-5);
							throw ErrorMessages.errorFromMessage(errorMessage);
						}
						DecryptKeyProvider keyObj = device.getEnvelopedDataDecryptKeyObject();
						try {
							byte[] result = keyObj.decrypt(scheme, edata, ks, iv, aad);
							// The previously kept certificate is released before being replaced,
							// so only one is held at a time.
							ObjectFreeUtils.free(decryptCertificate);
							decryptCertificate = keyObj.getDecryptCertificate();
							if (result == null) {
								errorMessage = DeviceErrorUtils.getErrorMessage(device.getDeviceIndex());
								throw ErrorMessages.errorFromMessage(errorMessage);
							}
							return result;
						} catch (Exception e) {
							e.printStackTrace();
							errorMessage = DeviceErrorUtils.getErrorMessage(device.getDeviceIndex());
							throw e;
						}
					}
				}
				ObjectFreeUtils.freeAll(certs);
			}
			// No device held a matching certificate: the caller gets null and errorMessage keeps
			// its earlier value.
			return null;
		} finally {
			ObjectFreeUtils.freeAll(certs);
		}
	}

	@Override
	public void free() {
		ObjectFreeUtils.free(decryptCertificate);
		decryptCertificate = null;
	}

	@Override
	public Certificate getDecryptCertificate() throws PkiException {
		return decryptCertificate!=null ? decryptCertificate.dup() : null;
	}

	@Override
	public String getErrorMessage() {
		return TextUtils.isEmpty(errorMessage) ?
				ErrorMessages.getMessage(-38)
				: errorMessage;
	}

}
