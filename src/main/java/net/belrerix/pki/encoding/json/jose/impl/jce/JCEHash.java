package net.belrerix.pki.encoding.json.jose.impl.jce;

import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.json.jose.IHash;
import net.belrerix.pki.PkiException;

/**
 * 哈希计算器实现
 * <p>
 * 基于JCE实现各种哈希算法的计算
 */
public class JCEHash implements IHash {
	/**
	 * JCE哈希计算器
	 */
	private JCEHasher jceHasher;

	/**
	 * 构造函数 - 使用默认JCE提供者
	 */
	public JCEHash() {
		this.jceHasher = new JCEHasher();
	}

	/**
	 * 构造函数 - 使用指定JCE提供者
	 * 
	 * @param provider - JCE提供者名称
	 */
	public JCEHash(String provider) {
		this.jceHasher = new JCEHasher(provider);
	}

	/**
	 * 根据哈希算法名称获取对应的ASN.1算法标识
	 * 
	 * @param algo - 哈希算法名称
	 * @return 算法标识对象
	 * @throws PkiException 算法不支持时抛出异常
	 */
	static AlgorithmIdentifier getAlgorithmIdentifierAlgo(String algo) throws PkiException {
		// Maps the short hash names used in this package to dotted OIDs. Matching is exact and
		// case-sensitive.
		if (algo.equals("SHA1")) {
			algo = "1.3.14.3.2.26";
		} else if (algo.equals("SHA256")) {
			algo = "2.16.840.1.101.3.4.2.1";
		} else if (algo.equals("SHA384")) {
			algo = "2.16.840.1.101.3.4.2.2";
		} else if (algo.equals("SHA512")) {
			algo = "2.16.840.1.101.3.4.2.3";
		} else if (algo.equals("SM3")) {
			algo = "1.2.156.10197.1.401";
		} else {
			// algo still holds the caller's name here, because it is only overwritten on a match.
			throw new PkiException("unsupport hash algo " + algo);
		}
		return AlgorithmIdentifier.CreateAlgorithmIdentifier(algo);
	}

	/**
	 * 添加签名算法别名
	 * 
	 * @param algo  - 算法
	 * @param alias - 算法别名
	 */
	public void addSignatureAlgorithmAlias(String algo, String alias) {
		jceHasher.addSignatureAlgorithmAlias(algo, alias);
	}

	/**
	 * 计算数据的哈希值
	 * 
	 * @param algo   - 哈希算法名称
	 * @param source - 待计算的数据
	 * @param index  - 数据起始位置
	 * @param length - 数据长度
	 * @return 哈希值
	 * @throws PkiException 计算失败时抛出异常
	 */
	@Override
	public byte[] hash(String algo, byte[] source, int index, int length) throws PkiException {
		// The name is resolved on every call, so an unsupported name fails before any data is
		// hashed.
		return jceHasher.hash(getAlgorithmIdentifierAlgo(algo), source, index, length);
	}

}
