/*
 * Builds one time-stamp authority's settings from its JSON object, keeping each default when a key
 * is absent or of the wrong JSON type. Two kinds of bad input are handled differently: a missing
 * url or a non-string acceptablePolicy entry throws PkiException, while a bad entry in either
 * numeric list only leaves that list null.
 */
package net.belrerix.pki.impl.jce;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONArray;
import net.belrerix.pki.encoding.json.JSONBoolean;
import net.belrerix.pki.encoding.json.JSONNumber;
import net.belrerix.pki.encoding.json.JSONObject;
import net.belrerix.pki.encoding.json.JSONString;

/**
 * One time-stamp authority of timestamp.tsa: url (required), hashAlgo (a hash code, SHA-256 when
 * absent), includeTsaCert, reqPolicy, acceptablePolicy, tsaCert (Base64) and the signature and
 * signing-certificate hash codes its tokens may use.
 */
class TimeStampInfo {
	String url;
	/**
	 * 0x4000 is 16384, the hash code that stays when hashAlgo is missing or is not a number.
	 */
	int hashAlgo = 0x4000;
	boolean includeTsaCert = true;
	String reqPolicy = null;
	String[] acceptablePolicy = null;
	String tsaCert = null;
	int[] acceptableTimeStampSignAlgo = null;
	int[] acceptableSigningCertHashAlgo = null;

	/**
	 * obj must not be null, because the first getString call reads from it straight away.
	 */
	TimeStampInfo(JSONObject obj) throws PkiException {
		url = getString(obj, "url");
		if (url == null) {
			throw new PkiException("timestamp config error,no url");
		}
		JSON sub = obj.getValue("hashAlgo");
		if (sub instanceof JSONNumber) {
			hashAlgo = ((JSONNumber) sub).getNumber().intValue();
		}
		sub = obj.getValue("includeTsaCert");
		if (sub instanceof JSONBoolean) {
			includeTsaCert = ((JSONBoolean) sub).isTrue();
		}
		reqPolicy = getString(obj, "reqPolicy");
		tsaCert = getString(obj, "tsaCert");
		sub = obj.getValue("acceptablePolicy");
		if (sub instanceof JSONArray) {
			JSONArray arr = (JSONArray) sub;
			// The array is sized before any entry is checked. For ["a", 5], index 1 throws, so the
			// constructor never returns a half-filled list.
			acceptablePolicy = new String[arr.size()];
			for (int i = 0; i < arr.size(); i++) {
				if (!(arr.get(i) instanceof JSONString)) {
					throw new PkiException("timestamp config error,acceptablePolicy item not string");
				}
				acceptablePolicy[i] = ((JSONString) arr.get(i)).getString();
			}
		}
		// A non-number entry makes getInts return null for the whole list, which means no
		// constraint rather than a config error.
		acceptableTimeStampSignAlgo = SignedDataVerifyInfo.getInts(obj.getValue("acceptableTimeStampSignAlgo"));
		acceptableSigningCertHashAlgo = SignedDataVerifyInfo.getInts(obj.getValue("acceptableSigningCertHashAlgo"));
	}

	/**
	 * Absent keys and non-string values both give null, so a url given as a number counts as no
	 * url.
	 */
	private static String getString(JSONObject obj, String name) {
		JSON value = obj.getValue(name);
		return value instanceof JSONString ? ((JSONString) value).getString() : null;
	}
}
