/*
 * Holds one entry of a poll response: a request id, a wait in seconds before polling again, and an
 * optional reason text, kept as a Sequence of two or three elements. An item comes from a checked
 * Sequence, from DER, or from the field constructor. The getters read the fields by position, and
 * a size of 2 means no reason was given.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.PKIFreeText;

/**
<pre>
PollRepContentItem ::= SEQUENCE {
		  certReqId              INTEGER,
          checkAfter             INTEGER,  -- time in seconds
          reason                 PKIFreeText OPTIONAL
}
</pre>
 */
public final class PollRepContentItem {


	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("PollRepContentItem");

	private Sequence seq;

	public PollRepContentItem(Sequence seq) throws PkiException {
		if(!type.match(seq)) throw new PkiException("bad PollRepContentItem");
		this.seq = seq;
	}

	private PollRepContentItem(byte[] data) throws ASN1Exception {
		seq = (Sequence) ASN1Object.decode(data, type);
	}
	
	/**
	 * 
	 * @param certReqId 请求ID
	 * @param checkAfter 要求多少时间后请求结果
	 * @param reason 原因
	 * @throws PkiException 如果certReqId为空或checkAfter<=0
	 */
	public PollRepContentItem(byte[] certReqId, long checkAfter, PKIFreeText reason) throws PkiException {
		if(certReqId==null) throw new PkiException("certReqId is NULL");
		// A zero or negative wait is refused, so an item built here always asks for at least one
		// second.
		if(checkAfter<=0) throw new PkiException("checkAfter<=0");
		
		seq = new Sequence(type);
			// BigInteger reads certReqId as big-endian two's complement, so {0x01, 0x00} gives 256
			// and a first byte of 0x80 or more gives a negative id; an empty array throws
			// NumberFormatException.
			seq.add(new net.belrerix.pki.encoding.asn1.Integer(new BigInteger(certReqId)));
			seq.add(new net.belrerix.pki.encoding.asn1.Integer(BigInteger.valueOf(checkAfter))); //多少时间后进行取回操作
			if (reason != null) {
				seq.add(reason.getASN1Object());
			}
		}
	
	public static PollRepContentItem decode(byte[] data) throws ASN1Exception {
		return new PollRepContentItem(data);
	}
	
	public static SequenceType getASN1Type() {
		return type;
	}
	
	public Sequence getASN1Object() {
		return seq;
	}
	
	public byte[] getCertReqId() {
		net.belrerix.pki.encoding.asn1.Integer v = (net.belrerix.pki.encoding.asn1.Integer) seq.get(0);
		return v.getContentEncode();

	}
	
	//多少秒后取回
	public long getCheckAfter() {
		net.belrerix.pki.encoding.asn1.Integer v = (net.belrerix.pki.encoding.asn1.Integer) seq.get(1);
		// longValue keeps only the low 64 bits, so a decoded value outside the long range comes
		// back truncated.
		return v.getValue().longValue();
	}
	
	public PKIFreeText getReason() throws PkiException {
		// The reason sits at position 2 only when it was supplied; otherwise null is returned
		// rather than reading past the end.
		if(seq.size()==2) return null;
		ASN1Object v = seq.get(2);
		return new PKIFreeText((SequenceOf) v);
	}
}
