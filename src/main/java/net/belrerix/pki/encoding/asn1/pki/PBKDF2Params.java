/*
 * Wraps an RFC 8018 PBKDF2-params Sequence, which is either checked against the type or built from
 * a salt, an iteration count and an optional prf. The getters read items by name. keyLength may be
 * absent, and the salt may be an otherSource AlgorithmIdentifier instead of octets.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * PBKDF2-params ::= SEQUENCE { salt CHOICE { specified OCTET STRING, otherSource
 * AlgorithmIdentifier }, iterationCount INTEGER, keyLength INTEGER OPTIONAL,
 * prf AlgorithmIdentifier DEFAULT algid-hmacWithSHA1 } (RFC 8018)
 */
public final class PBKDF2Params {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("PBKDF2-params");

	private Sequence seq;

	public PBKDF2Params(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("not PBKDF2-params");
		this.seq = seq;
	}

	/**
	 * Only the specified salt form is built here, and keyLength is never added. A null prf is left
	 * out, so the DEFAULT hmacWithSHA1 applies.
	 */
	public PBKDF2Params(byte[] salt, int iterationCount, AlgorithmIdentifier prf) {
		seq = new Sequence(type);
		seq.add(new OctetString(salt));
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(iterationCount));
		if (prf != null)
			seq.add(prf.getASN1Object());
	}

	public static SequenceType getASN1Type() {
		return type;
	}

	/**
	 * @return 盐值；盐来自otherSource时返回null
	 */
	public byte[] getSalt() {
		ASN1Object salt = seq.get("salt");
		// The specified salt is an OctetString; any other item is the otherSource alternative and
		// yields null.
		return salt instanceof OctetString ? ((OctetString) salt).getValue() : null;
	}

	public int getIterationCount() throws PkiException {
		return ((net.belrerix.pki.encoding.asn1.Integer) seq.get("iterationCount")).getIntegerValue();
	}

	/**
	 * keyLength is OPTIONAL, so call this before getKeyLength, which expects the item to be
	 * present.
	 */
	public boolean hasKeyLength() {
		return seq.get("keyLength") != null;
	}

	public int getKeyLength() throws PkiException {
		return ((net.belrerix.pki.encoding.asn1.Integer) seq.get("keyLength")).getIntegerValue();
	}

	public AlgorithmIdentifier getPrf() {
		return new AlgorithmIdentifier((Sequence) seq.get("prf"));
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
