/*
 * Base of every ASN.1 value, plus the static tag-length-value reader shared by decoding and
 * structure matching. decode and match both read the identifier with decodeTag and the length with
 * decodeLength, and check them against the ASN1Type. They then resolve a ChoiceType to its
 * matching item and hand the content to that type: ANY elements become Unknown or go to AnyType's
 * indefinite-form routines, while other types get their decode or match hooks. Every reader
 * reports the bytes it consumed through a LongOutputParam, which it first resets to zero. The
 * byte-array entry points compare that count with the input length to reject trailing data.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ASN.1基础值类型
 * 所有ASN.1值都是其继承类
 */
public abstract class ASN1Object
{
	/**
	 * 获取内容长度（不含标签和长度部分的字节数）
	 * 不定长格式长度的对象需使用{@link #isIndefiniteFormLength}判断，编码时会在编码数据结尾处自动添加结束符
	 * @return 内容长度
	 */
	public abstract long getContentLength();
	
	/**
	 * 获取标签号
	 * @return 标签号
	 */
	public abstract int getTagNumber();
	
	/**
	 * 获取标签类型 可用{@link #Universal} {@link #Application} {@link #Context} {@link #Private}
	 * @return 标签类型
	 */
	public abstract int getTagClass();
	
	/**
	 * 是否结构化数据 若返回true表示是结构化数据,false表示是简单数据
	 * @return 是否结构化数据
	 */
	public abstract boolean isConstructed();
	
	/**
	 * 是否是不定长格式数据<br/>
	 * 按BER编码规则要求，简单数据使用不定长格式长度是非法的
	 * @return 是否是不定长格式数据
	 */
	public abstract boolean isIndefiniteFormLength();
	
	/**
	 * 获取ASN.1类型
	 * @return ASN.1类型
	 */
	public abstract ASN1Type getASN1Type();
	
	/**
	 * Universal标签类型
	 * 表示数据未经定制
	 * 标准类型的数据 均使用此标签类型 如BOOLEAN 整型等
	 */
	public static final int Universal=0;
	/**
	 * Application标签类型
	 * 表示此数据为应用程序定制
	 */
	public static final int Application=0x40;
	
	/**
	 * Context标签类型
	 * 表示此数据为某个数据结构上下文定制
	 * 如Context定制后的Sequence等
	 */
	public static final int Context=0x80;
	
	/**
	 * Private标签类型
	 * 表示此数据为私有定制 用户可根据实际需要来定制含义
	 */
	public static final int Private=0xc0;
	
	/**
	 * 编码此对象
	 * @return 编码数据字节数组
	 * @throws ASN1Exception
	 */
	public byte[] encode() throws ASN1Exception
	{
		// The type checks the value with its own match before writing anything and throws
		// ASN1Exception on a mismatch.
		return getASN1Type().encode(this);
	}
	
	/**
	 * 编码后输出到字节流
	 * @param os 字节流
	 * @throws IOException
	 * @throws ASN1Exception
	 */
	public void encode(OutputStream os) throws IOException,ASN1Exception
	{
		getASN1Type().encode(os,this);
	}
	/**
	 * 转换为其它类型ASN.1值
	 * 需要传入目标类型，如果传入类型和实际类型相等，则返回自身。
	 * 性能比较低，因需要编码和解码。
	 * @param targetType 目标ASN.1类型
	 * @return 转换后的值
	 * @throws ASN1Exception
	 */
	public ASN1Object to(ASN1Type targetType) throws ASN1Exception
	{
		// When the types differ, the value is round-tripped through its encoding and decoded under
		// targetType. It fails with ASN1Exception whenever those bytes do not satisfy targetType
		// or are not consumed exactly.
		if(getASN1Type().equals(targetType))
			return this;
		return decode(encode(),targetType);
	}
	
