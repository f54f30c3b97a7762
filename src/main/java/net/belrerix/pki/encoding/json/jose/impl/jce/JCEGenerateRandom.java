package net.belrerix.pki.encoding.json.jose.impl.jce;

import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.json.jose.IRandomGenerator;

/**
 * 随机数生成器实现
 * <p>
 * 基于安全随机数生成器生成随机字节序列
 */
public class JCEGenerateRandom implements IRandomGenerator {
	/**
	 * 安全随机数生成器
	 */
	private JCESecureRandomGenerator rand;

	/**
	 * 构造函数 - 获取安全随机数生成器实例
	 */
	public JCEGenerateRandom() {
		rand = JCESecureRandomGenerator.getInstance();
	}

	/**
	 * 生成指定长度的随机字节序列
	 * 
	 * @param length - 需要生成的随机字节数
	 * @return 生成的随机字节数组
	 */
	@Override
	public byte[] generate(int length) {
		// The length is passed through unchecked; zero or negative lengths are left to the
		// generator.
		return rand.generate(length);
	}
}
