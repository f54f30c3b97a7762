/*
 * Wraps one ASN.1 UTF8String as an extension value, made from a Java string or decoded from bytes;
 * getASN1Object returns the wrapped object and getString reads its text.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.UTF8String;
import net.belrerix.pki.encoding.asn1.UTF8StringType;

public final class UTF8StringExtension extends ExtensionObject
{
	private UTF8String str;
	public UTF8StringExtension(String input) throws ASN1Exception
	{
		this.str = new UTF8String(input);
	}
	private UTF8StringExtension(byte[] input) throws ASN1Exception
	{
		// The cast holds because decoding is driven by the UTF8String type, and malformed input
		// surfaces as ASN1Exception.
		this.str = (UTF8String)ASN1Object.decode(input, UTF8StringType.getInstance());
	}
	public static UTF8StringExtension decode(byte[] input) throws ASN1Exception
	{
		return new UTF8StringExtension(input);
	}
	public static UTF8StringType getASN1Type()
	{
		return (UTF8StringType.getInstance());
	}
	@Override
	public ASN1Object getASN1Object()
	{		
		return this.str;
	}
	public String getString() throws ASN1Exception
	{
		return this.str.getString();
	}
	
}
