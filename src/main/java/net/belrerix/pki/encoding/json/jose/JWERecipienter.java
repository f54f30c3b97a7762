/*
 * Prepares the key-management part of one JWE recipient for an encrypter: the caller chooses a
 * certificate or a symmetric key with its algorithm, optionally ECDH or PBES2 parameters, and
 * encryptKek later turns a CEK into the encrypted key plus header entries. The static helpers
 * classify alg names, which JWE also uses when decrypting, and convert EC ephemeral keys between
 * SubjectPublicKeyInfo and JWK form. setCert and setKey clear each other's value, so the last one
 * called decides the path.
 */
package net.belrerix.pki.encoding.json.jose;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONNumber;
import net.belrerix.pki.encoding.json.JSONObject;
import net.belrerix.pki.encoding.json.JSONString;

/**
 * One JWE recipient: how the CEK reaches it (RFC 7518 section 4). setCert names a public-key
 * algorithm (RSA1_5, RSA-OAEP, RSA-OAEP-256, SM2_3, ECDH-ES, ECDH-ES+A*KW), setKey a symmetric one
 * (dir, A*KW, A*GCMKW, PBES2-*, where the key is the password). The key-management parameters it
 * makes (iv/tag, p2s/p2c, epk/apu/apv) go in its unprotected header.
 */
public class JWERecipienter {
	/**
	 * Pairs each supported curve OID with its JWK crv name; toJWK and fromJWK use it in opposite
	 * directions and reject any curve not listed.
	 */
	private static final String[][] CURVES = { { "1.2.840.10045.3.1.7", "P-256" }, { "1.3.132.0.34", "P-384" },
			{ "1.3.132.0.35", "P-521" } };

	/**
	 * encryptKek adds entries to this header on each call and hands it to the JWERecipientInfo it
	 * returns.
	 */
	private Header unprotectedHeader = new Header();
	private ArrayList<X509Certificate> certsChain;
	/**
	 * Defaults to 2, naming the certificate by x5c, until setCert sets it.
	 */
	private int certIdType = 2;
	/**
	 * Null until setCert or setKey succeeds; encryptKek refuses to run without it.
	 */
	private String kekAlgo;
	private X509Certificate cert;
	private byte[] key;
	private byte[] apu;
	private byte[] apv;
	private byte[] salt;
	private int count;

	public JWERecipienter() {
	}

	/**
	 * These classifiers decide the branch taken in encryptKek and in JWE's decryptCek, so a new
	 * alg must be added here to be handled at all.
	 */
	static boolean isPublicKeyAlgo(String algo) {
		return algo.equals("RSA1_5") || algo.equals("RSA-OAEP") || algo.equals("RSA-OAEP-256") || algo.equals("SM2_3");
	}

	static boolean isECDHAlgo(String algo) {
		return algo.equals("ECDH-ES") || algo.equals("ECDH-ES+A128KW") || algo.equals("ECDH-ES+A192KW")
				|| algo.equals("ECDH-ES+A256KW");
	}

	static boolean isKWAlgo(String algo) {
		return algo.equals("A128KW") || algo.equals("A192KW") || algo.equals("A256KW");
	}

	static boolean isGCMKWAlgo(String algo) {
		return algo.equals("A128GCMKW") || algo.equals("A192GCMKW") || algo.equals("A256GCMKW");
	}

	static boolean isPBES2Algo(String algo) {
		return algo.equals("PBES2-HS256+A128KW") || algo.equals("PBES2-HS384+A192KW")
				|| algo.equals("PBES2-HS512+A256KW");
	}

	public JWERecipienter addCertChain(ArrayList<X509Certificate> certsChain) {
		this.certsChain = certsChain;
		return this;
	}

	public Header getUnProtectHeader() {
		return unprotectedHeader;
	}

