/*
 * Performs the ECDH step of JWE key agreement through a native BelrerixKeyAgreement, which this
 * object owns and releases in free. It can be built around an existing key pair or without one.
 * generateTempEccKeyPair asks the same underlying object for a temporary pair on a named curve and
 * returns it as a SubjectPublicKeyInfo.
 */
package net.belrerix.pki.encoding.json.jose.impl.netcajni;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.BelrerixKeyAgreement;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.json.jose.IJWEKeyAgreement;

/**
 * IJWEKeyAgreement基于NetcaJNI API实现
 */
public class BelrerixJWEKeyAgreement implements Freeable, IJWEKeyAgreement {
	BelrerixKeyAgreement keyAgreementImplment;
	
	/**
	 * 构造函数
	 */
	public BelrerixJWEKeyAgreement() {
		keyAgreementImplment = new BelrerixKeyAgreement();
	}
	
	/**
	 * 构造函数
	 * @param keyPair		密钥对
	 * @throws PkiException
	 */
	public BelrerixJWEKeyAgreement(KeyPair keyPair) throws PkiException {
		keyAgreementImplment = new BelrerixKeyAgreement(keyPair);
	}
	
	@Override
	public byte[] ecdhkeyAgreement(SubjectPublicKeyInfo remotePublicKeyInfo) throws PkiException {
		// The same identifier is used whatever the curve, and only the public key inside
		// remotePublicKeyInfo is passed on.
		AlgorithmIdentifier algoId = AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.132.1.11.1");
		return keyAgreementImplment.keyAgreement(algoId, remotePublicKeyInfo.getPublicKey());
	}

	@Override
	public void free() {
		keyAgreementImplment.free();
	}

	@Override
	public SubjectPublicKeyInfo generateTempEccKeyPair(String curveName) throws PkiException
	{
		// curveName is turned into an ECC public-key AlgorithmIdentifier before the native call,
		// and the generated pair is converted to SubjectPublicKeyInfo for the caller.
		AlgorithmIdentifier algoId = AlgorithmIdentifier.CreateECCPublicKeyAlgorithmIdentifier(curveName);
		return keyAgreementImplment.generateTempKeyPair(algoId).toSubjectPublicKeyInfo();
	}
}
