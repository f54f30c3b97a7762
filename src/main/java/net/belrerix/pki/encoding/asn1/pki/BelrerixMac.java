/*
 * Maps an algorithm identifier's OID to a library HMAC constant and computes a one-shot MAC over a
 * slice of a buffer. Each call creates its own native Mac object and releases it whether the
 * result is returned or an exception leaves.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.Mac;
import net.belrerix.pki.PkiException;

public class BelrerixMac implements IMac {
	/**
	 * Two OIDs both map to HMAC_SHA1. Any OID not listed throws PkiException, so supporting
	 * another HMAC variant needs a branch here.
	 */
	private int getBelrerixMacAlgo(String alg) throws PkiException {
		if (alg.equals("1.2.840.113549.2.7")||alg.equals("1.3.6.1.5.5.8.1.2")) {
			return Mac.HMAC_SHA1;
		}else if(alg.equals("1.2.840.113549.2.8")) {
			return Mac.HMAC_SHA224;
		}else if(alg.equals("1.2.840.113549.2.9")) {
			return Mac.HMAC_SHA256;
		}else if(alg.equals("1.2.840.113549.2.10")) {
			return Mac.HMAC_SHA384;
		}else if(alg.equals("1.2.840.113549.2.11")) {
			return Mac.HMAC_SHA512;
		}else if(alg.equals("2.16.840.1.101.3.4.2.13")) {
			return Mac.HMAC_SHA3_224;
		}else if(alg.equals("2.16.840.1.101.3.4.2.14")) {
			return Mac.HMAC_SHA3_256;
		}else if(alg.equals("2.16.840.1.101.3.4.2.15")) {
			return Mac.HMAC_SHA3_384;
		}else if(alg.equals("2.16.840.1.101.3.4.2.16")) {
			return Mac.HMAC_SHA3_512;
		}else if(alg.equals("1.2.156.10197.1.401.3.1")) {
			return Mac.HMAC_SM3;
		}else {
			throw new PkiException("unsupport mac algo:"+alg);
		}
	}
	
	@Override
	public byte[] mac(AlgorithmIdentifier algorithm, byte[] key, byte[] buf, int offset, int length)
			throws PkiException {
		int algo;
		algo = getBelrerixMacAlgo(algorithm.getOid());
		// The Mac is built before the try, so free in the finally covers only a Mac that was
		// created successfully.
		Mac mac=new Mac(algo, key);
		try {
			mac.update(buf, offset, length);
			return mac.doFinal();
		}catch(Exception ex) {
			throw ex; 
		}finally {mac.free();}
	}
}
