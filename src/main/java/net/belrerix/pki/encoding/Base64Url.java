package net.belrerix.pki.encoding;

import net.belrerix.pki.PkiException;

/**
 * Base64url (RFC 4648 section 5): '-' and '_' in place of '+' and '/', as JOSE uses it.
 */
public final class Base64Url {

	private Base64Url() {
	}

	/**
	 * The arguments mean the same as in {@link Base64#encode}.
	 */
	public static String encode(boolean padding, boolean newLine, int lineLength, String lineSeparator,
			byte[] data, int offset, int length) {
		return Base64.encode(Base64.URL, padding, newLine, lineLength, lineSeparator, data, offset, length);
	}

	/**
	 * @param padding the text is padded with '=' to a multiple of 4; otherwise '=' is refused
	 * @param strict  whitespace is refused as well as characters outside the alphabet
	 */
	public static byte[] decode(boolean padding, boolean strict, String text) throws PkiException {
		return Base64.decode(Base64.URL, padding, strict, text);
	}
}
