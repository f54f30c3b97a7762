/*
 * Lists certificate kinds as RSA1024, RSA2048 or SM2 crossed with three variants, plus
 * FTO_CERTTYPE_ALL, and turns a numeric code back into a kind.
 */
package com.ft.keyinterface;

public enum FTCertType
{
	FTO_CERTTYPE_ALL,
	FTO_CERTTYPE_RSA1024_PLAIN,
	FTO_CERTTYPE_RSA1024_REEXAMINE,
	FTO_CERTTYPE_RSA1024_MIX,
	FTO_CERTTYPE_RSA2048_PLAIN,
	FTO_CERTTYPE_RSA2048_REEXAMINE,
	FTO_CERTTYPE_RSA2048_MIX,
	FTO_CERTTYPE_SM2_PLAIN,
	FTO_CERTTYPE_SM2_REEXAMINE,
	FTO_CERTTYPE_SM2_MIX;

	/**
	 * Codes 0 to 9 follow declaration order, so valueOf(n) equals values()[n] and ordinal() gives
	 * the code back; any other int, such as 10 or -1, returns null.
	 */
	public static FTCertType valueOf(int value)
	{
		switch(value)
		{
		case 0x00:
			return FTO_CERTTYPE_ALL;
		case 0x01:
			return FTO_CERTTYPE_RSA1024_PLAIN;
		case 0x02:
			return FTO_CERTTYPE_RSA1024_REEXAMINE;
		case 0x03:
			return FTO_CERTTYPE_RSA1024_MIX;
		case 0x04:
			return FTO_CERTTYPE_RSA2048_PLAIN;
		case 0x05:
			return FTO_CERTTYPE_RSA2048_REEXAMINE;
		case 0x06:
			return FTO_CERTTYPE_RSA2048_MIX;
		case 0x07:
			return FTO_CERTTYPE_SM2_PLAIN;
		case 0x08:
			return FTO_CERTTYPE_SM2_REEXAMINE;
		case 0x09:
			return FTO_CERTTYPE_SM2_MIX;
		default:
			return null;
		}
	}
}
