/*
 * Wraps one SCVP validation algorithm value: an OID plus optional parameters, held as an ASN.1
 * Sequence of the type registered as "SCVPValidationAlg". An instance can be built from those two
 * values, adopted from a Sequence that matches the type, or decoded from bytes. The getters read
 * the sequence by position.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class ValidationAlg {
	public static final String BASIC_VAL_ALG = "1.3.6.1.5.5.7.19.3";
	
	/**
	 * The type is looked up once, when the class loads, and is shared by every instance and by
	 * getASN1Type.
	 */
	private static final SequenceType type;
	static {
		ASN1TypeManager manager = ASN1TypeManager.getInstance();
		type = (SequenceType)manager.get("SCVPValidationAlg");
	}
	
	private Sequence seq;
	
	/**
	 * @param valAlgId OID
	 */
	public ValidationAlg(String valAlgId, ASN1Object parameters) {
		this.seq = new Sequence(type);
		this.seq.add(new ObjectIdentifier(valAlgId));
		if(parameters != null){
			this.seq.add(parameters);
		}
	}
	
	public ValidationAlg(Sequence seq) throws PkiException {
		// Matching the type first is what lets getValAlgId cast element 0 to an ObjectIdentifier
		// without further checks.
		if(type.match(seq))
			this.seq = seq;
		else
			throw new PkiException("not ValidationAlg");
	}
	
	private ValidationAlg(byte[] encoded) throws ASN1Exception {
		this.seq = (Sequence)ASN1Object.decode(encoded, type);
	}
	
	public static ValidationAlg decode(byte[] encoded) throws ASN1Exception {
		return new ValidationAlg(encoded);
	}
	
	public static SequenceType getASN1Type() {
		return type;
	}
	
	public ASN1Object getASN1Object() {
		return this.seq;
	}
	
	public ASN1Object getParameters() {
		// A size of 1 means the parameters were omitted; otherwise they are element 1.
		if(this.seq.size() == 1){
			return null;
		} else {
			return this.seq.get(1);
		}
	}
	
	public String getValAlgId() {
		return ((ObjectIdentifier)this.seq.get(0)).getString();
	}
}
