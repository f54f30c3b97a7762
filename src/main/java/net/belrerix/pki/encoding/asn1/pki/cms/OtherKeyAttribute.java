/*
 * Pairs an object identifier with an optional attribute in a SEQUENCE, checked against the
 * registered type whose second member is defined by the identifier. The identifier sits at index 0
 * and the attribute, when present, at index 1. The getters read both by position.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1Type;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceWithAnyDefinedByType;

public final class OtherKeyAttribute {

	private static final SequenceWithAnyDefinedByType type;
	static {
		type=(SequenceWithAnyDefinedByType)ASN1TypeManager.getInstance().get("OtherKeyAttribute");
	}
	
	private Sequence seq;
	
	/**
	 * A null keyAttr is left out, which gives a one-member sequence.
	 */
	public OtherKeyAttribute(String keyAttrId, ASN1Object keyAttr) {
		seq=new Sequence(type);
		seq.add(new ObjectIdentifier(keyAttrId));
		if (keyAttr!=null) seq.add(keyAttr);
	}
	
	public OtherKeyAttribute(Sequence seq) throws PkiException {
		if (!type.match(seq)) throw new PkiException("not OtherKeyAttribute");
		this.seq=seq;
	}
	
	private OtherKeyAttribute(byte[] der) throws ASN1Exception {
		seq=(Sequence)ASN1Object.decode(der,type);
	}
	
	public static OtherKeyAttribute decode(byte[] data) throws ASN1Exception {
		return new OtherKeyAttribute(data);
	}
	
	public static ASN1Type getASN1Type() {
		return type;
	}
	
	public ASN1Object getASN1Object() {
		return seq;
	}
	
	/**
	 * Reads by position, so index 1 holds an attribute only when one was supplied.
	 */
	public ASN1Object getKeyAttr() {
		return seq.get(1);
	}
	
	/**
	 * Index 0 holds the identifier, which is returned in its string form.
	 */
	public String getKeyAttrId() {
		return ((ObjectIdentifier)seq.get(0)).getString();
	}
	
}
