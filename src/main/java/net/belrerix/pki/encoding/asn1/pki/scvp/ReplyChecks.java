/*
 * Collects reply checks either from a decoded list or one at a time through add, and rebuilds an
 * encodable list on request.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * ReplyChecks ::= SEQUENCE OF ReplyCheck
 */
public final class ReplyChecks {

	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("SCVPCertReply.replyChecks");

	/**
	 * Holds raw elements rather than ReplyCheck wrappers: decoded elements are kept as they came,
	 * and added ones as their Sequence.
	 */
	private ArrayList<ASN1Object> list = new ArrayList<ASN1Object>();

	public ReplyChecks() {
	}

	public ReplyChecks(SequenceOf seqOf) throws PkiException {
		if (!type.match(seqOf))
			throw new PkiException("not ReplyChecks");
		for (int i = 0; i < seqOf.size(); i++)
			list.add(seqOf.get(i));
	}

	public void add(ReplyCheck replyCheck) {
		list.add(replyCheck.getASN1Object());
	}

	public SequenceOf getASN1Object() throws ASN1Exception {
		// Builds a new SequenceOf on every call, so anything added after one call shows up in the
		// next; an empty list gives an empty SequenceOf.
		SequenceOf seqOf = new SequenceOf(type);
		for (ASN1Object o : list)
			seqOf.add(o);
		return seqOf;
	}
}
