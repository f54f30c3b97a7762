/*
 * Signs with a duplicated key pair, either in one call or in steps. init picks the algorithm and
 * creates a Signature, update feeds data, and sign produces the value and discards the Signature.
 * update or sign without a live Signature throws "init first", and calling init again discards any
 * unfinished Signature.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.RsaPssParam;
import net.belrerix.pki.Signature;

public final class BelrerixSigner implements Freeable, MultiStepSignable, Signable {
	private KeyPair keypair;
	private Signature signObj = null;
	
	/** 使用netca pki的密钥对构造一个Signer */
	public BelrerixSigner(KeyPair keypair) throws PkiException {
		this.keypair=keypair.dup();
		if(this.keypair==null) {
			throw new PkiException("keypair dup fail");
		}
	}

	/**
	 * algorithm=签名算法<br>
	 * buf=数据<br>
	 */
	public byte[] sign(AlgorithmIdentifier algorithm, byte[] buf, int offset, int length) throws PkiException {
		// The one-shot form reuses the step methods, so it also discards any step sequence already
		// in progress.
		init(algorithm);
		update(buf, offset, length);
		return sign();
	}

	/** 释放打包在对象中的密钥对 */
	public void free() {
		if(signObj!=null)
			signObj.free();
		keypair.free();
	}

	public void init(AlgorithmIdentifier algorithm) throws PkiException {
		if(this.signObj!=null) {
			this.signObj.free();
			this.signObj=null;
		}
		String alg = algorithm.getOid();
		int belrerixAlg = BelrerixVerifier.getBelrerixSignAlgorithm(alg);
		if (belrerixAlg < 0) {
			throw new PkiException("unknown signature algorithm " + alg);
		}
		// Code 22 is the one case where the Signature is built from an RsaPssParam derived from
		// the identifier's parameters rather than from the code alone.
		if(belrerixAlg==22) {
			RsaPssParam psspara=BelrerixVerifier.toRSAPSSParam(algorithm);
			signObj=new Signature(psspara,keypair);
		}else {
			signObj=new Signature(belrerixAlg,keypair);
		}
	}

	public byte[] sign() throws PkiException {
		if(this.signObj==null) {
			throw new PkiException("init first");
		}
		// The Signature is freed after one value, so every new signature needs its own init before
		// update.
		byte ret[]=this.signObj.sign();
		this.signObj.free();
		this.signObj=null;
		return ret;
	}

	public void update(byte[] buf, int offset, int length) throws PkiException {
		if(this.signObj==null) {
			throw new PkiException("init first");
		}
		this.signObj.update(buf, offset, length);
	}
}
