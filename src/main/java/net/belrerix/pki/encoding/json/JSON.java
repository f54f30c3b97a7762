/*
 * Parses JSON text into a tree of JSON values and writes such trees back as compact text. decode
 * drives a recursive-descent Parser that keeps one cursor into the text. value() looks at the next
 * non-space character and hands off to object, array, string, literal or number, each of which
 * moves the cursor past what it read. encode walks the tree with each subclass writing its own
 * text, and the static encode turns a Java null into the literal null.
 */
package net.belrerix.pki.encoding.json;

import net.belrerix.pki.CryptoException;

/**
 * A JSON value (RFC 8259): JSONObject, JSONArray, JSONString, JSONNumber or JSONBoolean. The
 * literal null is held as a Java null.
 */
public abstract class JSON {

	JSON() {
	}

	/**
	 * Parses one JSON value; text that is not JSON, or anything but whitespace after the value,
	 * is refused.
	 */
	public static JSON decode(String text) throws CryptoException {
		// A null text is refused up front rather than failing later inside the parser.
		if (text == null) {
			throw new CryptoException("bad json: null text");
		}
		Parser parser = new Parser(text);
		JSON value = parser.value();
		parser.skipSpace();
		// Only the four JSON whitespace characters may follow the value. For "012" the number
		// stops after "0", and the remaining "12" is refused here.
		if (parser.pos != text.length()) {
			throw parser.error("unexpected text after value");
		}
		return value;
	}

	/**
	 * The compact JSON text of this value.
	 */
	public String encode() {
		StringBuilder sb = new StringBuilder();
		encode(sb);
		return sb.toString();
	}

	abstract void encode(StringBuilder sb);

	static void encode(StringBuilder sb, JSON value) {
		if (value == null) {
			sb.append("null");
		} else {
			value.encode(sb);
		}
	}

	@Override
	public String toString() {
		return encode();
	}

	private static final class Parser {
		private final String text;
		private int pos;

		Parser(String text) {
			this.text = text;
		}

		CryptoException error(String what) {
			return new CryptoException("bad json at " + pos + ": " + what);
		}

		void skipSpace() {
			while (pos < text.length()) {
				char c = text.charAt(pos);
				if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
					break;
				}
				pos++;
			}
		}

		/**
		 * Every structural read goes through peek, so truncated input such as "[1," ends in
		 * "unexpected end" rather than an index error.
		 */
		private char peek() throws CryptoException {
			skipSpace();
			if (pos >= text.length()) {
				throw error("unexpected end");
			}
			return text.charAt(pos);
		}

		private void expect(char c) throws CryptoException {
			if (peek() != c) {
				throw error("'" + c + "' expected");
			}
			pos++;
		}

		JSON value() throws CryptoException {
			char c = peek();
			switch (c) {
			case '{':
				return object();
			case '[':
				return array();
			case '"':
				return new JSONString(string());
			case 't':
				literal("true");
				return JSONBoolean.True;
			case 'f':
				literal("false");
				return JSONBoolean.False;
			case 'n':
				literal("null");
				// The literal null becomes a Java null, so arrays and objects can hold null
				// entries.
				return null;
			default:
				if (c == '-' || (c >= '0' && c <= '9')) {
					return number();
				}
				throw error("unexpected character '" + c + "'");
			}
		}

		private void literal(String word) throws CryptoException {
			if (!text.startsWith(word, pos)) {
				throw error(word + " expected");
			}
			pos += word.length();
		}

		private JSONObject object() throws CryptoException {
			JSONObject obj = new JSONObject();
			pos++;
			if (peek() == '}') {
				pos++;
				return obj;
			}
			while (true) {
				if (peek() != '"') {
					throw error("member name expected");
				}
				String name = string();
				expect(':');
				// A repeated member name replaces the earlier value and keeps the position where
				// the name first appeared.
				obj.members.put(name, value());
				if (peek() == '}') {
					pos++;
					return obj;
				}
				// A trailing comma, as in {"a":1,}, fails on the next pass with "member name
				// expected".
				expect(',');
			}
		}

		private JSONArray array() throws CryptoException {
			JSONArray arr = new JSONArray();
			pos++;
			if (peek() == ']') {
				pos++;
				return arr;
			}
			while (true) {
				arr.add(value());
				if (peek() == ']') {
					pos++;
					return arr;
				}
				// For [1,] the next value() sees ']' and throws "unexpected character".
				expect(',');
			}
		}

		private String string() throws CryptoException {
			StringBuilder sb = new StringBuilder();
			pos++;
			while (true) {
				if (pos >= text.length()) {
					throw error("unterminated string");
				}
				char c = text.charAt(pos++);
				if (c == '"') {
					return sb.toString();
				}
				// Raw characters below 0x20 must be escaped in JSON text, so they are refused;
				// other characters are copied as they are.
				if (c < 0x20) {
					throw error("control character in string");
				}
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				if (pos >= text.length()) {
					throw error("unterminated string");
				}
				char e = text.charAt(pos++);
				switch (e) {
				case '"':
				case '\\':
				case '/':
					sb.append(e);
					break;
				case 'b':
					sb.append('\b');
					break;
				case 'f':
					sb.append('\f');
					break;
				case 'n':
					sb.append('\n');
					break;
				case 'r':
					sb.append('\r');
					break;
				case 't':
					sb.append('\t');
					break;
				case 'u':
					if (pos + 4 > text.length()) {
						throw error("bad \\u escape");
					}
					int code = 0;
					for (int i = 0; i < 4; i++) {
						int d = Character.digit(text.charAt(pos++), 16);
						if (d < 0) {
							throw error("bad \\u escape");
						}
						code = code << 4 | d;
					}
					sb.append((char) code);
					break;
				default:
					throw error("bad escape");
				}
			}
		}

		private JSONNumber number() throws CryptoException {
			int start = pos;
			// number() is only entered on '-' or a digit, so this charAt is within the text.
			if (text.charAt(pos) == '-') {
				pos++;
			}
			// No leading zeros: "0" stands alone before the fraction or exponent.
			if (pos < text.length() && text.charAt(pos) == '0') {
				pos++;
			} else if (digits() == 0) {
				throw error("digit expected");
			}
			boolean integral = true;
			if (pos < text.length() && text.charAt(pos) == '.') {
				pos++;
				integral = false;
				if (digits() == 0) {
					throw error("digit expected");
				}
			}
			if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
				pos++;
				integral = false;
				if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
					pos++;
				}
				if (digits() == 0) {
					throw error("digit expected");
				}
			}
			String s = text.substring(start, pos);
			if (!integral) {
				return new JSONNumber(new java.math.BigDecimal(s));
			}
			// Integers with a bit length under 64 fit a long. For example, 9223372036854775807 and
			// -9223372036854775808 both have bit length 63, while 9223372036854775808 has 64 and
			// stays a BigInteger.
			java.math.BigInteger big = new java.math.BigInteger(s);
			if (big.bitLength() < 64) {
				return new JSONNumber(big.longValue());
			}
			return new JSONNumber(big);
		}

		/**
		 * Returns how many ASCII digits were consumed, or zero when there are none; the callers
		 * use this to insist on at least one digit.
		 */
		private int digits() {
			int start = pos;
			while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') {
				pos++;
			}
			return pos - start;
		}
	}
}
