/*
 * Decodes an RSAPrivateKey DER structure and exposes its modulus and public exponent as BigInteger
 * values. The other key fields stay in the held sequence and can be reached through getASN1Object.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * RSAPrivateKey (RFC 8017): version, modulus, publicExponent, privateExponent, prime1, prime2,
 * exponent1, exponent2, coefficient, otherPrimeInfos OPTIONAL.
 */
public final class RSAPrivateKey {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("RSAPrivateKey");

	private Sequence seq;

	/**
	 * Private, so instances come only from decode, which parses the bytes against the registered
	 * type.
	 */
	private RSAPrivateKey(Sequence seq) {
		this.seq = seq;
	}

	public static RSAPrivateKey decode(byte[] der) throws ASN1Exception {
		return new RSAPrivateKey((Sequence) ASN1Object.decode(der, type));
	}

	private BigInteger get(String name) {
		// Looks up the named field and reads it as an ASN.1 Integer.
		return ((net.belrerix.pki.encoding.asn1.Integer) seq.get(name)).getValue();
	}

	public BigInteger getModulus() {
		return get("modulus");
	}

	public BigInteger getPublicExponent() {
		return get("publicExponent");
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
