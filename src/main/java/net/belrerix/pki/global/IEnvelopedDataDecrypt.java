package net.belrerix.pki.global;

import net.belrerix.pki.PkiException;

/**
 * 解密数字信封
 * 
 */
public interface IEnvelopedDataDecrypt {

	/**
	 * 获取数字信封中的加密证书，用于查找加密私钥
	 * 
	 * @return 数字信封中的加密证书
	 */
	X509Certificate getDecryptCert() throws PkiException;

	/**
	 * 解密数字信封，将结果存入内部缓冲区
	 * 
	 * @param data 数字信封
	 * @param off 偏移
	 * @param len 长度
	 * @return 明文
	 */
	byte[] decrypt(byte[] data, int off, int len) throws PkiException;
}
