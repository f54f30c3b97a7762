package net.belrerix.pki.encoding.asn1;

import net.belrerix.pki.PkiException;

/**
 * ASN.1编解码异常
 * Thrown for malformed encodings and for values that do not match their ASN.1 type.
 */
public class ASN1Exception extends PkiException
{
	private static final long serialVersionUID = -4386427372834521090L;

	public ASN1Exception(String message)
	{
		super(message);
	}
}