	/**
	 * @param certIdType how the certificate is named in the header: 0 none, 1 x5c with chain, 2 x5c,
	 *                   3 x5t, 4 x5t#S256
	 */
	public JWERecipienter setCert(int certIdType, String algo, X509Certificate cert) throws PkiException {
		if (!isPublicKeyAlgo(algo) && !isECDHAlgo(algo)) {
			throw new PkiException("unsupport cert algo " + algo);
		}
		if (cert == null) {
			throw new PkiException("cert is null");
		}
		// Only a certificate valid now is accepted.
		if (!cert.isInValidity()) {
			throw new PkiException("cert is not in validity");
		}
		this.certIdType = certIdType;
		this.kekAlgo = algo;
		this.cert = cert;
		// Clearing the key leaves cert and kekAlgo as the only source for the public-key or ECDH
		// path.
		this.key = null;
		return this;
	}

	public JWERecipienter setKey(byte[] key, String algo) throws PkiException {
		if (!algo.equals("dir") && !isKWAlgo(algo) && !isGCMKWAlgo(algo) && !isPBES2Algo(algo)) {
			throw new PkiException("unsupport key algo " + algo);
		}
		if (key == null || key.length == 0) {
			throw new PkiException("key is null");
		}
		// The key length must fit the alg, such as the key size of an A*KW; the check is delegated
		// to Utils.
		if (!Utils.IsKEKAlgoMatchKeyLength(algo, key.length)) {
			throw new PkiException("algo " + algo + " no match keylength " + key.length);
		}
		this.kekAlgo = algo;
		this.key = key;
		// Clearing cert keeps encryptKek from adding certificate headers for a symmetric
		// recipient.
		this.cert = null;
		return this;
	}

	/**
	 * PartyUInfo and PartyVInfo of the ECDH-ES Concat KDF; either may be null.
	 */
	public JWERecipienter setECDHParams(byte[] apu, byte[] apv) {
		this.apu = apu;
		this.apv = apv;
		return this;
	}

	/**
	 * The PBES2 salt input (p2s) and iteration count (p2c).
	 */
	public JWERecipienter setPBKDF2Params(byte[] salt, int count) throws PkiException {
		// Salts under 8 bytes and non-positive counts are rejected here, before any derivation.
		if (salt == null || salt.length < 8) {
			throw new PkiException("PBES2 salt must hold at least 8 bytes");
		}
		if (count <= 0) {
			throw new PkiException("bad PBES2 count " + count);
		}
		this.salt = salt;
		this.count = count;
		return this;
	}

	static String getCurveOid(SubjectPublicKeyInfo spki) throws PkiException {
		if (spki.getAlgorithm().getParam() == null) {
			throw new PkiException("no ecc curve");
		}
		// The curve is read from the algorithm parameters, which must decode as an object
		// identifier.
		return ((ObjectIdentifier) spki.getAlgorithm().getParam().to(ObjectIdentifierType.getInstance())).getString();
	}

	/**
	 * The ephemeral public key as a JWK: {"kty":"EC","crv":...,"x":...,"y":...}.
	 */
	static JSONObject toJWK(SubjectPublicKeyInfo spki) throws PkiException {
		String curveOid = getCurveOid(spki);
		String crv = null;
		// There is no break; the table's OIDs differ, so at most one entry matches.
		for (String[] c : CURVES) {
			if (c[0].equals(curveOid)) {
				crv = c[1];
			}
		}
		byte[] point = spki.getSubjectPublicKey().getValue();
		// Only an uncompressed point is accepted: a 0x04 byte followed by X and Y of equal length,
		// so the total length is odd.
		if (crv == null || point.length < 3 || point[0] != 4 || point.length % 2 != 1) {
			throw new PkiException("unsupport epk curve " + curveOid);
		}
		// For a 65-byte P-256 point n is 32, so x is bytes 1 to 32 and y is bytes 33 to 64.
		int n = (point.length - 1) / 2;
		JSONObject jwk = new JSONObject();
		jwk.put("kty", new JSONString("EC"));
		jwk.put("crv", new JSONString(crv));
		jwk.put("x", new JSONString(base64UrlOf(point, 1, n)));
		jwk.put("y", new JSONString(base64UrlOf(point, 1 + n, n)));
		return jwk;
	}

