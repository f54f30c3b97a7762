package net.belrerix.pki.encoding;

import net.belrerix.pki.PkiException;

/**
 * Standard Base64 (RFC 4648 section 4) and PEM armor, in pure Java. Not the JNI
 * net.belrerix.pki.Base64.
 */
public final class Base64 {

	static final char[] STANDARD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	static final char[] URL = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

	private Base64() {
	}

	/**
	 * @param padding     end with '=' up to a multiple of 4 characters
	 * @param newLine     break the output into lines
	 * @param lineLength  characters per line when newLine is set (0 or less means 64)
	 * @param lineSeparator text put after each line when newLine is set (null means "\n")
	 */
	public static String encode(boolean padding, boolean newLine, int lineLength, String lineSeparator,
			byte[] data, int offset, int length) {
		return encode(STANDARD, padding, newLine, lineLength, lineSeparator, data, offset, length);
	}

	/**
	 * Whitespace (line breaks of wrapped text) is skipped; any other character outside the
	 * alphabet is refused.
	 *
	 * @param padding the text carries '=' padding up to a multiple of 4 characters
	 */
	public static byte[] decode(boolean padding, String text) throws PkiException {
		return decode(STANDARD, padding, false, text);
	}

	/**
	 * "-----BEGIN label-----", the DER in Base64 lines of 64 characters, "-----END label-----".
	 */
	public static String pemEncode(String label, byte[] der) {
		return "-----BEGIN " + label + "-----\n"
				+ encode(STANDARD, true, true, 64, "\n", der, 0, der.length)
				+ "-----END " + label + "-----\n";
	}

	/**
	 * Decodes the body between the BEGIN and END lines of the given label; text around them is
	 * ignored. A missing line, or another label, is refused.
	 */
	public static byte[] pemDecode(String label, String pem) throws PkiException {
		String begin = "-----BEGIN " + label + "-----";
		String end = "-----END " + label + "-----";
		int start = pem.indexOf(begin);
		int stop = start < 0 ? -1 : pem.indexOf(end, start + begin.length());
		if (stop < 0) {
			throw new PkiException("bad pem encode, no " + label);
		}
		return decode(STANDARD, true, false, pem.substring(start + begin.length(), stop));
	}

	static String encode(char[] alphabet, boolean padding, boolean newLine, int lineLength, String lineSeparator,
			byte[] data, int offset, int length) {
		if (lineLength <= 0) {
			lineLength = 64;
		}
		if (lineSeparator == null) {
			lineSeparator = "\n";
		}
		StringBuilder sb = new StringBuilder(length * 4 / 3 + 4);
		int lineStart = 0;
		for (int i = 0; i < length; i += 3) {
			int n = Math.min(3, length - i);
			int bits = (data[offset + i] & 0xff) << 16;
			if (n > 1) {
				bits |= (data[offset + i + 1] & 0xff) << 8;
			}
			if (n > 2) {
				bits |= data[offset + i + 2] & 0xff;
			}
			for (int k = 0; k < 4; k++) {
				if (k <= n) {
					sb.append(alphabet[(bits >> (18 - 6 * k)) & 0x3f]);
				} else if (padding) {
					sb.append('=');
				}
				if (newLine && sb.length() - lineStart == lineLength) {
					sb.append(lineSeparator);
					lineStart = sb.length();
				}
			}
		}
		if (newLine && sb.length() > lineStart) {
			sb.append(lineSeparator);
		}
		return sb.toString();
	}

	/**
	 * @param padding the text must be padded with '=' to a multiple of 4; otherwise '=' is refused
	 * @param strict  whitespace is refused too
	 */
	static byte[] decode(char[] alphabet, boolean padding, boolean strict, String text) throws PkiException {
		int[] values = new int[128];
		java.util.Arrays.fill(values, -1);
		for (int i = 0; i < alphabet.length; i++) {
			values[alphabet[i]] = i;
		}
		StringBuilder chars = new StringBuilder(text.length());
		int pad = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
				if (strict) {
					throw new PkiException("bad base64 encode");
				}
			} else if (c == '=' && padding) {
				pad++;
			} else if (c < 128 && values[c] >= 0 && pad == 0) {
				chars.append(c);
			} else {
				throw new PkiException("bad base64 encode");
			}
		}
		int n = chars.length();
		// A single character left over holds fewer than 8 bits, so no length may leave 1 over.
		if (n % 4 == 1 || (padding && (pad > 2 || (n + pad) % 4 != 0 || (pad > 0) != (n % 4 != 0)))) {
			throw new PkiException("bad base64 encode");
		}
		byte[] out = new byte[n * 3 / 4];
		int bits = 0;
		int count = 0;
		int pos = 0;
		for (int i = 0; i < n; i++) {
			bits = bits << 6 | values[chars.charAt(i)];
			count += 6;
			if (count >= 8) {
				count -= 8;
				out[pos++] = (byte) (bits >> count);
			}
		}
		return out;
	}
}
