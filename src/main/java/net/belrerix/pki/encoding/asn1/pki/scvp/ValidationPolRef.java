/*
 * Wraps one SCVP validation policy reference: a policy OID plus optional parameters, kept as an
 * ASN.1 Sequence of the type registered as "SCVPValidationPolRef". An instance can be built from
 * values, adopted from a matching Sequence, or decoded from bytes. The getters read elements 0 and
 * 1.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class ValidationPolRef {
	public static final String DEFAULT_VAL_POLICY = "1.3.6.1.5.5.7.19.1";
	
	private static final SequenceType type;
	static {
		ASN1TypeManager manager = ASN1TypeManager.getInstance();
		type = (SequenceType)manager.get("SCVPValidationPolRef");
	}
	
	private Sequence seq;

	/**
	 * @param valPolId OID
	 */
	public ValidationPolRef(String valPolId, ASN1Object valPolParams) {
		this.seq = new Sequence(type);
		this.seq.add(new ObjectIdentifier(valPolId));
		if(valPolParams != null){
			this.seq.add(valPolParams);
		}
	}

	/**
	 * The sequence is adopted only if it matches the type. This guarantees that element 0 is the
	 * policy OID that getValPolId casts.
	 */
	public ValidationPolRef(Sequence seq) throws PkiException {
		if(type.match(seq))
			this.seq = seq;
		else
			throw new PkiException("not ValidationPolRef");
	}
	
	private ValidationPolRef(byte[] encoded) throws ASN1Exception {
		this.seq = (Sequence)ASN1Object.decode(encoded, type);
	}
	
	public static ValidationPolRef decode(byte[] encoded) throws ASN1Exception {
		return new ValidationPolRef(encoded);
	}
	
	public static SequenceType getASN1Type() {
		return type;
	}

	/**
	 * Builds a reference to DEFAULT_VAL_POLICY with no parameters. The sequence has size 1, so
	 * getValPolParams returns null.
	 */
	public static ValidationPolRef newDefaultValPolicy() {
		return new ValidationPolRef(DEFAULT_VAL_POLICY, null);
	}

	public ASN1Object getASN1Object() {
		return this.seq;
	}

	public String getValPolId() {
		return ((ObjectIdentifier)this.seq.get(0)).getString();
	}

	public ASN1Object getValPolParams() {
		// One element means no parameters were given; otherwise they are element 1.
		if(this.seq.size() == 1){
			return null;
		} else {
			return this.seq.get(1);
		}
	}
}
