/*
 * Holds a recipient type identifier and its value as a two-member SEQUENCE, checked against the
 * registered type whose second member is defined by the identifier. Instances come from the two
 * parts, from a matching sequence, or from DER. The getters read the identifier at index 0 and the
 * value at index 1.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceWithAnyDefinedByType;

public final class OtherRecipientInfo {

	private static final SequenceWithAnyDefinedByType type;
	static {
		type=(SequenceWithAnyDefinedByType)ASN1TypeManager.getInstance().get("OtherRecipientInfo");
	}
	
	private Sequence seq;
	
	/**
	 * The value is added without a null check, which keeps the identifier at index 0 and the value
	 * at index 1 where the getters expect them.
	 */
	public OtherRecipientInfo(String oriType, ASN1Object oriValue) {
		seq=new Sequence(type);
		seq.add(new ObjectIdentifier(oriType));
		seq.add(oriValue);
	}
	
	/**
	 * Only sequences the registered type accepts are wrapped; any other sequence throws.
	 */
	public OtherRecipientInfo(Sequence seq) throws PkiException {
		if (!type.match(seq)) throw new PkiException("not OtherRecipientInfo");
		this.seq=seq;
	}
	
	private OtherRecipientInfo(byte[] der) throws ASN1Exception {
		seq=(Sequence)ASN1Object.decode(der,type);
	}
	
	public static OtherRecipientInfo decode(byte[] data) throws ASN1Exception {
		return new OtherRecipientInfo(data);
	}
	
	public static SequenceWithAnyDefinedByType getASN1Type() {
		return type;
	}
	
	public ASN1Object getASN1Object() {
		return seq;
	}
	
	public String getOriType() {
		return ((ObjectIdentifier)seq.get(0)).getString();
	}
	
	public ASN1Object getOriValue() {
		return seq.get(1);
	}
	
}
