/*
 * Parses a received JWE in compact or general JSON form, finds a recipient the caller holds a key
 * for, recovers the content-encryption key (CEK) and decrypts the content, and can serialize the
 * parsed parts again. decode checks the text, merges each recipient's headers to read its alg and
 * certificate identifiers, and newJWE requires an enc header and an alg for every recipient.
 * Before decrypt, the caller sets the implementations the algorithms need (the symmetric cipher
 * always) and gives keys, either directly on a recipient or as certificate and private-key pairs
 * that are matched to recipients by x5c and thumbprints. decryptCek branches on the recipient's
 * alg, and decrypt uses the protected header and aad as the content AAD.
 */
package net.belrerix.pki.encoding.json.jose;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONArray;
import net.belrerix.pki.encoding.json.JSONObject;
import net.belrerix.pki.encoding.json.JSONString;

/**
 * A JWE (RFC 7516) in compact (type 1) or general JSON (type 2) serialization. A header parameter
 * of a recipient is looked up in its own header, then the shared unprotected header, then the
 * protected header.
 */
public class JWE {
	/** The highest PBES2 iteration count (p2c) a received JWE may ask for before PBKDF2 runs. */
	private static final int MAX_PBES2_COUNT = 1000000;

	/**
	 * 1 for compact, 2 for general JSON; encode chooses its output form from this.
	 */
	private int type;
	private Header protectedHeader;
	/**
	 * Kept as the received base64url text because the content AAD is its ASCII bytes; re-encoding
	 * the parsed Header could give different bytes and fail the tag check.
	 */
	private String protectedHeaderEncode;
	private Header shareUnprotectedHeader;
	/**
	 * Holds exactly one entry for a compact JWE.
	 */
	private ArrayList<JWERecipientInfo> recipientInfos;
	/**
	 * The enc value, read from the protected header first and then from the shared unprotected
	 * header.
	 */
	private String contentEncryptedAlgo;
	/**
	 * The aad member as base64url text, or null when absent; only general JSON carries it.
	 */
	private String aadEncode;
	private JWEEncryptedContentInfo contentInfo;

	/**
	 * These implementations stay null until their setters are called; each is checked only on the
	 * path that needs it.
	 */
	private IHash hashImpl;
	private IJWEKDF kdfImpl;
	private IJWEKeyUnwarp keyUnwrapImpl;
	private IJWECipher symEncrypter;

	JWE(int type, Header protectedHeader, String protectedHeaderEncode, Header shareUnprotectedHeader,
			ArrayList<JWERecipientInfo> recipientInfos, String contentEncryptedAlgo, String aadEncode,
			JWEEncryptedContentInfo contentInfo) {
		this.type = type;
		// Absent headers become empty ones so getParam and encode can query them without null
		// checks, and an absent protected encoding becomes "" so its ASCII AAD is empty.
		this.protectedHeader = protectedHeader == null ? new Header() : protectedHeader;
		this.protectedHeaderEncode = protectedHeaderEncode == null ? "" : protectedHeaderEncode;
		this.shareUnprotectedHeader = shareUnprotectedHeader == null ? new Header() : shareUnprotectedHeader;
		this.recipientInfos = recipientInfos;
		this.contentEncryptedAlgo = contentEncryptedAlgo;
		this.aadEncode = aadEncode;
		this.contentInfo = contentInfo;
	}

	/**
	 * Turns a null decode result into an exception naming the part, so iv, ciphertext and tag are
	 * never null afterwards.
	 */
	private static byte[] decodePart(String text, String name) throws PkiException {
		byte[] b = Utils.getArrayFromBase64URLString(text);
		if (b == null) {
			throw new PkiException("bad jwe " + name);
		}
		return b;
	}

	private static Header decodeProtectedHeader(String protectedEncode) throws PkiException {
		// A missing or empty protected member gives an empty header, so a general JSON JWE may
		// carry every parameter unprotected.
		if (protectedEncode == null || protectedEncode.isEmpty()) {
			return new Header();
		}
		return new Header(decodePart(protectedEncode, "protected header"));
	}

