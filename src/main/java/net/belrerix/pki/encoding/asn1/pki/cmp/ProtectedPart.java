/*
 * Builds or checks a two-element Sequence holding a message header followed by a body. The getters
 * read position 0 as a PKIHeader Sequence and position 1 as a PKIBody TaggedValue, and they wrap
 * each one in a new object on every call.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * source : RFC4210
 * 
 * ProtectedPart ::= SEQUENCE {
 *      header    PKIHeader,
 *      body      PKIBody
 * }
 * 
 */
public final class ProtectedPart {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("ProtectedPart");

	private Sequence seq;

	public ProtectedPart(Sequence seq) throws PkiException {
		if(!type.match(seq)) throw new PkiException("bad ProtectedPart");
		this.seq = seq;
	}
	
	/**
	 * PKI保护部分的内容
	 * @param header 消息头
	 * @param body 消息体
	 * @throws PkiException 如果header或body为空
	 */
	public ProtectedPart(PKIHeader header, PKIBody body) throws PkiException {
		if(header==null) throw new PkiException("header is NULL");
		if(body==null) throw new PkiException("body is NULL");
		
		seq = new Sequence(type);
			// The header must come first, because getHeader reads index 0 and getBody reads index
			// 1.
			seq.add(header.getASN1Object()); //header
			seq.add(body.getASN1Object()); //body
	}
	
	private ProtectedPart(byte[] data) throws ASN1Exception {
		seq = (Sequence) ASN1Object.decode(data, type);
	}

	public static ProtectedPart decode(byte[] data) throws ASN1Exception {
		return new ProtectedPart(data);
	}
	
	public static SequenceType getASN1Type() {
		return type;
	}
	
	public Sequence getASN1Object() {
		return seq;
	}
	
	public PKIBody getBody() throws PkiException {
		ASN1Object v = seq.get(1);	
		// The body is stored as a tagged value, so it is cast to TaggedValue and not to Sequence.
		return new PKIBody((TaggedValue) v);
	}
	
	public PKIHeader getHeader() throws PkiException {
		ASN1Object v = seq.get(0);
		return new PKIHeader((Sequence) v);
	}

}
