/*
 * Stores JWT claims as JSON name/value pairs in a Header and produces their byte encoding for
 * JWTBuilder. Registered claim names have typed setters and getters. Times are stored as whole
 * seconds and read back as Date values in milliseconds. setOtherClaim refuses the registered
 * names, so those claims are set only through the typed setters. encode() fills a byte cache once:
 * a set parsed from a payload keeps its original bytes, and a set built in code is normalized on
 * the first call.
 */
package net.belrerix.pki.encoding.json.jose;

import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONArray;
import net.belrerix.pki.encoding.json.JSONNumber;
import net.belrerix.pki.encoding.json.JSONString;

public class JWTClaimsSet {
	final public static String AUDIENCE = "aud";
	final public static String EXPIRATION_TIME = "exp";
	final public static String ISSUED_AT = "iat";
	/** This name is {@value} */
	final public static String ISSUER = "iss";
	final public static String JWT_ID = "jti";
	/** This name is {@value} */
	final public static String NOT_BEFORE = "nbf";
	/** This name is {@value} */
	final public static String SUBJECT = "sub";

	/**
	 * Holds every claim; getCount() on it is the claim count that isEmpty and size report.
	 */
	private Header claimsSet = new Header();

	/**
	 * Once this holds bytes, encode() returns them without reading claimsSet again.
	 */
	private byte[] encode = null;

	public JWTClaimsSet() {

	}

	public JWTClaimsSet(byte[] payload) throws PkiException {
		claimsSet = new Header(payload);

		// The clone means later changes to the caller's array do not alter the cached encoding.
		encode = payload.clone();
	}

	/**
	 * Throws for any of the seven registered names: iss, sub, aud, jti, exp, iat, nbf.
	 */
	private void checkPublicHeaderParam(String key) throws PkiException {
		if (key.equals(ISSUER) || key.equals(SUBJECT) || key.equals(AUDIENCE) || key.equals(JWT_ID)
				|| key.equals(EXPIRATION_TIME) || key.equals(ISSUED_AT) || key.equals(NOT_BEFORE)) {
			throw new PkiException("Cannt set PublicHeaderParam " + key);
		}
	}

	public byte[] encode() throws PkiException {
		if (encode == null) {
			// An empty set cannot be encoded; it throws rather than producing an empty object.
			if (isEmpty()) {
				throw new PkiException("No Set claims");
			}

			byte[] normalizedData = this.claimsSet.getJSONObject().normalize();
			if (normalizedData == null) {
				throw new PkiException("normalize claimsSet fail");
			}

			encode = normalizedData;
		}
		return encode;
	}

	/**
	 * Returns null when aud is absent. A single string becomes a one-element array: aud "a" gives
	 * {"a"}, and ["a","b"] gives {"a","b"}. Any other JSON type, or a non-string array element,
	 * throws.
	 */
	public String[] getAudienceClaim() throws PkiException {
		JSON jsValue = claimsSet.getHeaderJsonValue(AUDIENCE);
		if (jsValue == null) {
			return null;
		}

		boolean isStr;
		if (jsValue instanceof JSONString) {
			isStr = true;
		} else if (jsValue instanceof JSONArray) {
			isStr = false;
		} else {
			throw new PkiException("bad audience type");
		}

		String[] audience;
		if (isStr) {
			audience = new String[1];
			audience[0] = claimsSet.getHeaderStringValue(AUDIENCE);
		} else {
			JSONArray array = (JSONArray) jsValue;
			audience = new String[array.size()];

			for (int i = 0; i < array.size(); i++) {
				JSON jsObj = array.get(i);
				if (jsObj instanceof JSONString) {
					audience[i] = ((JSONString) jsObj).getString();
				} else {
					throw new PkiException("bad audience type");
				}
			}
		}

		return audience;
	}

	public JSON getClaim(String key) {
		return claimsSet.getHeaderJsonValue(key);
	}

	public String getClaimString(String key) {
		return claimsSet.getHeaderStringValue(key);
	}