	private static JWERecipientInfo newRecipientInfo(Header recipientHeader, String encryptedKey, String algo,
			Header merged) {
		// A null encrypted key is stored as "", which encode's length check then omits; the
		// certificate id and x5c certificate come from the merged header, so they may be set in
		// any of the three headers.
		return new JWERecipientInfo(recipientHeader, encryptedKey == null ? "" : encryptedKey, algo,
				Utils.getCertIdByRegisterParam(merged), Utils.getX5CJsonCert(merged.getHeaderJsonValue("x5c")));
	}

	/**
	 * @param type 1: compact "protected.encrypted_key.iv.ciphertext.tag"; 2: general JSON
	 */
	public static JWE decode(int type, String text) throws PkiException {
		if (type == 1) {
			// The -1 limit keeps trailing empty fields, so "h..iv.ct.tag" splits into five fields
			// with an empty encrypted key, as dir and ECDH-ES produce, instead of a different
			// count.
			String[] fields = text.split("\\.", -1);
			if (fields.length != 5) {
				throw new PkiException("Invalid JWE compact encode");
			}
			Header protectedHeader = decodeProtectedHeader(fields[0]);
			// Only the base64url syntax of the encrypted key is checked here; it is decoded later
			// in decryptCek.
			if (fields[1].length() != 0 && !Utils.checkBase64Url(fields[1])) {
				throw new PkiException("bad jwe encrypted key");
			}
			ArrayList<JWERecipientInfo> recipients = new ArrayList<JWERecipientInfo>();
			// The single compact recipient has no header of its own, so its alg and certificate
			// identifiers all come from the protected header.
			recipients.add(newRecipientInfo(new Header(), fields[1], protectedHeader.getHeaderStringValue("alg"),
					protectedHeader));
			JWEEncryptedContentInfo contentInfo = new JWEEncryptedContentInfo(decodePart(fields[2], "iv"),
					decodePart(fields[3], "ciphertext"), decodePart(fields[4], "tag"));
			return newJWE(1, protectedHeader, fields[0], null, recipients, null, contentInfo);
		}
		if (type != 2) {
			throw new PkiException("no support JWE type " + type);
		}
		JSON json = JSON.decode(text);
		if (!(json instanceof JSONObject)) {
			throw new PkiException("Invalid JWE json encode");
		}
		JSONObject obj = (JSONObject) json;
		String protectedEncode = Utils.getJSONString(obj.getValue("protected"));
		Header protectedHeader = decodeProtectedHeader(protectedEncode);
		Header shared = new Header();
		// A non-object unprotected or recipient header member is ignored rather than rejected.
		if (obj.getValue("unprotected") instanceof JSONObject) {
			shared = new Header((JSONObject) obj.getValue("unprotected"));
		}
		if (!(obj.getValue("recipients") instanceof JSONArray)) {
			throw new PkiException("no jwe recipients");
		}
		JSONArray array = (JSONArray) obj.getValue("recipients");
		ArrayList<JWERecipientInfo> recipients = new ArrayList<JWERecipientInfo>();
		for (int i = 0; i < array.size(); i++) {
			if (!(array.get(i) instanceof JSONObject)) {
				throw new PkiException("bad jwe recipient");
			}
			JSONObject item = (JSONObject) array.get(i);
			Header header = new Header();
			if (item.getValue("header") instanceof JSONObject) {
				header = new Header((JSONObject) item.getValue("header"));
			}
			// Header names must be disjoint across the three headers, so the merge below never
			// sees a name twice.
			if (Utils.hasDupItemInThreeHeaders(protectedHeader, shared, header)) {
				throw new PkiException("hasDupItem In headerparams");
			}
			// The merged header only supplies alg and certificate identifiers here; later lookups
			// go through getParam over the three separate headers.
			Header merged = new Header();
			for (Header h : new Header[] { protectedHeader, shared, header }) {
				for (String name : h.getJSONObject().getNames()) {
					merged.addHeaderValue(name, h.getHeaderJsonValue(name));
				}
			}
			String encryptedKey = Utils.getJSONString(item.getValue("encrypted_key"));
			if (encryptedKey != null && encryptedKey.length() != 0 && !Utils.checkBase64Url(encryptedKey)) {
				throw new PkiException("bad jwe encrypted key");
			}
			recipients.add(newRecipientInfo(header, encryptedKey, merged.getHeaderStringValue("alg"), merged));
		}
		// An empty recipients array is rejected like a missing one.
		if (recipients.isEmpty()) {
			throw new PkiException("no jwe recipients");
		}
		// aad stays as text because getContentAad needs its ASCII bytes, not the decoded value.
		String aad = Utils.getJSONString(obj.getValue("aad"));
		if (aad != null && !Utils.checkBase64Url(aad)) {
			throw new PkiException("bad jwe aad");
		}
		JWEEncryptedContentInfo contentInfo = new JWEEncryptedContentInfo(
				decodePart(Utils.getJSONString(obj.getValue("iv")), "iv"),
				decodePart(Utils.getJSONString(obj.getValue("ciphertext")), "ciphertext"),
				decodePart(Utils.getJSONString(obj.getValue("tag")), "tag"));
		return newJWE(2, protectedHeader, protectedEncode, shared, recipients, aad, contentInfo);
	}

