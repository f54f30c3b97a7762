/*
 * Holds the request ids of a poll request as raw INTEGER content bytes and turns them into a
 * SEQUENCE OF one-field SEQUENCEs. Wrapping a checked SequenceOf, which decode also does, copies
 * the id out of element 0 of every inner Sequence and keeps the input as the cached encoding. add
 * clears that cache, and getASN1Object rebuilds it from the list on the next call.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import java.math.BigInteger;
import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.IntegerType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
source : RFC4210
 
PollReqContent ::= SEQUENCE OF SEQUENCE {
		certReqId              INTEGER }
*/

public final class PollReqContent {
	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("PollReqContent");
	/**
	 * Request ids as INTEGER content bytes. add drops any cached seqOf, so an encoding always
	 * holds the whole list.
	 */
	private ArrayList<byte[]> list = new ArrayList<byte[]>();
	private SequenceOf seqOf;

	public PollReqContent(SequenceOf seq) throws PkiException {
		if(!type.match(seq)) throw new PkiException("not PollReqContent");

		for (int i = 0, len = seq.size(); i < len; i++) {
			ASN1Object t = seq.get(i);
			// Only the content bytes are kept, so get returns the same form that add expects.
			byte[] itemCertReqId = ((net.belrerix.pki.encoding.asn1.Integer) ((Sequence) t).get(0)).getContentEncode();
			this.add(itemCertReqId);
		}
		this.seqOf = seq;
	}

	public PollReqContent() {
	}

	public static PollReqContent decode(byte[] data) throws PkiException {
		SequenceOf seq = (SequenceOf) ASN1Object.decode(data, type);
		return new PollReqContent(seq);
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}
	
	public void add(byte[] certReqId) {
		list.add(certReqId);
		// Dropping the cache makes the next getASN1Object include this id.
		this.seqOf = null;
	}

	public byte[] get(int index) {
		return this.list.get(index);
	}
	
	public SequenceOf getASN1Object() throws ASN1Exception {
		// The cached result is returned until another id is added.
		if(this.seqOf != null) return this.seqOf;

		SequenceOf seq = new SequenceOf(PollReqContent.type);
		// The one-field inner type is built again on each rebuild; it is not looked up from the
		// type registry.
		SequenceType seqType = new SequenceType();
			seqType.add("certReqId", IntegerType.getInstance());
			
		for (int i = 0, len = this.size(); i < len; i++) {
			byte[] itemCertReqId = this.get(i);
			Sequence s = new Sequence(seqType);
				// The stored bytes are parsed back as two's complement, so content bytes taken
				// from a decoded INTEGER produce the same value, e.g. {0x00, 0x80} gives 128.
				s.add(new net.belrerix.pki.encoding.asn1.Integer(new BigInteger(itemCertReqId)));
				seq.add(s);
		}

		this.seqOf = seq;
		return seq;
	}
	public int size() {
		return this.list.size();
	}
}
