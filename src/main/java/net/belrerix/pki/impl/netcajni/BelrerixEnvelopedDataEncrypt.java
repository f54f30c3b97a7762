/*
 * Adapts a native EnvelopedData encrypt object to the one-shot and multi-step encrypt interfaces.
 * Recipients are added with addCert, and data is then encrypted either with one encrypt call or
 * with encryptInit, encryptUpdate and encryptFinal, each returning the bytes produced by that
 * step.
 */
package net.belrerix.pki.impl.netcajni;

import net.belrerix.pki.EnvelopedData;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.global.IEnvelopedDataEncrypt;
import net.belrerix.pki.global.IEnvelopedDataMultiStepEncrypt;
import net.belrerix.pki.global.X509Certificate;

public class BelrerixEnvelopedDataEncrypt implements Freeable, IEnvelopedDataEncrypt, IEnvelopedDataMultiStepEncrypt {

	private EnvelopedData env;
	
	/**
	 * Read once from the global EnvelopedData setting at construction and passed with every
	 * addCert, so later changes to that setting do not affect this instance.
	 */
	private boolean useKeyId;
	
	public BelrerixEnvelopedDataEncrypt() throws PkiException {
		useKeyId = EnvelopedData.isUseSubjectKeyIdentifier();
		env = EnvelopedData.newEnvelopedDataEncryptObject();
		if (env == null) {
			throw new PkiException("EnvelopedData.newEnvelopedDataEncryptObject fail");
		}
	}
	
	@Override
	public void addCert(X509Certificate cert) throws PkiException {
		if (cert instanceof BelrerixX509Certificate) {
			env.addCertificate(((BelrerixX509Certificate) cert).getCertificateObject(), useKeyId);
		} else {
			// A certificate from another implementation is rebuilt from its DER encoding into a
			// temporary native certificate, which is freed once it has been added.
			net.belrerix.pki.Certificate belreRixCert = new net.belrerix.pki.Certificate(cert.derEncode());
			try {
				env.addCertificate(belreRixCert, useKeyId);
			} finally {
				belreRixCert.free();
			}
		}
	}

	@Override
	public byte[] encrypt(byte[] input, int offset, int len) {
		return env.encrypt(input, offset, len);
	}

	@Override
	public byte[] encryptFinal() {
		return env.encryptFinal();
	}

	@Override
	public byte[] encryptInit() {
		return env.encryptInit();
	}

	@Override
	public byte[] encryptUpdate(byte[] input, int offset, int len) {
		return env.encryptUpdate(input, offset, len);
	}

	@Override
	public void free() {
		env.free();
	}

	public EnvelopedData getEnvelopedDataObject() {
		return env;
	}
}