	private static JWE newJWE(int type, Header protectedHeader, String protectedEncode, Header shared,
			ArrayList<JWERecipientInfo> recipients, String aad, JWEEncryptedContentInfo contentInfo)
			throws PkiException {
		// enc is searched only in the protected and shared headers, not per recipient, since one
		// content encryption serves all recipients.
		String enc = protectedHeader.getHeaderStringValue("enc");
		if (enc == null && shared != null) {
			enc = shared.getHeaderStringValue("enc");
		}
		if (enc == null) {
			throw new PkiException("no enc header");
		}
		// Any recipient without an alg fails the whole decode, even if another recipient could be
		// opened.
		for (JWERecipientInfo r : recipients) {
			if (r.getCekAlgo() == null) {
				throw new PkiException("no alg header");
			}
		}
		return new JWE(type, protectedHeader, protectedEncode, shared, recipients, enc, aad, contentInfo);
	}

	/**
	 * Lookup order is the recipient's own header, then the shared unprotected header, then the
	 * protected header; the first non-null value wins.
	 */
	private JSON getParam(JWERecipientInfo r, String name) {
		JSON value = r.getUnProtectedHeader(name);
		if (value == null) {
			value = shareUnprotectedHeader.getHeaderJsonValue(name);
		}
		if (value == null) {
			value = protectedHeader.getHeaderJsonValue(name);
		}
		return value;
	}

	/**
	 * Returns null when the parameter is absent but throws when it is present and not base64url,
	 * so optional apu and apv can be null while malformed values still fail.
	 */
	private byte[] getParamBytes(JWERecipientInfo r, String name) throws PkiException {
		JSON value = getParam(r, name);
		if (value == null) {
			return null;
		}
		byte[] b = Utils.getArrayFromBase64URLString(value);
		if (b == null) {
			throw new PkiException("bad jwe header " + name);
		}
		return b;
	}

	/**
	 * Without aad the AAD is just the ASCII bytes of the protected header encoding; with aad,
	 * Utils combines both ASCII forms.
	 */
	private byte[] getContentAad() throws PkiException {
		byte[] head = Utils.getASCIIArrayFromString(protectedHeaderEncode);
		if (aadEncode == null) {
			return head;
		}
		return Utils.genJWEEncryptedContentInfoAad(head, Utils.getASCIIArrayFromString(aadEncode));
	}

	private byte[] unwrap(String algo, byte[] kek, byte[] encryptedKey) throws PkiException {
		if (keyUnwrapImpl == null) {
			throw new PkiException("no set KeyUnWrap Implement");
		}
		return keyUnwrapImpl.keyunwrap(algo, kek, encryptedKey);
	}

