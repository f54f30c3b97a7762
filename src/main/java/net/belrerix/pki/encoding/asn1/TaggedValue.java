package net.belrerix.pki.encoding.asn1;

/**
 * Tagged Type的值：一个标签(分类和标签号)加一个内嵌值。
 * Explicit: the content is the inner value's full encoding. Implicit: the tag replaces the inner
 * value's own tag, and the content is the inner value's content.
 */
public final class TaggedValue extends ASN1Object
{
	private TaggedType type;
	private ASN1Object innerValue;

    /**
     * 构造函数
     * @param type TaggedType 标签类型描述
     * @param innerValue ASN1Object 内嵌值，须满足type的内嵌类型
     */
	public TaggedValue(TaggedType type,ASN1Object innerValue) throws ASN1Exception
	{
		if(type.getInnerType().match(innerValue)==false) throw new ASN1Exception("inner value mismatch");
		this.type=type;
		this.innerValue=innerValue;
	}

    /**
     * 构造函数，标签类型描述由内嵌值的类型生成
     * @param tagClass int 分类标签 如{@link ASN1Object#Context}
     * @param tagNumber int 标签值
     * @param isImplicitType boolean 是否隐性编码
     * @param innerValue ASN1Object 内嵌值
     */
	public TaggedValue(int tagClass,int tagNumber,boolean isImplicitType,ASN1Object innerValue) throws ASN1Exception
	{
		this(new TaggedType(tagClass,tagNumber,isImplicitType,innerValue.getASN1Type()),innerValue);
	}

	/**
	 * Equal when the tags, the implicit flag and the inner values are equal.
	 */
	public boolean equals(Object object)
	{
		if(object instanceof TaggedValue==false) return false;
		TaggedValue tv=(TaggedValue)object;

		if(getTagClass()!=tv.getTagClass()) return false;
		if(getTagNumber()!=tv.getTagNumber()) return false;
		if(isImplicitType()!=tv.isImplicitType()) return false;

		return innerValue.equals(tv.innerValue);
	}

	public ASN1Type getASN1Type()
	{
		return type;
	}

	/**
	 * Explicit: the inner value's whole encoding (tag, length and content). Implicit: only the
	 * inner content.
	 */
	public long getContentLength()
	{
		if(isImplicitType()) return innerValue.getContentLength();
		return innerValue.getASN1Type().getEncodeLength(innerValue);
	}

	/**
	 * 返回内嵌值
	 */
	public ASN1Object getInnerValue()
	{
		return innerValue;
	}

	public int getTagClass()
	{
		return type.getTagClass();
	}

	public int getTagNumber()
	{
		return type.getTagNumber();
	}

	/**
	 * An explicit tag is always constructed; an implicit one keeps the inner value's form.
	 */
	public boolean isConstructed()
	{
		if(isImplicitType()) return innerValue.isConstructed();
		return true;
	}

	/**
	 * Indefinite when the inner value is, since then no length is known for the outer tag either.
	 */
	public boolean isIndefiniteFormLength()
	{
		return innerValue.isIndefiniteFormLength();
	}

	/**
	 * 返回是否是隐性标签
	 */
	public boolean isImplicitType()
	{
		return type.isImplicitType();
	}
}
