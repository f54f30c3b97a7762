package net.belrerix.pki.global;

import net.belrerix.pki.PkiException;

/**
 * 多步生成数字信封
 * 
 */
public interface IEnvelopedDataMultiStepEncrypt {

	/**
	 * 向数字信封中添加一个加密证书
	 * 
	 * @param cert
	 *            加密证书
	 */
	void addCert(X509Certificate cert) throws PkiException;

	/**
	 * 开始生成数字信封
	 * 
	 * @return 数字信封的第一部分
	 */
	byte[] encryptInit();

	/**
	 * 生成数字信封，将待加密的数据存入内部缓存
	 * 
	 * @param data
	 *            待加密数据
	 * @param off
	 *            偏移
	 * @param len
	 *            长度
	 * @return 数字信封的一部分
	 */
	byte[] encryptUpdate(byte[] data, int off, int len);

	/**
	 * 生成数字信封尾部
	 * 
	 * @return 数字信封的最后一部分
	 */
	byte[] encryptFinal();
}
