/*
 * Keeps a list of SinglePubInfo entries directly in one SequenceOf, with no separate Java list.
 * add appends to it, and get wraps an element on demand. The only public builder starts from one
 * entry, so an object built here is never empty.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * source : RFC4210
 * 
 * PubInfos ::= SEQUENCE SIZE (1..MAX) OF SinglePubInfo
 */
public final class PubInfos {

	private static final SequenceOfType type = 
		new SequenceOfType(ASN1TypeManager.getInstance().get("SinglePubInfo"), 1);
	private SequenceOf seqOf;

	public PubInfos(SequenceOf seq) throws PkiException {
		if(!type.match(seq)) throw new PkiException("bad PubInfos");
		this.seqOf = seq;
	}

	
	public PubInfos(SinglePubInfo singlePubInfo) throws ASN1Exception {
		seqOf = new SequenceOf(type);
		seqOf.add(singlePubInfo.getASN1Object());
	}
	
	private PubInfos(byte[] data) throws ASN1Exception {
		seqOf = (SequenceOf) ASN1Object.decode(data, type);
	}
	
	public static PubInfos decode(byte[] data) throws ASN1Exception {
		return new PubInfos(data);
	}
	
	public static SequenceOfType getASN1Type() {
		return type;
	}
	
	

	public void add(SinglePubInfo singlePubInfo) throws ASN1Exception {
		// This changes the same SequenceOf that getASN1Object returns, so the change also shows in
		// any object already handed out.
		seqOf.add(singlePubInfo.getASN1Object());
	}

	public SinglePubInfo get(int index) throws PkiException {
		// An out-of-range index returns null instead of throwing, so callers must check the
		// result.
		if (index >= 0 && index < this.size()) {
			return new SinglePubInfo((Sequence) seqOf.get(index));
		}
		return null;
	}

	public SequenceOf getASN1Object() {
		return seqOf;
	}

	public int size() {
		return seqOf.size();
	}

}
