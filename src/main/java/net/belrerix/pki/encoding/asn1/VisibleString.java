/*
 * Holds a VisibleString value as a Java string plus one byte per character, and refuses any
 * character above 127. Both constructors funnel into init, which builds value and throws
 * ASN1Exception on the first character out of range. The byte-array path first decodes the bytes
 * as UTF-8, so value is rebuilt from the decoded characters rather than kept from the input.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public final class VisibleString extends ASN1Object {

	private byte[] value;
	private ASN1Type type;
	private String str;

	public VisibleString(String str) throws ASN1Exception {
		super();
		init(str, VisibleStringType.getInstance());
	}

	VisibleString(byte[] value) throws ASN1Exception {
		super();
		try {
			// The bytes 0x48 0x69 decode to Hi and pass, while 0xC3 0xA9 decode to one character
			// of code 233 and fail in init.
			str = new String(value, "UTF-8");
			init(str, VisibleStringType.getInstance());
		} catch (UnsupportedEncodingException e) {
			throw new ASN1Exception("bad VisibleString");
		}
	}

	private void init(String str, ASN1Type type) throws ASN1Exception {
		this.str = str;
		char[] ca = str.toCharArray();
		this.value = new byte[ca.length];
		for (int i = 0; i < ca.length; i++) {
			if (!isVisibleChar(ca[i]))
				throw new ASN1Exception("bad VisibleString");
			// The cast keeps the low byte, which equals the character code because the check above
			// limits it to 0 through 127.
			this.value[i] = (byte) ca[i];
		}
		this.type = type;
	}

	private static boolean isVisibleChar(char c) {
		return c >= 0 && c <= 127;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof VisibleString))
			return false;
		VisibleString c = (VisibleString) o;
		int thisLength = this.value.length;
		byte[] cValue = c.getValue();
		int cLength = cValue.length;
		if (thisLength != cLength)
			return false;
		for (int i = 0; i < thisLength; i++) {
			if (cValue[i] != this.value[i])
				return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(value);
	}

	@Override
	public ASN1Type getASN1Type() {
		return type;
	}

	@Override
	public long getContentLength() {
		return value.length;
	}

	public String getString() throws ASN1Exception {
		if (str == null)
			throw new ASN1Exception("bad VisibleString");
		return str;
	}

	@Override
	public int getTagClass() {
		return Universal;
	}

	@Override
	public int getTagNumber() {
		return 26;
	}

	public byte[] getValue() {
		return value;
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
