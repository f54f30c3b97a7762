/*
 * Parses, serializes and checks a JWS. decode splits compact text, or reads the JSON form, into a
 * JWS that holds the payload and one signer info per entry. The JSON form is either general, with
 * a signatures array, or flattened, with the signature fields at top level. encode writes the JWS
 * back, reusing the payload text as it was received. getSigningInput joins a signer's protected
 * header text with the payload text, and verifyMac and verifySignature pass that input to a MAC or
 * verify implementation that must be set first with the setters. The b64 flag comes from the
 * protected header and must be the same for all signatures.
 */
package net.belrerix.pki.encoding.json.jose;

import java.security.MessageDigest;
import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONArray;
import net.belrerix.pki.encoding.json.JSONBoolean;
import net.belrerix.pki.encoding.json.JSONObject;
import net.belrerix.pki.encoding.json.JSONString;

/**
 * A JWS (RFC 7515) in compact (type 1) or general JSON (type 2) serialization: the payload and one
 * JWSSignerInfo per signature or MAC. Flag bit 2 means the payload is not base64url-encoded
 * (RFC 7797, "b64": false).
 */
public class JWS {
	/**
	 * 1 for compact, 2 for JSON; encode picks its output form from this value, not from the number
	 * of signatures.
	 */
	private int type;
	/**
	 * Only bit 2 is read. decode takes it from the first signature's protected header, and
	 * JWSBuilder.sign passes 0.
	 */
	private int flag;
	/**
	 * Decoded payload bytes; null when the payload text is empty and b64 encoding is in use.
	 */
	private byte[] payload;
	/** The payload as it stands in the signing input; kept as received when decoded. */
	private String payloadEncode;
	/**
	 * Kept in the order of the signatures array; the index used by getSignerInfo and both verify
	 * methods points into this list.
	 */
	private ArrayList<JWSSignerInfo> signerInfos = new ArrayList<JWSSignerInfo>();

	/**
	 * Handed to checkSignCert in verifySignature; nothing here checks it for null.
	 */
	private IHash hashImpl;
	/**
	 * Must be set before verifyMac, which throws without it.
	 */
	private IMac macImpl;
	/**
	 * Must be set before verifySignature, which throws without it.
	 */
	private IJWSVerify verifyImpl;

	/**
	 * payloadEncode stays null here, so getPayloadEncode later derives it from the bytes.
	 */
	JWS(int type, int flag, byte[] payload) {
		this.type = type;
		this.flag = flag;
		this.payload = payload;
	}

	void addSignerInfo(JWSSignerInfo signerInfo) {
		signerInfos.add(signerInfo);
	}

	/**
	 * Only a b64 value that is the JSONBoolean.False instance sets bit 2; an absent value or true
	 * leaves the flag 0.
	 */
	private static int getFlag(Header protectedHeader) {
		return protectedHeader.getHeaderJsonValue("b64") == JSONBoolean.False ? 2 : 0;
	}

	/**
	 * A header that does not base64url-decode throws instead of yielding an empty header.
	 */
	private static Header decodeProtectedHeader(String protectedEncode) throws PkiException {
		byte[] headerBytes = Utils.getArrayFromBase64URLString(protectedEncode);
		if (headerBytes == null) {
			throw new PkiException("bad jws protected header");
		}
		return new Header(headerBytes);
	}

