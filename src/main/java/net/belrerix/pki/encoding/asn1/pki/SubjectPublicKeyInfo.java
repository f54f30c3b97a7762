/*
 * Wraps a SubjectPublicKeyInfo SEQUENCE made of an AlgorithmIdentifier and a BIT STRING key. An
 * instance can be adopted from a matching Sequence, built from an algorithm plus a key (an ASN.1
 * object, raw bytes or a ready BitString), or decoded from bytes. getPublicKey picks a concrete
 * key class from the algorithm OID. isSM2 tests whether an elliptic-curve key carries the SM2
 * parameter OID.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.Unknown;

/*
ASN.1模板:
SubjectPublicKeyInfo ::= SEQUENCE { // 序列
	algorithm AlgorithmIdentifier ,
	subjectPublicKey BIT STRING
}
*/
public final class SubjectPublicKeyInfo {
	private static final SequenceType type=(SequenceType)ASN1TypeManager.getInstance().get("SubjectPublicKeyInfo");// 类型
	private Sequence seq;
	public SubjectPublicKeyInfo(Sequence seq) throws PkiException{
		if(!type.match(seq))	throw new PkiException("not SubjectPublicKeyInfo");
		this.seq=seq;
	}
	public SubjectPublicKeyInfo(AlgorithmIdentifier alg,ASN1Object subjectPublicKey) throws ASN1Exception{
		seq=new Sequence(type);
		seq.add(alg.getASN1Object());
		// The key object is encoded first, and those bytes become the bit string contents, built
		// with 0 as the first argument just as in the byte-array constructor.
		seq.add(new BitString(0,subjectPublicKey.encode()));
	}
	public SubjectPublicKeyInfo(AlgorithmIdentifier alg,BitString subjectPublicKey){
		seq=new Sequence(type);
		seq.add(alg.getASN1Object());
		seq.add(subjectPublicKey);
	}
	public SubjectPublicKeyInfo(AlgorithmIdentifier alg,byte[] subjectPublicKey) throws ASN1Exception{
		this(alg,new BitString(0,subjectPublicKey));
	}
	public SubjectPublicKeyInfo(byte[] bs) throws PkiException{
		Sequence seq=(Sequence)ASN1Object.decode(bs,type);
		if(seq==null)	throw new PkiException("bad SubjectPublicKeyInfo encode");
		this.seq=seq;
	}
	public static SubjectPublicKeyInfo decode(byte[] bs) throws PkiException{
		return new SubjectPublicKeyInfo(bs);
	}
	public static SequenceType getASN1Type(){
		return type;
	}
	public Sequence getASN1Object(){
		return seq;
	}
	public AlgorithmIdentifier getAlgorithm(){
		return new AlgorithmIdentifier((Sequence)seq.get(0));
	}
	public PublicKey getPublicKey() throws PkiException{
		AlgorithmIdentifier alg=getAlgorithm();
		String oid=alg.getOid();
		// Three OIDs map to RSAPublicKey and three to ECCPublicKey. Anything unmatched, including
		// the DSA OID when the algorithm has no parameters, becomes UnknownPublicKey rather than
		// failing.
		if(oid.equals("1.2.840.113549.1.1.1")||oid.equals("1.2.840.113549.1.1.7")
			||oid.equals("1.2.840.113549.1.1.10"))
			return new RSAPublicKey(this);
		if(oid.equals("1.2.840.10045.2.1")||oid.equals("1.3.132.1.12")||oid.equals("1.3.132.1.13"))
			return new ECCPublicKey(this);
		if(oid.equals("1.2.840.10040.4.1")){
			if(alg.hasParam())	return new DSAPublicKey(this);
		}
		return new UnknownPublicKey(this);
	}
	public BitString getSubjectPublicKey(){
		return (BitString)seq.get(1);
	}
	public boolean isSM2(){
		try{
			AlgorithmIdentifier alg=getAlgorithm();
			if(!alg.getOid().equals("1.2.840.10045.2.1"))	return false;
			ASN1Object optionalParam=alg.getParam();
			ObjectIdentifier oid_sm2_param=null;
			// The parameter may already be an ObjectIdentifier or may still be an Unknown that
			// needs converting. Any other parameter type, or a PkiException on the way, yields
			// false.
			if(optionalParam instanceof ObjectIdentifier){
				oid_sm2_param=(ObjectIdentifier)optionalParam;
			}
			else if(optionalParam instanceof Unknown){
				ASN1Object tmp=((Unknown)optionalParam).to(ObjectIdentifierType.getInstance());
				oid_sm2_param=(ObjectIdentifier)tmp;
			}
			else{
				return false;
			}
			return oid_sm2_param.getString().equals("1.2.156.10197.1.301");
		}
		catch(PkiException ex){
			return false;
		}
	}
}
