package net.belrerix.pki.encoding.json.jose.impl.jce;

import java.security.PrivateKey;

import net.belrerix.pki.algorithm.ecc.ECCKeyPair;
import net.belrerix.pki.encoding.asn1.pki.JCEPrivateKeyDecrypter;
import net.belrerix.pki.encoding.asn1.pki.PrivateKeyInfo;
import net.belrerix.pki.encoding.json.jose.IJWEPrivateKeyDecrypter;
import net.belrerix.pki.PkiException;

/**
 * JWE私钥解密器实现
 * <p>
 * 基于JCE实现JWE(JSON Web Encryption)的私钥解密 支持的密钥类型:
 * <ul>
 * <li>ECC密钥对
 * <li>JCE私钥
 * <li>PKCS#8格式私钥信息
 * </ul>
 */
public class JCEJWEPrivateKeyDecrypter implements IJWEPrivateKeyDecrypter {
	/**
	 * JCE私钥解密器
	 */
	private JCEPrivateKeyDecrypter jcePrivateKeyDecrypter;

	/**
	 * 使用JCE私钥创建解密器实例
	 * 
	 * @param key - JCE私钥
	 */
	public JCEJWEPrivateKeyDecrypter(PrivateKey key) {
		// All three constructors delegate to JCEPrivateKeyDecrypter; this class only translates
		// JOSE algorithm names.
		jcePrivateKeyDecrypter = new JCEPrivateKeyDecrypter(key);
	}

	/**
	 * 使用ECC密钥对创建解密器实例
	 * 
	 * @param keyPair - ECC密钥对
	 */
	public JCEJWEPrivateKeyDecrypter(ECCKeyPair keyPair) {
		jcePrivateKeyDecrypter = new JCEPrivateKeyDecrypter(keyPair);
	}

	/**
	 * 使用PKCS#8格式私钥信息创建解密器实例
	 * 
	 * @param info - 私钥信息
	 * @throws PkiException 转换失败时抛出异常
	 */
	public JCEJWEPrivateKeyDecrypter(PrivateKeyInfo info) throws PkiException {
		jcePrivateKeyDecrypter = new JCEPrivateKeyDecrypter(info);
	}

	/**
	 * 使用私钥解密数据
	 * 
	 * @param algo        - JWE算法标识符
	 * @param encryptData - 加密数据
	 * @param of          - 数据开始位置
	 * @param le          - 数据长度
	 * @return 解密后的数据
	 * @throws PkiException 解密失败时抛出异常
	 */
	@Override
	public byte[] decrypt(String algo, byte[] encryptData, int of, int le) throws PkiException {
		// Names are resolved through the same mapping that JCEJWEPublicKeyEncrypter uses, so
		// encryption and decryption agree on which identifier each JOSE name means.
		return jcePrivateKeyDecrypter.decrypt(JCEJWEPublicKeyEncrypter.getAlgorithmIdentifierAlgo(algo), encryptData,
				of, le);
	}

}
