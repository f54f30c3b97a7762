/*
 * Hashes a byte range with the native Hash class after translating a hash name into a native
 * constant. Each call creates and frees its own Hash, so instances hold no state.
 */
package net.belrerix.pki.encoding.json.jose.impl.netcajni;

import net.belrerix.pki.Hash;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.json.jose.IHash;

/**
 * IHash基于NetcaJNI API实现
 */
public class BelrerixHash implements IHash {
	// 返回原生哈希算法标识
	private int getHashAlgo(String algoName) throws PkiException {
		if(algoName.equals("SHA1")) {
			return Hash.SHA1;
		} else if(algoName.equals("SHA256")) {
			return Hash.SHA256;
		} else if(algoName.equals("SHA384")) {
			return Hash.SHA384;
		} else if(algoName.equals("SHA512")) {
			return Hash.SHA512;
		} else if(algoName.equals("SM3")) {
			return Hash.SM3;
		} else {
			throw new PkiException("unsupport hash algo " + algoName);
		}
	}
	
	@Override
	public byte[] hash(String algoName, byte[] input, int off, int len) throws PkiException {
		// Null input or a non-positive length returns null rather than the digest of empty input,
		// so callers must handle a null result.
		if(input == null || len <= 0) return null;
		Hash hash = null;
		try {
			hash = new Hash(getHashAlgo(algoName));
			hash.update(input, off, len);
			return hash.doFinal();
		} finally {
			// hash stays null when the name is unsupported, because getHashAlgo throws before the
			// Hash is constructed.
			if(hash != null) {
				hash.free();
			}
		}
	}
}
