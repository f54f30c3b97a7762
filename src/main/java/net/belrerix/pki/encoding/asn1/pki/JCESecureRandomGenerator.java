package net.belrerix.pki.encoding.asn1.pki;

import java.security.SecureRandom;

/**
 * JCE安全随机数生成器<br/>
 * <p><b>异步线程安全型</b></p>
 */

public class JCESecureRandomGenerator implements SecureRandomGenerator {
	private SecureRandom rand;

	/**
	 * construct with default SecureRandom<br/>
	 * the <code>getInstance()</code> is recommended
	 */
	public JCESecureRandomGenerator() {
		this.rand = null;
		this.rand = new SecureRandom();
	}

	/**
	 * construct with given SecureRandom
	 *
	 * @param rand JCE java.security.SecureRandom
	 */
	public JCESecureRandomGenerator(SecureRandom rand) {
		this.rand = null;
		this.rand = rand;
	}

	/**
	 * get default <code>JCESecureRandomGenerator</code>
	 *
	 * @return default <code>JCESecureRandomGenerator</code>
	 */
	public static JCESecureRandomGenerator getInstance() {
		// The shared instance is created on the first call through the holder class. Class
		// initialisation makes this thread-safe without locking.
		return JCESecureRandomGeneratorHolder.INSTANCE;
	}

	/*
     * lazy load and thread security
     */
	private static class JCESecureRandomGeneratorHolder {
		private static final JCESecureRandomGenerator INSTANCE = new JCESecureRandomGenerator();
	}

	@Override
	public byte[] generate(int len) {
		// Uses seed generation rather than nextBytes. The result is len bytes.
		return this.rand.generateSeed(len);
	}
}
