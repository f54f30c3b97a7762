/*
 * Singleton type description for UTCTime. Primitive content becomes a UTCTime directly, and
 * constructed or indefinite-length content first passes through the OctetStringType helpers, so
 * the UTCTime constructor's format checks apply in every case. Encoding writes the stored encoded
 * bytes unchanged.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>表示UTCTime(世界标准时间)类型描述</p>
 */
public final class UTCTimeType extends ASN1Type
{
	private static final UTCTimeType value=new UTCTimeType();

	private UTCTimeType()
	{
	}

	public static UTCTimeType getInstance()
	{
		return value;
	}
	
	protected ASN1Object decodeContent(boolean isConstructed,byte[] content) throws ASN1Exception
	{
		if(isConstructed==false) return new UTCTime(content);

		byte[] ba=OctetStringType.decodeConstructedContent(content);
		return new UTCTime(ba);
	}

	protected ASN1Object decodeIndefiniteFormContent(InputStream in,ASN1Object.LongOutputParam contentLength) throws IOException,ASN1Exception
	{
		byte[] ba=OctetStringType.decodeIndefiniteLengthFormContent(in,contentLength);
		return new UTCTime(ba);
	}

	protected void encodeContent(OutputStream out,ASN1Object obj) throws IOException
	{
		UTCTime ut=(UTCTime)obj;
		// Output is the exact byte sequence built or parsed earlier, so a decoded value re-encodes
		// as it was read.
		out.write(ut.getEncode());
	}

	public boolean equals(Object object)
	{
		if(object instanceof UTCTimeType==false) return false;
		return true;
	}

	public boolean match(ASN1Object o)
	{
		return (o instanceof UTCTime);
	}

	protected boolean matchConstructed(boolean constructed)
	{
		return true;
	}

	protected boolean matchContent(boolean constructed,boolean allowIndefiniteFormLength,InputStream in,long length) throws IOException
	{
		ASN1Object.LongOutputParam lParam;

		if(constructed==false)
		{
			if(length<11) return false;
			// Short primitive content is read and fully parsed, so a malformed time fails to
			// match; primitive content of 64 bytes or more, and constructed content, get only the
			// octet-string check plus the 11-byte minimum.
			if(length<64)
			{
				byte[] ba=new byte[(int)length];
				try
				{
					ASN1Object.readFull(in,ba);
					// throws on a malformed encoding
					new UTCTime(ba);
				}
				catch(ASN1Exception e)
				{
					return false;
				}

				return true;
			}
		}

		lParam=new ASN1Object.LongOutputParam();

		if(OctetStringType.internalMatchContent(constructed,allowIndefiniteFormLength,in,length,lParam)==false) return false;
		// 11 is the shortest valid UTCTime: ten digits and Z.
		if(lParam.value<11) return false;

		return true;
	}

	protected boolean matchIndefiniteFormContent(boolean allowIndefiniteFormLength,InputStream in,ASN1Object.LongOutputParam contentLength) throws IOException
	{
		ASN1Object.LongOutputParam lParam=new ASN1Object.LongOutputParam();
		if(OctetStringType.internalMatchIndefiniteFormContent(allowIndefiniteFormLength,in,contentLength,lParam)==false) return false;
		if(lParam.value<11) return false;

		return true;
	}

	protected boolean matchLengthForm(boolean isIndefiniteFormLength)
	{
		return true;
	}

	protected boolean matchTag(int tagClass,boolean constructed,int tagNumber)
	{
		// universal class, UTCTime (23)
		if(tagClass!=ASN1Object.Universal) return false;
		// Only class and number are checked, so primitive and constructed forms are both accepted.
		if(tagNumber!=23) return false;
		
		return true;
	}
}
