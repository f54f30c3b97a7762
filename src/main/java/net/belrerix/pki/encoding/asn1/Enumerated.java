/*
 * Holds an ASN.1 ENUMERATED value (universal tag 10, always primitive) as a BigInteger along with
 * its content bytes, which are the minimal two's-complement form from BigInteger.toByteArray. The
 * public constructors build from a number, while the package-private byte constructor is the
 * decode path used by EnumeratedType, whose encodeContent writes getEncode back out unchanged.
 */
package net.belrerix.pki.encoding.asn1;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;

public final class Enumerated extends ASN1Object {
	/**
	 * Bounds of a Java int, checked by getIntegerValue before narrowing.
	 */
	private static final BigInteger maxInteger = BigInteger.valueOf(0x7fffffff);
	private static final BigInteger minInteger = BigInteger.valueOf(-0x80000000);
	
	private BigInteger value;
	private byte[] encode;
	private ASN1Type type;
	public Enumerated(long value) {
		this(BigInteger.valueOf(value));
	}
	public Enumerated(BigInteger value) {
		init(value, EnumeratedType.getInstance());
	}
	public Enumerated(BigInteger value, ASN1Type type) throws ASN1Exception {
		// init runs before the check so that type.match sees a fully built object; a mismatch
		// throws instead of leaving a wrongly typed value.
		init(value, type);
		if (!type.match(this)) {
			throw new ASN1Exception("ASN1 Type Mismatch");
		}
	}
	Enumerated(byte[] encode) throws ASN1Exception {
        if (encode.length == 0) {
        	throw new ASN1Exception("the length of Enumerated must not be 0");
        }
		this.encode = encode;
		this.type = EnumeratedType.getInstance();		
		// Content is read as big-endian two's complement, so a single byte 0xFF gives -1 and 0x00
		// 0x80 gives 128.
		this.value = new BigInteger(encode);
	}
	private void init(BigInteger value, ASN1Type type) {
		this.type = type;
		this.value = value;
		this.encode = value.toByteArray();
	}	
	public boolean equals(Object obj) {
		if (!(obj instanceof Enumerated)) {
			return false;
		}
		Enumerated e = (Enumerated)obj;
		return value.equals(e.getValue());
		
	}
	public ASN1Type getASN1Type() {
		return type;
	}
	public long getContentLength() {
		return encode.length;
	}
	byte[] getEncode() {
		return encode;
	}
	public int getIntegerValue() throws PkiException {
		// Values outside int range, such as 2147483648, throw here instead of being silently
		// wrapped by intValue.
		if (value.compareTo(maxInteger) > 0 || value.compareTo(minInteger) < 0) {
			throw new PkiException("integer out of range " + value.toString(10));
		}
		return value.intValue();
	}
	public int getTagClass() {
		return Universal;
	}
	public int getTagNumber() {
		return 10;
	}
	public BigInteger getValue() {
		return value;
	}
	public boolean isConstructed() {
		return false;
	}
	public boolean isIndefiniteFormLength() {
		return false;
	}
}
