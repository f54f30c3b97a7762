package net.belrerix.pki.encoding.json.jose.impl.jce;

import java.lang.reflect.Method;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.pki.encoding.json.jose.CbcHmac;
import net.belrerix.pki.encoding.json.jose.IJWECipher;
import net.belrerix.pki.PkiException;

/**
 * JWE加密器实现
 * <p>
 * 基于JCE实现JWE(JSON Web Encryption)的加密和解密操作 支持的加密算法:
 * <ul>
 * <li>AES-CBC + HMAC
 * <li>AES-GCM
 * <li>SM4-CBC + HMAC
 * </ul>
 */
public class JCEJWECipher implements IJWECipher {
	/**
	 * JCE提供者名称
	 */
	private String cipherProvider = null;

	/**
	 * 构造函数 - 使用默认JCE提供者
	 */
	public JCEJWECipher() {
	}

	/**
	 * 构造函数 - 使用指定JCE提供者
	 * 
	 * @param provider - JCE提供者名称
	 */
	public JCEJWECipher(String provider) {
		this.cipherProvider = provider;
	}

	@SuppressWarnings("deprecation")

	/**
	 * AES-GCM加密/解密实现
	 * 
	 * @param type   - 是否加密
	 * @param provider - 提供者名称
	 * @param key    - 对称密钥
	 * @param iv     - 初始向量
	 * @param aad    - 附加认证数据
	 * @param icvLen - 认证标签长度
	 * @param in     - 输入数据
	 * @param iOffset- 输入数据偏移量
	 * @param iLen   - 输入数据长度
	 * @return 加密/解密后的数据
	 * @throws PkiException 操作失败时抛出异常
	 */
	private byte[] aesGcm(boolean type, String provider, byte[] key, byte[] iv, byte[] aad, int icvLen, byte[] in,
			int iOffset, int iLen) throws PkiException {
		try {
			// Both APIs are reached by reflection, so this class has no direct link to them. If
			// either is absent, the lookup throws and is reported as a GCM PkiException.
			Method updateAAD = Cipher.class.getMethod("updateAAD", byte[].class);
			// icvLen is the tag length in bits; callers pass 128, which gives a 16-byte tag.
			AlgorithmParameterSpec gcmspec = (AlgorithmParameterSpec) Class.forName("javax.crypto.spec.GCMParameterSpec")
					.getConstructor(int.class, byte[].class).newInstance(icvLen, iv);
			;
			Cipher c = null;
			if (provider != null) {
				c = Cipher.getInstance("AES/GCM/NoPadding", provider);
			} else {
				c = Cipher.getInstance("AES/GCM/NoPadding");
			}
			if (type) {
				c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), gcmspec);
			} else {
				c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), gcmspec);
			}
			// AAD has to be supplied after init and before doFinal. A null value skips it, and the
			// GCMKW names always force null.
			if (aad != null) {
				updateAAD.invoke(c, aad);
			}

			// When encrypting, the output is ciphertext followed by the tag. When decrypting, the
			// input must have the same layout, and a tag mismatch throws.
			return c.doFinal(in, iOffset, iLen);
		} catch (Exception e) {
			// Every failure, a failed tag check included, becomes a PkiException that carries only
			// the message.
			throw new PkiException("GCM cipher: " + e.getMessage());
		}
	}

	/**
	 * 检查GCM模式密钥长度是否符合要求
	 * 
	 * @param algo - JWE算法标识符
	 * @param key  - 加密密钥
	 * @throws PkiException 密钥长度不符合要求时抛出异常
	 */
	private void checkGcmKeyLength(String algo, byte[] key) throws PkiException {
		// The key length must match the AES size in the name: 16, 24 or 32 bytes. The KW variants
		// use the same sizes.
		if (key == null)
			throw new PkiException("no key");
		if (algo.equals("A128GCM") || algo.equals("A128GCMKW")) {
			if (key.length != 16)
				throw new PkiException("bad key length");
		} else if (algo.equals("A192GCM") || algo.equals("A192GCMKW")) {
			if (key.length != 24)
				throw new PkiException("bad key length");
		} else if (algo.equals("A256GCM") || algo.equals("A256GCMKW")) {
			if (key.length != 32)
				throw new PkiException("bad key length");
		} else {
			throw new PkiException("bad algo");
		}
	}

	/**
	 * 创建CBC-HMAC加密器实例
	 * 
	 * @return CBC-HMAC加密器
	 */
	private CbcHmac newCBCHMAC() {
		if (cipherProvider != null) {
			return new CbcHmac(new JCECBCCipher(cipherProvider), new JCEMac(cipherProvider));
		} else {
			return new CbcHmac(new JCECBCCipher(), new JCEMac());
		}
	}

	/**
	 * 解密数据
	 * <p>
	 * 支持的算法:
	 * <ul>
	 * <li>A128CBC-HS256
	 * <li>A192CBC-HS384
	 * <li>A256CBC-HS512
	 * <li>SM4CBC-HSM3
	 * <li>A128GCM
	 * <li>A192GCM
	 * <li>A256GCM
	 * </ul>
	 * 
	 * @param algo         - JWE算法标识符
	 * @param key          - 解密密钥
	 * @param iv           - 初始向量
	 * @param aad          - 附加认证数据
	 * @param ciphertext   - 密文数据
	 * @param ciphertextOffset - 密文起始位置
	 * @param ciphertextLength - 密文长度
	 * @param tag          - 认证标签
	 * @return 解密后的明文数据
	 * @throws PkiException 解密失败时抛出异常
	 */
	@Override
	public byte[] decrypt(String algo, byte[] key, byte[] iv, byte[] aad, byte[] ciphertext, int ciphertextOffset,
			int ciphertextLength, byte[] tag) throws PkiException {
		if (algo.equals("A128CBC-HS256") || algo.equals("A192CBC-HS384") || algo.equals("A256CBC-HS512")
				|| algo.equals("SM4CBC-HSM3")) {
			// CBC-HMAC names go to a fresh CbcHmac built with this instance's provider.
			return newCBCHMAC().decrypt(algo, key, iv, aad, ciphertext, ciphertextOffset, ciphertextLength, tag);
		} else if (algo.equals("A128GCM") || algo.equals("A192GCM") || algo.equals("A256GCM")
				|| algo.equals("A128GCMKW") || algo.equals("A192GCMKW") || algo.equals("A256GCMKW")) {
			checkGcmKeyLength(algo, key);
			if (iv == null)
				throw new PkiException("no iv");
			// Only a 12-byte IV and a 16-byte tag are accepted here, matching the 128-bit tag
			// length passed to aesGcm.
			if (iv.length != 12)
				throw new PkiException("bad iv length");
			if (tag == null)
				throw new PkiException("no tag");
			if (tag.length != 16)
				throw new PkiException("bad tag length");

			// The GCMKW variants run without AAD, whatever the caller passes.
			if (algo.equals("A128GCMKW") || algo.equals("A192GCMKW") || algo.equals("A256GCMKW")) {
				aad = null;
			}

			// The JCE expects the tag appended to the ciphertext, so both are copied into one
			// buffer. For example, 30 ciphertext bytes plus 16 tag bytes give 46 bytes.
			byte[] tmp = new byte[tag.length + ciphertextLength];
			System.arraycopy(ciphertext, ciphertextOffset, tmp, 0, ciphertextLength);
			System.arraycopy(tag, 0, tmp, ciphertextLength, tag.length);

			return aesGcm(false, cipherProvider, key, iv, aad, 128, tmp, 0, tmp.length);
		} else {
			throw new PkiException("unsupport algo");
		}
	}

	/**
	 * 加密数据
	 * <p>
	 * 支持的算法:
	 * <ul>
	 * <li>A128CBC-HS256
	 * <li>A192CBC-HS384
	 * <li>A256CBC-HS512
	 * <li>SM4CBC-HSM3
	 * <li>A128GCM
	 * <li>A192GCM
	 * <li>A256GCM
	 * </ul>
	 * 
	 * @param algo           - JWE算法标识符
	 * @param key            - 加密密钥
	 * @param iv             - 初始向量
	 * @param aad            - 附加认证数据
	 * @param plainText      - 明文数据
	 * @param plainTextOffset - 明文起始位置
	 * @param plainTextLength - 明文长度
	 * @return 加密后的密文数据
	 * @throws PkiException 加密失败时抛出异常
	 */
	@Override
	public byte[] encrypt(String algo, byte[] key, byte[] iv, byte[] aad, byte[] plainText, int plainTextOffset,
			int plainTextLength) throws PkiException {
		if (algo.equals("A128CBC-HS256") || algo.equals("A192CBC-HS384") || algo.equals("A256CBC-HS512")
				|| algo.equals("SM4CBC-HSM3")) {
			CbcHmac cbcHmac = newCBCHMAC();
			byte[] out = cbcHmac.encrypt(algo, key, iv, aad, plainText, plainTextOffset, plainTextLength);
			// The tag is kept on this instance for getTag, so getTag must be called on the same
			// object before the next encrypt.
			tag = cbcHmac.getTag();
			return out;
		} else if (algo.equals("A128GCM") || algo.equals("A192GCM") || algo.equals("A256GCM")
				|| algo.equals("A128GCMKW") || algo.equals("A192GCMKW") || algo.equals("A256GCMKW")) {
			checkGcmKeyLength(algo, key);
			if (iv == null)
				throw new PkiException("no iv");
			if (iv.length != 12)
				throw new PkiException("bad iv length");

			if (algo.equals("A128GCMKW") || algo.equals("A192GCMKW") || algo.equals("A256GCMKW")) {
				aad = null;
			}

			byte[] tmp = aesGcm(true, cipherProvider, key, iv, aad, 128, plainText, plainTextOffset, plainTextLength);
			// The JCE result ends with the 16-byte tag. For example, 20 plaintext bytes give 36
			// bytes, split into 20 ciphertext bytes and 16 tag bytes.
			if (tmp.length < 16)
				throw new PkiException("encrypt fail,tag too short");
			byte[] out = new byte[tmp.length - 16];
			System.arraycopy(tmp, 0, out, 0, out.length);

			tag = new byte[16];
			System.arraycopy(tmp, out.length, tag, 0, tag.length);
			return out;
		} else {
			throw new PkiException("unsupport algo");
		}
	}

	/**
	 * JWE加密认证标签
	 */
	private byte[] tag;

	/**
	 * 获取加密认证标签
	 * 
	 * @return 认证标签
	 */
	@Override
	public byte[] getTag() {
		// Returns the tag of the latest successful encrypt, or null if none has run. decrypt never
		// changes it.
		return tag;
	}
}
