/*
 * Holds the raw bytes of a TeletexString, encoded as universal tag 20 in primitive,
 * definite-length form, with content length equal to the byte count. The array passed in is stored
 * and returned as is, and equality compares it byte by byte, consistent with the array-based
 * hashCode.
 */
package net.belrerix.pki.encoding.asn1;

/**
 * 表示TeletexString(电传字符串)
 */
public final class TeletexString extends ASN1Object
{
	private byte[] value;
	private ASN1Type type;

    /**
     * 构造函数
     * @param value byte[] 电传字符串内容
     */
	public TeletexString(byte[] value)
	{
		init(value,TeletexStringType.getInstance());
	}

	private void init(byte[] value,ASN1Type type)
	{
		this.value=value;
		this.type=type;
	}

	public boolean equals(Object object)
	{
		if(object instanceof TeletexString==false) return false;
		TeletexString ts=(TeletexString)object;

		int tmax=value.length;
		byte[] tv=ts.getValue();

		// Differing lengths settle inequality before the byte loop.
		if(tmax!=tv.length) return false;

		for(int i=0;i<tmax;i++)
		{
			if(tv[i]!=value[i]) return false;
		}

		return true;
	}

	public int hashCode()
	{
		return java.util.Arrays.hashCode(value);
	}

	public ASN1Type getASN1Type()
	{
		return type;
	}

	public long getContentLength()
	{
		return value.length;
	}

	public int getTagClass()
	{
		// universal
		return 0;
	}

	public int getTagNumber()
	{
		// TeletexString
		return 20;
	}

	public boolean isConstructed()
	{
		return false;
	}

	public boolean isIndefiniteFormLength()
	{
		return false;
	}

	/**
	 * 返回电传字符串内容
	 */
	public byte[] getValue()
	{
		return value;
	}
}
