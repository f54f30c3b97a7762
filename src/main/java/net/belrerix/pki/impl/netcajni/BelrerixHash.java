/*
 * Wraps a native Hash object as an IHash: update feeds data and doFinal produces the digest. The
 * hash can be created from an algorithm OID or name string, which getHashAlgoFormString maps to a
 * numeric algorithm id, from such an id directly, or from a device. free releases the wrapped
 * hash.
 */
package net.belrerix.pki.impl.netcajni;

import net.belrerix.pki.Device;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.Hash;
import net.belrerix.pki.JniException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.global.IHash;

public class BelrerixHash implements Freeable, IHash {
	
	private Hash hash;
	
	public BelrerixHash(String algOid) throws PkiException {
		// The string is mapped before any Hash is created, so an unrecognised string throws
		// without allocating one.
		int alg = getHashAlgoFormString(algOid);
		if (alg == -1) {
			throw new PkiException("unknown algo");
		}
		hash = new Hash(alg);
	}

	public BelrerixHash(int alg) throws JniException {
		hash = new Hash(alg);
	}
	
	public BelrerixHash(Device device, int algorithm) {
		// Here the hash object is obtained from the given device instead of being constructed
		// directly.
		hash = device.newHash(algorithm);
	}
	
	/**
	 * 根据算法OID或标准规定的标准名称获取算法id
	 * 
	 * @param algoOrAlgoOid
	 * @return algoId
	 */
	private int getHashAlgoFormString(String algoOrAlgoOid) {
		// OIDs are matched exactly and first; each OID returns the same id as its name further
		// down, for example "2.16.840.1.101.3.4.2.1" and "SHA-256" both give 16384.
		if (algoOrAlgoOid.equals("1.2.840.113549.2.5")) {
			return 4096;
		} else if (algoOrAlgoOid.equals("1.3.14.3.2.26")) {
			return 8192;
		} else if (algoOrAlgoOid.equals("2.16.840.1.101.3.4.2.4")) {
			return 12288;
		} else if (algoOrAlgoOid.equals("2.16.840.1.101.3.4.2.1")) {
			return 16384;
		} else if (algoOrAlgoOid.equals("2.16.840.1.101.3.4.2.2")) {
			return 20480;
		} else if (algoOrAlgoOid.equals("2.16.840.1.101.3.4.2.3")) {
			return 24576;
		} else if (algoOrAlgoOid.equals("2.16.840.1.101.3.4.2.5")) {
			return 32768;
		} else if (algoOrAlgoOid.equals("2.16.840.1.101.3.4.2.6")) {
			return 36864;
		} else if (algoOrAlgoOid.equals("2.16.840.1.101.3.4.2.7")) {
			return 40960;
		} else if (algoOrAlgoOid.equals("2.16.840.1.101.3.4.2.8")) {
			return 45056;
		} else if (algoOrAlgoOid.equals("2.16.840.1.101.3.4.2.9")) {
			return 49152;
		} else if (algoOrAlgoOid.equals("2.16.840.1.101.3.4.2.10")) {
			return 53248;
		} else if (algoOrAlgoOid.equals("1.2.156.10197.1.401")) {
			return 28672;
		}
		
		// Names are compared after upper-casing, so "sha256", "Sha-256" and "SHA256" all give
		// 16384; the SHA-1 and SHA-2 names accept spellings with and without a hyphen, while the
		// SHA3 names, MD5 and SM3 accept only one spelling.
		String algoUperInCase = algoOrAlgoOid.toUpperCase();
		if (algoUperInCase.equals("MD5")) {
			return 4096;
		} else if (algoUperInCase.equals("SHA-1") || algoUperInCase.equals("SHA1")) {
			return 8192;
		} else if (algoUperInCase.equals("SHA-224") || algoUperInCase.equals("SHA224")) {
			return 12288;
		} else if (algoUperInCase.equals("SHA-256") || algoUperInCase.equals("SHA256")) {
			return 16384;
		} else if (algoUperInCase.equals("SHA-384") || algoUperInCase.equals("SHA384")) {
			return 20480;
		} else if (algoUperInCase.equals("SHA-512") || algoUperInCase.equals("SHA512")) {
			return 24576;
		} else if (algoUperInCase.equals("SHA-512/224") || algoUperInCase.equals("SHA512/224")) {
			return 32768;
		} else if (algoUperInCase.equals("SHA-512/256") || algoUperInCase.equals("SHA512/256")) {
			return 36864;
		} else if (algoUperInCase.equals("SHA3-224")) {
			return 40960;
		} else if (algoUperInCase.equals("SHA3-256")) {
			return 45056;
		} else if (algoUperInCase.equals("SHA3-384")) {
			return 49152;
		} else if (algoUperInCase.equals("SHA3-512")) {
			return 53248;
		} else if (algoUperInCase.equals("SM3")) {
			return 28672;
		}
		
		// -1 marks an unrecognised string; the string constructor turns it into a PkiException.
		return -1;
	}

	@Override
	public byte[] doFinal() {
		return hash.doFinal();
	}

	@Override
	public void free() {
		hash.free();
	}
	
	public Hash getHashObject() {
		return hash;
	}

	@Override
	public void update(byte[] input, int offset, int len) {
		hash.update(input, offset, len);
	}

}
