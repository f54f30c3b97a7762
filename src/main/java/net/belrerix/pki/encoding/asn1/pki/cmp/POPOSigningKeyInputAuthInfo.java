/*
 * Wraps the authInfo CHOICE of a POPOSigningKeyInput as one ASN.1 value, which is built from a
 * GeneralName or a PKMACValue, checked against the registered choice type, or decoded from DER.
 * The alternative held is told only by the value's runtime class: a TaggedValue means sender and
 * anything else means publicKeyMAC. getType, getSender and getPublicKeyMAC all apply that same
 * test.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;

/**
 * sender ::= [0] GeneralName
 * PKMACValue ::= SEQUENCE {
 *    algId  AlgorithmIdentifier,
 *    -- algorithm value shall be PasswordBasedMAC {1 2 840 113533 7 66 13}
 *    -- parameter value is PBMParameter
 *    value  BIT STRING
 * }
 */
public final class POPOSigningKeyInputAuthInfo {
	
	public static final int SENDER_TYPE = 0x01;
	public static final int PUBLICKEY_MAC_TYPE = 0x02;
	
	private static final ChoiceType type = (ChoiceType) ASN1TypeManager.getInstance().get("POPOSigningKeyInput.authInfo");
	private ASN1Object value;
	
	public POPOSigningKeyInputAuthInfo(ASN1Object o) throws PkiException {
	    if(!type.match(o)) throw new PkiException("not POPOSigningKeyInputAuthInfo");
		this.value = o;
	}
	
	/**
	 * The GeneralName gets a context-specific [0] wrapper, so the stored value is a TaggedValue
	 * and getType reports SENDER_TYPE.
	 */
	public POPOSigningKeyInputAuthInfo(GeneralName o) throws ASN1Exception {
		this.value = new TaggedValue(ASN1Object.Context, 0, false, o.getASN1Object());
	}
	
	/**
	 * The PKMACValue's ASN.1 object is stored untagged and unchecked, and that is what makes it
	 * read as PUBLICKEY_MAC_TYPE.
	 */
	public POPOSigningKeyInputAuthInfo(PKMACValue o) {
		this.value = o.getASN1Object();
	}
	
	private POPOSigningKeyInputAuthInfo(byte[] data) throws ASN1Exception {
		value = ASN1Object.decode(data, type);
	}
	
	public static POPOSigningKeyInputAuthInfo decode(byte[] data) throws ASN1Exception {
		return new POPOSigningKeyInputAuthInfo(data);
	}
	
	public static ChoiceType getASN1Type() {
		return type;
	}
	
	public ASN1Object getASN1Object() {
		return value;
	}
	
	public PKMACValue getPublicKeyMAC() throws PkiException {
		if(value instanceof TaggedValue) return null;
		return new PKMACValue((Sequence) value);
	}
	
	public GeneralName getSender() throws PkiException {
		if(!(value instanceof TaggedValue)) return null;
		// Only the [0] wrapper is removed; the inner value is cast to TaggedValue, so an untagged
		// inner value throws ClassCastException.
		return new GeneralName((TaggedValue) ((TaggedValue)value).getInnerValue());
	}
	
	public int getType() {
		return (value instanceof TaggedValue) ? SENDER_TYPE : PUBLICKEY_MAC_TYPE;
	}
	
}
