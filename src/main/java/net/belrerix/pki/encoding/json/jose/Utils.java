/*
 * Static helpers for JOSE processing. They map algorithm names to key sizes and hash names, and
 * check that key-wrap and content-encryption choices fit together. They also build the byte inputs
 * used by the Concat KDF, the PBES2 salt and the JWE AAD, and convert between strings, base64url
 * and JSON values. On the certificate side, addCertInfo turns a numeric cert id into x5c or x5t
 * header parameters, and getCertIdByRegisterParam maps a header back to such an id. createx5t and
 * verifyCertx5t share computeThumbprint, so written and checked thumbprints use the same hashing
 * and encoding. No state is shared; name lookups compare exact, case-sensitive strings.
 */
package net.belrerix.pki.encoding.json.jose;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import net.belrerix.pki.encoding.Base64;
import net.belrerix.pki.encoding.Base64Url;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONArray;
import net.belrerix.pki.encoding.json.JSONNumber;
import net.belrerix.pki.encoding.json.JSONObject;
import net.belrerix.pki.encoding.json.JSONString;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEHash;
import net.belrerix.pki.PkiException;

class Utils {
	/**
	 * Sizes are in bytes. Only the AES key-wrap and AES-GCM key-wrap names are checked; any other
	 * name returns true whatever the length, so "RSA-OAEP" with 5 gives true.
	 */
	static boolean IsKEKAlgoMatchKeyLength(String kekAlgoName, int keyLen) {
		if (kekAlgoName.equals("A128KW") || kekAlgoName.equals("A128GCMKW")) {
			if (keyLen != 16) {
				return false;
			}
		} else if (kekAlgoName.equals("A192KW") || kekAlgoName.equals("A192GCMKW")) {
			if (keyLen != 24) {
				return false;
			}
		} else if (kekAlgoName.equals("A256KW") || kekAlgoName.equals("A256GCMKW")) {
			if (keyLen != 32) {
				return false;
			}
		}
		return true;
	}

	// certID: 0 none, 1 x5c with chain, 2 x5c single cert, 3 x5t (SHA1), 4 x5t#S256
	static void addCertInfo(Header theHeader, int certID, X509Certificate theCert, IHash iHash, ArrayList<X509Certificate> theCertChain)
			throws PkiException {

		// Ids 1 and 2 share createx5c, which appends the chain only for id 1. Ids 3 and 4 share
		// createx5t, which picks the digest and header name from the id.
		switch (certID) {
		case 0:
			break;

		case 1:
		case 2:
			createx5c(theHeader, certID, theCert, theCertChain);
			break;

		case 3:
		case 4:
			createx5t(theHeader, certID, theCert, iHash);
			break;

		default:
			throw new PkiException("unsupport certId!");
		}

	}

	/**
	 * Validity is judged only by whether the decoder throws PkiException; the decoded bytes are
	 * discarded. The decode flags match those used by the other base64url readers here.
	 */
	static boolean checkBase64Url(String str) {
		try {
			Base64Url.decode(false, true, str);
		} catch (PkiException ex) {
			return false;
		}

		return true;
	}

	/**
	 * Hashes the whole DER encoding of the certificate with the named digest. Both theCert and
	 * iHash must be non-null; callers replace a null iHash with JCEHash first.
	 */
	private static byte[] computeThumbprint(X509Certificate theCert, String digestAlgoName, IHash iHash) throws PkiException {
		IHash theHash;
		byte[] encodedData;
		encodedData = theCert.derEncode();
		theHash = iHash;
		return theHash.hash(digestAlgoName, encodedData, 0, encodedData.length);

	}

