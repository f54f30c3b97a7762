/*
 * Wraps a native EnvelopedData decrypt object behind the one-shot and multi-step decrypt
 * interfaces, forwarding each call to it. A caller either calls decrypt once, or calls
 * decryptUpdate repeatedly and then decryptFinal; the first decryptUpdate runs decryptInit itself.
 * The wrapped object is owned here and released by free.
 */
package net.belrerix.pki.impl.netcajni;

import net.belrerix.pki.EnvelopedData;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.global.IEnvelopedDataDecrypt;
import net.belrerix.pki.global.IEnvelopedDataMultiStepDecrypt;
import net.belrerix.pki.global.X509Certificate;

public class BelrerixEnvelopedDataDecrypt implements Freeable, IEnvelopedDataDecrypt,
		IEnvelopedDataMultiStepDecrypt {

	private EnvelopedData env;
	
	/**
	 * Stays true until the first decryptUpdate and is never reset, so one instance calls
	 * decryptInit only once.
	 */
	private boolean firstUpdate = true;
	
	public BelrerixEnvelopedDataDecrypt() throws PkiException {
		env = EnvelopedData.newEnvelopedDataDecryptObject();
		if (env == null) {
			throw new PkiException("EnvelopedData.newEnvelopedDataDecryptObject fail");
		}
	}
	
	public BelrerixEnvelopedDataDecrypt(BelrerixX509Certificate x509Cert) throws PkiException {
		env = EnvelopedData.newEnvelopedDataDecryptObject();
		if (env == null) {
			throw new PkiException("EnvelopedData.newEnvelopedDataDecryptObject fail");
		}
		// If adding the decrypt certificate fails, the new object is freed and env cleared before
		// the exception is rethrown, so the native object is not kept.
		try {
			env.addDecryptCertificate(x509Cert.getCertificateObject());
		} catch (Exception e) {
			env.free();
			env = null;
			throw e;
		}
	}
	
	@Override
	public byte[] decrypt(byte[] input, int offset, int len) throws PkiException {
		return env.decrypt(input, offset, len);
	}

	@Override
	public void decryptFinal() {
		env.decryptFinal();
		// The post-decryption check runs only after decryptFinal has returned.
		env.decryptPostCheck();
	}

	@Override
	public byte[] decryptUpdate(byte[] input, int offset, int len)
			throws PkiException {
		if (firstUpdate) {
			env.decryptInit();
			firstUpdate = false;
		}
		return env.decryptUpdate(input, offset, len);
	}

	@Override
	public void free() {
		env.free();
	}

	@Override
	public X509Certificate getDecryptCert() throws PkiException {
		net.belrerix.pki.Certificate x509Cert = env.getDecryptCertificate();
		try {
			return new BelrerixX509Certificate(x509Cert);
		} finally {
			// The wrapper is built from the native certificate, which is freed in finally whether
			// or not construction succeeds.
			x509Cert.free();
		}
	}
	
	public EnvelopedData getEnvelopedDataObject() {
		return env;
	}
}
