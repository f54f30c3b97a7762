/*
 * Wraps tag-21 content as raw bytes with no character conversion, so there is no string accessor,
 * and equals and hashCode use the bytes alone. VideotexStringType builds it from decoded content
 * and writes getValue back out.
 */
package net.belrerix.pki.encoding.asn1;

public final class VideotexString extends ASN1Object {

	private ASN1Type type;

	private byte[] value;

	/**
	 * The array is stored as given, so later changes the caller makes to it show up in this
	 * object.
	 */
	public VideotexString(byte[] value) {
		super();
		init(value, VideotexStringType.getInstance());
	}

	private void init(byte[] value, ASN1Type type) {
		this.value = value;
		this.type = type;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof VideotexString))
			return false;
		VideotexString c = (VideotexString) o;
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

	@Override
	public int getTagClass() {
		return Universal;
	}

	@Override
	public int getTagNumber() {
		return 21;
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