	/**
	 * The first x5c element is always theCert, encoded with standard Base64 rather than base64url.
	 * The certificate is required, while the chain is optional.
	 */
	private static void createx5c(Header theHeader, int certID, X509Certificate theCert, ArrayList<X509Certificate> theCertChain)
			throws PkiException {
		String strCert, strCover;
		X509Certificate currentCert;
		if (theCert == null) {
			throw new PkiException("no set cert!");
		}

		strCert = Base64.encode(true, false, 0, null, theCert.derEncode(), 0, theCert.derEncode().length);

		JSONArray x5c = new JSONArray();
		x5c.add(new JSONString(strCert));

		// With certID 2 the chain is ignored even when given. Chain entries are appended in list
		// order as given, so a chain that repeats theCert lists it twice; null entries are
		// skipped.
		if (certID == 1 && theCertChain != null) {
			for (int index = 0; index < theCertChain.size(); index++) {
				currentCert = theCertChain.get(index);
				if (currentCert == null) {
					continue;
				}
				strCover = Base64.encode(true, false, 0, null, currentCert.derEncode(), 0, currentCert.derEncode().length);

				x5c.add(new JSONString(strCover));
			}

		}
		theHeader.addHeaderValue("x5c", x5c);

	}

	private static void createx5t(Header theHeader, int certID, X509Certificate theCert, IHash iHash) throws PkiException {
		if (iHash == null) {
			iHash = new JCEHash();
		}
		byte[] mdValue;
		String digestAlgoName;
		String headerName;

		// Any id other than 3 falls to SHA-256, which is correct here because addCertInfo only
		// routes 3 and 4 to this method.
		if (certID == 3) {
			digestAlgoName = "SHA1";
			headerName = "x5t";
		} else {
			digestAlgoName = "SHA256";
			headerName = "x5t#S256";
		}

		mdValue = computeThumbprint(theCert, digestAlgoName, iHash);
		// A null digest from the hash provider is treated as failure rather than writing an empty
		// thumbprint.
		if (mdValue == null) {
			throw new PkiException("calc thumbPrint  fail!");
		}

		theHeader.addHeaderValue(headerName, Base64Url.encode(false, false, 0, null, mdValue, 0, mdValue.length));
	}

	// Concat KDF OtherInfo: AlgorithmID || PartyUInfo || PartyVInfo || SuppPubInfo (key bit length)
	static byte[] encodeOtherInfo(String cekAlgo, String kekAlgo, byte[] apu, byte[] apv) throws PkiException {
		byte[] i4ArrayAlgLen;
		byte[] theAlgorArray;
		byte[] i4ArrayAPUInfo;
		byte[] i4ArrayAPVInfo;

		byte[] i4ArrayKeyLength;
		byte[] theOtherArray;
		int procOffset = 0;

		int algLen;

		String algName;

		int pubInfoLen = 0, privInfoLen = 0;

		int keyBitLength = 0;

		// Direct ECDH-ES uses the content encryption name ("enc") as AlgorithmID, while ECDH-ES
		// with key wrap uses the key-agreement name ("alg").
		if (kekAlgo.equals("ECDH-ES")) {
			algName = cekAlgo;
			// The character count is later used as a byte count for the UTF-8 array, so algorithm
			// names must be ASCII for the two to agree.
			algLen = algName.length();
		} else {
			algName = kekAlgo;
			algLen = algName.length();
		}

		if (apu != null) {
			pubInfoLen = apu.length;
		}

		if (apv != null) {
			privInfoLen = apv.length;
		}

		// Resolved before any buffer is built, so an unsupported combination throws without
		// partial output.
		keyBitLength = getKekBit(kekAlgo, cekAlgo);

		i4ArrayAlgLen = encodeint4be(algLen);
		theAlgorArray = getUTF8ArrayFromString(algName);

		i4ArrayAPUInfo = encodeint4be(pubInfoLen);
		i4ArrayAPVInfo = encodeint4be(privInfoLen);
		i4ArrayKeyLength = encodeint4be(keyBitLength);

		// Each of the three variable fields gets a 4-byte big-endian length prefix, plus a
		// trailing 4-byte key bit length. For kekAlgo "ECDH-ES", cekAlgo "A128GCM" and no apu/apv,
		// the size is 4+7+4+0+4+0+4 = 23 bytes, ending in 00 00 00 80 (128).
		theOtherArray = new byte[4 + algLen + 4 + pubInfoLen + 4 + privInfoLen + 4];

		System.arraycopy(i4ArrayAlgLen, 0, theOtherArray, procOffset, 4);
		procOffset += 4;

		System.arraycopy(theAlgorArray, 0, theOtherArray, procOffset, algLen);
		procOffset += algLen;

		System.arraycopy(i4ArrayAPUInfo, 0, theOtherArray, procOffset, 4);
		procOffset += 4;

		// A null apu is encoded as a zero length prefix with no data; the offset still advances by
		// pubInfoLen, which is then 0.
		if (apu != null) {
			System.arraycopy(apu, 0, theOtherArray, procOffset, pubInfoLen);

		}

		procOffset += pubInfoLen;

		System.arraycopy(i4ArrayAPVInfo, 0, theOtherArray, procOffset, 4);
		procOffset += 4;

		if (apv != null) {
			System.arraycopy(apv, 0, theOtherArray, procOffset, privInfoLen);
		}
		procOffset += privInfoLen;

		// At this point procOffset equals the array length minus 4, so the key length fills the
		// last 4 bytes exactly.
		System.arraycopy(i4ArrayKeyLength, 0, theOtherArray, procOffset, 4);
		return theOtherArray;
	}

