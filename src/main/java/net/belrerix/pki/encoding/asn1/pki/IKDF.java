package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * The output is exactly totalLength bytes, derived from the key agreement's shareKey.
 */
public interface IKDF
{
	/**
	 * 使用KeyAgreement中生成的shareKey进行KDF运算，产生密钥数据
	 * @param pai 算法标识
	 * @param shareKey 由KeyAgreement运算产生的密钥
	 * @param otherInfo 其他信息
	 * @param totalLength 需要产生的密钥总数
	 * @return 返回完整密钥数据
	 */
	public byte[] kdf(AlgorithmIdentifier pai, byte[] shareKey, byte[] otherInfo, int totalLength) throws PkiException;
}