	/**
	 * 用于输出参数的长整型包装类
	 */
	public static class LongOutputParam
	{
		public long value;
	}
	/**
	 * tagClass keeps the raw top two identifier bits (0, 0x40, 0x80 or 0xc0, the same values as
	 * the class constants), and isConstructed is bit 0x20.
	 */
	public static class ASN1Tag
	{
		public int tagClass;
		public boolean isConstructed;
		public int tagNumber;
	}
	/**
	 * A single byte 0x80 returns -1 for the indefinite form, and a byte below 0x80 is the length
	 * itself. Otherwise the low seven bits give how many big-endian bytes follow. readBytes counts
	 * only the length field, e.g. 0x82 0x01 0x00 returns 256 with readBytes 3.
	 */
	public static long decodeLength(InputStream is,LongOutputParam readBytes) throws IOException,ASN1Exception
	{
		readBytes.value=0;
		int firstByte;
		firstByte=is.read();
		if(firstByte==-1)
			throw new ASN1Exception("end of stream");
		readBytes.value+=1;
		long length;
		if(firstByte<0x80)
		{
			length=firstByte;
		}
		else if(firstByte==0x80)
		{
			length=-1;
		}
		else
		{
			int lengthLength=firstByte&0x7f;
			length=readLongLength(is,lengthLength);
			readBytes.value+=lengthLength;
		}
		return length;
	}
	
	/**
	 * Low bits 0x1f switch to the multi-byte tag number read by readLongTagNumber. Example: 0x9f
	 * 0x81 0x02 gives Context class (0x80), primitive, tag number 130 and readBytes 3.
	 */
	public static ASN1Tag decodeTag(InputStream is,LongOutputParam readBytes) throws IOException,ASN1Exception
	{
		readBytes.value=0;
		int firstByte;
		firstByte=is.read();
		if(firstByte==-1)
			throw new ASN1Exception("end of stream");
		readBytes.value+=1;
		int tagClass=firstByte&0xc0;
		boolean isConstructed=(firstByte&0x20)!=0;
		int tagNumber=firstByte&0x1f;
		LongOutputParam readBytesInternal=new LongOutputParam();
		if(tagNumber==0x1f)
		{
			tagNumber=readLongTagNumber(is,readBytesInternal);
			readBytes.value+=readBytesInternal.value;
		}
		ASN1Tag tag=new ASN1Tag();
		tag.isConstructed=isConstructed;
		tag.tagClass=tagClass;
		tag.tagNumber=tagNumber;
		return tag;
	}
	