	/**
	 * @return the CEK, or null when no key has been set for the recipient
	 */
	private byte[] decryptCek(JWERecipientInfo r) throws PkiException {
		String algo = r.getCekAlgo();
		// The alg and enc pairing is checked before any key material is used.
		if (!Utils.isKEKAlgoMatchCEKAlgo(algo, contentEncryptedAlgo)) {
			throw new PkiException("algo " + algo + " no match enc " + contentEncryptedAlgo);
		}
		byte[] key = r.getDecryptKey();
		JWEX509CertificateAndPrivateKey certAndKey = r.getX509CertificateAndPrivateKey();
		byte[] encryptedKey = Utils.getArrayFromBase64URLString(r.getEncryptedKey());
		// dir and ECDH-ES carry no encrypted key, so only they may proceed with encryptedKey null.
		boolean direct = algo.equals("dir") || algo.equals("ECDH-ES");
		if (!direct && encryptedKey == null) {
			throw new PkiException("no encrypted key");
		}
		// Returning null when no fitting private key is held lets decrypt move on to the next
		// recipient.
		if (JWERecipienter.isPublicKeyAlgo(algo)) {
			if (certAndKey == null || certAndKey.getPrivateKeyDecrypter() == null) {
				return null;
			}
			return certAndKey.getPrivateKeyDecrypter().decrypt(algo, encryptedKey, 0, encryptedKey.length);
		}
		if (JWERecipienter.isECDHAlgo(algo)) {
			if (certAndKey == null || certAndKey.getKeyAgreementObject() == null) {
				return null;
			}
			if (kdfImpl == null) {
				throw new PkiException("no set KDF Implement");
			}
			// Z is agreed between the held private key and the ephemeral public key from the epk
			// header, rebuilt from its JWK form.
			byte[] z = certAndKey.getKeyAgreementObject().ecdhkeyAgreement(JWERecipienter.fromJWK(getParam(r, "epk")));
			byte[] otherInfo = Utils.encodeOtherInfo(contentEncryptedAlgo, algo, getParamBytes(r, "apu"),
					getParamBytes(r, "apv"));
			// The requested length is getKekBit/8 bytes, so 256 bits asks for 32; for ECDH-ES the
			// output is the CEK itself, for the +A*KW forms it is the KEK used to unwrap.
			byte[] derived = kdfImpl.eccKDF("SHA256", z, otherInfo, Utils.getKekBit(algo, contentEncryptedAlgo) / 8);
			return direct ? derived : unwrap(algo, derived, encryptedKey);
		}
		// The remaining algorithms are symmetric and need a key set on the recipient; null again
		// lets decrypt try the next one.
		if (key == null) {
			return null;
		}
		// With dir the key is the CEK, so its length must match enc; a copy is returned so later
		// use of the CEK cannot touch the stored key.
		if (algo.equals("dir")) {
			if (!Utils.matchCEKLen(contentEncryptedAlgo, key.length)) {
				throw new PkiException("dir key length " + key.length + " no match enc " + contentEncryptedAlgo);
			}
			return key.clone();
		}
		if (!Utils.IsKEKAlgoMatchKeyLength(algo, key.length)) {
			throw new PkiException("algo " + algo + " no match keylength " + key.length);
		}
		if (JWERecipienter.isKWAlgo(algo)) {
			return unwrap(algo, key, encryptedKey);
		}
		// The CEK is AES-GCM decrypted under the key with the recipient's iv and tag headers and
		// no AAD.
		if (JWERecipienter.isGCMKWAlgo(algo)) {
			if (symEncrypter == null) {
				throw new PkiException("no set symEncrypter");
			}
			return symEncrypter.decrypt(algo, key, getParamBytes(r, "iv"), null, encryptedKey, 0, encryptedKey.length,
					getParamBytes(r, "tag"));
		}
		// For PBES2 the key is the password; the PBKDF2 salt is built from p2s and the alg, and
		// p2c is capped before the costly derivation runs.
		if (JWERecipienter.isPBES2Algo(algo)) {
			if (kdfImpl == null) {
				throw new PkiException("no set KDF Implement");
			}
			byte[] salt = getParamBytes(r, "p2s");
			JSON count = getParam(r, "p2c");
			if (salt == null || count == null) {
				throw new PkiException("no p2s or p2c header");
			}
			int iterations = Utils.getInterger(count);
			if (iterations > MAX_PBES2_COUNT) {
				throw new PkiException("p2c " + iterations + " over " + MAX_PBES2_COUNT);
			}
			byte[] derived = kdfImpl.pkcs5PBKDF2(Utils.getPBES2KeyWrapDeriveHashAlgo(algo), key,
					Utils.genPBES2Salt(algo, salt), iterations, Utils.getPBES2KeyWrapDeriveKeyLength(algo));
			return unwrap(algo, derived, encryptedKey);
		}
		// Reached only by an alg that matches enc but none of the known families.
		throw new PkiException("unsupport algo " + algo);
	}

