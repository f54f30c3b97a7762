/*
 * Holds an ASN.1 value with universal tag 28 as UTF-32BE bytes, together with the Java string they
 * represent. A string given to the public constructor is encoded. Content bytes from
 * UniversalStringType are first checked for whole four-byte units and then decoded. value is what
 * is encoded, compared and hashed.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.UnsupportedEncodingException;

public final class UniversalString extends ASN1Object {

	private byte[] value;
	private ASN1Type type;
	private String str;

	public UniversalString(String str) {
		super();
		init(str, UniversalStringType.getInstance());
	}

	UniversalString(byte[] value) throws ASN1Exception {
		// Each character takes four bytes in UTF-32BE, so a length such as 6 is rejected before
		// decoding, while 8 yields two characters.
		if (value.length % 4 != 0)
			throw new ASN1Exception("bad UniversalString length");
		this.value = value;
		this.type = UniversalStringType.getInstance();
		try {
			// As with other String decoders, an unmappable four-byte unit becomes a replacement
			// character instead of raising the caught exception.
			str = new String(value, "UTF-32BE");
		} catch (UnsupportedEncodingException e) {
			str = null;
		}
	}

	private void init(String str, ASN1Type type) {
		this.str = str;
		try {
			value = str.getBytes("UTF-32BE");
		} catch (UnsupportedEncodingException e) {
			value = null;
		}
		this.type = type;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof UniversalString))
			return false;
		UniversalString c = (UniversalString) o;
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

	public String getString() throws ASN1Exception {
		// str is null only when the UTF-32BE charset could not be loaded in the byte-array
		// constructor.
		if (str == null)
			throw new ASN1Exception("bad UniversalString");
		return str;
	}

	@Override
	public int getTagClass() {
		return Universal;
	}

	@Override
	public int getTagNumber() {
		return 28;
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
