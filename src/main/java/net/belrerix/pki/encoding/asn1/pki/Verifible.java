package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * 可验证的签名. 可以用于验证签名的类需要实现本接口.
 */
public interface Verifible {
	/**
	 * 进行验证签名操作.
	 * 
	 * @param pubkey
	 *            公钥
	 * @param oid
	 *            签名算法对应的OID.
	 * @param data
	 *            原文.
	 * 
	 * @param sig
	 *            对应的签名.
	 * @throws PkiException
	 */
	public boolean verify(PublicKey pubkey, AlgorithmIdentifier oid, byte[] data,int offset,int length, byte[] sig)
			throws PkiException;
}
