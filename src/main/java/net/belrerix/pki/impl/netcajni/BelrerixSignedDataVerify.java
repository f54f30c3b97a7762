/*
 * Verifies signed data that carries its own content, using a native SignedData verify object.
 * verify checks a whole message at once; the multi-step path calls verifyUpdate repeatedly and
 * then verifyFinal, with verifyInit run by the first verifyUpdate. Both paths finish with
 * verifyPostCheck. Certificates come from a CertStore at construction or from addCert, and the
 * signer certificate and timestamp time at index 0 can be read.
 */
package net.belrerix.pki.impl.netcajni;

import java.util.Date;

import net.belrerix.pki.CertStore;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.SignedData;
import net.belrerix.pki.global.ISignedDataMultiStepVerify;
import net.belrerix.pki.global.ISignedDataVerify;
import net.belrerix.pki.global.X509Certificate;

public class BelrerixSignedDataVerify implements Freeable, ISignedDataMultiStepVerify,
		ISignedDataVerify {

	private SignedData signedData;
	
	/**
	 * Stays true until the first verifyUpdate and is never reset, so one instance runs verifyInit
	 * only once.
	 */
	private boolean firstUpdate = true;
	
	public BelrerixSignedDataVerify() throws PkiException {
		signedData = SignedData.newSignedDataVerifyObject();
		if (signedData == null) {
			throw new PkiException("SignedData.newSignedDataVerifyObject fail");
		}
	}
	
	/**
	 * Each certificate in the store is added and then freed in finally; a PkiException frees the
	 * SignedData before it is rethrown.
	 */
	public BelrerixSignedDataVerify(CertStore certStore) throws PkiException {
		signedData = SignedData.newSignedDataVerifyObject();
		if (signedData == null) {
			throw new PkiException("SignedData.newSignedDataVerifyObject fail");
		}
		try {
			int count = certStore.getCertificateCount();
			for (int i = 0; i < count; i++) {
				Certificate cert = null;
				try {
					cert = certStore.getCertificate(i);
					signedData.addCertificate(cert);
				} finally {
					if (cert != null) {
						cert.free();
					}
				}
			}
		} catch (PkiException e) {
			signedData.free();
			throw e;
		}
	}
	
	@Override
	public void addCert(X509Certificate cert) throws PkiException {
		// Certificates of this implementation are added directly; any other goes through a
		// temporary DER-decoded native certificate that is freed afterwards.
		if (cert instanceof BelrerixX509Certificate) {
			signedData.addCertificate(((BelrerixX509Certificate) cert).getCertificateObject());
		} else {
			net.belrerix.pki.Certificate belreRixCert = null;
			try {
				belreRixCert = new net.belrerix.pki.Certificate(cert.derEncode());
				signedData.addCertificate(belreRixCert);
			} finally {
				if (belreRixCert != null) {
					belreRixCert.free();
				}
			}
		}
	}

	@Override
	public byte[] attachSignatureTimeStamp() {
		return signedData.attachSignatureTimeStamp();
	}
	
	@Override
	public void free() {
		signedData.free();
	}

	@Override
	public X509Certificate getSignCert() throws PkiException {
		// Null when there is no signer certificate at index 0; otherwise it is wrapped and the
		// native certificate freed.
		net.belrerix.pki.Certificate signerBelreRixCert = signedData.getSignCertificate(0);
		if (signerBelreRixCert == null) {
			return null;
		}
		try {
			return new BelrerixX509Certificate(signerBelreRixCert);
		} finally {
			signerBelreRixCert.free();
		}
	}

	@Override
	public Date getSignatureTimeStampTime() throws PkiException {
		if (!signedData.hasTimeStamp(0)) {
			return null;
		}
		return signedData.getTimeStampTime(0);
	}
	
	public SignedData getSignedDataObject() {
		return signedData;
	}
	
	@Override
	public byte[] verify(byte[] input, int offset, int len) {
		// keepTbs is set to true here and to false on the streaming path; the result of verify is
		// returned only after verifyPostCheck has also run.
		signedData.keepTbs(true);
		byte[] result = signedData.verify(input, offset, len);
		signedData.verifyPostCheck();
		return result;
	}

	@Override
	public void verifyFinal() {
		signedData.verifyFinal();
		signedData.verifyPostCheck();
	}

	@Override
	public byte[] verifyUpdate(byte[] input, int offset, int len) {
		// The first chunk switches keepTbs off and starts verification before it is passed on;
		// later chunks go straight to verifyUpdate.
		if (firstUpdate) {
			signedData.keepTbs(false);
			signedData.verifyInit();
			firstUpdate = false;
		}
		return signedData.verifyUpdate(input, offset, len);
	}

}
