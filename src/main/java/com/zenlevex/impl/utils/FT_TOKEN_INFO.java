/*
 * Holds a token's name, serial number, PIN length limits, retry counts and a flag word, and
 * FTNativeAPI.FT_GetTokenInfo takes an instance to fill. The name and serial live in fixed 32- and
 * 16-byte buffers. Each is... method tests one bit of the flag word.
 */
package com.zenlevex.impl.utils;

import java.io.UnsupportedEncodingException;

public class FT_TOKEN_INFO {
	private byte[] mName;
	private byte[] mSN;
	private int mMaxPINLen;
	private int mMinPINLen;
	private int mFlag;
	private int mUserPINRetry;
	private int mSoPINRetry;
	
	/**
	 * User PIN bits occupy 0x00010000 to 0x00080000 and SO PIN bits 0x00100000 to 0x00800000; a
	 * flag of 0x00060000 makes isUserPINLastTimes and isUserPINLocked both true.
	 */
	final int FTF_USER_PIN_COUNT_LOW = 0x00010000;
	final int FTF_USER_PIN_FINAL_TRY = 0x00020000;
	final int FTF_USER_PIN_LOCKED = 0x00040000;
	final int FTF_USER_PIN_TO_BE_CHANGED = 0x00080000;
	final int FTF_SO_PIN_COUNT_LOW = 0x00100000;
	final int FTF_SO_PIN_FINAL_TRY = 0x00200000;
	final int FTF_SO_PIN_LOCKED = 0x00400000;
	final int FTF_SO_PIN_TO_BE_CHANGED = 0x00800000;
	
	public FT_TOKEN_INFO() {
		mName = new byte[32];
		mSN = new byte[16];
	}
	
	public int getMaxPINLen() {
		return mMaxPINLen;
	}
	public int getMinPINLen() {
		return mMinPINLen;
	}
	public String getName() {
		String strName = null;
		try {
			// All 32 bytes are decoded, and trim then strips the zero bytes left after a shorter
			// name, so three name bytes followed by 29 zeros give a three-character string. UTF-8
			// is always supported, so the catch does not run and the result is not null.
			strName = new String(mName, "utf-8");			
			strName = strName.trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return strName;
	}
	public byte[] getSN() {
		return mSN;
	}
	
	public int getSoPINRetry() {
		return mSoPINRetry;
	}
	
	public int getUserPINRetry() {
		return mUserPINRetry;
	}
	
	public boolean isSoPINCountLow() {
		return ((mFlag & FTF_SO_PIN_COUNT_LOW) != 0);
	}

	public boolean isSoPINLastTimes() {
		return ((mFlag & FTF_SO_PIN_FINAL_TRY) != 0);
	}
	
	public boolean isSoPINLocked() {
		return ((mFlag & FTF_SO_PIN_LOCKED) != 0);
	}
	
	public boolean isSoPINNeedChange() {
		return ((mFlag & FTF_SO_PIN_TO_BE_CHANGED) != 0);
	}
	
	public boolean isUserPINCountLow() {
		return ((mFlag & FTF_USER_PIN_COUNT_LOW) != 0);
	}
	
	public boolean isUserPINLastTimes() {
		return ((mFlag & FTF_USER_PIN_FINAL_TRY) != 0);
	}
	
	public boolean isUserPINLocked() {
		return ((mFlag & FTF_USER_PIN_LOCKED) != 0);
	}

	public boolean isUserPINNeedChange() {
		return ((mFlag & FTF_USER_PIN_TO_BE_CHANGED) != 0);
	}

	
	public void setFlag(int flag) {
		mFlag = flag;
	}
	
	public void setMaxPINLen(int maxPINLen) {
		this.mMaxPINLen = maxPINLen;
	}
	
	public void setMinPINLen(int minPINLen) {
		this.mMinPINLen = minPINLen;
	}
	
	public void setName(byte[] name) {
		// Copies at most the buffer size and drops extra bytes. A shorter name overwrites only its
		// own length, so bytes from an earlier longer name remain after it. name must not be null.
		int length = name.length;
		if (length > mName.length) {
			length = mName.length;
		}
		System.arraycopy(name, 0, mName, 0, length);
	}
	
	public void setSN(byte[] sn) {
		int length = sn.length;
		if (length > mSN.length) {
			length = mSN.length;
		}
		System.arraycopy(sn, 0, mSN, 0, length);
	}
	
	public void setSoPINRetry(int value) {
		this.mSoPINRetry = value;
	}
	
	public void setUserPINRetry(int value) {
		this.mUserPINRetry = value;
	}
}
