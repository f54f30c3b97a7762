/*
 * Carries revocation information in a format named by an object identifier, stored as a SEQUENCE
 * of that identifier followed by the data it defines. NewOCSPResponse fills in OCSP_RESPONSE and
 * the response's ASN.1 object, while any other format goes through the public constructor. A
 * sequence can also be wrapped after a type check or decoded from DER. In every case the getters
 * read the identifier at index 0 and the data at index 1.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceWithAnyDefinedByType;
import net.belrerix.pki.encoding.asn1.pki.ocsp.OCSPResponse;

public final class OtherRevocationInfoFormat {

	/**
	 * These are format identifiers for the constructor's first argument; only OCSP_RESPONSE has a
	 * factory in this class.
	 */
	public static final String OCSP_RESPONSE="1.3.6.1.5.5.7.16.2";
	public static final String SCVP="1.3.6.1.5.5.7.16.4";
	
	private static final SequenceWithAnyDefinedByType type;
	static {
		type=(SequenceWithAnyDefinedByType)ASN1TypeManager.getInstance().get("OtherRevocationInfoFormat");
	}
	
	private Sequence seq;
	
	/**
	 * The identifier goes first and the data second, which are the positions getOtherRevInfoFormat
	 * and getOtherRevInfo read.
	 */
	public OtherRevocationInfoFormat(String otrefType, ASN1Object otRevInfo) {
		seq=new Sequence(type);
		seq.add(new ObjectIdentifier(otrefType));
		seq.add(otRevInfo);
	}
	
	public OtherRevocationInfoFormat(Sequence seq) throws PkiException {
		if (!type.match(seq)) throw new PkiException("not OtherRevocationInfoFormat");
		this.seq=seq;
	}
	
	private OtherRevocationInfoFormat(byte[] der) throws ASN1Exception {
		seq=(Sequence)ASN1Object.decode(der,type);
	}
	
	/**
	 * The response's ASN.1 object is read directly, so resp must not be null.
	 */
	public static OtherRevocationInfoFormat NewOCSPResponse(OCSPResponse resp) {
		return new OtherRevocationInfoFormat(OCSP_RESPONSE,resp.getASN1Object());
	}
	
	public static OtherRevocationInfoFormat decode(byte[] data) throws ASN1Exception {
		return new OtherRevocationInfoFormat(data);
	}
	
	public static SequenceWithAnyDefinedByType getASN1Type() {
		return type;
	}
	
	public ASN1Object getASN1Object() {
		return seq;
	}
	
	/**
	 * The meaning of the returned data depends on the identifier from getOtherRevInfoFormat.
	 */
	public ASN1Object getOtherRevInfo() {
		return seq.get(1);
	}
	
	public String getOtherRevInfoFormat() {
		return ((ObjectIdentifier)seq.get(0)).getString();
	}
	
}
