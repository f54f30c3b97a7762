/*
 * Wraps an already decoded SinglePubInfo sequence, accepting it only when it matches the shared
 * schema, and hands the same sequence back for encoding or embedding.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * source : RFC4211
 *
 * SinglePubInfo ::= SEQUENCE {
 *      pubMethod    INTEGER { dontCare (0), x500 (1), web (2), ldap (3) },
 *      pubLocation  GeneralName OPTIONAL
 * }
 */
public final class SinglePubInfo {

	/**
	 * Looked up once at class load from the shared registry by name; the cast fails then if the
	 * registered type is not a SequenceType.
	 */
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("SinglePubInfo");

	private Sequence seq;

	/**
	 * Fails with PkiException when the sequence does not fit the registered type; the reference is
	 * kept as given.
	 */
	public SinglePubInfo(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("bad SinglePubInfo");
		this.seq = seq;
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
