package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/*此类用来计算哈希消息认证码(Hash-based Message Authentication Code)*/
public final class SoftwareHmac implements IHmac{
	private Hashable hasher;
	public SoftwareHmac(){
		this.hasher=new JCEHasher();
	}
	/**
	 * This hasher serves all three hash calls in hmac, so its one-shot hash must support the
	 * chosen hashAlgo.
	 */
	public SoftwareHmac(Hashable hasher){
		this.hasher=hasher;
	}
	/*
		返回指定摘要算法的分组长度(用于 Hmac 算法)
		返回-1表示算法不符合要求
	*/
	private int getBlockLength(String hashAlgo){
		// The values are hash block sizes in bytes, not digest sizes. An unknown OID gives -1.
		if(hashAlgo.equals("1.2.840.113549.2.5"))			return 64;// MD5
		if(hashAlgo.equals("1.3.14.3.2.26"))				return 64;// SHA-1
		if(hashAlgo.equals("2.16.840.1.101.3.4.2.4"))		return 64;// SHA-224
		if(hashAlgo.equals("2.16.840.1.101.3.4.2.1"))		return 64;// SHA-256
		if(hashAlgo.equals("2.16.840.1.101.3.4.2.2"))		return 128;// SHA-384
		if(hashAlgo.equals("2.16.840.1.101.3.4.2.3"))		return 128;// SHA-512
		if(hashAlgo.equals("2.16.840.1.101.3.4.2.5"))		return 128;// SHA-512/224
		if(hashAlgo.equals("2.16.840.1.101.3.4.2.6"))		return 128;// SHA-512/256
		if(hashAlgo.equals("2.16.840.1.101.3.4.2.7"))		return 144;// SHA3-224
		if(hashAlgo.equals("2.16.840.1.101.3.4.2.8"))		return 136;// SHA3-256
		if(hashAlgo.equals("2.16.840.1.101.3.4.2.9"))		return 104;// SHA3-384
		if(hashAlgo.equals("2.16.840.1.101.3.4.2.10"))		return 72;// SHA3-512
		if(hashAlgo.equals("1.2.156.10197.1.401"))			return 64;// SM3
		return -1;
	}

	/**
	 * Computes H((K' xor opad) || H((K' xor ipad) || data)), where K' is the key zero-padded to
	 * block length B. For example, with SHA-256, B=64 and a 20-byte key gives K' = 20 key bytes +
	 * 44 zeros.
	 */
	@Override
	public byte[] hmac(String hashAlgo,byte[] key,byte[] data,int offset, int len) throws PkiException{
		int sha_size=this.getBlockLength(hashAlgo);
		if(sha_size==-1)
			throw new PkiException("bad hashAlgo:"+hashAlgo);
		AlgorithmIdentifier alg_hash=AlgorithmIdentifier.CreateAlgorithmIdentifier(hashAlgo);
		byte[] k1=new byte[sha_size];//the extender key
		// Keys longer than B are hashed first, and the digest is then zero-padded to B.
		if(key.length>sha_size){
			/*
			 *  If the key is longer than the block size of the hash* function,
			 *	it is hashed.  The result (which, by definition, will be only
			 *	"hash-size" bytes long) is then used as the HMAC key*.
			 */
			byte[] hk=hasher.hash(alg_hash,key,0,key.length);
			if(hk.length>sha_size)	throw new PkiException("hash length> block length");
			for(int i=0;i<hk.length;++i){
				k1[i]=hk[i];
			}
		}
		else{
			/* ELSE set the length of K to be B the bit string*
			 * consisting of the bytes in the key in order of
			 * */
			for(int i=0;i<key.length;++i){
				k1[i]=key[i];
			}
		}
		int B=sha_size;//字节数
		byte[] ipad=new byte[B];
		for(int i=0;i<B;++i){
			ipad[i]=0x36;
		}
		byte[] opad=new byte[B];
		for(int i=0;i<B;++i){
			opad[i]=0x5C;
		}
		// Holds B+len bytes, e.g. 64+100=164 for SHA-256 over 100 data bytes.
		byte[] in1=new byte[B+len];
		for(int i=0;i<B;++i){
			in1[i]=(byte)(k1[i]^ipad[i]);
		}
		for(int i=0;i<len;++i){
			in1[i+B]=data[offset+i];
		}
		byte[] h1=hasher.hash(alg_hash,in1,0,in1.length);
		byte[] in2=new byte[B+h1.length];
		for(int i=0;i<B;++i){
			in2[i]=(byte)(k1[i]^opad[i]);
		}
		for(int i=0;i<h1.length;++i){
			in2[i+B]=h1[i];
		}
		return hasher.hash(alg_hash,in2,0,in2.length);
	}
}
