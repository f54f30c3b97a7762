/*
 * Holds an ASN1 PrintableString (universal tag 19) as raw content bytes plus its text. Built from
 * text, every character is checked against the allowed set and stored as one byte. Built from
 * decoded bytes, the text is read as UTF-8 and set to null if it holds a character outside the
 * set, so the failure shows up in getString rather than at construction. Equality and hashing use
 * only the bytes.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.UnsupportedEncodingException;

/**
 * ASN1 PrintableString
 * 
 */
public final class PrintableString extends ASN1Object {
	private ASN1Type type;

	private byte[] value;

	private String str;

	/**
	 * Construct PrintableString
	 * 
	 * @param value
	 * @throws ASN1Exception 
	 */
	public PrintableString(String value) throws ASN1Exception {
		init(value, PrintableStringType.getInstance());
	}

	/**
	 * Never throws: content outside the set is kept as bytes and surfaces only through getString.
	 */
	PrintableString(byte[] value) {
		this.value = value;
		this.type = PrintableStringType.getInstance();
		try {
			this.str = new String(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			this.str = null;
			return;
		}
		if (!PrintableString.isValid(str)) {
			str = null;
		}
	}

	private void init(String str, ASN1Type type) throws ASN1Exception {
		this.str = str;
		char[] cs = str.toCharArray();
		this.value = new byte[cs.length];
		for (int i = 0; i < cs.length; i++) {
			if (!isPrintableChar(cs[i])) {
				throw new ASN1Exception("bad PrintableString");
			}
			// The narrowing loses nothing, because every allowed character is below 128; for
			// example, "A-1" becomes 0x41 0x2D 0x31.
			value[i] = (byte) cs[i];
		}
		this.type = type;
	}

	/**
	 * Allowed: a-z, A-Z, 0-9, space and ' ( ) + , - . / : = ?.
	 */
	private static boolean isPrintableChar(char ch) {
		if (ch >= 97 && ch <= 122) {
			return true;
		} else if (ch >= 65 && ch <= 90) {
			return true;
		} else if (ch >= 48 && ch <= 57) {
			return true;
		} else if (ch == 32 || ch == 39 || ch == 40 || ch == 41 || ch == 43
				|| ch == 44 || ch == 45 || ch == 46 || ch == 47 || ch == 58
				|| ch == 61 || ch == 63) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * An empty string counts as valid.
	 */
	public static boolean isValid(String value) {
		char[] cs = value.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			if (!isPrintableChar(cs[i])) {
				return false;
			}
		}
		return true;
	}

	public boolean equals(Object o) {
		if (!(o instanceof PrintableString)) {
			return false;
		}
		PrintableString printableString = (PrintableString) o;
		int len = value.length;

		byte[] otherValue = printableString.getValue();

		if (len != otherValue.length) {
			return false;
		}
		for (int i = 0; i < len; i++) {
			if (otherValue[i] != value[i]) {
				return false;
			}
		}
		return true;
	}

	public int hashCode() {
		return java.util.Arrays.hashCode(value);
	}

	@Override
	public ASN1Type getASN1Type() {
		return type;
	}

	@Override
	public long getContentLength() {
		return value.length;
	}

	/**
	 * @throws ASN1Exception
	 */
	public String getString() throws ASN1Exception {
		if (str == null) {
			throw new ASN1Exception("bad PrintableString");
		}
		return str;
	}

	@Override
	public int getTagClass() {
		return Universal;
	}

	@Override
	public int getTagNumber() {
		return 19;
	}

	/**
	 * Returns the stored array itself, the same one equals and hashCode read.
	 */
	public byte[] getValue() {
		return this.value;
	}

	@Override
	public boolean isConstructed() {
		return false;
	}

	@Override
	public boolean isIndefiniteFormLength() {
		return false;
	}

}