	/**
	 * Decrypts with the first recipient that has a key (setDecryptKey on its JWERecipientInfo, or
	 * setX509CertificateAndPrivateKey).
	 */
	public byte[] decrypt() throws PkiException {
		// Checked before the loop so a missing cipher fails before any key unwrapping work.
		if (symEncrypter == null) {
			throw new PkiException("no set symEncrypter");
		}
		// Recipients are tried in order; an exception from one aborts the whole decrypt instead of
		// trying the next.
		for (JWERecipientInfo r : recipientInfos) {
			byte[] cek = decryptCek(r);
			if (cek != null) {
				// An unwrapped or decrypted key of the wrong length for enc fails here before
				// content decryption.
				if (!Utils.matchCEKLen(contentEncryptedAlgo, cek.length)) {
					throw new PkiException("bad cek length");
				}
				return contentInfo.decryptEncryptedContentInfo(contentEncryptedAlgo, cek, getContentAad(), symEncrypter);
			}
		}
		// Reached when no recipient has a fitting key set.
		throw new PkiException("no set decrypt key");
	}

	public String encode() throws PkiException {
		if (type == 1) {
			// Compact form can express only one recipient with no unprotected header and no aad,
			// so anything else is rejected rather than dropped.
			if (recipientInfos.size() != 1 || shareUnprotectedHeader.getCount() != 0 || aadEncode != null) {
				throw new PkiException("compact JWE holds one recipient, no unprotected header and no aad");
			}
			// Each field is written from the stored encoded text, so a parsed compact JWE comes
			// out with the same parts; an empty encrypted key gives "..".
			return protectedHeaderEncode + "." + recipientInfos.get(0).getEncryptedKey() + "."
					+ contentInfo.getIvEncode() + "." + contentInfo.getChiperEncode() + "." + contentInfo.getTagEncode();
		}
		JSONObject obj = new JSONObject();
		// Empty optional members are left out, matching decode, which accepts them absent.
		if (protectedHeaderEncode.length() != 0) {
			obj.put("protected", new JSONString(protectedHeaderEncode));
		}
		if (shareUnprotectedHeader.getCount() != 0) {
			obj.put("unprotected", shareUnprotectedHeader.getJSONObject());
		}
		JSONArray recipients = new JSONArray();
		for (JWERecipientInfo r : recipientInfos) {
			JSONObject item = new JSONObject();
			if (r.getUnProtectHeader() != null && r.getUnProtectHeader().getCount() != 0) {
				item.put("header", r.getUnProtectHeader().getJSONObject());
			}
			if (r.getEncryptedKey().length() != 0) {
				item.put("encrypted_key", new JSONString(r.getEncryptedKey()));
			}
			recipients.add(item);
		}
		obj.put("recipients", recipients);
		if (aadEncode != null) {
			obj.put("aad", new JSONString(aadEncode));
		}
		obj.put("iv", new JSONString(contentInfo.getIvEncode()));
		obj.put("ciphertext", new JSONString(contentInfo.getChiperEncode()));
		obj.put("tag", new JSONString(contentInfo.getTagEncode()));
		return Utils.getNormalJSONString(obj);
	}

	public JSON getProtectedHeader(String name) {
		return protectedHeader.getHeaderJsonValue(name);
	}

