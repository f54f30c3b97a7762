package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * The same param should be used for generateTempKeyPair and keyAgreement. The returned shareKey is
 * the input to IKDF.kdf.
 */
public interface IKeyAgreement
{
	/**
	 * 产生密钥协商过程中的临时密钥对
	 * @param param 密钥协商算法标识
	 * @return 临时公钥
	 * @throws PkiException
	 */
	public PublicKey generateTempKeyPair(AlgorithmIdentifier param) throws PkiException;
	
	/**
	 * 进行密钥协商运算
	 * @param param 密钥协商算法标识
	 * @param otherPublicKey 对方的公钥
	 * @return 返回的结果为shareKey
	 * @throws PkiException
	 */
	public byte[] keyAgreement(AlgorithmIdentifier param, PublicKey otherPublicKey) throws PkiException;
}
