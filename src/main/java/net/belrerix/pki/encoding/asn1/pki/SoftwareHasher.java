/*
 * Computes message digests. The one-shot hash sends the OID it checks to the SM3 class and every
 * other algorithm to a new JCEHasher. The init, update and digest sequence always goes through the
 * JCEHasher held in hashObj.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.SM3;

/*
实现了Hashable接口,表示此类可用做哈希
此类用于软实现
即: 调用了 jce 提供的哈希功能和 sm3 哈希功能
*/
public class SoftwareHasher implements Hashable{
	private JCEHasher hashObj=null;
	@Override
	public byte[] digest() throws PkiException{
		if(hashObj==null)	throw new PkiException("call init first");
		byte[] bs=hashObj.digest();
		// Clearing hashObj means each digest needs a fresh init; calling update or digest without
		// one throws.
		hashObj=null;
		return bs;
	}
	@Override
	public byte[] hash(AlgorithmIdentifier alg,byte[] data,int offset,int len) throws PkiException{
		if (alg.getOid().equals("1.2.156.10197.1.401")){
			return SM3.hash(data,offset,len);
		}
		JCEHasher hashObj=new JCEHasher();
		return hashObj.hash(alg,data,offset,len);
	}
	@Override
	public void init(AlgorithmIdentifier alg) throws PkiException {
		JCEHasher hasher=new JCEHasher();
		hasher.init(alg);
		hashObj=hasher;
	}
	@Override
	public void update(byte[] data, int offset, int len) throws PkiException {
		if(hashObj==null)	throw new PkiException("call init first");
		hashObj.update(data,offset,len);
	}
}
