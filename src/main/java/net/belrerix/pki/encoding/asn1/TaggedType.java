/*
 * Describes a tagged type that wraps an inner type under its own tag class and number, either
 * implicitly, where the content is just the inner content, or explicitly, where the content is a
 * complete inner encoding. Each decode, encode and match method branches on that flag: the
 * implicit path delegates to the inner type's content methods, the explicit path handles a whole
 * inner element and, for indefinite length, the end-of-contents marker after it. Decoded results
 * are wrapped in TaggedValue.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 表示Context-specific标签类型描述。Context-specific标签实际上也就是Tagged Type。
 */
public final class TaggedType extends ASN1Type
{
	private int tagClass;
	private int tagNumber;
	private boolean isImplicit;
	private ASN1Type innerType;

    /**
     * 构造函数
     * @param tagClass int 分类标签
     * @param tagNumber int 标签值
     * @param isImplicitType boolean 是否隐性编码
     * @param innerType ASN1Type 分类标签的数据类型
     */
	public TaggedType(int tagClass,int tagNumber,boolean isImplicitType,ASN1Type innerType) throws ASN1Exception
	{
		this.tagClass=tagClass;
		this.tagNumber=tagNumber;
		this.isImplicit=isImplicitType;
		this.innerType=innerType;

		// A CHOICE has no tag of its own, so an implicit tag would hide which alternative is
		// present; this combination is refused at construction.
		if((innerType instanceof ChoiceType)&&(isImplicitType==true))
		{
			throw new ASN1Exception("choice must not be implicit");
		}
	}

	protected ASN1Object decodeContent(boolean isConstructed,byte[] content) throws ASN1Exception
	{
		ASN1Object inner;
		
		if(isImplicit==true)
		{
			// With implicit tagging the content bytes are exactly the inner type's content, so
			// they go straight to its content decoder.
			inner=innerType.decodeContent(isConstructed,content);
			if(inner==null)return null;
		}
		else
		{
			try
			{
				ByteArrayInputStream in=new ByteArrayInputStream(content);
				ASN1Object.LongOutputParam len=new ASN1Object.LongOutputParam();
				
				inner=ASN1Object.decode(in,innerType,len);
				
				// Explicit content must hold exactly one inner element: for 5 content bytes
				// holding a 3-byte inner encoding, len is 3 and decoding fails.
				if(len.value!=content.length) throw new ASN1Exception("length error");
				if(inner==null)return null;
			}
			catch(IOException e)
			{
				throw new ASN1Exception("read content fail");
			}
		}
		
		return new TaggedValue(this,inner);
	}

	protected ASN1Object decodeIndefiniteFormContent(InputStream in, ASN1Object.LongOutputParam contentLength) throws IOException,ASN1Exception
	{
		if(isImplicit==true) return new TaggedValue(this,innerType.decodeIndefiniteFormContent(in,contentLength));

		ASN1Object obj;
		long contentLen = 0;
		ASN1Object.LongOutputParam lParam = new ASN1Object.LongOutputParam();
		obj = ASN1Object.decode(in, innerType, lParam);
		contentLen += lParam.value;

		// An explicit indefinite-length wrapper closes with end-of-contents after the inner
		// element; its length is added so the reported length covers both.
		ASN1Object.decode(in, EndofContentsType.getInstance(), lParam);
		contentLen += lParam.value;

		contentLength.value = contentLen;

		return new TaggedValue(this, obj);
	}

	protected void encodeContent(OutputStream out,ASN1Object obj) throws IOException,ASN1Exception
	{
		TaggedValue tv=(TaggedValue)obj;
		ASN1Object inner=tv.getInnerValue();

		// The flag comes from the value rather than this type; implicit writes only the inner
		// content bytes, explicit writes the inner element with its own tag and length.
		if(tv.isImplicitType())
		{
			inner.getASN1Type().encodeContent(out,inner);
		}
		else
		{
			inner.getASN1Type().encode(out,inner);
		}
	}

	public boolean equals(Object object)
	{
		if(object instanceof TaggedType==false) return false;
		TaggedType tt=(TaggedType)object;

		if(innerType.equals(tt.innerType)==false) return false;
		if(tagNumber!=tt.tagNumber) return false;
		if(isImplicit!=tt.isImplicit) return false;
		if(tagClass!=tt.tagClass) return false;

		return true;
	}

