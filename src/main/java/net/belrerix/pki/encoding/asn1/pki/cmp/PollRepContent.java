package net.belrerix.pki.encoding.asn1.pki.cmp;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
<pre>
PollRepContent ::= SEQUENCE OF SEQUENCE {
		  certReqId              INTEGER,
          checkAfter             INTEGER,  -- time in seconds
          reason                 PKIFreeText OPTIONAL
}
</pre>
*/

public final class PollRepContent {

	private static final SequenceOfType type = new SequenceOfType(ASN1TypeManager.getInstance().get("PollRepContentItem"));

	private ArrayList<PollRepContentItem> list = new ArrayList<PollRepContentItem>();
	/**
	 * Cached encoding. It is set from decoded input or on the first getASN1Object call, and it is
	 * returned as is until another item is added.
	 */
	private SequenceOf seqOf;

	public PollRepContent(SequenceOf seq) throws PkiException {
		if(!type.match(seq)) throw new PkiException("not PollRepContent");
		
		// Items are wrapped eagerly, so one malformed element makes the whole construction fail
		// with PkiException.
		for (int i = 0, len = seq.size(); i < len; i++) {
			ASN1Object t = seq.get(i);
			PollRepContentItem pollReqContentItem = new PollRepContentItem( (Sequence) t);
			this.add(pollReqContentItem);
		}
		this.seqOf = seq;
	}

	/**
	 * Starts empty.
	 */
	public PollRepContent() {
	}

	public static PollRepContent decode(byte[] data) throws PkiException {
		SequenceOf seq = (SequenceOf) ASN1Object.decode(data, type);
		return new PollRepContent(seq);
	}
	
	public static SequenceOfType getASN1Type() {
		return type;
	}
	
	public void add(PollRepContentItem pollRepContentItem) {
		list.add(pollRepContentItem);
		this.seqOf = null;
	}
	
	public PollRepContentItem get(int index) {
		return this.list.get(index);
	}
	
	public SequenceOf getASN1Object() throws ASN1Exception {

		// The cached SequenceOf is returned until another item is added.
		if(this.seqOf != null) {
			return this.seqOf;
		}

		SequenceOf seq = new SequenceOf(type);
		for (int i = 0, len = this.size(); i < len; i++) {
			PollRepContentItem pollReqContentItem = this.get(i);
			seq.add(pollReqContentItem.getASN1Object());
		}
		this.seqOf = seq;
		return seq;
	}
	
	public int size() {
		return this.list.size();
	}
}
