package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * 数字签名接口，该接口提供外部多步数字签名方法
 */
public interface MultiStepSignable {
	/**
	 * 初始化签名算法
	 * @param algo 算法类型
	 * @throws PkiException 初始化失败
	 */
	void init(AlgorithmIdentifier algo)throws PkiException;

	/**
	 * 传递待签名数据
	 * @param b 待签名数据缓存
	 * @param offset 待签名数据缓存起始偏移量
	 * @param len 待签名数据缓存内需要签名的数据长度
	 * @throws PkiException 签名失败
	 */
	void update(byte[] b, int offset, int len)
			throws PkiException;
	/**
	 * 结束签名操作
	 * @return 签名数据
	 * @throws PkiException 签名失败
	 */
	byte[] sign()throws PkiException;	
}
