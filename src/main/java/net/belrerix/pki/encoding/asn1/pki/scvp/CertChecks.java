/*
 * Wraps a list of check OIDs after testing it against the registered SCVPCertChecks type;
 * QueryBuilder takes getASN1Type from here to build a query's checks list.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * CertChecks ::= SEQUENCE SIZE (1..MAX) OF OBJECT IDENTIFIER
 */
public final class CertChecks {

	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("SCVPCertChecks");

	private SequenceOf seqOf;

	public CertChecks(SequenceOf seqOf) throws PkiException {
		// A list that does not match is refused, so getASN1Object only hands back matching lists.
		if (!type.match(seqOf))
			throw new PkiException("not CertChecks");
		this.seqOf = seqOf;
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}

	public SequenceOf getASN1Object() {
		return seqOf;
	}
}
