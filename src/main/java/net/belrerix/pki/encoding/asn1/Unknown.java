/*
 * Keeps an element whose type was not resolved. It records the tag class, tag number, constructed
 * flag, length form and raw encode bytes, and always reports AnyType as its type.
 * toBasicASN1Object later maps a universal tag onto the matching type singleton and converts
 * through the inherited to method. When no mapping applies, it hands back the same object.
 * Equality is decided by comparing full encodings rather than the fields.
 */
package net.belrerix.pki.encoding.asn1;

public final class Unknown extends ASN1Object {

	private int tagClass;
	private int tagNumber;
	private boolean isConstructedValue;
	private boolean isIndefiniteFormLengthEncode;
	private byte[] encode;
	private ASN1Type type;

	/**
	 * The constructor is package-private, so only code in this package creates instances; the
	 * arguments are stored as given.
	 */
	Unknown(int tagClass, int tagNumber, boolean isConstructedValue, boolean isIndefiniteFormLengthEncode,
			byte[] encode) {
		super();
		this.tagClass = tagClass;
		this.tagNumber = tagNumber;
		this.isConstructedValue = isConstructedValue;
		this.isIndefiniteFormLengthEncode = isIndefiniteFormLengthEncode;
		this.encode = encode;
		this.type = AnyType.getInstance();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Unknown))
			return false;
		Unknown u = (Unknown) o;
		byte[] uEncode;
		byte[] thisEncode;
		// Both objects are encoded through encode(), and an ASN1Exception from either one makes
		// them unequal rather than propagating.
		try {
			uEncode = u.encode();
			thisEncode = this.encode();
		} catch (ASN1Exception e) {
			return false;
		}
		if (uEncode.length != thisEncode.length)
			return false;
		for (int i = 0; i < uEncode.length; i++) {
			if (uEncode[i] != thisEncode[i])
				return false;
		}
		return true;
	}

	@Override
	public ASN1Type getASN1Type() {
		return type;
	}

	@Override
	public long getContentLength() {
		// The whole stored encode array counts as the content length.
		return encode.length;
	}

	public byte[] getEncode() {
		return encode;
	}

	@Override
	public int getTagClass() {
		return tagClass;
	}

	@Override
	public int getTagNumber() {
		return tagNumber;
	}

	@Override
	public boolean isConstructed() {
		return this.isConstructedValue;
	}

	@Override
	public boolean isIndefiniteFormLength() {
		return this.isIndefiniteFormLengthEncode;
	}

	/**
	 * 方法描述 获取对应的基本类型
	 * 
	 * 对于未知类型去尝试按通用类标签解释类型，标签无法识别时返回原对象
	 */
	public ASN1Object toBasicASN1Object() throws ASN1Exception {
		// This local shadows the type field, so the field stays AnyType and the conversion goes
		// through to.
		ASN1Type type;
		if (tagClass == Universal && tagNumber == 3) {
			type = BitStringType.getInstance();
		} else if (tagClass == Universal && tagNumber == 30) {
			type = BMPStringType.getInstance();
		} else if (tagClass == Universal && tagNumber == 1 && !isConstructedValue) {
			type = BooleanType.getInstance();
		} else if (tagClass == Universal && tagNumber == 10 && !isConstructedValue) {
			type = EnumeratedType.getInstance();
		} else if (tagClass == Universal && tagNumber == 24) {
			type = GeneralizedTimeType.getInstance();
		} else if (tagClass == Universal && tagNumber == 27) {
			type = GeneralStringType.getInstance();
		} else if (tagClass == Universal && tagNumber == 25) {
			type = GraphicStringType.getInstance();
		} else if (tagClass == Universal && tagNumber == 22) {
			type = IA5StringType.getInstance();
		} else if (tagClass == Universal && tagNumber == 2 && !isConstructedValue) {
			type = IntegerType.getInstance();
		} else if (tagClass == Universal && tagNumber == 5 && !isConstructedValue) {
			type = NullType.getInstance();
		} else if (tagClass == Universal && tagNumber == 18) {
			type = NumericStringType.getInstance();
		} else if (tagClass == Universal && tagNumber == 6 && !isConstructedValue) {
			type = ObjectIdentifierType.getInstance();
		} else if (tagClass == Universal && tagNumber == 4) {
			type = OctetStringType.getInstance();
		} else if (tagClass == Universal && tagNumber == 19) {
			type = PrintableStringType.getInstance();
		} else if (tagClass == Universal && tagNumber == 16 && isConstructedValue) {
			type = new SequenceOfType(AnyType.getInstance());
		} else if (tagClass == Universal && tagNumber == 17 && isConstructedValue) {
			type = new SetOfType(AnyType.getInstance());
		} else if (tagClass == Universal && tagNumber == 20) {
			type = TeletexStringType.getInstance();
		} else if (tagClass == Universal && tagNumber == 28) {
			type = UniversalStringType.getInstance();
		} else if (tagClass == Universal && tagNumber == 23) {
			type = UTCTimeType.getInstance();
		} else if (tagClass == Universal && tagNumber == 12) {
			type = UTF8StringType.getInstance();
		} else if (tagClass == Universal && tagNumber == 21) {
			type = VideotexStringType.getInstance();
		} else if (tagClass == Universal && tagNumber == 26) {
			type = VisibleStringType.getInstance();
		} else {
			// Any non-universal class, and any universal tag not listed above, also lands here.
			return this;
		}
		return this.to(type);
	}

}
