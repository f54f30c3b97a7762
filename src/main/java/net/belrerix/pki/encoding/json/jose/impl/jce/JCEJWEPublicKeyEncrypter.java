/*
 * Encrypts data under a recipient public key for JWE. It turns a JOSE key-management name into an
 * ASN.1 AlgorithmIdentifier and passes that identifier, with the key taken from the
 * SubjectPublicKeyInfo, to a wrapped JCEPublicKeyEncrypter. The wrapped encrypter is created once
 * in the constructor and reused for every call, so the provider choice is fixed per instance.
 */
package net.belrerix.pki.encoding.json.jose.impl.jce;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.JCEPublicKeyEncrypter;
import net.belrerix.pki.encoding.asn1.pki.RSAESOAEPParams;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.json.jose.IJWEPublicKeyEncrypter;

/**
 * IJWEPublicKeyEncrypter基于JCE实现
 */
public class JCEJWEPublicKeyEncrypter implements IJWEPublicKeyEncrypter {
	private JCEPublicKeyEncrypter jceJCEPublicKeyEncrypter = null;
	
	/**
	 * 用内建提供者构造对象
	 */
	public JCEJWEPublicKeyEncrypter() {
		jceJCEPublicKeyEncrypter = new JCEPublicKeyEncrypter();
	}
	
	/**
	 * 用特定提供者构造对象
	 * @param providerName		提供者名字
	 * @param providerClassName	提供者类名
	 */
	public JCEJWEPublicKeyEncrypter(String providerName, String providerClassName) {
		jceJCEPublicKeyEncrypter = new JCEPublicKeyEncrypter(providerName, providerClassName);
	}
	
	/**
	 * Names are matched exactly and case-sensitively. The two OAEP names return an identifier with
	 * parameters built from two identical identifiers and an empty byte array, while the other two
	 * return a bare identifier. Any other name throws PkiException.
	 */
	protected static AlgorithmIdentifier getAlgorithmIdentifierAlgo(String algorithmName) throws PkiException
	{
		if(algorithmName.equals("SM2_3"))
		{
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.156.10197.1.301.3");
		}
		if(algorithmName.equals("RSA1_5"))
		{
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.113549.1.1.1");
		}
		if(algorithmName.equals("RSA-OAEP"))
		{
			RSAESOAEPParams params = new RSAESOAEPParams("1.3.14.3.2.26","1.3.14.3.2.26",new byte[]{});
			return new AlgorithmIdentifier("1.2.840.113549.1.1.7",params.getASN1Object());
		}
		if(algorithmName.equals("RSA-OAEP-256"))
		{
			RSAESOAEPParams params = new RSAESOAEPParams("2.16.840.1.101.3.4.2.1","2.16.840.1.101.3.4.2.1",new byte[]{});
			return new AlgorithmIdentifier("1.2.840.113549.1.1.7",params.getASN1Object());
		}
		throw new PkiException("unsupport sign algo " + algorithmName);
	}

	@Override
	public byte[] encrypt(SubjectPublicKeyInfo subjectPublicKeyInfo, String algorithmName, 
			byte[] data, int off, int len) throws PkiException
	{
		// Both the public key and the identifier are computed before encryption starts, so an
		// unsupported name fails without touching the encrypter. Only the range data[off, off+len)
		// is encrypted.
		return jceJCEPublicKeyEncrypter.encrypt(
			subjectPublicKeyInfo.getPublicKey(), 
			getAlgorithmIdentifierAlgo(algorithmName), 
			data, off, len);
	}
}
