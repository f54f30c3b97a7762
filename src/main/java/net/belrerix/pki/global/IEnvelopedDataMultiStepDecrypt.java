package net.belrerix.pki.global;

import net.belrerix.pki.PkiException;

/**
 * 多步解密数字信封
 * 
 */
public interface IEnvelopedDataMultiStepDecrypt {

	/**
	 * 获取数字信封中的加密证书，用于查找加密私钥
	 * 
	 * @return 数字信封中的加密证书
	 */
	X509Certificate getDecryptCert() throws PkiException;

	/**
	 * 解密数字信封，将结果存入内部缓冲区
	 * 
	 * @param data
	 *            数字信封的一部分
	 * @return 所收到的部分明文
	 */
	byte[] decryptUpdate(byte[] data, int off, int len) throws PkiException;

	/**
	 * 解密完成，释放解密相关资源
	 */
	void decryptFinal();
}
