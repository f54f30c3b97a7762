/*
 * Holds an ASN.1 value with universal tag 12 as both UTF-8 bytes and the Java string they decode
 * to. The public constructor starts from a string and encodes it, while the package-private one,
 * called by UTF8StringType during decoding, starts from content bytes. Either way, value is what
 * gets written out and what equals and hashCode use.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.UnsupportedEncodingException;

public final class UTF8String extends ASN1Object {

	private byte[] value;
	private ASN1Type type;
	private String str;

	public UTF8String(String str) throws ASN1Exception {
		super();
		init(str, UTF8StringType.getInstance());
	}

	UTF8String(byte[] value) {
		super();
		this.value = value;
		this.type = UTF8StringType.getInstance();
		try {
			// Malformed bytes do not reach the catch, because this String constructor substitutes
			// replacement characters; str can then differ from value, while value keeps the bytes
			// as read.
			str = new String(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			str = null;
		}
	}

	private void init(String str, ASN1Type type) throws ASN1Exception {
		this.str = str;
		try {
			value = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new ASN1Exception("UTF-8 enocode fail");
		}
		this.type = type;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof UTF8String))
			return false;
		UTF8String c = (UTF8String) o;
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
	 * str is null only when the UTF-8 charset could not be loaded in the byte-array constructor.
	 */
	public String getString() throws ASN1Exception {
		if (str == null)
			throw new ASN1Exception("bad utf-8 string");
		return str;
	}

	@Override
	public int getTagClass() {
		return Universal;
	}

	@Override
	public int getTagNumber() {
		return 12;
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
