package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * 公钥加密
 */
public interface PublicKeyEncrypter {

	/**
	 * @param key 公钥
	 * @param algo 公钥加密算法
	 * @return 密文
	 */
	byte[] encrypt(PublicKey key, AlgorithmIdentifier algo, byte[] src, int off, int len) throws PkiException;
}
