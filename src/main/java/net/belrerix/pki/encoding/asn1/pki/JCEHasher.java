/*
 * Computes message digests through the JCA MessageDigest API, turning an AlgorithmIdentifier's OID
 * into a JCA name via an alias map and then a built-in table. hash() does a one-shot digest, while
 * init(), update() and digest() form a streaming digest that must be called in that order and
 * whose state lives in mdObj or sm3Obj. When the resolved name is "SM3" and no JCA provider offers
 * it, both paths fall back to the library's own SM3 class. A non-null provider name limits every
 * digest lookup to that provider.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.HashMap;

import net.belrerix.pki.algorithm.SM3;
import net.belrerix.pki.PkiException;

/**
 * java加密扩展哈希计算器
 * <p><b>streaming pattern</b></p>
 */

public final class JCEHasher implements Hashable {
	/**
	 * Provider name used at both getInstance sites; null means the platform's default provider
	 * search.
	 */
	private String hashProvider;
	/**
	 * Streaming state of init/update/digest when a JCA digest was found; null before init and
	 * after digest.
	 */
	private MessageDigest mdObj;
	/**
	 * Selects whether update and digest use mdObj or sm3Obj; set by init.
	 */
	private boolean isSM3;
	private SM3 sm3Obj;
	/**
	 * Alias table from OID to JCA digest name, checked before the built-in table.
	 */
	private HashMap<String, String> map;

	/**
	 * construct with specific hash provider
	 *
	 * @param hashProvider hash provider
	 */
	public JCEHasher(String hashProvider) {
		this.hashProvider = null;
		this.mdObj = null;
		this.isSM3 = false;
		this.sm3Obj = null;
		this.map = new HashMap<String, String>();
		this.hashProvider = hashProvider;
	}

	/**
	 * construct with default hash provider
	 */
	public JCEHasher() {
		this.hashProvider = null;
		this.mdObj = null;
		this.isSM3 = false;
		this.sm3Obj = null;
		this.map = new HashMap<String, String>();
	}

	/**
	 * Maps standard digest OIDs to JCA names, e.g. "2.16.840.1.101.3.4.2.1" gives "SHA-256"; any
	 * other string is returned unchanged, which the OAEP parsing in JCEPublicKeyEncrypter uses to
	 * detect an unknown OID. A null argument throws NullPointerException.
	 */
	static String getDefaultHashAlgorithmName(String hashalgo) {
		if (hashalgo.equals("1.3.14.3.2.26")) {
			return "SHA-1";
		} else if (hashalgo.equals("1.2.156.10197.1.401")) {
			return "SM3";
		} else if (hashalgo.equals("1.2.840.113549.2.5")) {
			return "MD5";
		} else if (hashalgo.equals("2.16.840.1.101.3.4.2.4")) {
			return "SHA-224";
		} else if (hashalgo.equals("2.16.840.1.101.3.4.2.1")) {
			return "SHA-256";
		} else if (hashalgo.equals("2.16.840.1.101.3.4.2.2")) {
			return "SHA-384";
		} else if (hashalgo.equals("2.16.840.1.101.3.4.2.3")) {
			return "SHA-512";
		} else if (hashalgo.equals("1.2.840.113549.2.2")) {
			return "MD2";
		} else if (hashalgo.equals("2.16.840.1.101.3.4.2.5")) {
			return "SHA-512/224";
		} else if (hashalgo.equals("2.16.840.1.101.3.4.2.6")) {
			return "SHA-512/256";
		} else if (hashalgo.equals("2.16.840.1.101.3.4.2.7")) {
			return "SHA3-224";
		} else if (hashalgo.equals("2.16.840.1.101.3.4.2.8")) {
			return "SHA3-256";
		} else if (hashalgo.equals("2.16.840.1.101.3.4.2.9")) {
			return "SHA3-384";
		} else if (hashalgo.equals("2.16.840.1.101.3.4.2.10")) {
			return "SHA3-512";
		} else {
			return hashalgo;
		}
	}

	/**
	 * An alias registered under the OID wins over the built-in table, so a signature algorithm OID
	 * can resolve to its hash name.
	 */
	private String getHashAlgorithmName(AlgorithmIdentifier algo) {
		String hashalgo = algo.getOid();
		String jceHashName = map.get(hashalgo);
		if (jceHashName != null) {
			return jceHashName;
		}
		return getDefaultHashAlgorithmName(hashalgo);
	}

