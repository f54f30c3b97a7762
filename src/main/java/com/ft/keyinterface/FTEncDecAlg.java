/*
 * Names the two encryption/decryption algorithms, RSA and SM2, each with a numeric code and a
 * Chinese label from getInfo.
 */
package com.ft.keyinterface;

public enum FTEncDecAlg
{
	FTM_ENC_DEC_RSA(0x01)
	{
		@Override
		public String getInfo() {
			return "加解密算法RSA";
		}
	},
	FTM_ENC_DEC_SM2(0x02)
	{
		@Override
		public String getInfo() {
			return "加解密算法SM2";
		}
	};
	/**
	 * Codes start at 1, so getValue() is ordinal()+1; valueOf expects the code, not the ordinal.
	 */
	private int value = 0;

	private FTEncDecAlg(int value)
	{
		this.value = value;
	}

	/**
	 * Any code other than 0x01 or 0x02 returns null.
	 */
	public static FTEncDecAlg valueOf(int value)
	{
		switch(value)
		{
		case 0x01:
			return FTM_ENC_DEC_RSA;
		case 0x02:
			return FTM_ENC_DEC_SM2;
		default:
			return null;
		}
	}

	public int getValue()
	{
		return value;
	}

	public abstract String getInfo();
}