	/**
	 * 返回内嵌类型描述
	 */
	public ASN1Type getInnerType()
	{
		return innerType;
	}

	/**
	 * 返回限定的分类标签的类型
	 */
	public int getTagClass()
	{
		return tagClass;
	}

	/**
	 * 返回限定的分类标签的值
	 */
	public int getTagNumber()
	{
		return tagNumber;
	}

	/**
	 * 返回是否是隐性标签
	 */
	public boolean isImplicitType()
	{
		return isImplicit;
	}

	/**
	 * 判断Object是否匹配当前的TaggedType。
	 * 只有当前Object是TaggedValue类型并且TaggedValue能匹配InnerValue、TagClass、TagNumber和IsImplicitTypeTag相同才返回true。
	 * @param o TaggedValue
	 */
	public boolean match(ASN1Object o)
	{
		if(o instanceof TaggedValue==false) return false;

		TaggedValue to=(TaggedValue)o;

		if(tagClass!=to.getTagClass()) return false;
		if(tagNumber!=to.getTagNumber()) return false;
		if(isImplicit!=to.isImplicitType()) return false;

		return innerType.match(to.getInnerValue());
	}

	protected boolean matchConstructed(boolean constructed)
	{
		// An explicit tag always encloses an element, so it must be constructed; an implicit tag
		// takes on the inner type's rule.
		if(isImplicit==true) return innerType.matchConstructed(constructed);
		if(constructed==false) return false;
		
		return true;
	}

	protected boolean matchContent(boolean constructed,boolean allowIndefiniteFormLength,InputStream in,long length) throws IOException
	{
		if(isImplicit==true) return innerType.matchContent(constructed,allowIndefiniteFormLength,in,length);

		ASN1Object.LongOutputParam innerLength=new ASN1Object.LongOutputParam();
		if(ASN1Object.match(allowIndefiniteFormLength,in,innerType,innerLength)==false) return false;
		// The inner element must account for exactly the declared content length, as decodeContent
		// requires.
		if(innerLength.value!=length) return false;

		return true;
	}

	protected boolean matchIndefiniteFormContent(boolean allowIndefiniteFormLength,InputStream in,ASN1Object.LongOutputParam contentLength) throws IOException
	{
		if(isImplicit==true) return innerType.matchIndefiniteFormContent(allowIndefiniteFormLength,in,contentLength);
		
		ASN1Object.LongOutputParam lParam;
		long length=0;

		lParam=new ASN1Object.LongOutputParam();
		if(ASN1Object.match(allowIndefiniteFormLength,in,innerType,lParam)==false) return false;
		length+=lParam.value;

		try
		{
			// A failure to decode the closing marker is reported as no match instead of an
			// exception.
			ASN1Object.decode(in,EndofContentsType.getInstance(),lParam);
			length+=lParam.value;
		}
		catch(ASN1Exception e)
		{
			return false;
		}

		contentLength.value=length;
		
		return true;
	}

	protected boolean matchLengthForm(boolean isIndefiniteFormLength)
	{
		if(isImplicit==false) return true;

		// Implicitly tagged types in this list are matched only in definite-length form; a nested
		// tagged type applies the same rule recursively, and any other inner type accepts both
		// forms.
		if((innerType instanceof BooleanType)
			||(innerType instanceof EnumeratedType)
			||(innerType instanceof IntegerType)
			||(innerType instanceof NullType)
			||(innerType instanceof ObjectIdentifierType))
		{
			if(isIndefiniteFormLength==true) return false;
		}
		else if(innerType instanceof TaggedType)
		{
			TaggedType tt=(TaggedType)innerType;
			return tt.matchLengthForm(isIndefiniteFormLength);
		}

		return true;
	}

	protected boolean matchTag(int tagClass,boolean constructed,int tagNumber)
	{
		if(this.tagClass!=tagClass) return false;
		if(this.tagNumber!=tagNumber) return false;
		// Class and number are compared against this wrapper's tag, not the inner type's.
		if(isImplicit==false)
		{
			if(constructed==false) return false;
			return true;
		}

		return innerType.matchConstructed(constructed);
	}
}
