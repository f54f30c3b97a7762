/*
 * Wraps the raw bytes of an ASN.1 GraphicString (universal tag 25) with no character check. The
 * caller's array is kept rather than copied, so equals, hashCode and the encoded output follow any
 * later change to it.
 */
package net.belrerix.pki.encoding.asn1;

public final class GraphicString extends ASN1Object {
	private byte[] value;
	private ASN1Type type;
	public GraphicString(byte[] value) {
		init(value, GraphicStringType.getInstance());
	}
	private void init(byte[] value, ASN1Type type) {
		this.value = value;
		this.type = type;
	}
	/**
	 * Byte-wise comparison of the full arrays, agreeing with the Arrays.hashCode below.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof GraphicString)) {
			return false;
		}
		GraphicString v = (GraphicString)obj;
		{
			int l = value.length;
			byte[] o = v.getValue();
			if ((l != o.length)) {
				return false;
			}
			for (int i = 0; i < l; i++) {
				if (o[i] != value[i]) {
					return false;
				}
			}
		}
		return true;		
	}
	public int hashCode() {
		return java.util.Arrays.hashCode(value);
	}
	public ASN1Type getASN1Type() {
		return type;
	}
	public long getContentLength() {
		return value.length;
	}
	public int getTagClass() {
		return Universal;
	}
	public int getTagNumber() {
		return 25;
	}
	public byte[] getValue() {
		return value;
	}
	public boolean isConstructed() {
		return false;
	}
	public boolean isIndefiniteFormLength() {
		return false;
	}
}
