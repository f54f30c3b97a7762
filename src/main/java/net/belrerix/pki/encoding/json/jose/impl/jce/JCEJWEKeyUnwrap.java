package net.belrerix.pki.encoding.json.jose.impl.jce;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.pki.encoding.json.jose.IJWEKeyUnwarp;
import net.belrerix.pki.PkiException;

/**
 * JWE密钥解封实现
 * <p>
 * 基于JCE实现JWE(JSON Web Encryption)的密钥解封算法 支持的解封算法:
 * <ul>
 * <li>AES密钥解封
 * <li>PBES2-HS256+A128KW
 * <li>PBES2-HS384+A192KW
 * <li>PBES2-HS512+A256KW
 * <li>ECDH-ES+A128KW
 * <li>ECDH-ES+A192KW
 * <li>ECDH-ES+A256KW
 * </ul>
 */
public class JCEJWEKeyUnwrap implements IJWEKeyUnwarp {
	/**
	 * JCE提供者名称
	 */
	private String cipherProvider = null;

	/**
	 * 默认构造函数
	 */
	public JCEJWEKeyUnwrap() {
	}

	/**
	 * 构造函数
	 * 
	 * @param provider - JCE提供者名称
	 */
	public JCEJWEKeyUnwrap(String provider) {
		this.cipherProvider = provider;
	}

	/**
	 * 执行密钥解封操作
	 * 
	 * @param algo        - JWE算法标识符
	 * @param key         - 解封密钥
	 * @param encryptdata - 加密后的密钥数据
	 * @return 解封后的原始密钥
	 * @throws PkiException 解封失败时抛出异常
	 */
	@Override
	public byte[] keyunwrap(String algo, byte[] key, byte[] encryptdata) throws PkiException {
		try {
			// This reuses the wrap-side mapping, so wrap and unwrap accept the same JOSE names,
			// all mapped to AESWrap.
			String jceAlgo = JCEJWEKeyWrap.getJCEAlgo(algo);
			Cipher cipher = null;
			if (cipherProvider != null) {
				cipher = Cipher.getInstance(jceAlgo, cipherProvider);
			} else {
				cipher = Cipher.getInstance(jceAlgo);
			}
			// The length of the key-encryption key selects AES-128, 192 or 256. It is not checked
			// against the size in the JOSE name.
			cipher.init(Cipher.UNWRAP_MODE, new SecretKeySpec(key, "AES"));
			// If the wrapped data fails its integrity check, an exception is thrown here and
			// reported as keyunwrap fail.
			Key unwrapkey = cipher.unwrap(encryptdata, "AES", Cipher.SECRET_KEY);
			return unwrapkey.getEncoded();
		} catch (Exception e) {
			throw new PkiException("keyunwrap fail: " + e.getMessage(), e);
		}
	}
}
