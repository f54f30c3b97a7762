/*
 * Derives key material for JWE through native Util functions: an elliptic-curve KDF and PBKDF2.
 * Both methods first translate the hash name into a native constant, so an unsupported name throws
 * before any native call.
 */
package net.belrerix.pki.encoding.json.jose.impl.netcajni;

import net.belrerix.pki.Hash;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;
import net.belrerix.pki.encoding.json.jose.IJWEKDF;

/**
 * IJWEKDF基于NetcaJNI API实现
 */
public class BelrerixJWEKDF implements IJWEKDF {
	// 返回原生哈希算法标识
	private int getAlgo(String algo) throws PkiException {
		// Maps a hash name to the same native identifiers BelrerixHash uses. Unknown names throw.
		if(algo.equals("SHA1")) {
			return Hash.SHA1;
		} else if (algo.equals("SHA1")) {
			return Hash.SHA1;
		} else if (algo.equals("SHA256")) {
			return Hash.SHA256;
		} else if (algo.equals("SHA384")) {
			return Hash.SHA384;
		} else if (algo.equals("SHA512")) {
			return Hash.SHA512;
		} else if (algo.equals("SM3")) {
			return Hash.SM3;
		} else {
			throw new PkiException("no support hash algo " + algo);
		}
	}

	@Override
	public byte[] eccKDF(String algo, byte[] z, byte[] other, int outlen) throws PkiException {
		// Returns outlen bytes derived from z and other with the selected hash. The first argument
		// is the same fixed value on every call.
		return Util.eccKDF(6, getAlgo(algo), z, other, outlen);
	}

	@Override
	public byte[] pkcs5PBKDF2(String algo, byte[] password, byte[] salt, int c, int dkLen) throws PkiException {
		// c is the iteration count and dkLen the requested output length. Both are passed through
		// without checks here.
		return Util.pkcs5PBKDF2(getAlgo(algo), password, salt, c, dkLen);
	}
}
