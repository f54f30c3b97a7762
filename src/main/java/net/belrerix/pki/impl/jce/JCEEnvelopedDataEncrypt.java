/*
 * Builds CMS enveloped data for one or more recipient certificates. The constructor configures the
 * builder once with the algorithm code and the JCE encrypters. Recipients are added with addCert
 * before encrypt, which encrypts the data and encodes it with or without a ContentInfo wrapper.
 */
package net.belrerix.pki.impl.jce;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.JCEPublicKeyEncrypter;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.JCESymEncrypter;
import net.belrerix.pki.encoding.asn1.pki.cms.EnvelopedData;
import net.belrerix.pki.encoding.asn1.pki.cms.EnvelopedDataBuilder;
import net.belrerix.pki.global.IEnvelopedDataEncrypt;
import net.belrerix.pki.global.X509Certificate;

public final class JCEEnvelopedDataEncrypt implements IEnvelopedDataEncrypt {

	private boolean isContentInfo;
	private int certIdType;
	private EnvelopedDataBuilder builder;
	private boolean isQ7;
	
	JCEEnvelopedDataEncrypt(boolean isContentInfo, int certIdType, int encAlgo, boolean isQ7) throws PkiException {
		this.isContentInfo = isContentInfo;
		this.certIdType = certIdType;
		this.isQ7 = isQ7;
		builder = new EnvelopedDataBuilder();
		builder.setEncryptAlgorithm(encAlgo);
		builder.setPublicKeyEncrypter(new JCEPublicKeyEncrypter());
		builder.setSecureRandomGenerator(JCESecureRandomGenerator.getInstance());
		builder.setSymEncrypter(new JCESymEncrypter());
	}

	@Override
	public void addCert(X509Certificate cert) throws PkiException {
		net.belrerix.pki.encoding.asn1.pki.X509Certificate ascert = new net.belrerix.pki.encoding.asn1.pki.X509Certificate( cert.derEncode() );
		builder.addCert( ascert, certIdType);
		// The Q7 option survives only if every added certificate is SM2; one non-SM2 recipient
		// clears it for good.
		if( isQ7 ) {
			if( !ascert.isSM2() ) {
				isQ7 = false;
			}
		}
	}

	@Override
	public byte[] encrypt(byte[] plainData, int offset, int len) throws PkiException {
		// Only a true flag is passed on, so otherwise the builder keeps its own default.
		if( isQ7 ) {
			builder.setSM2Q7(isQ7);
		}
		EnvelopedData env = builder.encypt(plainData, offset, len);
		return env.encode(isContentInfo);
	}

}
