/*
 * Pairs a certificate with the private-key operations available for it: signing, decryption and
 * key agreement. The constructor requires the certificate and at least one of the three, and the
 * getters return the stored references, any of which may be null.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * 证书和对应的私钥信息，辅助类.
 * <p>
 *   signer、decrypter、keyAgreementObj 不能全部为null<br>
 * </p>
 */
public final class X509CertificateAndPrivateKey {
	private X509Certificate cert;
	private Signable signer;
	private PrivateKeyDecrypter decrypter;
	private IKeyAgreement keyAgreementObj;

	public X509CertificateAndPrivateKey(final X509Certificate cert,final Signable signer,final PrivateKeyDecrypter decrypter) throws PkiException {
		// The shorter form leaves key agreement null, so signer or decrypter must then be
		// non-null.
		this(cert,signer,decrypter,null);
	}

	public X509CertificateAndPrivateKey(final X509Certificate cert,final Signable signer,final PrivateKeyDecrypter decrypter,final IKeyAgreement keyAgreementObj) throws PkiException {
		if (cert == null) {
			throw new PkiException("cert is null");
		}

		if ((signer == null) && (decrypter == null) && (keyAgreementObj == null)) {
			throw new PkiException("signer, decrypter and keyAgreementObj are all null");
		}

		this.cert = cert;
		this.signer = signer;
		this.decrypter = decrypter;
		this.keyAgreementObj = keyAgreementObj;
	}

	public X509Certificate getCert() {
		return this.cert;
	}

	public IKeyAgreement getKeyAgreementObject() {
		return this.keyAgreementObj;
	}

	public PrivateKeyDecrypter getPrivateKeyDecrypter() {
		return this.decrypter;
	}

	public Signable getSigner() {
		return this.signer;
	}
}
