package net.belrerix.pki.encoding.json.jose.impl.jce;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.pki.encoding.json.jose.IJWEKeyWrap;
import net.belrerix.pki.PkiException;

/**
 * JWE密钥封装实现
 * <p>
 * 基于JCE实现JWE(JSON Web Encryption)的密钥封装算法 支持的封装算法:
 * <ul>
 * <li>AES密钥封装
 * <li>PBES2-HS256+A128KW
 * <li>PBES2-HS384+A192KW
 * <li>PBES2-HS512+A256KW
 * <li>ECDH-ES+A128KW
 * <li>ECDH-ES+A192KW
 * <li>ECDH-ES+A256KW
 * </ul>
 */
public class JCEJWEKeyWrap implements IJWEKeyWrap {
	/**
	 * JCE提供者名称
	 */
	private String cipherProvider = null;

	/**
	 * 默认构造函数
	 */
	public JCEJWEKeyWrap() {
	}

	/**
	 * 构造函数
	 * 
	 * @param provider - JCE提供者名称
	 */
	public JCEJWEKeyWrap(String provider) {
		this.cipherProvider = provider;
	}

	/**
	 * 获取JWE算法对应的JCE算法名称
	 * 
	 * @param algo - JWE算法标识符
	 * @return 对应的JCE算法名称
	 * @throws PkiException 算法不支持时抛出异常
	 */
	static String getJCEAlgo(String algo) throws PkiException {
		// Every accepted name uses plain AES key wrap. The PBES2 and ECDH-ES prefixes only
		// describe where the wrapping key comes from, and that key is not derived here.
		if (algo.equals("A128KW") || algo.equals("A192KW") || algo.equals("A256KW")
				|| algo.equals("PBES2-HS256+A128KW") || algo.equals("PBES2-HS384+A192KW")
				|| algo.equals("PBES2-HS512+A256KW") || algo.equals("ECDH-ES+A128KW")
				|| algo.equals("ECDH-ES+A192KW") || algo.equals("ECDH-ES+A256KW")) {
			return "AESWrap";
		} else {
			throw new PkiException("no support KeyUnwrap algo" + algo);
		}
	}

	/**
	 * 执行密钥封装操作
	 * 
	 * @param algo       - JWE算法标识符
	 * @param src        - 加密密钥
	 * @param cekdata    - 待封装的内容加密密钥
	 * @return 封装后的密钥数据
	 * @throws PkiException 封装失败时抛出异常
	 */
	@Override
	public byte[] keywrap(String algo, byte[] src, byte[] cekdata) throws PkiException {
		try {
			String jceAlgo = getJCEAlgo(algo);
			Cipher cipher = null;
			if (cipherProvider != null) {
				cipher = Cipher.getInstance(jceAlgo, cipherProvider);
			} else {
				cipher = Cipher.getInstance(jceAlgo);
			}
			// src is the key-encryption key. Its length selects the AES size and is not compared
			// with the name.
			cipher.init(Cipher.WRAP_MODE, new SecretKeySpec(src, "AES"));
			// The CEK is wrapped as raw bytes. AESWrap needs a length that is a multiple of 8
			// bytes, or wrap throws.
			return cipher.wrap(new SecretKeySpec(cekdata, "AES"));
		} catch (Exception e) {
			// Failures are rethrown with the message only; the cause is not attached.
			throw new PkiException("keywrap fail: " + e.getMessage());
		}
	}
}
