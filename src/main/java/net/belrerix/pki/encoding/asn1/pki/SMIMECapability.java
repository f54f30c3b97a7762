/*
 * Wraps an ASN.1 SMIMECapability SEQUENCE: an object identifier, optionally followed by one
 * parameter object. An instance is built from an OID string (with or without a parameter), adopted
 * from an already-built Sequence after a type check, or decoded from bytes. The getters read
 * element 0 as the OID and element 1, when present, as the parameter.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/*ASN.1模板:
SMIMECapability ::= SEQUENCE {
      capabilityID OBJECT IDENTIFIER,
      parameters ANY DEFINED BY capabilityID OPTIONAL }
*/
public final class SMIMECapability {
	private static final SequenceType type=(SequenceType)ASN1TypeManager.getInstance().get("SMIMECapability");
	private Sequence seq;
	public SMIMECapability(String oid){
		seq=new Sequence(type);
		seq.add(new ObjectIdentifier(oid));
	}
	public SMIMECapability(String oid,ASN1Object param){
		seq=new Sequence(type);
		seq.add(new ObjectIdentifier(oid));
		// A null param leaves the sequence holding only the OID, and getParam then reports null
		// because the size is 1.
		if(param!=null)
			seq.add(param);
	}
	public SMIMECapability(Sequence seq) throws PkiException{
		if(!type.match(seq))
			throw new PkiException("not SMIMECapability");
		this.seq=seq;
	}
	private SMIMECapability(byte[] bs) throws ASN1Exception{
		seq=(Sequence)ASN1Object.decode(bs,type);
	}
	public static SMIMECapability decode(byte[] bs) throws ASN1Exception{
		return new SMIMECapability(bs);
	}
	public static SequenceType getASN1Type(){
		return type;
	}
	public Sequence getASN1Object(){
		return seq;
	}
	public String getCapabilityID(){
		return ((ObjectIdentifier)seq.get(0)).getString();
	}
	public ASN1Object getParam(){//可能为null
		if(seq.size()==1)
			return null;//没有参数
		else
			return seq.get(1);
	}
}