	public String getProtectedHeaderString(String name) {
		return protectedHeader.getHeaderStringValue(name);
	}

	/**
	 * @return null when there is no recipient at index
	 */
	public JWERecipientInfo getRecipientInfo(int index) {
		// Out-of-range indexes give null rather than an exception.
		if (index < 0 || index >= recipientInfos.size()) {
			return null;
		}
		return recipientInfos.get(index);
	}

	/**
	 * Used for the x5t/x5t#S256 thumbprints; JCEHash when not set.
	 */
	public JWE setHashImplement(IHash hashImpl) {
		this.hashImpl = hashImpl;
		return this;
	}

	public JWE setKDFImplement(IJWEKDF kdfImpl) {
		this.kdfImpl = kdfImpl;
		return this;
	}

	public JWE setKeyUnWrapImplement(IJWEKeyUnwarp keyUnwrapImpl) {
		this.keyUnwrapImpl = keyUnwrapImpl;
		return this;
	}

	public JWE setSymEncrypter(IJWECipher symEncrypter) {
		this.symEncrypter = symEncrypter;
		return this;
	}

	/**
	 * Whether certAndKey can open recipient r: its key object fits the algorithm, and the
	 * certificate is the one x5c, x5t and x5t#S256 name, when the recipient names one.
	 */
	private boolean match(JWERecipientInfo r, JWEX509CertificateAndPrivateKey certAndKey) throws PkiException {
		String algo = r.getCekAlgo();
		// Only certificate-based algorithms can match a pair; symmetric ones always return false.
		if (JWERecipienter.isPublicKeyAlgo(algo)) {
			if (certAndKey.getPrivateKeyDecrypter() == null) {
				return false;
			}
		} else if (JWERecipienter.isECDHAlgo(algo)) {
			if (certAndKey.getKeyAgreementObject() == null) {
				return false;
			}
		} else {
			return false;
		}
		X509Certificate cert = certAndKey.getCert();
		JSON x5c = getParam(r, "x5c");
		// When the recipient names an x5c, the pair's certificate must equal the certificate taken
		// from it.
		if (x5c != null && !cert.equals(Utils.getX5CJsonCert(x5c))) {
			return false;
		}
		// Both thumbprint checks must pass; hashImpl is passed on to compute the digests.
		return Utils.verifyCertx5t(getParam(r, "x5t"), "x5t", cert, hashImpl)
				&& Utils.verifyCertx5t(getParam(r, "x5t#S256"), "x5t#S256", cert, hashImpl);
	}

	public JWE setX509CertificateAndPrivateKey(JWEX509CertificateAndPrivateKey certAndKey) throws PkiException {
		ArrayList<JWEX509CertificateAndPrivateKey> list = new ArrayList<JWEX509CertificateAndPrivateKey>();
		list.add(certAndKey);
		return setX509CertificateAndPrivateKeys(list.iterator());
	}

	/**
	 * Gives each recipient the first of certAndKeys that can open it.
	 */
	public JWE setX509CertificateAndPrivateKeys(Iterator<JWEX509CertificateAndPrivateKey> certAndKeys)
			throws PkiException {
		// Records whether any recipient received a pair, so the call fails only when none did.
		boolean matched = false;
		while (certAndKeys.hasNext()) {
			JWEX509CertificateAndPrivateKey certAndKey = certAndKeys.next();
			for (JWERecipientInfo r : recipientInfos) {
				// A recipient that already holds a pair keeps it, so earlier pairs in the
				// iteration win, and one pair may be given to several recipients.
				if (r.getX509CertificateAndPrivateKey() == null && match(r, certAndKey)) {
					r.setX509CertificateAndPrivateKey(certAndKey);
					matched = true;
				}
			}
		}
		if (!matched) {
			throw new PkiException("no recipient match cert");
		}
		return this;
	}

	public JWE setX509CertificateAndPrivateKeys(List<JWEX509CertificateAndPrivateKey> certAndKeys)
			throws PkiException {
		return setX509CertificateAndPrivateKeys(certAndKeys.iterator());
	}
}