	/**
	 * Unsigned shifts give big-endian byte order: 256 becomes 00 00 01 00. A negative value yields
	 * its two's-complement bytes, so -1 becomes FF FF FF FF.
	 */
	static byte[] encodeint4be(int i4value) {

		byte[] theArray = new byte[4];
		theArray[0] = (byte) ((i4value >>> 24) & 0xFF);
		theArray[1] = (byte) ((i4value >>> 16) & 0xFF);
		theArray[2] = (byte) ((i4value >>> 8) & 0xFF);
		theArray[3] = (byte) ((i4value) & 0xFF);
		return theArray;
	}

	/**
	 * Returns protectedHeader || '.' || aad. A null header counts as empty, so the result then
	 * starts with '.'; aadArray must be non-null. A 3-byte header and 2-byte aad give 6 bytes.
	 */
	static byte[] genJWEEncryptedContentInfoAad(byte[] protectedHeaderArray, byte[] aadArray) {
		byte[] _protectedHeaderArray;

		if (protectedHeaderArray == null) {

			_protectedHeaderArray = new byte[0];
		} else {
			_protectedHeaderArray = protectedHeaderArray;
		}

		byte[] tempArray1 = { '.' };

		byte[] theAadArray;
		theAadArray = new byte[_protectedHeaderArray.length + 1 + aadArray.length];

		System.arraycopy(_protectedHeaderArray, 0, theAadArray, 0, _protectedHeaderArray.length);
		System.arraycopy(tempArray1, 0, theAadArray, _protectedHeaderArray.length, 1);

		System.arraycopy(aadArray, 0, theAadArray, _protectedHeaderArray.length + 1, aadArray.length);

		return theAadArray;

	}

	/**
	 * Returns UTF-8(alg) || 0x00 || salt. For example, "PBES2-HS256+A128KW" (18 bytes) with an
	 * 8-byte salt gives 27 bytes, with the zero at index 18; salt must be non-null.
	 */
	static byte[] genPBES2Salt(String cekAlgoName, byte[] salt) throws PkiException {

		byte[] algorArray;
		byte[] saltInput = null;

		try {
			algorArray = cekAlgoName.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("getBytes cekAlgoName " + cekAlgoName + "fail");
		}

		saltInput = new byte[algorArray.length + 1 + salt.length];

		Arrays.fill(saltInput, (byte) 0x00);

		System.arraycopy(algorArray, 0, saltInput, 0, algorArray.length);

		// Copying the salt from algorithm length + 1 leaves the separator byte untouched, so it
		// stays 0x00.
		System.arraycopy(salt, 0, saltInput, algorArray.length + 1, salt.length);

		return saltInput;

	}