	private static String base64UrlOf(byte[] b, int off, int len) {
		byte[] part = new byte[len];
		System.arraycopy(b, off, part, 0, len);
		return Utils.getBase64URLEncode(part);
	}

	static SubjectPublicKeyInfo fromJWK(JSON epk) throws PkiException {
		if (!(epk instanceof JSONObject)) {
			throw new PkiException("no epk");
		}
		JSONObject jwk = (JSONObject) epk;
		String crv = Utils.getJSONString(jwk.getValue("crv"));
		byte[] x = Utils.getArrayFromBase64urlJSONString(jwk, "x");
		byte[] y = Utils.getArrayFromBase64urlJSONString(jwk, "y");
		// x and y must have equal length, but their length is not checked against the curve size.
		if (!"EC".equals(Utils.getJSONString(jwk.getValue("kty"))) || x == null || y == null || x.length != y.length) {
			throw new PkiException("bad epk");
		}
		for (String[] c : CURVES) {
			if (c[1].equals(crv)) {
				// Rebuilds the uncompressed point, 0x04 then x then y, in the form toJWK reads.
				byte[] point = new byte[1 + x.length + y.length];
				point[0] = 4;
				System.arraycopy(x, 0, point, 1, x.length);
				System.arraycopy(y, 0, point, 1 + x.length, y.length);
				return new SubjectPublicKeyInfo(AlgorithmIdentifier.CreateECCPublicKeyAlgorithmIdentifier(c[0]), point);
			}
		}
		throw new PkiException("unsupport epk curve " + crv);
	}

