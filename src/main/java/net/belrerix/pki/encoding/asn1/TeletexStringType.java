/*
 * Singleton type description for TeletexString. Primitive content becomes the value directly,
 * while constructed and indefinite-length encodings go through the OctetStringType helpers and the
 * resulting bytes are wrapped. Matching likewise reuses the octet-string content checks, and tag
 * matching accepts universal tag 20 whether primitive or constructed.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 表示TeletexString(电传字符串)类型描述
 */
public final class TeletexStringType extends ASN1Type
{
	/**
	 * The only instance, returned by getInstance; the private constructor prevents others, and
	 * equals treats any instance of this class as equal.
	 */
	private static final TeletexStringType value=new TeletexStringType();

	private TeletexStringType()
	{
	}

	public static TeletexStringType getInstance()
	{
		return value;
	}
	
	protected ASN1Object decodeContent(boolean isConstructed,byte[] content) throws ASN1Exception
	{
		if(isConstructed==false) return new TeletexString(content);

		byte[] ba=OctetStringType.decodeConstructedContent(content);
		return new TeletexString(ba);
	}

	protected ASN1Object decodeIndefiniteFormContent(InputStream in,ASN1Object.LongOutputParam contentLength) throws IOException,ASN1Exception
	{
		byte[] ba=OctetStringType.decodeIndefiniteLengthFormContent(in,contentLength);
		return new TeletexString(ba);
	}

	protected void encodeContent(OutputStream out,ASN1Object obj) throws IOException
	{
		TeletexString ts=(TeletexString)obj;
		out.write(ts.getValue());
	}

	public boolean equals(Object object)
	{
		if(object instanceof TeletexStringType==false) return false;
		return true;
	}

	public boolean match(ASN1Object o)
	{
		return (o instanceof TeletexString);
	}

	protected boolean matchConstructed(boolean constructed)
	{
		return true;
	}

	protected boolean matchContent(boolean constructed,boolean allowIndefiniteFormLength,InputStream in,long length) throws IOException
	{
		// The helper's extra output is not needed here, so a throwaway parameter receives it.
		ASN1Object.LongOutputParam dummyLongOutputParam=new ASN1Object.LongOutputParam();
		return OctetStringType.internalMatchContent(constructed,allowIndefiniteFormLength,in,length,dummyLongOutputParam);
	}

	protected boolean matchIndefiniteFormContent(boolean allowIndefiniteFormLength,InputStream in,ASN1Object.LongOutputParam contentLength) throws IOException
	{
		ASN1Object.LongOutputParam dummyLongOutputParam=new ASN1Object.LongOutputParam();
		return OctetStringType.internalMatchIndefiniteFormContent(allowIndefiniteFormLength,in,contentLength,dummyLongOutputParam);
	}

	protected boolean matchLengthForm(boolean isIndefiniteFormLength)
	{
		return true;
	}

	protected boolean matchTag(int tagClass,boolean constructed,int tagNumber)
	{
		// universal class, TeletexString (20)
		if(tagClass!=ASN1Object.Universal) return false;
		// The constructed flag is not checked, since both forms of the string are accepted.
		if(tagNumber!=20) return false;
		
		return true;
	}
}