	/**
	 * US-ASCII is a charset every Java platform must support, so null is not expected in practice.
	 * Characters outside ASCII are replaced with the charset's replacement byte.
	 */
	static byte[] getASCIIArrayFromString(String srcString) {
		byte[] mStr;
		try {
			mStr = srcString.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		return mStr;

	}

	static String getASCIIString(byte[] theArray) {
		String strString;
		try {
			strString = new String(theArray, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		return strString;
	}

	/**
	 * Null, empty and undecodable input all give null, so callers cannot tell an absent value from
	 * a malformed one.
	 */
	static byte[] getArrayFromBase64URLString(String str) {

		byte[] theArray;

		if (str == null || str.isEmpty()) {
			return null;
		}

		try {
			theArray = Base64Url.decode(false, true, str);
		} catch (PkiException ex) {
			return null;
		}
		return theArray;

	}

	/**
	 * Anything other than a JSONString, including null, gives null. Unlike the String overload, an
	 * empty string is not rejected before decoding.
	 */
	static byte[] getArrayFromBase64URLString(JSON jsonItem) {
		byte[] theArray;
		if (!(jsonItem instanceof JSONString)) {
			return null;
		}
		String str = ((JSONString) jsonItem).getString();

		try {
			theArray = Base64Url.decode(false, true, str);
		} catch (PkiException ex) {
			return null;
		}
		return theArray;

	}

	/**
	 * A missing member, a non-string value or an empty string all give null; theMainObj itself
	 * must be non-null.
	 */
	static byte[] getArrayFromBase64urlJSONString(JSONObject theMainObj, String strHeaderName) {
		byte[] mBytes;
		JSON strValue = null;
		String strText;

		strValue = theMainObj.getValue(strHeaderName);

		if (!(strValue instanceof JSONString)) {
			return null;
		}

		strText = ((JSONString) strValue).getString();

		if (strText.length() == 0) {
			return null;
		}

		try {
			mBytes = Base64Url.decode(false, true, strText);
		} catch (PkiException ex) {
			return null;
		}
		return mBytes;
	}

	/**
	 * Empty or null input gives "" rather than an exception. Passing that back to
	 * getArrayFromBase64URLString yields null, not an empty array.
	 */
	static String getBase64URLEncode(byte[] theArray) {
		if (theArray == null || theArray.length == 0) {
			return "";
		}

		return Base64Url.encode(false, false, 0, null, theArray, 0, theArray.length);

	}

	/**
	 * Checks run in order and later ones override earlier ones, so x5c beats x5t#S256, which beats
	 * x5t. An x5c array with more than one entry gives 1; any other x5c value gives 2. A header
	 * with x5t and a three-certificate x5c therefore yields 1.
	 */
	static int getCertIdByRegisterParam(Header theHeader) {
		int certId = 0;

		if (theHeader == null) {
			return certId;
		}

		if (theHeader.haveHeaderParam("x5t")) {
			certId = 3;
		}

		if (theHeader.haveHeaderParam("x5t#S256")) {
			certId = 4;
		}

		if (theHeader.haveHeaderParam("x5c")) {
			certId = 2;
			if (theHeader.getHeaderJsonValue("x5c") instanceof JSONArray && ((JSONArray) theHeader.getHeaderJsonValue("x5c")).size() > 1) {
				certId = 1;
			}
		}

		return certId;
	}

	/**
	 * A null item also throws, since instanceof is false for null. The result comes from
	 * Number.intValue, which truncates fractions and can wrap large values.
	 */
	static int getInterger(JSON item) throws PkiException {

		if (!(item instanceof JSONNumber)) {
			throw new PkiException("no JSONNumber object!");
		}
		return ((JSONNumber) item).getNumber().intValue();
	}

	static String getJSONString(JSON jsonItem) {
		if (!(jsonItem instanceof JSONString)) {
			return null;
		}

		return ((JSONString) jsonItem).getString();

	}

	/**
	 * For direct ECDH-ES the bit length is the content key size, and CBC-HS modes double the AES
	 * size because their key also holds the MAC key (A128CBC-HS256 gives 256). For the key-wrap
	 * variants it is the wrap key size whatever the enc is, so ECDH-ES+A192KW always gives 192.
	 */
	static int getKekBit(String kekAlgoName, String cekAlgoName) throws PkiException {
		int keyBit = 0;

		if (kekAlgoName.equals("ECDH-ES")) {
			if (cekAlgoName.equals("A128CBC-HS256")) {
				keyBit = 256;
			} else if (cekAlgoName.equals("A192CBC-HS384")) {
				keyBit = 384;
			} else if (cekAlgoName.equals("A256CBC-HS512")) {
				keyBit = 512;
			} else if (cekAlgoName.equals("A128GCM")) {

				keyBit = 128;
			} else if (cekAlgoName.equals("A192GCM")) {
				keyBit = 192;

			} else if (cekAlgoName.equals("A256GCM")) {
				keyBit = 256;
			} else if (cekAlgoName.equals("SM4CBC-HSM3")) {
				keyBit = 256;

			} else {
				throw new PkiException("no support cek algo " + kekAlgoName + " enc algo " + cekAlgoName);
			}
		} else if (kekAlgoName.equals("ECDH-ES+A128KW")) {
			keyBit = 128;
		} else if (kekAlgoName.equals("ECDH-ES+A192KW")) {
			keyBit = 192;
		} else if (kekAlgoName.equals("ECDH-ES+A256KW")) {
			keyBit = 256;
		} else {
			throw new PkiException("no support cek algo " + kekAlgoName + " enc algo " + cekAlgoName);
		}

		return keyBit;

	}

	/**
	 * Turns the JSON object's normalize() output into a String by decoding it as UTF-8; a null
	 * result from normalize() is raised as PkiException.
	 */
	static String getNormalJSONString(JSONObject theJSONObject) throws PkiException {
		byte[] theNormalData;
		String strData;

		theNormalData = theJSONObject.normalize();

		if (theNormalData == null) {
			throw new PkiException("JWS normalize encode fail!");
		}

		try {
			strData = new String(theNormalData, "UTF-8");
		} catch (UnsupportedEncodingException e1) {

			throw new PkiException("JWS normalize New String fail!");
		}

		return strData;
	}

	/**
	 * The hash name follows the HMAC size in the algorithm id; unknown ids throw.
	 */
	static String getPBES2KeyWrapDeriveHashAlgo(String PBESAlgoID) throws PkiException {
		String hashAlgoName;

		if (PBESAlgoID.equals("PBES2-HS256+A128KW")) {
			hashAlgoName = "SHA256";
		} else if (PBESAlgoID.equals("PBES2-HS384+A192KW")) {
			hashAlgoName = "SHA384";
		} else if (PBESAlgoID.equals("PBES2-HS512+A256KW")) {
			hashAlgoName = "SHA512";
		} else {
			throw new PkiException("no support  PBES2KeyWrap algo " + PBESAlgoID);
		}

		return hashAlgoName;
	}

	/**
	 * Length in bytes equals the AES key-wrap size named in the id: 16, 24 or 32.
	 */
	static int getPBES2KeyWrapDeriveKeyLength(String PBESAlgoID) throws PkiException {
		int deriveKeyLength;

		if (PBESAlgoID.equals("PBES2-HS256+A128KW")) {
			deriveKeyLength = 16;
		} else if (PBESAlgoID.equals("PBES2-HS384+A192KW")) {
			deriveKeyLength = 24;
		} else if (PBESAlgoID.equals("PBES2-HS512+A256KW")) {
			deriveKeyLength = 32;
		} else {
			throw new PkiException("no support  PBES2KeyWrap algo " + PBESAlgoID);
		}

		return deriveKeyLength;
	}

	/**
	 * Only the first x5c entry is parsed and any further chain entries are ignored. A missing x5c
	 * gives null, but a present and malformed one throws.
	 */
	static X509Certificate getRegisterParamCert(Header theHeader) throws PkiException {
		JSON jsonValue;
		JSONArray x5cArray;
		JSONString theCertItem;
		X509Certificate theCert = null;

		if (theHeader == null) {
			return null;
		}

		jsonValue = theHeader.getHeaderJsonValue("x5c");

		if (jsonValue != null) {
			if (!(jsonValue instanceof JSONArray)) {
				throw new PkiException("bad json cert!");
			}

			x5cArray = (JSONArray) jsonValue;

			if (x5cArray.size() <= 0) {
				throw new PkiException("bad json cert!");
			}

			if (!(x5cArray.get(0) instanceof JSONString)) {
				throw new PkiException("bad json cert!");
			}

			theCertItem = (JSONString) x5cArray.get(0);

			theCert = new X509Certificate(theCertItem.getString());
			return theCert;
		}

		return null;
	}

	static byte[] getUTF8ArrayFromString(String srcString) {
		byte[] mStr;
		try {
			mStr = srcString.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		return mStr;

	}

	static String getUTF8String(byte[] theArray) {
		String strString;
		try {
			strString = new String(theArray, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		return strString;

	}

	/**
	 * Same extraction as getRegisterParamCert, but every failure, including a certificate parse
	 * error, gives null instead of throwing.
	 */
	static X509Certificate getX5CJsonCert(JSON jsonItem) {
		JSONArray theArray;
		JSONString theCertItem;
		X509Certificate theCert;

		if (!(jsonItem instanceof JSONArray)) {
			return null;
		}

		theArray = ((JSONArray) jsonItem);

		if (theArray.size() <= 0) {
			return null;
		}

		if (!(theArray.get(0) instanceof JSONString)) {
			return null;
		}

		theCertItem = (JSONString) theArray.get(0);

		try {
			theCert = new X509Certificate(theCertItem.getString());
		} catch (PkiException e) {
			return null;
		}
		return theCert;
	}

	/**
	 * Tests the pairs 1–2, 1–3 and 2–3, returning on the first overlap. A null first or second
	 * header skips the pairs that start with it.
	 */
	static boolean hasDupItemInThreeHeaders(Header theHeader1, Header theHeader2, Header theHeader3) {

		if (theHeader1 != null) {
			if (theHeader1.haveSameHeaderParams(theHeader2)) {
				return true;
			}

			if (theHeader1.haveSameHeaderParams(theHeader3)) {
				return true;
			}

		}

		if (theHeader2 != null) {
			if (theHeader2.haveSameHeaderParams(theHeader3)) {
				return true;
			}
		}

		return false;

	}

	/**
	 * The RSA, dir, ECDH-ES and SM2_3 names accept any enc name, even an unknown one. The three
	 * key-wrap families accept the same six AES enc names regardless of wrap size, so "A128KW"
	 * with "SM4CBC-HSM3" gives false. An unknown kek name also gives false.
	 */
	static boolean isKEKAlgoMatchCEKAlgo(String kekAlgoName, String cekAlgoName) {
		if (kekAlgoName.equals("RSA1_5") || kekAlgoName.equals("RSA-OAEP") || kekAlgoName.equals("RSA-OAEP-256")) {
			return true;
		}

		if (kekAlgoName.equals("A128KW") || kekAlgoName.equals("ECDH-ES+A128KW") || kekAlgoName.equals("A128GCMKW")
				|| kekAlgoName.equals("PBES2-HS256+A128KW")) {
			if (cekAlgoName.equals("A128CBC-HS256") || cekAlgoName.equals("A128GCM") || cekAlgoName.equals("A192CBC-HS384")
					|| cekAlgoName.equals("A192GCM") || cekAlgoName.equals("A256CBC-HS512") || cekAlgoName.equals("A256GCM")) {
				return true;
			}
		} else if (kekAlgoName.equals("A192KW") || kekAlgoName.equals("ECDH-ES+A192KW") || kekAlgoName.equals("A192GCMKW")
				|| kekAlgoName.equals("PBES2-HS384+A192KW")) {
			if (cekAlgoName.equals("A128CBC-HS256") || cekAlgoName.equals("A128GCM") || cekAlgoName.equals("A192CBC-HS384")
					|| cekAlgoName.equals("A192GCM") || cekAlgoName.equals("A256CBC-HS512") || cekAlgoName.equals("A256GCM")) {
				return true;
			}

		} else if (kekAlgoName.equals("A256KW") || kekAlgoName.equals("ECDH-ES+A256KW") || kekAlgoName.equals("A256GCMKW")
				|| kekAlgoName.equals("PBES2-HS512+A256KW")) {
			if (cekAlgoName.equals("A128CBC-HS256") || cekAlgoName.equals("A128GCM") || cekAlgoName.equals("A192CBC-HS384")
					|| cekAlgoName.equals("A192GCM") || cekAlgoName.equals("A256CBC-HS512") || cekAlgoName.equals("A256GCM")) {
				return true;
			}
		} else if (kekAlgoName.equals("dir") || kekAlgoName.equals("ECDH-ES")) {
			return true;
		} else if (kekAlgoName.equals("SM2_3")) {
			return true;
		}

		return false;

	}

	/**
	 * Lengths are in bytes, and CBC-HS modes need twice the AES key size, so A192CBC-HS384 needs
	 * 48. An unknown name gives false, unlike IsKEKAlgoMatchKeyLength.
	 */
	static boolean matchCEKLen(String encAlgoName, int cekKeyLen) {

		if (encAlgoName.equals("A128CBC-HS256")) {
			if (cekKeyLen != 32) {
				return false;
			}
		} else if (encAlgoName.equals("A192CBC-HS384")) {
			if (cekKeyLen != 48) {
				return false;
			}
		} else if (encAlgoName.equals("A256CBC-HS512")) {
			if (cekKeyLen != 64) {
				return false;
			}
		} else if (encAlgoName.equals("A128GCM")) {
			if (cekKeyLen != 16) {
				return false;
			}
		} else if (encAlgoName.equals("A192GCM")) {
			if (cekKeyLen != 24) {
				return false;
			}
		} else if (encAlgoName.equals("A256GCM")) {
			if (cekKeyLen != 32) {
				return false;
			}

		} else if (encAlgoName.equals("SM4CBC-HSM3")) {
			if (cekKeyLen != 32) {
				return false;
			} else {
				return true;
			}

		} else {
			return false;
		}

		return true;
	}

	/**
	 * A null certificate fails, but a missing header value passes because there is nothing to
	 * compare. "x5t" selects SHA-1 and any other name selects SHA-256. The check is an exact
	 * string comparison with the same base64url encoding createx5t writes.
	 */
	static boolean verifyCertx5t(JSON jsonHeaderValue, String strHeaderName, X509Certificate theCert, IHash iHash) throws PkiException {
		byte[] mdValue;
		String digestAlgoName;
		if (theCert == null) {
			return false;
		}

		if (jsonHeaderValue == null) {
			return true;
		}

		if (!(jsonHeaderValue instanceof JSONString)) {
			return false;
		}

		if (strHeaderName.equals("x5t")) {
			digestAlgoName = "SHA1";
		} else {
			digestAlgoName = "SHA256";
		}
		if (iHash == null) {
			iHash = new JCEHash();
		}

		mdValue = computeThumbprint(theCert, digestAlgoName, iHash);
		if (mdValue == null) {
			throw new PkiException("calc thumbPrint  fail!");

		}

		if (!Base64Url.encode(false, false, 0, null, mdValue, 0, mdValue.length).equals(((JSONString) jsonHeaderValue).getString())) {
			return false;
		}

		return true;
	}

}
