/*
 * Wraps an ASN.1 Sequence, typed from the registry entry named "AccessDescription", that holds an
 * access-method object identifier at index 0 and a location at index 1. An instance comes from one
 * of three places: the two parts passed in, an already-parsed Sequence that passes the type match,
 * or DER bytes through decode. The getters read those two slots back.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

public final class AccessDescription {

	public static final String CAISSUERS_OID = "1.3.6.1.5.5.7.48.2";
	public static final String CAREPOSITORY_OID = "1.3.6.1.5.5.7.48.5";
	public static final String OCSP_OID = "1.3.6.1.5.5.7.48.1";
	public static final String TIMESTAPING_OID = "1.3.6.1.5.5.7.48.3";

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("AccessDescription");
	private Sequence seq;
	
	/**
	 * Elements are added in order, so the OID must go first: getAccessMethod reads index 0 and
	 * getAccessLocation reads index 1.
	 */
	public AccessDescription(String accessMethod, GeneralName accessLocation){
		seq = new Sequence(type);
		seq.add(new ObjectIdentifier(accessMethod));
		seq.add(accessLocation.getASN1Object());
	}
	
	/**
	 * Only a sequence that passes the shared type's match is adopted, and it is kept by reference
	 * rather than rebuilt.
	 */
	public AccessDescription(Sequence seq) throws PkiException{
		if(!type.match(seq))
			throw new PkiException("not AccessDescription");
		this.seq = seq;
	}
	
	private AccessDescription(byte[] der) throws ASN1Exception{
		this.seq = (Sequence)ASN1Object.decode(der, type);
	}
	
	public static AccessDescription decode(byte[] der) throws ASN1Exception{
		return new AccessDescription(der);
	}	

	public static SequenceType getASN1Type(){
		return type;
	}
	
	public Sequence getASN1Object(){
		return seq;
	}
	
	/**
	 * 获取accessLocation 
	 * @return accessLocation
	 * @throws PkiException
	 */
	public GeneralName getAccessLocation() throws PkiException{
		// Index 1 is cast to TaggedValue, so a location held in any other ASN.1 form throws
		// ClassCastException here.
		return new GeneralName((TaggedValue)seq.get(1));
	}
	
	/**
	 * 获取accessMethod
	 * @return 对应各种id-ad-*
	 */
	public String getAccessMethod(){
		return ((ObjectIdentifier)seq.get(0)).getString();
	}

}
