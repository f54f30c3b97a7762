package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * Only data[off, off+length) is authenticated, using key.
 */
public interface IMac
{
	/**
	 * 执行消息认证码运算
	 * @param pai 算法标识
	 * @param key 密钥
	 * @param data 被认证的数据
	 * @param off 起始位置
	 * @param length data字节数
	 * @return 认证码结果
	 */
	public byte[] mac(AlgorithmIdentifier pai, byte[] key, byte[] data, int off, int length) throws PkiException;
}