	/**
	 * @param type 1: compact "protected.payload.signature"; 2: JSON, general or flattened
	 */
	public static JWS decode(int type, String text) throws PkiException {
		if (type == 1) {
			// The -1 limit keeps trailing empty strings, so text ending in a dot still counts its
			// empty last field. "h.p.s" gives three fields, while a five-part string fails the
			// length check.
			String[] fields = text.split("\\.", -1);
			if (fields.length != 3) {
				throw new PkiException("Invalid JWS compact encode");
			}
			Header protectedHeader = decodeProtectedHeader(fields[0]);
			byte[] signature = Utils.getArrayFromBase64URLString(fields[2]);
			if (signature == null) {
				throw new PkiException("bad jws signature");
			}
			// The flag must be set before setPayloadEncode runs, because it picks UTF-8 or
			// base64url decoding from bit 2.
			JWS jws = new JWS(1, getFlag(protectedHeader), null);
			jws.setPayloadEncode(fields[1]);
			// Compact form has no unprotected header, so null is stored. fields[0] is kept exactly
			// as received so the signing input matches the signed bytes.
			jws.addSignerInfo(new JWSSignerInfo(protectedHeader, fields[0], null, signature));
			return jws;
		}
		if (type != 2) {
			throw new PkiException("no support JWS type " + type);
		}
		JSON json = JSON.decode(text);
		if (!(json instanceof JSONObject)) {
			throw new PkiException("Invalid JWS json encode");
		}
		JSONObject obj = (JSONObject) json;
		// payload must be a JSON string; a missing member or one of another type is rejected.
		String payloadText = Utils.getJSONString(obj.getValue("payload"));
		if (payloadText == null) {
			throw new PkiException("no jws payload");
		}
		JSON signatures = obj.getValue("signatures");
		JSONArray array;
		// With no signatures member, the form is flattened: the top-level object holds protected,
		// header and signature itself. It is wrapped as a one-item array so the same loop handles
		// both forms.
		if (signatures == null) {
			array = new JSONArray();
			array.add(obj);
		} else if (signatures instanceof JSONArray && ((JSONArray) signatures).size() > 0) {
			array = (JSONArray) signatures;
		} else {
			throw new PkiException("bad jws signatures");
		}
		JWS jws = null;
		for (int i = 0; i < array.size(); i++) {
			if (!(array.get(i) instanceof JSONObject)) {
				throw new PkiException("bad jws signature item");
			}
			JSONObject item = (JSONObject) array.get(i);
			String protectedEncode = Utils.getJSONString(item.getValue("protected"));
			// A missing protected member counts as empty: the header is empty and the signing
			// input starts with the dot.
			if (protectedEncode == null) {
				protectedEncode = "";
			}
			Header protectedHeader = protectedEncode.isEmpty() ? new Header() : decodeProtectedHeader(protectedEncode);
			Header unprotectedHeader = null;
			JSON header = item.getValue("header");
			if (header instanceof JSONObject) {
				unprotectedHeader = new Header((JSONObject) header);
			} else if (header != null) {
				throw new PkiException("bad jws header");
			}
			byte[] signature = Utils.getArrayFromBase64urlJSONString(item, "signature");
			if (signature == null) {
				throw new PkiException("bad jws signature");
			}
			// The first entry creates the JWS and fixes the flag. Every later entry must give the
			// same flag, because one payload text cannot be both raw and base64url.
			if (jws == null) {
				jws = new JWS(2, getFlag(protectedHeader), null);
				jws.setPayloadEncode(payloadText);
			} else if (jws.flag != getFlag(protectedHeader)) {
				throw new PkiException("signatures differ in b64");
			}
			jws.addSignerInfo(new JWSSignerInfo(protectedHeader, protectedEncode, unprotectedHeader, signature));
		}
		return jws;
	}

	/**
	 * Keeps the text and derives the bytes from it. With bit 2 set, the text is the payload itself
	 * in UTF-8; otherwise it is base64url-decoded. Empty text gives a null payload with no error,
	 * and non-empty text that fails to decode throws.
	 */
	private void setPayloadEncode(String payloadEncode) throws PkiException {
		this.payloadEncode = payloadEncode;
		if ((flag & 2) != 0) {
			payload = Utils.getUTF8ArrayFromString(payloadEncode);
		} else {
			payload = payloadEncode.isEmpty() ? null : Utils.getArrayFromBase64URLString(payloadEncode);
			if (!payloadEncode.isEmpty() && payload == null) {
				throw new PkiException("bad jws payload");
			}
		}
	}

	/**
	 * Built lazily for payloads made from bytes. Decoded payloads keep their received text, so
	 * encode and the signing input reproduce it byte for byte.
	 */
	private String getPayloadEncode() {
		if (payloadEncode == null) {
			payloadEncode = (flag & 2) != 0 ? Utils.getUTF8String(payload) : Utils.getBase64URLEncode(payload);
		}
		return payloadEncode;
	}

	/**
	 * ASCII(protected) || '.' || the payload, base64url-encoded unless flag bit 2 is set.
	 */
	byte[] getSigningInput(String protectedHeaderEncode) {
		byte[] head = Utils.getASCIIArrayFromString(protectedHeaderEncode);
		// With bit 2 set, the raw payload bytes go in unchanged; otherwise the base64url text goes
		// in as ASCII. For example, a 3-character header and a 4-character payload text give an
		// 8-byte input with '.' at index 3.
		byte[] body = (flag & 2) != 0 ? payload : Utils.getASCIIArrayFromString(getPayloadEncode());
		byte[] input = new byte[head.length + 1 + body.length];
		System.arraycopy(head, 0, input, 0, head.length);
		input[head.length] = '.';
		System.arraycopy(body, 0, input, head.length + 1, body.length);
		return input;
	}