	/**
	 * Registers an OID-to-digest-name alias; a second call with the same OID replaces the earlier
	 * name.
	 */
	public void addSignatureAlgorithmAlias(String sign, String hash) {
		map.put(sign, hash);
	}

	/**
	 * finish the calculation and reset the hasher<br/>
	 * also can call with <code>hash(AlgorithmIdentifier,byte,int,int)</code>
	 *
	 * @return hash
	 * @throws PkiException 未初始化
	 */
	@Override
	public byte[] digest() throws PkiException {
		// Both states are null before init and again after a digest, so two digest calls in a row
		// need a fresh init in between.
		if (this.mdObj == null && this.sm3Obj == null) {
			throw new PkiException("call init first");
		}
		byte[] hash;
		if (isSM3) {
			hash = this.sm3Obj.doFinal();
			// Clearing the state ends this stream; later update calls throw until init is called
			// again.
			this.sm3Obj = null;
		} else {
			hash = this.mdObj.digest();
			this.mdObj = null;
		}
		return hash;
	}

	/**
	 * calculate hash
	 *
	 * @param algo   hash algo
	 * @param msg    need hash
	 * @param offset offset in msg
	 * @param len    length in msg
	 * @return hash
	 * @throws PkiException error
	 */
	@Override
	public byte[] hash(AlgorithmIdentifier algo, byte[] msg, int offset, int len) throws PkiException {
		// Uses a local MessageDigest, so this one-shot call leaves any streaming state from init
		// untouched.
		String jceHashAlgo = getHashAlgorithmName(algo);
		try {
			MessageDigest md;
			if (hashProvider != null) {
				md = MessageDigest.getInstance(jceHashAlgo, hashProvider);
			} else {
				md = MessageDigest.getInstance(jceHashAlgo);
			}
			md.update(msg, offset, len);
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			// Only a missing SM3 falls back to the built-in SM3; any other missing algorithm is
			// reported as PkiException.
			if (!"SM3".equals(jceHashAlgo)) {
				throw new PkiException("NoSuchAlgorithmException: " + e.getMessage());
			}
			// 处理没有SM3实现的环境
			SM3 md = new SM3();
			// The same bytes, digested by the library's own SM3 when no provider supplies it.
			md.update(msg, offset, len);
			return md.doFinal();
		} catch (NoSuchProviderException e) {
			throw new PkiException("NoSuchProviderException: " + e.getMessage());
		}
	}

	/**
	 * init hash algo
	 *
	 * @param algo hash algo
	 * @throws PkiException error
	 */
	@Override
	public void init(AlgorithmIdentifier algo) throws PkiException {
		// Resolves the name as hash() does; a provider failure or unknown non-SM3 name throws
		// before any field is assigned, leaving the previous state.
		String hashalgo = getHashAlgorithmName(algo);
		try {
			if (hashProvider != null) {
				mdObj = MessageDigest.getInstance(hashalgo, hashProvider);
			} else {
				mdObj = MessageDigest.getInstance(hashalgo);
			}
			// Marks the JCA path even if an earlier init chose SM3.
			isSM3 = false;
		} catch (NoSuchAlgorithmException e) {
			if (!"SM3".equals(hashalgo)) {
				throw new PkiException("NoSuchAlgorithmException: " + e.getMessage());
			}
			// 处理没有SM3实现的环境
			isSM3 = true;
			// Nulls the JCA digest so update and digest work only on sm3Obj.
			mdObj = null;
			sm3Obj = new SM3();
		} catch (NoSuchProviderException e) {
			throw new PkiException("NoSuchProviderException: " + e.getMessage());
		}
	}

	/**
	 * update hash
	 *
	 * @param input  need hash
	 * @param offset offset in input
	 * @param len    length after offset in input
	 * @throws PkiException 未初始化
	 */
	@Override
	public void update(byte[] input, int offset, int len) throws PkiException {
		// Rejects update before init or after digest.
		if (mdObj == null && sm3Obj == null) {
			throw new PkiException("call init first");
		}
		if (isSM3) {
			sm3Obj.update(input, offset, len);
		} else {
			mdObj.update(input, offset, len);
		}
	}
}
