/*
 * Carries an extension value that is a single BMPString, created from Java text or decoded from
 * bytes, and returns it either as an ASN.1 object for encoding or as text.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.BMPString;
import net.belrerix.pki.encoding.asn1.BMPStringType;

public final class BMPStringExtension extends ExtensionObject
{
	private BMPString str;

	public BMPStringExtension(String value) throws ASN1Exception
	{
		str = new BMPString(value);
	}

	private BMPStringExtension(byte[] encode) throws ASN1Exception
	{
		// Decodes against the BMPString type singleton, so the result can be cast to BMPString.
		str = (BMPString) ASN1Object.decode(encode, BMPStringType.getInstance());
	}

	public static BMPStringExtension decode(byte[] encode) throws ASN1Exception
	{
		return new BMPStringExtension(encode);
	}

	public static BMPStringType getASN1Type()
	{
		return BMPStringType.getInstance();
	}

	@Override
	public ASN1Object getASN1Object()
	{
		return str;
	}

	public String getString() throws ASN1Exception
	{
		return str.getString();
	}
}
