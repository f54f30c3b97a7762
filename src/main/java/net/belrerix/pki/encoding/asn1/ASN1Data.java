package net.belrerix.pki.encoding.asn1;

/**
 * 命名的ASN.1值，可按成员路径取值。
 * A path names the members from the top down, separated by '.': "tbsCertificate.validity.notAfter".
 * The part "value" applied to a TaggedValue gives its inner value, so "tbsCertificate.version.value"
 * unwraps the [0] tag of version. An absent OPTIONAL member gives null; an absent DEFAULT member
 * gives its default.
 */
public final class ASN1Data
{
	private String name;
	private ASN1Object value;

    /**
     * @param name 类型名 (the ASN1TypeManager name of the value's type, e.g. "Certificate")
     * @param value ASN.1值
     */
	public ASN1Data(String name,ASN1Object value)
	{
		this.name=name;
		this.value=value;
	}

	public byte[] encode() throws ASN1Exception
	{
		return value.encode();
	}

	public ASN1Object getValue()
	{
		return value;
	}

	/**
	 * 按路径取值
	 * @param path 成员路径 如"tbsCertificate.validity.notAfter"
	 * @return 成员值 路径上的成员不存在时返回null
	 */
	public ASN1Object getValue(String path)
	{
		ASN1Object obj=value;
		String[] parts=path.split("\\.");
		for(int i=0;i<parts.length&&obj!=null;i++)
		{
			if(obj instanceof Sequence)
				obj=((Sequence)obj).get(parts[i]);
			else if(obj instanceof TaggedValue&&parts[i].equals("value"))
				obj=((TaggedValue)obj).getInnerValue();
			else
				return null;
		}
		return obj;
	}
}
