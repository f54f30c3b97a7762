/*
 * Verifies a detached signature against separately supplied content by forwarding to a native
 * SignedData verify object. Callers pass the signature to detachedVerifyInit, stream the content
 * through detachedVerifyUpdate and finish with detachedVerifyFinal, which also runs the
 * post-verification check. Extra certificates come from a CertStore at construction or from
 * addCert, and the signer certificate and timestamp time at index 0 can be read.
 */
package net.belrerix.pki.impl.netcajni;

import java.util.Date;

import net.belrerix.pki.CertStore;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.SignedData;
import net.belrerix.pki.global.ISignedDataDetachedVerify;
import net.belrerix.pki.global.X509Certificate;

public class BelrerixSignedDataDetachedVerify implements Freeable, ISignedDataDetachedVerify {

	private SignedData signedData;
	
	public BelrerixSignedDataDetachedVerify() throws PkiException {
		signedData = SignedData.newSignedDataVerifyObject();
		if (signedData == null) {
			throw new PkiException("SignedData.newSignedDataVerifyObject fail");
		}
	}
	
	/**
	 * Copies every certificate in the store into the SignedData, freeing each fetched certificate
	 * right after it is added, even when adding fails.
	 */
	public BelrerixSignedDataDetachedVerify(CertStore certStore) throws PkiException {
		signedData = SignedData.newSignedDataVerifyObject();
		if (signedData == null) {
			throw new PkiException("SignedData.newSignedDataVerifyObject fail");
		}
		try {
			int count = certStore.getCertificateCount();
			for (int i = 0; i < count; i++) {
				// Starts as null so the finally block skips freeing when getCertificate itself
				// throws.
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
			// A PkiException while copying frees the SignedData before it is rethrown.
			signedData.free();
			throw e;
		}
	}
	
	@Override
	public void addCert(X509Certificate cert) throws PkiException {
		// Certificates of this implementation are added directly; any other is decoded from DER
		// into a temporary native certificate that is freed in finally.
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
	public void detachedVerifyFinal() {
		signedData.detachedVerifyFinal();
		// The post-check runs only after detachedVerifyFinal has returned.
		signedData.verifyPostCheck();
	}

	@Override
	public void detachedVerifyInit(byte[] signature, int signatureOffset,
			int signatureLen) {
		signedData.detachedVerifyInit(signature, signatureOffset, signatureLen);
	}

	@Override
	public void detachedVerifyUpdate(byte[] input, int offset, int len) {
		signedData.detachedVerifyUpdate(input, offset, len);
	}

	@Override
	public void free() {
		signedData.free();
	}

	@Override
	public X509Certificate getSignCert() throws PkiException {
		// Returns null when there is no signer certificate at index 0; otherwise a wrapper is
		// built from it and the native certificate is freed.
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
}
