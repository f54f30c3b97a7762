/*
 * Writes ASN.1 values as tag, length and content, and declares the per-type hooks that
 * ASN1Object's readers call. encode checks the value with match and writes the identifier. It then
 * writes either a definite length followed by encodeContent, or 0x80, the content and a two-byte
 * 00 00 end marker for indefinite-length values. Subclasses supply content encoding and decoding
 * and the tag, length-form and content checks.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ASN.1类型的基类,所有的ASN.1类型均继承于此.
 * 内置了编解码功能.
 * 目前只实现了DER规则编解码(不定长格式编解码采用BER规则).
 * 可从字节流解码成对应结构的ASN.1对象.
 * 可把ASN.1对象编码成字节流.
 * 可判断编码数据是否满足某一ASN.1对象结构(当然该类也支持判断ASN1Object对象).
 */
public abstract class ASN1Type
{
	//单个标签号最大支持0x00FFFFFF
	
	private static final int ConstructedBit=0x20;

	private void encodeEndOfContents(java.io.OutputStream os)throws java.io.IOException
	{
		os.write(new byte[]{(byte)0x00,(byte)0x00});
	}
	private void encodeIndefiniteFormLength(java.io.OutputStream os)throws java.io.IOException
	{
		os.write(0x80);
	}
	/**
	 * Below 0x80 the length is one byte. Otherwise a count byte 0x80|n is followed by n big-endian
	 * bytes, filled from the end, e.g. 300 (0x012C) gives 0x82 0x01 0x2C.
	 */
	private void encodeLength(java.io.OutputStream os,long length)throws java.io.IOException,ASN1Exception
	{
		if(length<0)
			throw new ASN1Exception("Length is negative,the value is "+length);
		int dataLength=getEncodeLengthLength(length);
		byte[] bytes=new byte[dataLength];
		if(length>=0x80)
		{
			bytes[0]=(byte) (0x80|(dataLength-1));
			int bytesIndex=1;
			while(length!=0)
			{
				bytes[dataLength-bytesIndex]=(byte) (0x00000000000000FF&length);
				length>>>=8;
				bytesIndex+=1;
			}
		}
		else
			bytes[0]=(byte)length;
		os.write(bytes);
	}
	/**
	 * Receives exactly the content bytes of a definite-length element, already read by
	 * ASN1Object.decode. isConstructed is the identifier's constructed bit.
	 */
	protected abstract ASN1Object decodeContent(boolean isConstructed,byte[] content)throws ASN1Exception;
	/**
	 * Called with the stream just after the 0x80 length byte. The bytes consumed must be reported
	 * in readBytes, which decode adds to its total.
	 */
	protected abstract ASN1Object decodeIndefiniteFormContent(java.io.InputStream is,ASN1Object.LongOutputParam readBytes)throws java.io.IOException,ASN1Exception;
	/**
	 * Numbers from 0x1f up use the multi-byte form: a first byte class|0x1f, then base-128 digits
	 * with the top bit set on all but the last. Tag 130, Context class, constructed gives BF 81
	 * 02, and tag 31 gives class|0x1f followed by 0x1f.
	 */
	private void encodeTag(java.io.OutputStream os,int tagClass,boolean isConstructed,int tagNumber)throws java.io.IOException,ASN1Exception
	{
		if(tagNumber<0)
			throw new ASN1Exception("Tag Number is negative,the value is "+tagNumber);
		byte[] bytes=new byte[getEncodeTagLength(tagNumber)];
		if(tagNumber>=0x1f)
		{
			bytes[0]=(byte) (0x1f|tagClass);
			if(isConstructed)
				bytes[0]|=ConstructedBit;
			int bytesIndex=bytes.length;
			int count=1;
			while(tagNumber!=0)
			{
				bytes[bytesIndex-count]=(byte) (tagNumber&0x7f);
				if(count!=1)
					bytes[bytesIndex-count]|=0x80;
				tagNumber>>>=7;
				count+=1;
			}
		}
		else
		{
			bytes[0]=(byte) (tagClass|tagNumber);
			if(isConstructed)
				bytes[0]|=ConstructedBit;
		}
		os.write(bytes);
	}
	private int getEncodeLengthLength(long length)
	{
		if(length<0x80)
			return 1;
		int dataLength=0;
		while(length!=0)
		{
			dataLength+=1;
			length>>>=8;
		}
		return dataLength+1;
	}
	/**
	 * One byte below 0x1f; otherwise one identifier byte plus one byte per seven-bit group of the
	 * number.
	 */
	private int getEncodeTagLength(int tagNumber)
	{
		if(tagNumber<0x1f)
			return 1;
		int dataLength=1;
		while(tagNumber!=0)
		{
			dataLength+=1;
			tagNumber>>>=7;
		}
		return dataLength;
	}
	
