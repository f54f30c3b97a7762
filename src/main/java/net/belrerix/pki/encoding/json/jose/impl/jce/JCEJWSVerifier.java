/*
 * Verifies JWS signatures through a JCEVerifier and holds the table that maps JOSE signature names
 * to AlgorithmIdentifier values, which JCEJWSSigner also calls. Elliptic-curve signatures arrive
 * in the compact non-ASN.1 JWS form, so verifySignature re-encodes them as DER before handing the
 * data, key and identifier to the verifier. RSA and PSS signatures pass through unchanged.
 */
package net.belrerix.pki.encoding.json.jose.impl.jce;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.ECDSASigValue;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;
import net.belrerix.pki.encoding.asn1.pki.RSASSAPSSParams;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.json.jose.IJWSVerify;

/**
 * IJWSVerify基于JCE实现
 */
public class JCEJWSVerifier implements IJWSVerify {
	private JCEVerifier jceVerifier = null;
	
	/**
	 * 用内建提供者构造对象
	 */
	public JCEJWSVerifier() {
		jceVerifier = new JCEVerifier();
	}
	
	/**
	 * 用特定提供者构造对象
	 * @param providerName		提供者名字
	 * @param providerClassName	提供者类名
	 */
	public JCEJWSVerifier(String providerName, String providerClassName) {
		jceVerifier = new JCEVerifier(providerName, providerClassName);
	}
	
	/**
	 * This method is package-private so that JCEJWSSigner can share it. RS, ES and SM2_1 names map
	 * to a bare identifier. PS names attach parameters built from one identifier given twice plus
	 * a salt length of 32, 48 or 64 that grows with the number in the name. Unknown names throw
	 * PkiException.
	 */
	static AlgorithmIdentifier getAlgorithmIdentifierAlgo(String algorithmName) throws PkiException
	{
		if(algorithmName.equals("RS256"))
		{
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.113549.1.1.11");
		}
		if(algorithmName.equals("RS384"))
		{
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.113549.1.1.12");
		}
		if(algorithmName.equals("RS512"))
		{
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.113549.1.1.13");
		}
		if(algorithmName.equals("ES256"))
		{
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.10045.4.3.2");
		}
		if(algorithmName.equals("ES384"))
		{
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.10045.4.3.3");
		}
		if(algorithmName.equals("ES512"))
		{
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.10045.4.3.4");
		}
		if(algorithmName.equals("SM2_1"))
		{
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.156.10197.1.501");
		}
		if(algorithmName.equals("PS256"))
		{
			RSASSAPSSParams params = new RSASSAPSSParams("2.16.840.1.101.3.4.2.1","2.16.840.1.101.3.4.2.1",32);
			return new AlgorithmIdentifier("1.2.840.113549.1.1.10",params.getASN1Object());
		}
		if(algorithmName.equals("PS384"))
		{
			RSASSAPSSParams params = new RSASSAPSSParams("2.16.840.1.101.3.4.2.2","2.16.840.1.101.3.4.2.2",48);
			return new AlgorithmIdentifier("1.2.840.113549.1.1.10",params.getASN1Object());
		}
		if(algorithmName.equals("PS512"))
		{
			RSASSAPSSParams params = new RSASSAPSSParams("2.16.840.1.101.3.4.2.3","2.16.840.1.101.3.4.2.3",64);
			return new AlgorithmIdentifier("1.2.840.113549.1.1.10",params.getASN1Object());
		}
		throw new PkiException("unsupport sign algo " + algorithmName);
	}
	
	/**
	 * 增加一个签名算法别名，重复调用可以增加多个。
	 * @param alias		算法别名
	 * @param algoName	原算法名称
	 */
	public void addSignatureAlgorithmAlias(String alias, String algoName) {
		jceVerifier.addSignatureAlgorithmAlias(alias, algoName);
	}

	@Override
	public boolean verifySignature(
		SubjectPublicKeyInfo subjectPublicKeyInfo, 
		String algoName, 
		byte[] data, 
		byte[] signature) throws PkiException
	{
		// This list must match the names that sign in JCEJWSSigner converts; otherwise a signature
		// would be decoded in the wrong form.
		boolean eccSign = algoName.equals("ES256") || algoName.equals("ES384") || algoName.equals("ES512") || algoName.equals("SM2_1");
		byte[] sign = signature;
		if(eccSign) {
			// decodeNonASN1 splits the concatenated bytes into r and s, and the value is then
			// re-encoded as the DER structure the JCE verifier expects.
			ECDSASigValue ecdsaSigValue = ECDSASigValue.decodeNonASN1(sign);
			sign = ecdsaSigValue.getASN1Object().encode();
		}
		// The whole data array is verified, so a null data throws NullPointerException here. An
		// unsupported non-EC name throws PkiException from the identifier lookup.
		return jceVerifier.verify(
				subjectPublicKeyInfo.getPublicKey(), 
				getAlgorithmIdentifierAlgo(algoName), 
				data, 0, data.length, sign);
	}
}