	public Date getExpirationTimeClaim() {
		JSON exp = claimsSet.getHeaderJsonValue(EXPIRATION_TIME);
		Date d = null;

		// A missing or non-numeric exp gives null. The seconds are multiplied by 1000 for Date, so
		// 90 gives 90000 ms.
		if (exp instanceof JSONNumber) {
			long dateTime = ((JSONNumber) exp).getNumber().longValue() * 1000L;
			d = new Date(dateTime);
		}
		return d;
	}

	public Date getIssuedAtClaim() {
		JSON iat = claimsSet.getHeaderJsonValue(ISSUED_AT);

		Date d = null;
		if (iat instanceof JSONNumber) {
			d = new Date(((JSONNumber) iat).getNumber().longValue() * 1000L);
		}

		return d;
	}

	public String getIssuerClaim() {
		return claimsSet.getHeaderStringValue(ISSUER);
	}

	public String getJWTIdClaim() {
		return claimsSet.getHeaderStringValue(JWT_ID);
	}

	public Date getNotBeforeClaim() {
		JSON nbf = claimsSet.getHeaderJsonValue(NOT_BEFORE);
		Date d = null;

		if (nbf instanceof JSONNumber) {
			d = new Date(((JSONNumber) nbf).getNumber().longValue() * 1000L);
		}
		return d;
	}

	public String getSubjectClaim() {
		return claimsSet.getHeaderStringValue(SUBJECT);
	}

	public boolean isEmpty() {
		return claimsSet.getCount() <= 0;
	}

	public void setAudienceClaim(String audience) throws PkiException {
		// Null and zero-length strings are both refused, as in the issuer, JWT ID and subject
		// setters.
		if ((audience == null) || audience.length() == 0) {
			throw new PkiException("audience is empty");
		}

		claimsSet.addHeaderValue(AUDIENCE, audience);
	}

	public void setAudienceClaim(String[] heads) throws PkiException {

		// The array itself must be non-empty; its elements are wrapped one by one in order.
		if (heads == null || heads.length == 0) {
			throw new PkiException("arrayValue is empty");
		}

		JSONArray jsArray = new JSONArray();
		for (int i = 0; i < heads.length; i++) {
			jsArray.add(new JSONString(heads[i]));
		}

		claimsSet.addHeaderValue(AUDIENCE, jsArray);
	}

	public void setExpirationTimeClaim(Date expirationTime) throws PkiException {

		// Integer division drops the milliseconds, so 1999 ms is stored as 1 second, and reading
		// it back gives 1000 ms.
		JSONNumber exp = new JSONNumber(expirationTime.getTime() / 1000L);

		claimsSet.addHeaderValue(EXPIRATION_TIME, exp);
	}

	public void setIssuedAtClaim(Date issuedAt) throws PkiException {

		JSONNumber iat = new JSONNumber(issuedAt.getTime() / 1000L);

		claimsSet.addHeaderValue(ISSUED_AT, iat);
	}

	public void setIssuerClaim(String issuer) throws PkiException {

		if (issuer == null || issuer.length() == 0) {
			throw new PkiException("issuer is empty");
		}

		claimsSet.addHeaderValue(ISSUER, issuer);
	}

	public void setJWTIdClaim(String jti) throws PkiException {

		if (jti == null || jti.length() == 0) {
			throw new PkiException("JWTId is empty");
		}

		claimsSet.addHeaderValue(JWT_ID, jti);
	}

	public void setNotBeforeClaim(Date notBeforeTime) throws PkiException {

		JSONNumber nbf = new JSONNumber(notBeforeTime.getTime() / 1000L);

		claimsSet.addHeaderValue(NOT_BEFORE, nbf);
	}

	public void setOtherClaim(String name, String stringValue) throws PkiException {
		checkPublicHeaderParam(name);

		claimsSet.addHeaderValue(name, stringValue);
	}

	public void setOtherClaim(String name, JSON jsonValue) throws PkiException {
		checkPublicHeaderParam(name);

		claimsSet.addHeaderValue(name, jsonValue);
	}

	public void setSubjectClaim(String subject) throws PkiException {

		if (subject == null || subject.length() == 0) {
			throw new PkiException("subject is empty");
		}

		claimsSet.addHeaderValue(SUBJECT, subject);
	}

	public int size() {
		return claimsSet.getCount();
	}
}