	/**
	 * Encrypts or wraps cek for this recipient. With dir and ECDH-ES the recipient's key is the
	 * CEK, so it is written over cek, and there must be no other recipient.
	 */
	JWERecipientInfo encryptKek(int type, String encAlgo, byte[] cek, IJWEPublicKeyEncrypter publicKeyEncrypter,
			IJWECipher symEncrypter, IRandomGenerator randGenerator, IJWEKeyWrap keyWrap, IJWEKDF kdf,
			IJWEKeyAgreement keyAgreement, IHash hash, boolean hasMoreRecipient) throws PkiException {
		if (kekAlgo == null) {
			throw new PkiException("no set recipient cert or key");
		}
		// The alg and enc pairing is checked before any key work.
		if (!Utils.isKEKAlgoMatchCEKAlgo(kekAlgo, encAlgo)) {
			throw new PkiException("algo " + kekAlgo + " no match enc " + encAlgo);
		}
		// With several recipients the alg goes in each recipient's own header, and dir and ECDH-ES
		// are refused because each makes the CEK depend on a single recipient's key.
		if (hasMoreRecipient) {
			if (kekAlgo.equals("dir") || kekAlgo.equals("ECDH-ES")) {
				throw new PkiException(kekAlgo + " cannt be used with multi recipienter");
			}
			unprotectedHeader.addHeaderValue("alg", kekAlgo);
		}
		byte[] encryptedKey = null;
		if (isPublicKeyAlgo(kekAlgo)) {
			if (publicKeyEncrypter == null) {
				throw new PkiException("no set publicKeyEncrypter");
			}
			// The CEK is encrypted under the certificate's public key with the chosen RSA or SM2
			// scheme.
			encryptedKey = publicKeyEncrypter.encrypt(cert.getSubjectPublicKeyInfo(), kekAlgo, cek, 0, cek.length);
		} else if (kekAlgo.equals("dir")) {
			if (!Utils.matchCEKLen(encAlgo, key.length)) {
				throw new PkiException("dir key length " + key.length + " no match enc " + encAlgo);
			}
			// dir overwrites the caller's cek array with the key, so the content is encrypted
			// under the shared key and no encrypted key is produced.
			System.arraycopy(key, 0, cek, 0, cek.length);
		} else if (isKWAlgo(kekAlgo)) {
			encryptedKey = wrap(keyWrap, key, cek);
		} else if (isGCMKWAlgo(kekAlgo)) {
			if (symEncrypter == null) {
				throw new PkiException("no set symEncrypter");
			}
			// A fresh 12-byte IV is drawn for each wrap, and getTag is read straight after encrypt
			// because it returns the tag of the last encryption.
			byte[] iv = randGenerator.generate(12);
			encryptedKey = symEncrypter.encrypt(kekAlgo, key, iv, null, cek, 0, cek.length);
			unprotectedHeader.addHeaderValue("iv", Utils.getBase64URLEncode(iv));
			unprotectedHeader.addHeaderValue("tag", Utils.getBase64URLEncode(symEncrypter.getTag()));
		} else if (isPBES2Algo(kekAlgo)) {
			if (salt == null) {
				throw new PkiException("no set PBKDF2 params");
			}
			if (kdf == null) {
				throw new PkiException("no set KDF Implement");
			}
			// The password in key goes through PBKDF2 to make the KEK that wraps the CEK.
			byte[] derived = kdf.pkcs5PBKDF2(Utils.getPBES2KeyWrapDeriveHashAlgo(kekAlgo), key,
					Utils.genPBES2Salt(kekAlgo, salt), count, Utils.getPBES2KeyWrapDeriveKeyLength(kekAlgo));
			encryptedKey = wrap(keyWrap, derived, cek);
			// p2s records the salt input, not the value genPBES2Salt builds from it, so the
			// receiver rebuilds the same PBKDF2 salt from p2s and the alg.
			unprotectedHeader.addHeaderValue("p2s", Utils.getBase64URLEncode(salt));
			unprotectedHeader.addHeaderValue("p2c", new JSONNumber(count));
		} else {
			// The remaining case is ECDH-ES and ECDH-ES+A*KW, since setCert accepts nothing else
			// that is not a public-key alg.
			if (keyAgreement == null) {
				throw new PkiException("no set KeyAgreement Implement");
			}
			if (kdf == null) {
				throw new PkiException("no set KDF Implement");
			}
			SubjectPublicKeyInfo recipientKey = cert.getSubjectPublicKeyInfo();
			// The ephemeral pair must be made before ecdhkeyAgreement, which uses its private half
			// against the recipient's public key.
			SubjectPublicKeyInfo epk = keyAgreement.generateTempEccKeyPair(getCurveOid(recipientKey));
			byte[] z = keyAgreement.ecdhkeyAgreement(recipientKey);
			byte[] derived = kdf.eccKDF("SHA256", z, Utils.encodeOtherInfo(encAlgo, kekAlgo, apu, apv),
					Utils.getKekBit(kekAlgo, encAlgo) / 8);
			unprotectedHeader.addHeaderValue("epk", toJWK(epk));
			if (apu != null) {
				unprotectedHeader.addHeaderValue("apu", Utils.getBase64URLEncode(apu));
			}
			if (apv != null) {
				unprotectedHeader.addHeaderValue("apv", Utils.getBase64URLEncode(apv));
			}
			// With plain ECDH-ES the derived bytes become the CEK and are copied over cek;
			// otherwise they are the KEK that wraps it.
			if (kekAlgo.equals("ECDH-ES")) {
				System.arraycopy(derived, 0, cek, 0, cek.length);
			} else {
				encryptedKey = wrap(keyWrap, derived, cek);
			}
		}
		// Certificate identifiers are added only in general JSON form, where the recipient has its
		// own header.
		if (type == 2 && cert != null) {
			Utils.addCertInfo(unprotectedHeader, certIdType, cert, hash, certsChain);
		}
		return new JWERecipientInfo(unprotectedHeader, Utils.getBase64URLEncode(encryptedKey), kekAlgo, certIdType,
				cert);
	}

	/**
	 * The wrap uses kekAlgo even for PBES2 and ECDH-ES+A*KW, so the wrap implementation receives
	 * the full alg name.
	 */
	private byte[] wrap(IJWEKeyWrap keyWrap, byte[] kek, byte[] cek) throws PkiException {
		if (keyWrap == null) {
			throw new PkiException("no set KeyWrap Implement");
		}
		return keyWrap.keywrap(kekAlgo, kek, cek);
	}
}
