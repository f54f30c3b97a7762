/*
 * Wraps the ProofOfPossession CHOICE as one context-tagged value whose tag number picks the
 * alternative: 0 raVerified, 1 signature, 2 keyEncipherment and 3 keyAgreement. The factory
 * methods pair each payload with its registered TaggedType, then pass it through the same match
 * check as the public constructor, and decode goes through that check too. getType returns the tag
 * number directly, and the typed getters compare it with the constants and return null for any
 * other alternative.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.Null;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * <pre>
 * ProofOfPossession ::= CHOICE {
 * 		      raVerified        [0] NULL,
		      -- used if the RA has already verified that the requester is in
		      -- possession of the private key
		      signature         [1] POPOSigningKey,
		      keyEncipherment   [2] POPOPrivKey,
		      keyAgreement      [3] POPOPrivKey 
 * }
 * </pre>
 */

public final class ProofOfPossession {
	
	/**
	 * These constants equal the tag numbers, which lets getType return getTagNumber with no
	 * mapping.
	 */
	public static final int RAVERIFIED_TYPE = 0x00;
	public static final int SIGNATURE_TYPE = 0x01;
	public static final int KEYENCIPHERMENT_TYPE = 0x02;
	public static final int KEYAGREEMENT_TYPE = 0x03;

	private static final ChoiceType type = (ChoiceType) ASN1TypeManager.getInstance().get("ProofOfPossession");
	private static final TaggedType raVerifiedType = (TaggedType) ASN1TypeManager.getInstance().get("ProofOfPossession.raVerified");
	private static final TaggedType signatureType = (TaggedType) ASN1TypeManager.getInstance().get("ProofOfPossession.signature");
	private static final TaggedType keyEnciphermentType = (TaggedType) ASN1TypeManager.getInstance().get("ProofOfPossession.keyEncipherment");
	private static final TaggedType keyAgreementType = (TaggedType) ASN1TypeManager.getInstance().get("ProofOfPossession.keyAgreement");
	
	private TaggedValue value;

	public ProofOfPossession(TaggedValue value) throws PkiException {
	    if(!type.match(value)) throw new PkiException("not ProofOfPossession");
		this.value = value;
	}
	
	public static ProofOfPossession NewKeyAgreement(POPOPrivKey popopriv) throws PkiException {
		return new ProofOfPossession(new TaggedValue(keyAgreementType, popopriv.getASN1Object()));
	}
	
	public static ProofOfPossession NewKeyEncipherment(POPOPrivKey popopriv) throws PkiException {
		return new ProofOfPossession(new TaggedValue(keyEnciphermentType, popopriv.getASN1Object()));
	}
	
	public static ProofOfPossession NewRAVerified() throws PkiException {
		// raVerified carries only a NULL, so it needs no payload argument.
		return new ProofOfPossession(new TaggedValue(raVerifiedType, Null.getInstance()));
	}
	
	public static ProofOfPossession NewSignature(POPOSigningKey signkey) throws PkiException {
		return new ProofOfPossession(new TaggedValue(signatureType, signkey.getASN1Object()));
	}
	
	public static ProofOfPossession decode(byte[] data) throws PkiException {
        TaggedValue decoded = (TaggedValue) ASN1Object.decode(data, ProofOfPossession.type);
		return new ProofOfPossession(decoded);
	}
	
	public static ChoiceType getASN1Type() {
		return type;
	}
	
	public ASN1Object getASN1Object() {
		return value;
	}
	
	public POPOPrivKey getKeyAgreement() throws PkiException {
		if(this.getType()!=KEYAGREEMENT_TYPE) return null;
		// The inner value is cast to TaggedValue, so an untagged inner value throws
		// ClassCastException here.
		return new POPOPrivKey((TaggedValue) this.getValue());
	}
	
	public POPOPrivKey getKeyEncipherment() throws PkiException {
		if(this.getType()!=KEYENCIPHERMENT_TYPE) return null;
		return new POPOPrivKey((TaggedValue) this.getValue());
	}
	
	public POPOSigningKey getSignature() throws PkiException {
		if(this.getType()!=SIGNATURE_TYPE) return null;
		// The inner value must be a Sequence, and the POPOSigningKey constructor then checks it
		// against its own type, throwing PkiException on a mismatch.
		return new POPOSigningKey((Sequence)this.getValue());
	}
	
	public int getType() {
		return value.getTagNumber();
	}
	
	/**
	 * No typed getter exists for raVerified; its NULL content can only be read through this
	 * method.
	 */
	public ASN1Object getValue() {
		return value.getInnerValue();
	}
}
