package net.belrerix.pki.encoding.json.jose.impl.jce;

import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.JCESymEncrypter;
import net.belrerix.pki.encoding.json.jose.ICbcCipher;
import net.belrerix.pki.PkiException;

/**
 * CBC加密器实现
 * <p>
 * 基于JCE实现对称加密算法的CBC分组模式加密
 */
public class JCECBCCipher implements ICbcCipher {
	/**
	 * JCE对称加密器
	 */
	private JCESymEncrypter encrypter;

	/**
	 * 构造函数 - 使用默认JCE提供者
	 */
	public JCECBCCipher() {
		encrypter = new JCESymEncrypter();
	}

	/**
	 * 构造函数 - 使用指定JCE提供者
	 * 
	 * @param provider - JCE提供者名称
	 */
	public JCECBCCipher(String provider) {
		encrypter = new JCESymEncrypter(provider);
	}

	/**
	 * 创建算法标识
	 * 根据JOSE算法类型和初始向量创建对应的AlgorithmIdentifier
	 * 
	 * @param algo - JOSE算法标识符
	 * @param iv   - 初始向量
	 * @return 算法标识对象
	 * @throws PkiException 算法不支持时抛出异常
	 */
	private AlgorithmIdentifier createAlgo(String algo, byte[] iv) throws PkiException {
		AlgorithmIdentifier ai = null;
		// The IV travels as the OCTET STRING parameter of the AlgorithmIdentifier, so each branch
		// pairs a CBC cipher OID with the caller's IV. The HMAC half of the JOSE name is not used
		// here.
		if (algo.equals("A128CBC-HS256")) {
			ai = new AlgorithmIdentifier("2.16.840.1.101.3.4.1.2", new OctetString(iv)); // AES-128-CBC
		} else if (algo.equals("A192CBC-HS384")) {
			ai = new AlgorithmIdentifier("2.16.840.1.101.3.4.1.22", new OctetString(iv)); // AES-192-CBC
		} else if (algo.equals("A256CBC-HS512")) {
			ai = new AlgorithmIdentifier("2.16.840.1.101.3.4.1.42", new OctetString(iv)); // AES-256-CBC
		} else if (algo.equals("SM4CBC-HSM3")) {
			ai = new AlgorithmIdentifier("1.3.6.1.4.1.18760.8.3", new OctetString(iv)); // SM4-CBC
		} else {
			// Any other name, GCM names included, is rejected instead of falling back to a default
			// cipher.
			throw new PkiException("unsupport algo");
		}
		return ai;
	}

	/**
	 * 执行CBC加密或解密操作
	 * 
	 * @param type         - true加密，false解密
	 * @param algo         - JOSE算法标识符
	 * @param key          - 密钥
	 * @param iv           - 初始向量
	 * @param beforeCipher - 输入数据
	 * @param index        - 数据起始位置
	 * @param length       - 数据长度
	 * @return 处理后的数据
	 * @throws PkiException 处理失败时抛出异常
	 */
	@Override
	public byte[] cipher(boolean type, String algo, byte[] key, byte[] iv, byte[] beforeCipher, int index, int length)
			throws PkiException {
		// The identifier is rebuilt on every call, so one instance can serve different algorithms
		// and IVs.
		AlgorithmIdentifier ai = createAlgo(algo, iv);
		return encrypter.cipher(type, key, ai, beforeCipher, index, length);
	}
}
