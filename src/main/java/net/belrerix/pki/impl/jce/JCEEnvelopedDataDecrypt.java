/*
 * Decrypts CMS enveloped data with one certificate and private key after enforcing the optional
 * constraints from EnvelopedDataDecryptInfo. decrypt parses the input, checks the ContentInfo
 * wrapping and the content-encryption algorithm, and then hands the envelope to a symmetric
 * decrypter. The parsed envelope is kept so that getDecryptCert can report the recipient
 * certificate used, which makes that call meaningful only after decrypt.
 */
package net.belrerix.pki.impl.jce;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.JCESymEncrypter;
import net.belrerix.pki.encoding.asn1.pki.X509CertificateAndPrivateKey;
import net.belrerix.pki.encoding.asn1.pki.cms.EnvelopedData;
import net.belrerix.pki.global.IEnvelopedDataDecrypt;
import net.belrerix.pki.global.X509Certificate;

public final class JCEEnvelopedDataDecrypt implements IEnvelopedDataDecrypt {

	
	private X509CertificateAndPrivateKey certAndPrivKey;
	private int[] acceptableAlgos;
	private Boolean isContentInfo;

	EnvelopedData env;
	JCEPki pki;
	
	JCEEnvelopedDataDecrypt(JCEPki pki, X509CertificateAndPrivateKey certAndPrivKey, Boolean isContentInfo, int[] acceptableAlgos) {
		this.certAndPrivKey = certAndPrivKey;
		this.acceptableAlgos = acceptableAlgos;
		this.isContentInfo = isContentInfo;
		this.pki = pki;
	}

	/**
	 * Maps seven content-encryption OIDs to the codes that
	 * EnvelopedDataEncryptInfo.getEnvelopedDataEncryptAlgoFromCrypto produces, so they can be
	 * compared with acceptableAlgos. Any other OID gives -1.
	 */
	private int getAlgo(AlgorithmIdentifier alg) {
		String oid = alg.getOid();
		if (oid.equals("2.16.840.1.101.3.4.1.2")) {
			return 2;
		} else if (oid.equals("2.16.840.1.101.3.4.1.22")) {
			return 3;
		} else if (oid.equals("2.16.840.1.101.3.4.1.42")) {
			return 4;
		} else if( oid.equals("1.2.840.113549.3.7") ) {
			return 1;
		} else if( oid.equals("1.3.6.1.4.1.18760.8.1") ) {
			return 5;
		} else if( oid.equals("1.3.6.1.4.1.18760.8.3") ) {
			return 7;
		} else if( oid.equals("1.3.6.1.4.1.18760.8.2") ) {
			return 6;
		}
		return -1;
	}

	private boolean isAcceptableAlgo(int[] acceptableAlgos, int algo) {
		for( int i=0; i<acceptableAlgos.length; i++ ) {
			if( acceptableAlgos[i] == algo ) {
				return true;
			}
		}
		return false;
	}

	@Override
	public byte[] decrypt(byte[] envelopedData, int offset, int len) throws PkiException {
		env = new EnvelopedData(envelopedData, offset, len);
		// A null flag accepts both forms; otherwise the wrapping must match the flag exactly.
		if( isContentInfo != null ) {
			if( env.isContentInfo() ) {
				if( !isContentInfo ) {
					throw new PkiException("envelopeddata break contentinfo constraint");
				}
			} else {
				if( isContentInfo ) {
					throw new PkiException("envelopeddata break contentinfo constraint");
				}
			}
		}
		if( acceptableAlgos != null ) {
			// An empty list allows every algorithm. A non-empty list rejects both unknown OIDs and
			// codes not in it.
			if( acceptableAlgos.length > 0 ) {
				int algo = getAlgo( env.getEncryptedContentInfo().getContentEncryptionAlgorithm() );
				if( algo == -1 ) {
					throw new PkiException("unacceptable enc algo");
				} else {
					if( !isAcceptableAlgo(acceptableAlgos, algo) ) {
						throw new PkiException("unacceptable enc algo");
					}
				}
			}
		}
		env.setSymEncrypter(new JCESymEncrypter());
		env.setCertAndPrivKey(certAndPrivKey);
		return env.decrypt();
	}

	@Override
	public X509Certificate getDecryptCert() throws PkiException {
		// Re-encodes the certificate from the last decrypted envelope as DER and wraps it. Returns
		// null when the envelope reports no certificate.
		net.belrerix.pki.encoding.asn1.pki.X509Certificate cert = env.getDecryptCert();
		if( cert == null ) {
			return null;
		} else {
			return new JCEX509Certificate(pki, cert.derEncode());
		}
	}

}
