/*
 * Singleton ANY type that accepts every element except the Universal tag 0 end-of-contents marker,
 * whatever its constructed flag or length form. ASN1Object's readers handle it before the generic
 * content hooks. Definite-length elements become Unknown values, and indefinite ones go to
 * decodeIndefiniteForm or matchIndefiniteForm, which read nested elements until the end marker.
 * Encoding dispatches on the value's runtime class to the matching built-in type and writes
 * Unknown content back verbatim.
 */
package net.belrerix.pki.encoding.asn1;

/**
 * ASN.1 ANY类型类
 */
public final class AnyType extends ASN1Type
{
	private static final AnyType value=new AnyType();
	private AnyType()
	{}
	
	/**
	 * ANY的实例 该类为单例类
	 * @return ANY的实例
	 */
	public static AnyType getInstance()
	{
		return value;
	}
	@Override
	protected ASN1Object decodeContent(boolean isConstructed, byte[] content)
            throws ASN1Exception
	{
		// Not reached from ASN1Object.decode, which handles AnyType before calling decodeContent.
		throw new ASN1Exception("any does not support decodeContent");
	}

	/**
	 * Reads children one after another as either ANY or end-of-contents. Because matchTag below
	 * rejects Universal tag 0, a 00 element cannot match the any item, and the loop ends once it
	 * decodes to EndofContents. Indefinite children recurse back here through ASN1Object.decode.
	 * readBytes becomes the sum of child sizes, marker included, and the result is a constructed,
	 * indefinite Unknown holding the wrapping stream's toByteArray().
	 */
	ASN1Object decodeIndefiniteForm(int tagClass,int tagNumber,java.io.InputStream is,ASN1Object.LongOutputParam readBytes)throws java.io.IOException,ASN1Exception
	{
		ChoiceType choiceType=new ChoiceType();
		choiceType.add("any", getInstance());
		choiceType.add("endofContents", EndofContentsType.getInstance());
		ASN1Object.LongOutputParam readBytesInternal=new ASN1Object.LongOutputParam();
		long totalReadBytes=0;
		AnyFilterStream anyFilterStream=new AnyFilterStream(is);
		ASN1Object obj;
		do
		{
			obj=ASN1Object.decode(anyFilterStream,choiceType,readBytesInternal);
			totalReadBytes+=readBytesInternal.value;
		}
		while(!(obj instanceof EndofContents));
		readBytes.value=totalReadBytes;
		return new Unknown(tagClass, tagNumber, true, true,anyFilterStream.toByteArray());
	}
	@Override
	protected ASN1Object decodeIndefiniteFormContent(java.io.InputStream is,ASN1Object.LongOutputParam readBytes)
            throws ASN1Exception
	{
		throw new ASN1Exception("any does not support decodeIndefiniteFormContent");
	}
    @Override
	protected void encodeContent(java.io.OutputStream os, ASN1Object value)
            throws java.io.IOException,ASN1Exception
    {
        // The order of instanceof tests decides which encoder runs. Built-in values write only
        // their content through their type's singleton, while containers write each child with its
        // own tag and length.
        if(value instanceof Boolean)
            BooleanType.getInstance().encodeContent(os,value);
        else if(value instanceof Integer)
            IntegerType.getInstance().encodeContent(os,value);
        else if(value instanceof OctetString)
            OctetStringType.getInstance().encodeContent(os,value);
        else if(value instanceof BitString)
            BitStringType.getInstance().encodeContent(os,value);
        else if(value instanceof Null)
            NullType.getInstance().encodeContent(os,value);
        else if(value instanceof ObjectIdentifier)
            ObjectIdentifierType.getInstance().encodeContent(os,value);
        else if(value instanceof Enumerated)
            EnumeratedType.getInstance().encodeContent(os,value);
        else if(value instanceof UTF8String)
            UTF8StringType.getInstance().encodeContent(os,value);
        else if(value instanceof NumericString)
            NumericStringType.getInstance().encodeContent(os,value);
        else if(value instanceof PrintableString)
            PrintableStringType.getInstance().encodeContent(os,value);
        else if(value instanceof TeletexString)
            TeletexStringType.getInstance().encodeContent(os,value);
        else if(value instanceof VideotexString)
            VideotexStringType.getInstance().encodeContent(os,value);
        else if(value instanceof IA5String)
            IA5StringType.getInstance().encodeContent(os,value);
        else if(value instanceof net.belrerix.pki.encoding.asn1.GraphicString)
            GraphicStringType.getInstance().encodeContent(os,value);
        else if(value instanceof VisibleString)//VisibleString ISO646String
            VisibleStringType.getInstance().encodeContent(os,value);
        else if(value instanceof GeneralString)
            GeneralStringType.getInstance().encodeContent(os,value);
        else if(value instanceof UniversalString)
            UniversalStringType.getInstance().encodeContent(os,value);
        else if(value instanceof BMPString)
        	BMPStringType.getInstance().encodeContent(os,value);
        else if(value instanceof UTCTime)
            UTCTimeType.getInstance().encodeContent(os,value);
        else if(value instanceof GeneralizedTime)
            GeneralizedTimeType.getInstance().encodeContent(os,value);
        //ANY类型 如果为Unknown类型（通过解码得到），则原样输出
        else if(value instanceof Unknown)
        	os.write(((Unknown)value).getEncode());
        else if(value instanceof Sequence)
        {
            // Null entries from get(i, true) are skipped and write nothing.
            Sequence sequence = (Sequence) value;
            int count = sequence.size(true);
            for (int i = 0; i < count; i++)
            {
            	ASN1Object item=sequence.get(i, true);
            	if(item!=null)
            		item.getASN1Type().encode(os, item);
            }
        }
        else if(value instanceof SequenceOf)
        {
            SequenceOf seqOf = (SequenceOf) value;
            int count = seqOf.size();
            for (int i = 0; i < count; i++)
            {
            	ASN1Object item=seqOf.get(i);
            	item.getASN1Type().encode(os,item);
            }
        }
        else if(value instanceof SetOf)
        {
            SetOf set = (SetOf) value;
            int count = set.size();
            for (int i = 0; i < count; i++)
            {
            	ASN1Object item=set.get(i);
            	item.getASN1Type().encode(os,item);
            }
        }
        else if(value instanceof TaggedValue)
        {
            // Implicit tagging writes only the inner content, because the outer tag replaces the
            // inner one; explicit tagging nests the complete inner element.
            TaggedValue taggedValue = (TaggedValue) value;
            ASN1Object item=taggedValue.getInnerValue();
            if(taggedValue.isImplicitType())
            	item.getASN1Type().encodeContent(os, item);
            else
            	item.getASN1Type().encode(os,item);
        }
        else
            throw new ASN1Exception("unknow asn1 value?");
    }
	@Override
	public boolean match(ASN1Object value)
	{
		// Only EndofContents is refused, so encode throws value mismatch for an end marker.
		return !(value instanceof EndofContents);
	}
	@Override
	protected boolean matchConstructed(boolean isConstructed)
	{
		return true;
	}
	@Override
	protected boolean matchContent(boolean contentConstructed,boolean allowIndefiniteFormLength,java.io.InputStream is,long length)
	{
		// ASN1Object's readers test for AnyType before calling matchContent, so ANY elements do
		// not reach this from there.
		return false;
	}
	/**
	 * Same walk as decodeIndefiniteForm but without building values. Any child that fails to
	 * match, or an ASN1Exception, returns false, and readBytes is written only on success.
	 */
	boolean matchIndefiniteForm(boolean allowIndefiniteFormLength,java.io.InputStream is,ASN1Object.LongOutputParam readBytes)throws java.io.IOException
	{
		try
		{
			ChoiceType choiceType=new ChoiceType();
			choiceType.add("any", getInstance());
			choiceType.add("endofContents", EndofContentsType.getInstance());
			ASN1Object.LongOutputParam readBytesInternal=new ASN1Object.LongOutputParam();
			long totalReadBytes=0;
			ASN1Type matchedType;
			AnyFilterStream anyFilterStream=new AnyFilterStream(is);
			do
			{
				matchedType=ASN1Object.getMatchType(allowIndefiniteFormLength, anyFilterStream,choiceType,readBytesInternal);
				if(matchedType==null)
					return false;
				totalReadBytes+=readBytesInternal.value;
			}
			while(!(matchedType instanceof EndofContentsType));
			readBytes.value=totalReadBytes;
		}
		catch (ASN1Exception e)
		{
			return false;
		}
		return true;
	}
	@Override
	protected boolean matchIndefiniteFormContent(boolean allowIndefiniteFormLength,java.io.InputStream is,ASN1Object.LongOutputParam readBytes)
	{
		return false;
	}
	@Override
	protected boolean matchLengthForm(boolean isIndefiniteFormLength)
	{
		return true;
	}
	/**
	 * The constructed flag is ignored, so e.g. Universal 16 or Context 0 match in either form.
	 */
	@Override
	protected boolean matchTag(int tagClass,boolean isConstructed,int tagNumber)
	{
		//标签类型Universal且标签号0为结束符
		return tagClass!=ASN1Object.Universal||tagNumber!=0;
	}
}
