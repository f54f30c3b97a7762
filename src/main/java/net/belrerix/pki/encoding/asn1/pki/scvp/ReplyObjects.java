/*
 * Gives indexed access to the certificate replies of a response; CVResponse.getReplyObjects
 * creates one from the untagged list.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.TaggedType;

/**
 * ReplyObjects ::= SEQUENCE SIZE (1..MAX) OF CertReply
 */
public final class ReplyObjects {

	/**
	 * The type is the inner type of the tagged replyObjects field of CVResponse, so the list
	 * passed in must come without its tag.
	 */
	private static final SequenceOfType type = (SequenceOfType) ((TaggedType) ASN1TypeManager.getInstance()
			.get("SCVPCVResponse.replyObjects")).getInnerType();

	private SequenceOf seqOf;

	public ReplyObjects(SequenceOf seqOf) throws PkiException {
		if (!type.match(seqOf))
			throw new PkiException("not ReplyObjects");
		this.seqOf = seqOf;
	}

	public CertReply get(int index) throws PkiException {
		// A new CertReply is built on each call, after the element is cast to Sequence.
		return new CertReply((Sequence) seqOf.get(index));
	}

	public int size() {
		return seqOf.size();
	}
}
