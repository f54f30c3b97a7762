/*
 * Holds an ASN.1 INTEGER both as a BigInteger and as its two's-complement content bytes. Whichever
 * of the two is supplied, the other is derived from it. The public constructors compute the bytes
 * with toByteArray. The package constructor, which IntegerType decoding uses, computes the value
 * from the bytes it received. The ASN1Type defaults to IntegerType, and the typed constructor
 * checks it with match.
 */
package net.belrerix.pki.encoding.asn1;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;

public final class Integer extends ASN1Object{
	/**
	 * Bounds of a Java int, used by getIntegerValue.
	 */
	private static final BigInteger maxInteger=BigInteger.valueOf(Long.valueOf(java.lang.Integer.MAX_VALUE));
	private static final BigInteger minInteger=BigInteger.valueOf(Long.valueOf(java.lang.Integer.MIN_VALUE));
	
	private ASN1Type type;
	private BigInteger value;
	/**
	 * Content octets that IntegerType writes and that getContentLength measures.
	 */
	private byte[] encode;
	
	/**
	 * 根据 value 构造一个 Integer 对象
	 * @param value
	 */
	public Integer(BigInteger value) {
		init(value, IntegerType.getInstance());
	}
	
	/**
	 * 根据 value 构造一个 Integer 对象
	 * @param value
	 */
	public Integer(long value) {
		this(BigInteger.valueOf(value));
	}
	
	/**
	 * 根据 value 构造一个 Integer 对象
	 * @param value
	 * @param type
	 * @throws ASN1Exception 
	 */
	public Integer(BigInteger value, ASN1Type type) throws ASN1Exception {
		init(value, type);
		// init runs first so that match sees a fully built object.
		if(!type.match(this)) throw new ASN1Exception("ASN1 Type Mismatch");
	}

	private void init(BigInteger value, ASN1Type type) {
		this.type=type;
		this.value=value;
		// toByteArray gives the minimal signed form. For example, 128 becomes {0x00, 0x80} with a
		// content length of 2, and -1 becomes {0xFF}.
		this.encode=value.toByteArray();
	}
	
	Integer(byte[] encode) throws ASN1Exception{
		// Empty content is rejected here because new BigInteger(byte[]) throws
		// NumberFormatException on a zero-length array.
		if(encode.length == 0) throw new ASN1Exception("the length of Integer must not be 0");
		this.type=IntegerType.getInstance();
		// The received bytes are kept as they are. For example, {0x00, 0x01} keeps a length of 2
		// although the value is 1.
		this.encode=encode;
		this.value=new BigInteger(this.encode);
	}
	
	@Override
	public boolean equals(Object o){
		if(!(o instanceof Integer)) return false;
		Integer obj=(Integer)o;
		// Only the numeric values are compared, so the type and the byte form are ignored: {0x01}
		// equals {0x00, 0x01}.
		return this.value.equals(obj.getValue());
	}

	@Override
	public ASN1Type getASN1Type() {
		return this.type;
	}
	
	public byte[] getContentEncode(){
		return this.encode;
	}

	@Override
	public long getContentLength() {
		return this.encode.length;
	}

	/**
	 * 返回内部BigInteger对象对应的int
	 * @return
	 * @throws PkiException 值超出范围
	 */
	public int getIntegerValue() throws PkiException{
		// For example, 2147483648 throws, while -2147483648 is returned.
		if(this.value.compareTo(maxInteger)>0 || this.value.compareTo(minInteger)<0) throw new PkiException("integer out of range "+this.value.toString(10));
		return this.value.intValue();
	}

	@Override
	public int getTagClass() {
		return Universal;
	}

	@Override
	public int getTagNumber() {
		return 2;
	}
	
	public BigInteger getValue(){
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
