package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONObject;
import net.belrerix.pki.encoding.json.JSONString;

/**
 * A JOSE header (or JWT claims set): one JSON object whose members keep their order. Adding a
 * name that is already there replaces its value.
 */
public class Header {
	private JSONObject header;

	public Header() {
		header = new JSONObject();
	}

	/**
	 * @param encoded the UTF-8 text of a JSON object
	 */
	public Header(byte[] encoded) throws PkiException {
		JSON json = JSON.decode(Utils.getUTF8String(encoded));
		if (!(json instanceof JSONObject)) {
			throw new PkiException("header is not json object");
		}
		header = (JSONObject) json;
	}

	Header(JSONObject header) {
		this.header = header;
	}

	public void addHeaderValue(String name, String value) {
		header.put(name, new JSONString(value));
	}

	public void addHeaderValue(String name, JSON value) {
		header.put(name, value);
	}

	public JSON getHeaderJsonValue(String name) {
		return header.getValue(name);
	}

	/**
	 * @return null when the member is absent or not a string
	 */
	public String getHeaderStringValue(String name) {
		return Utils.getJSONString(header.getValue(name));
	}

	public boolean haveHeaderParam(String name) {
		return header.getValue(name) != null;
	}

	/**
	 * @return whether a member name is in both headers; false for a null header
	 */
	public boolean haveSameHeaderParams(Header other) {
		if (other == null) {
			return false;
		}
		for (String name : header.getNames()) {
			if (other.haveHeaderParam(name)) {
				return true;
			}
		}
		return false;
	}

	public JSONObject getJSONObject() {
		return header;
	}

	public int getCount() {
		return header.size();
	}
}
