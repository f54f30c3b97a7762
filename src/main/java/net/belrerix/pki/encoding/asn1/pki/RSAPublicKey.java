/*
 * Extracts the RSA modulus and exponent from a SubjectPublicKeyInfo by decoding the bytes of its
 * subjectPublicKey bit string. The info object is kept alongside the decoded sequence, so
 * toSubjectPublicKeyInfo hands back the same instance the key was built from.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * RSAPublicKey ::= SEQUENCE { modulus INTEGER, publicExponent INTEGER }, carried in the
 * subjectPublicKey bits of a SubjectPublicKeyInfo.
 */
public final class RSAPublicKey extends PublicKey {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("RSAPublicKey");

	private SubjectPublicKeyInfo spki;
	private Sequence seq;

	public RSAPublicKey(SubjectPublicKeyInfo spki) throws PkiException {
		BitString bs = spki.getSubjectPublicKey();
		// The key must fill whole bytes: a bit string with unused bits holds no byte-aligned DER,
		// so it is refused before decoding.
		if (bs.getUnusedBits() != 0)
			throw new PkiException("bad rsa public key");
		this.seq = (Sequence) ASN1Object.decode(bs.getValue(), type);
		this.spki = spki;
	}

	public BigInteger getModulus() {
		return ((net.belrerix.pki.encoding.asn1.Integer) seq.get("modulus")).getValue();
	}

	public BigInteger getPublicExponent() {
		return ((net.belrerix.pki.encoding.asn1.Integer) seq.get("publicExponent")).getValue();
	}

	public Sequence getASN1Object() {
		return seq;
	}

	@Override
	public SubjectPublicKeyInfo toSubjectPublicKeyInfo() {
		return spki;
	}
}
