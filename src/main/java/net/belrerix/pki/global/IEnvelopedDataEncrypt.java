package net.belrerix.pki.global;

import net.belrerix.pki.PkiException;

/**
 * 生成数字信封
 * 
 */
public interface IEnvelopedDataEncrypt {

	/**
	 * 向数字信封中添加一个加密证书
	 * 
	 * @param cert
	 *            加密证书
	 */
	void addCert(X509Certificate cert) throws PkiException;

	/**
	 * 生成数字信封
	 * 
	 * @param data
	 *            明文
	 * @param off
	 *            偏移
	 * @param len
	 *            长度
	 * @return 数字信封
	 */
	byte[] encrypt(byte[] data, int off, int len) throws PkiException;
}