	/**
	 * 编码ASN.1对象 使用DER方式编码
	 * @param value ASN.1对象
	 * @param os 字节流
	 * @throws ASN1Exception 对象和当前ASN.1类型不匹配
	 * @throws java.io.IOException
	 */
	public void encode(java.io.OutputStream os,ASN1Object value)throws java.io.IOException,ASN1Exception
	{
		if(!this.match(value))
			throw new ASN1Exception("value mismatch");
		encodeTag(os,value.getTagClass(),value.isConstructed(),value.getTagNumber());
		if(value.isIndefiniteFormLength())
		{
			encodeIndefiniteFormLength(os);
			encodeContent(os, value);
			encodeEndOfContents(os);
		}
		else
		{
			encodeLength(os,value.getContentLength());
			encodeContent(os, value);
		}
	}
	protected abstract void encodeContent(java.io.OutputStream os, ASN1Object value)throws java.io.IOException,ASN1Exception;
	/**
	 * 编码ASN.1对象 使用DER方式编码
	 * @param value ASN.1对象
	 * @return 编码数据 也可调用{@link #encode(OutputStream,ASN1Object)}直接输出到流
	 * @throws ASN1Exception
	 */
	public byte[] encode(ASN1Object value)throws ASN1Exception
	{
		java.io.ByteArrayOutputStream os=new java.io.ByteArrayOutputStream();
		try
		{
			encode(os, value);
		}
		catch (IOException e)
		{
			throw new ASN1Exception("ByteArrayOutputStream IOException");
		}
		return os.toByteArray();
	}
	
	/**
	 * 编码ASN.1对象内容（不含标签和长度）
	 * @param value ASN.1对象
	 * @return 编码内容数据
	 * @throws ASN1Exception
	 */
	public byte[] encodeContent(ASN1Object value)throws ASN1Exception
	{
		java.io.ByteArrayOutputStream os=new java.io.ByteArrayOutputStream();
		try
		{
			encodeContent(os, value);
		}
		catch (IOException e)
		{
			throw new ASN1Exception("ByteArrayOutputStream IOException");
		}
		return os.toByteArray();
	}

	/**
	 * 获取编码后的总长度 不定长格式长度的对象返回-1
	 */
	long getEncodeLength(ASN1Object value)
	{
		// For a definite value this sums tag, length field and content, e.g. tag 4 with 300
		// content bytes gives 1 + 3 + 300 = 304.
		long tagLength=getEncodeTagLength(value.getTagNumber());
		if(value.isIndefiniteFormLength())
			return -1;
		long dataLength=value.getContentLength();
		return tagLength+getEncodeLengthLength(dataLength)+dataLength;
	}
	/**
	 * 判断ASN.1对象是否满足此类型
	 * @param value ASN.1对象
	 * @return 对象是否满足此类型
	 */
	public abstract boolean match(ASN1Object value);
	
	
	
	protected abstract boolean matchTag(int tagClass,boolean isConstructed,int tagNumber);
	protected abstract boolean matchConstructed(boolean isConstructed);
	protected abstract boolean matchLengthForm(boolean isIndefiniteFormLength);
	/**
	 * Called with the stream at the start of length content bytes. ASN1Object.match has already
	 * counted length and returns this result unchanged.
	 */
	protected abstract boolean matchContent(boolean contentConstructed,boolean allowIndefiniteFormLength,java.io.InputStream is,long length)throws java.io.IOException;
	/**
	 * The caller adds readBytes to its count only when true is returned.
	 */
	protected abstract boolean matchIndefiniteFormContent(boolean allowIndefiniteFormLength,java.io.InputStream is,ASN1Object.LongOutputParam readBytes)throws java.io.IOException;

	/**
	 * Skips length content octets, reading one where skip moves no further; false when the stream
	 * ends first.
	 */
	protected static boolean skipContent(java.io.InputStream in,long length)throws java.io.IOException{
		while(length>0){
			long n=in.skip(length);
			if(n<=0){
				if(in.read()<0) return false;
				n=1;
			}
			length-=n;
		}
		return true;
	}
}
