package net.belrerix.pki.encoding.json;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A JSON object; members keep the order they were read or added in.
 */
public class JSONObject extends JSON {

	final Map<String, JSON> members = new LinkedHashMap<String, JSON>();

	public JSONObject() {
	}

	/**
	 * @return the member's value, or null when the member is absent or JSON null
	 */
	public JSON getValue(String name) {
		return members.get(name);
	}

	/**
	 * Sets the member, replacing an earlier value of the same name in its place.
	 */
	public void put(String name, JSON value) {
		members.put(name, value);
	}

	public int size() {
		return members.size();
	}

	/**
	 * @return the member names in order (a live view)
	 */
	public Set<String> getNames() {
		return members.keySet();
	}

	/**
	 * The compact text in UTF-8, as JOSE signs and Base64url-encodes it.
	 */
	public byte[] normalize() {
		return encode().getBytes(StandardCharsets.UTF_8);
	}

	@Override
	void encode(StringBuilder sb) {
		sb.append('{');
		boolean first = true;
		for (Map.Entry<String, JSON> e : members.entrySet()) {
			if (!first) {
				sb.append(',');
			}
			first = false;
			JSONString.quote(sb, e.getKey());
			sb.append(':');
			encode(sb, e.getValue());
		}
		sb.append('}');
	}
}