	/**
	 * 从流中匹配CHOICE的某一项
	 * @return 匹配到的CHOICE项类型 不匹配时返回null
	 */
	static ASN1Type getMatchType(boolean allowIndefiniteFormLength,InputStream is,ChoiceType type,LongOutputParam readBytes)throws IOException
	{
		// Mirrors match(boolean, InputStream, ...) but returns the selected item instead of a
		// flag, turning a malformed tag or length into null rather than an exception.
		readBytes.value=0;
		LongOutputParam readBytesInternal=new LongOutputParam();
		ASN1Tag tag;
		try
		{
			tag=decodeTag(is,readBytesInternal);
		}
		catch (ASN1Exception e)
		{
			return null;
		}
		readBytes.value+=readBytesInternal.value;
		int tagClass=tag.tagClass;
		boolean isConstructed=tag.isConstructed;
		int tagNumber=tag.tagNumber;
		if(!type.matchTag(tagClass,isConstructed,tagNumber))
			return null;
		long length;
		try
		{
			length=decodeLength(is,readBytesInternal);
		}
		catch (ASN1Exception e)
		{
			return null;
		}
		readBytes.value+=readBytesInternal.value;
		boolean isIndefiniteFormLength=false;
		if(length==-1)
		{
			isIndefiniteFormLength=true;
			if(!isConstructed)
				return null;
		}
		else
		{
			readBytes.value+=length;
		}
		if(isIndefiniteFormLength&&!allowIndefiniteFormLength)
			return null;
		if(!type.matchLengthForm(isIndefiniteFormLength))
			return null;
		ASN1Type matchedType=type.getMatchItem(tagClass, isConstructed, tagNumber);
		if(matchedType==null)
			return null;
		if(matchedType instanceof AnyType)
		{
			AnyType anyType=(AnyType)matchedType;
			if(!isIndefiniteFormLength)
				return matchedType;
			if(!anyType.matchIndefiniteForm(allowIndefiniteFormLength, is, readBytesInternal))
				return null;
		}
		else
		{
			if(!isIndefiniteFormLength)
			{
				if(matchedType.matchContent(isConstructed, allowIndefiniteFormLength, is, length))
					return matchedType;
				return null;
			}
			if(!matchedType.matchIndefiniteFormContent(allowIndefiniteFormLength, is, readBytesInternal))
				return null;
		}
		// Only indefinite-form elements reach this line, and their content byte count from the
		// matcher is added last.
		readBytes.value+=readBytesInternal.value;
		return matchedType;
	}
	/**
	 * 解码出一个ASN.1对象
	 * 不定长格式长度的数据会执行默认编码规则(BER)
	 * @param encodeData 编码数据
	 * @param offset 编码数据其实偏移
	 * @param length 编码数据长度
	 * @param type ASN.1类型
	 * @return 返回一个ASN.1对象
	 * @throws net.belrerix.pki.encoding.asn1.ASN1Exception
	 */
	public static ASN1Object decode(byte[] encodeData,int offset,int length,ASN1Type type) throws ASN1Exception
	{
		// Reading is bounded to offset..offset+length, so running past that range hits end of
		// stream. Afterwards the consumed count must equal length, e.g. one complete element
		// followed by one extra byte throws.
		ByteArrayInputStream stream=new ByteArrayInputStream(encodeData,offset,length);
		long readBytes;
		LongOutputParam longOutput=new LongOutputParam();
		ASN1Object obj;
		try
		{
			obj=decode(stream, type, longOutput);
		}
		catch (IOException e)
		{
			throw new ASN1Exception("ByteArrayInputStream fail");
		}
		readBytes=longOutput.value;
		if(readBytes!=length)
			throw new ASN1Exception("too much encode data");
		return obj;
	}
	
	/**
	 * 解码出一个ASN.1对象
	 * 不定长格式长度的数据会执行默认编码规则(BER)
	 * @param encodeData 编码数据
	 * @param type ASN.1类型
	 * @return 返回一个ASN.1对象
	 * @throws ASN1Exception
	 */
	public static ASN1Object decode(byte[] encodeData,ASN1Type type) throws ASN1Exception
	{
		return decode(encodeData,0,encodeData.length,type);
	}
	
