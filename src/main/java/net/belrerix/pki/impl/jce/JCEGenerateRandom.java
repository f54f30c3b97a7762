/*
 * Returns random bytes of a requested length from the shared JCESecureRandomGenerator instance
 * obtained at construction.
 */
package net.belrerix.pki.impl.jce;

import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.global.IGenerateRandom;

public final class JCEGenerateRandom implements IGenerateRandom {
	
	private JCESecureRandomGenerator rand;

	JCEGenerateRandom() {
		rand = JCESecureRandomGenerator.getInstance();
	}

	@Override
	public byte[] generateRandom(int len) {
		return rand.generate(len);
	}

}
