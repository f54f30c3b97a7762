/*
 * Holds a list of certificate references after checking it against its type, and hands the list
 * back unchanged.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.TaggedType;

/**
 * PKCReferences ::= SEQUENCE SIZE (1..MAX) OF PKCReference (the trustAnchors of a ValidationPolicy)
 */
public final class PKCReferences {

	/**
	 * The type is the inner type of the tagged trustAnchors field of ValidationPolicy, so a list
	 * given here must come without its tag.
	 */
	private static final SequenceOfType type = (SequenceOfType) ((TaggedType) ASN1TypeManager.getInstance()
			.get("SCVPValidationPolicy.trustAnchors")).getInnerType();

	private SequenceOf seqOf;

	public PKCReferences(SequenceOf seqOf) throws PkiException {
		// A list that fails the match is refused with a PkiException.
		if (!type.match(seqOf))
			throw new PkiException("not PKCReferences");
		this.seqOf = seqOf;
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}

	public SequenceOf getASN1Object() {
		return seqOf;
	}
}