	/**
	 * 解码出一个ASN.1对象
	 * 不定长格式长度的数据会执行默认编码规则(BER)
	 * @param is 编码数据(流注意读写位置，解码后会改变读写位置,之后不用的流可不关闭，可能有连续的ASN.1数据)
	 * @param type ASN.1类型
	 * @param readBytes 解码的字节数
	 * @return 返回一个ASN.1对象
	 * @throws IOException
	 * @throws ASN1Exception
	 */
	public static ASN1Object decode(java.io.InputStream is,ASN1Type type,LongOutputParam readBytes)throws java.io.IOException,ASN1Exception
	{
		// Malformed input throws at the first failing check. The tag is checked before the length
		// is read, so a tag mismatch consumes only the identifier bytes.
		readBytes.value=0;
		LongOutputParam readBytesInternal=new LongOutputParam();
		ASN1Tag tag=decodeTag(is,readBytesInternal);
		readBytes.value+=readBytesInternal.value;
		int tagClass=tag.tagClass;
		boolean isConstructed=tag.isConstructed;
		int tagNumber=tag.tagNumber;
		if(!type.matchTag(tagClass,isConstructed,tagNumber))
			throw new ASN1Exception("tag mismatch");
		long length=decodeLength(is,readBytesInternal);
		readBytes.value+=readBytesInternal.value;
		boolean isIndefiniteFormLength;
		// Indefinite length is legal only on constructed encodings. A definite length is added to
		// readBytes now, and readContent throws later if the stream holds fewer bytes.
		if(length==-1)
		{
			if(!isConstructed)
				throw new ASN1Exception("primative but indefinite form length");
			isIndefiniteFormLength=true;
		}
		else
		{
			readBytes.value+=length;
			isIndefiniteFormLength=false;
		}
		if(!type.matchLengthForm(isIndefiniteFormLength))
			throw new ASN1Exception("length for mismatch");
		if(type instanceof ChoiceType)
		{
			type=((ChoiceType)type).getMatchItem(tagClass, isConstructed, tagNumber);
			if(type==null)
				throw new ASN1Exception("get choice item fail");
		}
		// A definite-length ANY becomes an Unknown holding the raw content and the identifier
		// fields, while an indefinite one is scanned child by child in
		// AnyType.decodeIndefiniteForm.
		if(type instanceof AnyType)
		{
			AnyType anyType=(AnyType)type;
			if(isIndefiniteFormLength)
			{
				ASN1Object obj=anyType.decodeIndefiniteForm(tagClass, tagNumber, is, readBytesInternal);
				readBytes.value+=readBytesInternal.value;
				return obj;
			}
			byte[] contentValue=readContent(is,length);
			return new Unknown(tagClass, tagNumber, isConstructed, isIndefiniteFormLength, contentValue);
		}
		else if(isIndefiniteFormLength)
		{
			ASN1Object obj=type.decodeIndefiniteFormContent(is, readBytesInternal);
			readBytes.value+=readBytesInternal.value;
			return obj;
		}
		else
		{
			byte[] contentValue=readContent(is,length);
			return type.decodeContent(isConstructed, contentValue);
		}
	}
	/**
	 * 判断数据是否满足某一ASN.1对象结构
	 * 该函数只关心结构是否满足，不关心具体值
	 * 不定长格式长度的数据属于非法数据(BER编码规则弱，DER编码规则严)
	 * @param encodeData 编码数据
	 * @param offset 编码数据其实偏移
	 * @param length 编码数据长度
	 * @param type 结构
	 * @return true表示编码数据满足给定结构
	 */
	public static boolean match(byte[] encodeData,int offset,int length,ASN1Type type)
	{
		// Strict form: an indefinite length anywhere makes the match fail.
		return match(false,encodeData,offset,length,type);
	}
	
	/**
	 * 判断数据是否满足某一ASN.1对象结构
	 * 该函数只关心结构是否满足，不关心具体值
	 * 不定长格式长度的数据属于非法数据(BER编码规则弱，DER编码规则严)
	 * @param encodeData 编码数据
	 * @param type 结构
	 * @return true表示编码数据满足给定结构
	 */
	public static boolean match(byte[] encodeData,ASN1Type type)
	{
		return match(false,encodeData,type);
	}
	
	/**
	 * 判断数据是否满足某一ASN.1对象结构
	 * 该函数只关心结构是否满足，不关心具体值
	 * 不定长格式长度的数据在allowIndefiniteFormLength=true时是合法的(BER编码规则弱，DER编码规则严)
	 * @param allowIndefiniteFormLength 允许不定长格式编码数据（采用BER编码规则）
	 * @param encodeData 编码数据
	 * @param offset 编码数据其实偏移
	 * @param length 编码数据长度
	 * @param type 结构
	 * @return true表示编码数据满足给定结构
	 */
	public static boolean match(boolean allowIndefiniteFormLength,byte[] encodeData,int offset,int length,ASN1Type type)
	{
		// An IOException counts as no match, and the element must consume exactly length bytes, so
		// trailing data also fails.
		ByteArrayInputStream stream=new ByteArrayInputStream(encodeData, offset, length);
		boolean matchResult;
		LongOutputParam longOutput=new LongOutputParam();
		try 
		{
			matchResult=match(allowIndefiniteFormLength, stream, type, longOutput);
		}
		catch (IOException e)
		{
			return false;
		}
		if(!matchResult)
			return false;
		return longOutput.value==length;
	}
	