	int getFlag() {
		return flag;
	}

	public byte[] getPayload() {
		return payload;
	}

	/**
	 * @return null when there is no signature at index
	 */
	public JWSSignerInfo getSignerInfo(int index) {
		// An out-of-range index gives null rather than an exception; getSignerInfoToCheck turns
		// that null into an exception.
		if (index < 0 || index >= signerInfos.size()) {
			return null;
		}
		return signerInfos.get(index);
	}

	public String encode() throws PkiException {
		if (signerInfos.isEmpty()) {
			throw new PkiException("no signature");
		}
		if (type == 1) {
			JWSSignerInfo info = signerInfos.get(0);
			// Compact form cannot carry a second signature or an unprotected header, so either one
			// makes encoding fail instead of being dropped silently.
			if (signerInfos.size() != 1 || info.getUnProtectHeader().getCount() != 0) {
				throw new PkiException("compact JWS holds one signature and no unprotected header");
			}
			return info.getProtectHeaderEncode() + "." + getPayloadEncode() + "." + info.getSignatureEncode();
		}
		// JSON output is always the general form with a signatures array, even for a single
		// signature that was decoded from flattened input.
		JSONArray signatures = new JSONArray();
		for (JWSSignerInfo info : signerInfos) {
			JSONObject item = new JSONObject();
			item.put("protected", new JSONString(info.getProtectHeaderEncode()));
			// The header member is written only when it has entries, which matches decode
			// accepting its absence.
			if (info.getUnProtectHeader().getCount() != 0) {
				item.put("header", info.getUnProtectHeader().getJSONObject());
			}
			item.put("signature", new JSONString(info.getSignatureEncode()));
			signatures.add(item);
		}
		JSONObject obj = new JSONObject();
		obj.put("payload", new JSONString(getPayloadEncode()));
		obj.put("signatures", signatures);
		return Utils.getNormalJSONString(obj);
	}

	public JWS setHashImplement(IHash hashImpl) {
		this.hashImpl = hashImpl;
		return this;
	}

	public JWS setMacImplement(IMac macImpl) {
		this.macImpl = macImpl;
		return this;
	}

	public JWS setVerifyImplement(IJWSVerify verifyImpl) {
		this.verifyImpl = verifyImpl;
		return this;
	}

	/**
	 * Shared precondition for both verify methods: the index must exist and its header must name
	 * an alg.
	 */
	private JWSSignerInfo getSignerInfoToCheck(int index) throws PkiException {
		JWSSignerInfo info = getSignerInfo(index);
		if (info == null) {
			throw new PkiException("no signature #" + index);
		}
		if (info.getAlgo() == null) {
			throw new PkiException("no alg");
		}
		return info;
	}

	/**
	 * Checks the HMAC of signature index with the key.
	 */
	public boolean verifyMac(int index, byte[] macKey) throws PkiException {
		JWSSignerInfo info = getSignerInfoToCheck(index);
		// Calling the MAC check on a signature algorithm throws rather than returning false.
		if (info.isSignature()) {
			throw new PkiException("not mac algo " + info.getAlgo());
		}
		if (macImpl == null) {
			throw new PkiException("no set mac Implement !");
		}
		byte[] mac = macImpl.mac(info.getAlgo(), getSigningInput(info.getProtectHeaderEncode()), macKey);
		// Compares the whole arrays without stopping at the first differing byte; arrays of
		// different lengths give false.
		return MessageDigest.isEqual(mac, info.getSignature());
	}

	/**
	 * Checks signature index with cert, or with the x5c certificate of its header when cert is
	 * null; x5t and x5t#S256, when present, must match the certificate.
	 */
	public boolean verifySignature(int index, X509Certificate cert) throws PkiException {
		JWSSignerInfo info = getSignerInfoToCheck(index);
		// Calling the signature check on a MAC algorithm throws rather than returning false.
		if (!info.isSignature()) {
			throw new PkiException("not signature algo " + info.getAlgo());
		}
		if (verifyImpl == null) {
			throw new PkiException("no set verify Implement !");
		}
		// checkSignCert returns the certificate whose public key is used below, and hashImpl is
		// passed along with it.
		X509Certificate signCert = info.checkSignCert(cert, hashImpl);
		return verifyImpl.verifySignature(signCert.getSubjectPublicKeyInfo(), info.getAlgo(),
				getSigningInput(info.getProtectHeaderEncode()), info.getSignature());
	}
}
