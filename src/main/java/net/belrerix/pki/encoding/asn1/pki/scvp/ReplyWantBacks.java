/*
 * Holds want-back replies for building or reading. A decoded list is split into ReplyWantBack
 * wrappers up front, add appends more, and getASN1Object re-encodes the whole list.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * ReplyWantBacks ::= SEQUENCE OF ReplyWantBack
 */
public final class ReplyWantBacks {

	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("SCVPCertReply.replyWantBacks");

	private ArrayList<ReplyWantBack> list = new ArrayList<ReplyWantBack>();

	public ReplyWantBacks() {
	}

	public ReplyWantBacks(SequenceOf seqOf) throws PkiException {
		if (!type.match(seqOf))
			throw new PkiException("not ReplyWantBacks");
		// Each element goes through the ReplyWantBack constructor, so one element of the wrong
		// shape makes this constructor throw.
		for (int i = 0; i < seqOf.size(); i++)
			list.add(new ReplyWantBack((Sequence) seqOf.get(i)));
	}

	public void add(ReplyWantBack replyWantBack) {
		list.add(replyWantBack);
	}

	public ReplyWantBack get(int index) {
		return list.get(index);
	}

	public int size() {
		return list.size();
	}

	public SequenceOf getASN1Object() throws ASN1Exception {
		// Builds a new SequenceOf on every call, with decoded elements first and then added ones,
		// in add order.
		SequenceOf seqOf = new SequenceOf(type);
		for (ReplyWantBack wb : list)
			seqOf.add(wb.getASN1Object());
		return seqOf;
	}
}
