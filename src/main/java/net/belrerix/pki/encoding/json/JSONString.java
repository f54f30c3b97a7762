/*
 * Holds a string value and writes it as quoted JSON text, using escapes that the parser in JSON
 * reads back.
 */
package net.belrerix.pki.encoding.json;

/**
 * A JSON string.
 */
public class JSONString extends JSON {

	private final String value;

	public JSONString(String value) {
		this.value = value;
	}

	public String getString() {
		return value;
	}

	@Override
	void encode(StringBuilder sb) {
		quote(sb, value);
	}

	/**
	 * Writes s in quotes, escaping '"', '\' and the control characters.
	 */
	static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\f':
				sb.append("\\f");
				break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}
}