	/**
	 * 判断数据是否满足某一ASN.1对象结构
	 * 该函数只关心结构是否满足，不关心具体值
	 * 不定长格式长度的数据在allowIndefiniteFormLength=true时是合法的(BER编码规则弱，DER编码规则严)
	 * @param allowIndefiniteFormLength 允许不定长格式编码数据（采用BER编码规则）
	 * @param encodeData 编码数据
	 * @param type 结构
	 * @return true表示编码数据满足给定结构
	 */
	public static boolean match(boolean allowIndefiniteFormLength,byte[] encodeData,ASN1Type type)
	{
		return match(allowIndefiniteFormLength, encodeData, 0, encodeData.length, type);
	}
	
	/**
	 * 判断数据是否满足某一ASN.1对象结构
	 * 该函数只关心结构是否满足，不关心具体值
	 * 不定长格式长度的数据在allowIndefiniteFormLength=true时是合法的(BER编码规则弱，DER编码规则严)
	 * @param allowIndefiniteFormLength 允许不定长格式编码数据（采用BER编码规则）
	 * @param is 编码数据
	 * @param type 结构
	 * @param readBytes 字节数
	 * @return true表示编码数据满足给定结构
	 * @throws IOException
	 */
	public static boolean match(boolean allowIndefiniteFormLength,java.io.InputStream is,ASN1Type type,LongOutputParam readBytes)throws java.io.IOException
	{
		// Never throws ASN1Exception. A bad tag or length, a primitive element with indefinite
		// length, or an indefinite length when not allowed all return false. readBytes is complete
		// only when true is returned.
		readBytes.value=0;
		LongOutputParam readBytesInternal=new LongOutputParam();
		ASN1Tag tag;
		try
		{
			tag=decodeTag(is,readBytesInternal);
		}
		catch (ASN1Exception e)
		{
			return false;
		}
		readBytes.value+=readBytesInternal.value;
		int tagClass=tag.tagClass;
		boolean isConstructed=tag.isConstructed;
		int tagNumber=tag.tagNumber;
		if(!type.matchTag(tagClass,isConstructed,tagNumber))
			return false;
		long length;
		try 
		{
			length=decodeLength(is,readBytesInternal);
		}
		catch (ASN1Exception e) 
		{
			return false;
		}
		readBytes.value+=readBytesInternal.value;
		boolean isIndefiniteFormLength;
		if(length==-1)
		{
			isIndefiniteFormLength=true;
			if(!isConstructed)
				return false;
		}
		else
		{
			readBytes.value+=length;
			isIndefiniteFormLength=false;
		}
		if(isIndefiniteFormLength)
		{
			if(!allowIndefiniteFormLength)
				return false;
		}
		if(!type.matchLengthForm(isIndefiniteFormLength))
			return false;
		if(type instanceof ChoiceType)
		{
			type=((ChoiceType)type).getMatchItem(tagClass, isConstructed, tagNumber);
			if(type==null)
				return false;
		}
		// A definite-length ANY is accepted on its header alone, without any content matcher. An
		// indefinite one is walked until its end-of-contents element.
		if(type instanceof AnyType)
		{
			AnyType anyType=(AnyType)type;
			if(!isIndefiniteFormLength)
				return true;
			boolean matchResult=anyType.matchIndefiniteForm(allowIndefiniteFormLength, is, readBytesInternal);
			if(matchResult)
				readBytes.value+=readBytesInternal.value;
			return matchResult;
		}
		else if(isIndefiniteFormLength)
		{
			boolean matchResult=type.matchIndefiniteFormContent(allowIndefiniteFormLength, is, readBytesInternal);
			if(matchResult)
				readBytes.value+=readBytesInternal.value;
			return matchResult;
		}
		else
		{
			return type.matchContent(isConstructed, allowIndefiniteFormLength, is, length);
		}
	}
	/**
	 * Loops because read may return fewer bytes than asked. An end of stream before buf is full
	 * throws, and an empty buf reads nothing.
	 */
	static void readFull(java.io.InputStream is,byte[] buf)throws java.io.IOException,ASN1Exception
	{
		int offset=0;
		int count=buf.length;
		while(count>0)
		{
			int readCount=is.read(buf,offset,count);
			if(readCount==-1)
				throw new ASN1Exception("end of stream");
			offset+=readCount;
			count-=readCount;
		}
	}
	/**
	 * Lengths up to 8192 are read into one exact-size array. Larger ones are copied in 8192-byte
	 * pieces, so memory grows with the bytes actually present rather than with the declared
	 * length, and an overstated length fails at end of stream.
	 */
	private static byte[] readContent(java.io.InputStream is,long length)throws java.io.IOException,ASN1Exception
	{
		final int chunkSize=8192;
		if(length<=chunkSize)
		{
			byte[] content=new byte[(int) length];
			readFull(is,content);
			return content;
		}
		java.io.ByteArrayOutputStream os=new java.io.ByteArrayOutputStream(chunkSize);
		byte[] buf=new byte[chunkSize];
		long remaining=length;
		while(remaining>0)
		{
			int readCount=is.read(buf,0,(int)Math.min(buf.length,remaining));
			if(readCount==-1)
				throw new ASN1Exception("end of stream");
			os.write(buf,0,readCount);
			remaining-=readCount;
		}
		return os.toByteArray();
	}
	/**
	 * Rejects a leading zero byte in multi-byte forms and more than 8 bytes. The check before each
	 * shift caps the result at 0x7FFFFFFF: 0x7F 0xFF 0xFF 0xFF gives 0x7FFFFFFF, while 0x80 0x00
	 * 0x00 0x00 reaches 0x800000 after three bytes, which is above 0x7FFFFF, so it throws.
	 */
	private static long readLongLength(java.io.InputStream is,int lengthLength)throws java.io.IOException,ASN1Exception
	{
		byte[] bytes=new byte[lengthLength];
		readFull(is, bytes);
		if(lengthLength>1&&bytes[0]==0)
			throw new ASN1Exception("extra leading zero");
		//注意：lengthLength（字节数）*8没有1024*1024*1024*2（长度2GB）大
		if(lengthLength>8)
			throw new ASN1Exception("length too big");
		long length=0;
		for(int i=0;i<lengthLength;++i)
		{
			if(length>(0x0000000080000000L-1)>>8)
				throw new ASN1Exception("length too big");
			length<<=8;
			length|=bytes[i]&0xff;
		}
		return length;
	}
	/**
	 * Base-128, big-endian: each byte adds its low seven bits, and a clear top bit ends the
	 * number, e.g. 0x81 0x02 gives (1<<7)|2 = 130 with readBytes 2. Another byte is taken only
	 * while the value is at most 0x00FFFFFF, which keeps the result within a positive int.
	 */
	private static int readLongTagNumber(java.io.InputStream is,LongOutputParam readBytes)throws java.io.IOException,ASN1Exception
	{
		readBytes.value=0;
		int value=0;
		int firstByte;
		do
		{
			firstByte=is.read();
			if(firstByte==-1)
				throw new ASN1Exception("end of stream");
			readBytes.value+=1;
			value<<=7;
			value|=firstByte&0x7f;
			if((firstByte&0x80)==0)
				return value;
		}
		while(value<=0x00ffffff);
		throw new ASN1Exception("tagNumber too big");
	}
}
