/*
 * Verifies signatures either in one call or in steps: init, any number of update calls, then
 * verify. For SM2 signatures, init converts the key, starts an SM3 hash and feeds it the key's Z
 * value; update hashes the message, and verify checks the resulting digest. Any other algorithm
 * goes to a JCEVerifier. update and verify pick their path only by whether sm2PublicKey is set, so
 * init must come first.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.SM3;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCSignature;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;

/*
实现了Verifible接口,表示此类可用于验签
此类用于软实现
此类也实现了MultiStepVerifible接口,表示此类可用于分步验签
*/
public class SoftwareVerifier implements MultiStepVerifible,Verifible{
	private SM3 sm3=null;
	private JCEVerifier verifier=null;
	private net.belrerix.pki.algorithm.ecc.ECCPublicKey sm2PublicKey;
	/**
	 * Accepts only a key whose algorithm OID passes the first check and whose parameter converts
	 * to the SM2 OID. The bit string value is then parsed as a point on the SM2 curve.
	 */
	static net.belrerix.pki.algorithm.ecc.ECCPublicKey ToSM2PublicKey(PublicKey pk) throws PkiException{
		SubjectPublicKeyInfo si=pk.toSubjectPublicKeyInfo();
		AlgorithmIdentifier alg=si.getAlgorithm();
		if(!alg.getOid().equals("1.2.840.10045.2.1"))		throw new PkiException("bad sm2 publickey");
		if(!alg.hasParam())				throw new PkiException("unknown sm2 publickey");
		ObjectIdentifierType oiType=ObjectIdentifierType.getInstance();
		ASN1Object tmp=alg.getParam().to(oiType);
		if(tmp==null)					throw new PkiException("unknown sm2 publickey");
		ObjectIdentifier oid=(ObjectIdentifier)tmp;
		if(!oid.getString().equals("1.2.156.10197.1.301"))	throw new PkiException("not sm2 publickey");
		net.belrerix.pki.algorithm.ecc.ECCPublicKey sm2_pk=net.belrerix.pki.algorithm.ecc.ECCPublicKey.Parse(Curve.getSM2Curve(),si.getSubjectPublicKey().getValue());
		if(sm2_pk==null)	throw new PkiException("bad sm2 publickey");
		return sm2_pk;
	}
	@Override
	public void init(PublicKey pk,AlgorithmIdentifier alg) throws PkiException{
		if(alg.getOid().equals("1.2.156.10197.1.501")){//sm2签名
			this.sm2PublicKey=ToSM2PublicKey(pk);
			this.sm3=new SM3();
			byte[] z=sm2PublicKey.computeZ();
			sm3.update(z);
			return;
		}
		// Clearing the SM2 key sends later update and verify calls to the JCE verifier.
		this.sm2PublicKey=null;
		this.verifier=new JCEVerifier();
		this.verifier.init(pk,alg);
	}
	@Override
	public void update(byte[] data,int offset,int len) throws PkiException{
		if(this.sm2PublicKey!=null){
			sm3.update(data,offset,len);
			return;
		}
		if(this.verifier==null)	throw new PkiException("init first");
		this.verifier.update(data,offset,len);
	}
	@Override
	public boolean verify(PublicKey pk,AlgorithmIdentifier alg,byte[] data,int offset,int len,byte[] sig) throws PkiException{
		this.init(pk, alg);
		this.update(data,offset,len);
		return this.verify(sig);
	}
	@Override
	public boolean verify(byte[] sig) throws PkiException{
		if(sm2PublicKey!=null){
			byte[] digest=sm3.doFinal();
			// After doFinal, Z is fed into the hash again, so another update/verify round on this
			// object starts from the same prefix that init set up.
			sm3.update(sm2PublicKey.computeZ());
			ECCSignature eccSig=ECCSignature.parse(sig);
			if(eccSig==null)		throw new PkiException("bad sm2 signature format");
			return this.sm2PublicKey.SM2VerifyHash(digest,eccSig);
		}
		if(this.verifier==null)		throw new PkiException("init first");
		return this.verifier.verify(sig);
	}
}
