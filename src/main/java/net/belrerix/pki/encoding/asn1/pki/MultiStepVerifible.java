package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * 验证计算器接口，该接口提供外部多步数字签名验证方法
 */
public interface MultiStepVerifible {
	/**
	 * 初始化验证计算器
	 * @param pubKey 待验证签名的签名者的公钥
	 * @param algo 算法类型
	 * @throws PkiException 公钥非法
	 */
	void init(PublicKey pubKey,
			AlgorithmIdentifier algo)throws PkiException;	
	/**
	 * 传递待验证的签名所签名数据
	 * @param b 待验证数据缓存
	 * @param offset 待验证数据缓存起始偏移量
	 * @param len 待验证数据缓存内需要验证的数据长度
	 * @throws PkiException 验证失败
	 */
	void update(byte[] b, int offset, int len)
			throws PkiException;
	/**
	 * 验证数字签名
	 * @param signature 签名数据
	 * @return 数字签名是否合法
	 * @throws PkiException 验证失败
	 */
	boolean verify(byte[]signature)throws PkiException;
}
