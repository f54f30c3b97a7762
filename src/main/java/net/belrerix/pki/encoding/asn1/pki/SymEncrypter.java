package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/*该接口用于对称加密/解密*/
public interface SymEncrypter {
	/**
	 * encrypt=true encrypts and false decrypts; only len bytes of data from offset are processed.
	 */
	byte[] cipher(boolean encrypt,byte[] key,/*对称密钥*/AlgorithmIdentifier alg,/*加密算法*/byte[] data,/*待加密或待解密数据*/int offset,/*偏移*/int len/*待加密或待解密数据长度*/) throws PkiException;
}
