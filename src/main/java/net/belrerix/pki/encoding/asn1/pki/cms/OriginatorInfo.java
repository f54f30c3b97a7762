/*
 * Holds a CMS originator's optional certificates and revocation information as one SEQUENCE whose
 * members sit under context tags 0 and 1. It can be built from the two parts, from an existing
 * sequence the registered type accepts, or from DER. The getters fetch the fields by the names
 * "certs" and "crls" and strip the tag before wrapping the inner set.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.TaggedValue;

public final class OriginatorInfo {

	private static final SequenceType type;
	static {
		type=(SequenceType)ASN1TypeManager.getInstance().get("OriginatorInfo");
	}
	
	private Sequence info;
	
	public OriginatorInfo(Sequence obj) throws PkiException {
		if (!type.match(obj)) throw new PkiException("not OriginatorInfo");
		info=obj;
	}
	
	private OriginatorInfo(byte[] der) throws ASN1Exception {
		info=(Sequence)ASN1Object.decode(der,type);
	}
	
	/**
	 * Either argument may be null, which leaves that member out; if both are null the sequence is
	 * empty. The certificates go under tag 0 and the revocation info under tag 1, in that order.
	 */
	public OriginatorInfo(CertificateSet certs, RevocationInfoChoices crls) throws ASN1Exception {
		info=new Sequence(type);
		if (certs!=null) info.add(new TaggedValue(ASN1Object.Context,0,true,certs.getASN1Object()));
		if (crls!=null) info.add(new TaggedValue(ASN1Object.Context,1,true,crls.getASN1Object()));
	}
	
	public static OriginatorInfo decode(byte[] der) throws ASN1Exception {
		return new OriginatorInfo(der);
	}
	
	public static SequenceType getASN1Type() {
		return type;
	}
	
	public ASN1Object getASN1Object() {
		return info;
	}
	
	/**
	 * Returns null when the field is absent. Otherwise the inner value of the tagged wrapper is
	 * read as a SET OF.
	 */
	public CertificateSet getCerts() throws PkiException {
		ASN1Object obj=info.get("certs");
		if (obj==null) return null;
		return new CertificateSet((SetOf)((TaggedValue)obj).getInnerValue());
	}
	
	/**
	 * Follows the same pattern as getCerts, for the field named "crls".
	 */
	public RevocationInfoChoices getCrls() throws PkiException {
		ASN1Object obj=info.get("crls");
		if (obj==null) return null;
		return new RevocationInfoChoices((SetOf)((TaggedValue)obj).getInnerValue());
	}
	
}
