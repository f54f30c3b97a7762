/*
 * Carries one ASN.1 INTEGER as an extension body, built from a long or a BigInteger, or decoded
 * from DER against the IntegerType singleton.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.Integer;
import net.belrerix.pki.encoding.asn1.IntegerType;

public final class IntegerExtension extends ExtensionObject
{
	private Integer value;
	
	public IntegerExtension(long value)
	{
		this.value = new Integer(value);
	}
	
	public IntegerExtension(BigInteger value)
	{
		this.value = new Integer(value);
	}

	private IntegerExtension(byte[] derStream) throws ASN1Exception
    {
		this.value = (Integer)ASN1Object.decode(derStream, IntegerType.getInstance());
    }
	
	public static IntegerExtension decode(byte[] derStream) throws ASN1Exception
    {
        return new IntegerExtension(derStream);
    }
	
	public static IntegerType getASN1Type()
    {
        return IntegerType.getInstance();
    }
	
	@Override
	public ASN1Object getASN1Object()
	{
		return this.value;
	}

	/**
	 * Narrows the value to int through the ASN.1 Integer, which declares PkiException; getValue
	 * returns the BigInteger form without that narrowing.
	 */
	public int getIntegerValue() throws PkiException
	{
		return this.value.getIntegerValue();
	}
	
	public BigInteger getValue()
	{
		return this.value.getValue();
	}
}
