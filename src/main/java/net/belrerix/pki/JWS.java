/*
 * Wraps a native JWS object reached only through the long handle hJWS, which every constructor
 * either creates empty with newJWS or obtains by decoding serialized bytes, throwing
 * CryptoException when the native call returns 0. Instance methods forward that handle, plus an
 * index for per-signature data, to static native methods. Headers cross the boundary as UTF-8 JSON
 * text: setters encode a JSONObject, and getters rebuild one through toJSONObject. free releases
 * the handle once and zeroes it, and finalize calls free as a fallback.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONObject;

public class JWS implements Freeable {

	/**
	 * Algorithm identifiers passed as algo to sign and mac. Several names below are aliases with
	 * equal values, for example ES256 and ECDSAWITHSHA256 are both 7, so a switch statement cannot
	 * use both names of a pair as case labels.
	 */
	public static final int ES256 = 7;

	public static final int ES384 = 8;

	public static final int ES512 = 9;

	public static final int HMAC_SHA256 = 1;

	public static final int HMAC_SHA384 = 2;

	public static final int HMAC_SHA512 = 3;

	public static final int HMAC_SM3 = 15;

	/**
	 * The HS names reference the HMAC constants rather than repeating literals, so each pair
	 * always stays equal.
	 */
	public static final int HS256 = HMAC_SHA256;

	public static final int HS384 = HMAC_SHA384;

	public static final int HS512 = HMAC_SHA512;

	public static final int PS256 = 10;

	public static final int PS384 = 11;

	public static final int PS512 = 12;

	public static final int RS256 = 4;

	public static final int RS384 = 5;

	public static final int RS512 = 6;

	/**
	 * These repeat the PS values as literals, so changing one side alone would make the two names
	 * diverge.
	 */
	public static final int RSA_PSS_SHA256 = 10;

	public static final int RSA_PSS_SHA384 = 11;

	public static final int RSA_PSS_SHA512 = 12;

	public static final int SHA256WITHRSA = 4;

	public static final int SHA384WITHRSA = 5;

	public static final int SHA512WITHRSA = 6;

	public static final int SM2 = 14;

	public static final int SM3WITHSM2 = 14;

	public static final int ECDSAWITHSHA256 = 7;

	public static final int ECDSAWITHSHA384 = 8;

	public static final int ECDSAWITHSHA512 = 9;

	/**
	 * Values for setCertIdType.
	 */
	public static final int CERTID_TYPE_NONE = 0;

	public static final int CERTID_TYPE_X5C = 1;

	public static final int CERTID_TYPE_ONLY_CERT = 2;

	public static final int CERTID_TYPE_X5T = 3;

	public static final int CERTID_TYPE_X5T_S256 = 4;

	/**
	 * Occupies bit 0x1, while UNENCODED_PAYLOAD_FLAG occupies 0x2, so both can be combined in one
	 * int for setFlag, for example 0x1 | 0x2 = 3.
	 */
	public static final int DETACHED_FLAG = 0x00000001;

	public static final int JSON_SERIALIZATION = 2;

	public static final int COMPACT_SERIALIZATION = 1;

	/**
	 * NONE is 13, which falls inside the algorithm numbering between 12 and 14 rather than being
	 * 0.
	 */
	public static final int NONE = 13;

	public static final int UNENCODED_PAYLOAD_FLAG = 0x00000002;

	/**
	 * Native handle where 0 means no object. The public constructors guarantee it is non-zero, and
	 * free resets it to 0.
	 */
	private long hJWS;
	private final Logger logger = LoggerFactory.getLogger(JWS.class);

	// prepares the native layer before any native method is used
	static {
		Util.loadNativeLibrary();
	}

	/**
	 * Creates an empty native object. A zero handle throws, so no instance exists without a live
	 * handle.
	 */
	public JWS(int type) throws CryptoException {
		logger.debug("Enter JWS(int type),type={}", type);
		hJWS = newJWS(type);
		if (hJWS == 0) {
			logger.error("JWS(int type) newJWS fail");
			throw new CryptoException("newJWS fail");
		}
		logger.debug("Leave JWS(int type),return {}", hJWS);
	}

	/**
	 * The whole string is converted to UTF-8 and decoded. The catch is not reached in practice,
	 * because every Java platform must support UTF-8.
	 */
	public JWS(int type, String str) throws CryptoException {
		logger.debug("JWS(int type,String str),type={},str={}", type, str);
		byte[] data;
		try {
			data = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("JWS(int type,String str) utf-8 encode fail");
			throw new CryptoException("utf-8 encode fail", e);
		}
		hJWS = decode(type, data, 0, data.length);
		if (hJWS == 0) {
			logger.error("JWS(int type,String str) decode fail");
			throw new CryptoException("bad jws data fail");
		}
		logger.debug("Leave JWS(int type,String str),return {}", hJWS);
	}

	/**
	 * data.length is read here, so a null array fails with NullPointerException before any native
	 * call.
	 */
	public JWS(int type, byte[] data) throws CryptoException {
		this(type, data, 0, data.length);
	}

	/**
	 * Only the slice from offset through offset+length-1 is handed to decode. The range is not
	 * checked in Java, and a zero handle throws CryptoException.
	 */
	public JWS(int type, byte[] data, int offset, int length) throws CryptoException {
		logger.debug("Enter JWS(int type,byte[] data,int offset,int length),type={},offset={},length={}",
				new Object[] { type, offset, length });
		hJWS = decode(type, data, offset, length);
		if (hJWS == 0) {
			logger.error("JWS(int type,byte[] data,int offset,int length) decode fail");
			throw new CryptoException("bad jws data fail");
		}
		logger.debug("Leave JWS(int type,byte[] data,int offset,int length),return {}", hJWS);
	}

	/**
	 * Wraps an existing handle without a zero check. This object then owns it and releases it in
	 * free.
	 */
	JWS(long hJWS) {
		this.hJWS = hJWS;
	}

	private static native long decode(int type, byte[] data, int offset, int length);

	private static native void freeJWS(long hJWS);

	private static native byte[][] getCriticalHeader(long hJWS, int index);

	private static native int getFlag(long hJWS);

	private static native byte[] getPayload(long hJWS);

	private static native byte[] getProtectedHeader(long hJWS, int index);

	private static native int getSignAlgo(long hJWS, int index);

	private static native long getSignCert(long hJWS, int index);

	private static native int getSignCount(long hJWS);

	private static native int getType(long hJWS);

	private static native byte[] getUnprotectedHeader(long hJWS, int index);

	private static native boolean isSignature(long hJWS, int index);

	private static native byte[] mac(long hJWS, int algo, byte[] key);

	private static native long newJWS(int type);

	private static native void setAdditionalProtectedHeader(long hJWS, byte[] data);

	private static native void setCertIdType(long hJWS, int type);

	private static native void setFlag(long hJWS, int flag);

	private static native void setPayload(long hJWS, byte[] data, int offset, int length);

	private static native void setUnprotectedHeader(long hJWS, byte[] data);

	private static native byte[] sign(long hJWS, long hCert, int algo);

	private static native boolean verifyMac(long hJWS, int index, byte[] key);

	private static native boolean verifySignature(long hJWS, int index, long hCert);

	private static native boolean verifySignatureByPublicKey(long hJWS, int index, long hPublicKey);

	/**
	 * Missing or empty header bytes become an empty JSONObject instead of null. Any other input is
	 * decoded as UTF-8 text and parsed.
	 */
	static JSONObject toJSONObject(byte[] header) throws CryptoException {
		if (header == null || header.length == 0)
			return new JSONObject();
		String t;
		try {
			t = new String(header, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new CryptoException("not utf-8 data", e);
		}
		JSON json = JSON.decode(t);
		// A top-level value that is not an object, such as the text [1], is rejected with
		// CryptoException.
		if (!(json instanceof JSONObject))
			throw new CryptoException("data not JSONObject");
		return (JSONObject) json;
	}

	/**
	 * Fallback release for objects that never had free called. The object's lock is held around
	 * free.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			synchronized (this) {
				free();
			}
		} finally {
			super.finalize();
		}
	}

	@Override
	public void free() {
		logger.debug("Enter free()");
		// The zero guard makes repeated calls harmless: a second call sees 0 and skips freeJWS, so
		// the handle is never released twice.
		if (hJWS != 0) {
			logger.debug("hJWS={}", new Long(hJWS));
			freeJWS(hJWS);
			hJWS = 0;
		}
		logger.debug("Leave free()");
	}

	public ArrayList<String> getAllCriticalHeader(int index) throws CryptoException {
		logger.debug("Enter getAllCriticalHeader(int index),index={}", index);
		// A null result yields an empty list. Otherwise each entry is decoded as UTF-8 and kept in
		// native order.
		byte[][] data = getCriticalHeader(hJWS, index);
		ArrayList<String> headers = new ArrayList<String>();
		if (data != null) {
			for (int i = 0; i < data.length; i++) {
				try {
					headers.add(new String(data[i], "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					logger.error("utf-8 decode fail", e);
					logger.debug("Leave getUnprotectedHeader(int index) fail");
					throw new CryptoException("not utf-8 encode", e);
				}
			}
		}
		logger.debug("Leave getUnprotectedHeader(int index)");
		return headers;
	}

	public int getFlag() {
		logger.debug("getFlag()");
		int ret = getFlag(hJWS);
		logger.debug("Leave getFlag(),return {}", ret);
		return ret;
	}

	public byte[] getPayload() {
		logger.debug("Enter getPayload()");
		byte[] ret = getPayload(hJWS);
		logger.debug("Leave getPayload()");
		return ret;
	}

	public JSONObject getProtectedHeader(int index) throws CryptoException {
		logger.debug("Enter getProtectedHeader(int index),index={}", index);
		// A signature with no protected header yields an empty JSONObject through toJSONObject,
		// not null.
		JSONObject obj = toJSONObject(getProtectedHeader(hJWS, index));
		logger.debug("Leave getProtectedHeader(int index)");
		return obj;
	}

	public int getSignAlgo(int index) {
		logger.debug("Enter getSignAlgo(int index),index={}", index);
		int ret = getSignAlgo(hJWS, index);
		logger.debug("Leave getSignAlgo(int index),return {}", ret);
		return ret;
	}

	public Certificate getSignCert(int index) throws PkiException {
		logger.debug("Enter getSignCert(int index),index={}", index);
		long ret = getSignCert(hJWS, index);
		// A zero handle means no certificate is available for this index, and it is reported as an
		// exception rather than a null return.
		if (ret == 0) {
			logger.debug("Leave getSignCert(int index) fail,no sign cert");
			throw new CryptoException("no sign cert");
		}
		Certificate cert;
		try {
			cert = new Certificate(ret);
		} catch (PkiException e) {
			// The failed constructor has already released this handle; on success the returned
			// Certificate holds it.
			logger.debug("Leave getSignCert(int index) fail", e);
			throw e;
		}
		logger.debug("Leave getSignCert(int index)");
		cert.log(logger);
		return cert;
	}

	public int getSignCount() {
		logger.debug("Enter getSignCount()");
		int ret = getSignCount(hJWS);
		logger.debug("Leave getSignCount(),return {}", ret);
		return ret;
	}

	public int getType() {
		logger.debug("Enter getType()");
		int ret = getType(hJWS);
		logger.debug("Leave getType(),return {}", ret);
		return ret;
	}

	public JSONObject getUnprotectedHeader(int index) throws CryptoException {
		logger.debug("Enter getUnprotectedHeader(int index),index={}", index);
		JSONObject obj = toJSONObject(getUnprotectedHeader(hJWS, index));
		logger.debug("Leave getUnprotectedHeader(int index)");
		return obj;
	}

	public boolean isSignature(int index) {
		logger.debug("Enter isSignature(int index),index={}", index);
		boolean ret = isSignature(hJWS, index);
		logger.debug("Leave isSignature(int index),return {}", ret);
		return ret;
	}

	public byte[] mac(int algo, byte[] key) {
		logger.debug("Enter mac(int algo,byte[] key),algo={}", algo);
		// The key bytes go to native code unchanged, and only algo is logged.
		byte[] ret = mac(hJWS, algo, key);
		logger.debug("Leave mac(int algo,byte[] key)");
		return ret;
	}

	public void setAdditionalProtectedHeader(JSONObject header) throws CryptoException {
		logger.debug("Enter setAdditionalProtectedHeader(JSONObject header)");
		byte[] data;
		try {
			// The header is serialized to JSON text and then to UTF-8. A null header fails at
			// encode with NullPointerException.
			String t = header.encode();
			logger.debug("header={}", t);
			data = t.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("utf-8 encode fail", e);
			logger.debug("Leave setAdditionalProtectedHeader(JSONObject header) fail");
			throw new CryptoException("json encode fail", e);
		}
		setAdditionalProtectedHeader(hJWS, data);
		logger.debug("Leave setAdditionalProtectedHeader(JSONObject header)");
	}

	public void setCertIdType(int type) {
		logger.debug("Enter setCertIdType(int type),type={}", type);
		setCertIdType(hJWS, type);
		logger.debug("Leave setCertIdType(int type)");
	}

	public void setFlag(int flag) {
		logger.debug("Enter setFlag(int flag),flag={}", flag);
		setFlag(hJWS, flag);
		logger.debug("Leave setFlag(int flag)");
	}

	public void setPayload(byte[] payload) {
		// Sends the entire array. A null payload fails at payload.length.
		setPayload(payload, 0, payload.length);
	}

	public void setPayload(byte[] data, int offset, int length) {
		logger.debug("Enter setPayload(byte[] data,int offset,int length),offset={},length={}", offset, length);
		// offset and length reach native code unchecked.
		setPayload(hJWS, data, offset, length);
		logger.debug("Leave setPayload(byte[] data,int offset,int length)");
	}

	public void setUnprotectedHeader(JSONObject header) throws CryptoException {
		logger.debug("Enter setUnprotectedHeader(JSONObject header)");
		byte[] data;
		try {
			String t = header.encode();
			logger.debug("header={}", t);
			data = t.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("utf-8 encode fail", e);
			logger.debug("Leave setUnprotectedHeader(JSONObject header) fail");
			throw new CryptoException("json encode fail", e);
		}
		// The encoded bytes are sent exactly as produced by header.encode.
		setUnprotectedHeader(hJWS, data);
		logger.debug("Leave setUnprotectedHeader(JSONObject header)");
	}

	public byte[] sign(int algo, Certificate cert) {
		logger.debug("Enter sign(int algo,Certificate cert),algo={}", algo);
		if (cert != null)
			cert.log(logger);
		// A null certificate is sent as handle 0, so the native side receives no certificate.
		byte[] ret = sign(hJWS, cert == null ? 0 : cert.hCert, algo);
		logger.debug("Leave sign(int algo,Certificate cert)");
		return ret;
	}

	public boolean verifyMac(int index, byte[] key) {
		logger.debug("Enter verifyMac(int index,byte[] key),index={}", index);
		boolean ret = verifyMac(hJWS, index, key);
		logger.debug("Leave verifyMac(int index,byte[] key),return {}", ret);
		return ret;
	}

	public boolean verifySignature(int index, Certificate cert) {
		logger.debug("Enter verifySignature(int index,Certificate cert),index={}", index);
		if (cert != null)
			cert.log(logger);
		// As in sign, a null certificate is passed as handle 0.
		boolean ret = verifySignature(hJWS, index, cert == null ? 0 : cert.hCert);
		logger.debug("Leave verifySignature(int index,Certificate cert),return {}", ret);
		return ret;
	}

	public boolean verifySignature(int index, PublicKey publicKey) {
		logger.debug("Enter verifySignature(int index,PublicKey publicKey),index={}", index);
		// publicKey is dereferenced directly, so null throws NullPointerException instead of
		// reaching native code.
		boolean ret = verifySignatureByPublicKey(hJWS, index, publicKey.hPublicKey);
		logger.debug("Leave verifySignature(int index,PublicKey publicKey),return {}", ret);
		return ret;
	}
}
