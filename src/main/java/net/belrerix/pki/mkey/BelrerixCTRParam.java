/*
 * Holds CTR mode parameters, the IV and the counter bit count, in a native object addressed by
 * mHandle; the getters and setters forward to it, and free releases it and sets the handle to 0.
 */
package net.belrerix.pki.mkey;

public class BelrerixCTRParam {
	public long mHandle;
	static {
		// These run once, when the class initializes, before any native method here is called.
		System.loadLibrary("MKeyTransfer");
		System.loadLibrary("BelrerixMobileCryptoModule");
		System.loadLibrary("BelrerixJMKeyModule");
	}

	public BelrerixCTRParam() {
		this.mHandle = nativeNewInstance();
	}

	/**
	 * Wraps an existing native handle instead of allocating one.
	 */
	public BelrerixCTRParam(long handle) {
		this.mHandle = handle;
	}

	private static native long nativeNewInstance();

	private static native void nativeFree(long paramLong);

	private static native byte[] nativeGetIV(long paramLong);

	private static native void nativeSetIV(long paramLong,
			byte[] paramArrayOfByte);

	private static native int nativeGetCountBit(long paramLong);

	private static native void nativeSetCountBit(long paramLong, int paramInt);

	public void free() {
		nativeFree(this.mHandle);
		this.mHandle = 0L;
	}

	public void setIv(byte[] iv) {
		nativeSetIV(this.mHandle, iv);
	}

	public byte[] getIv() {
		return nativeGetIV(this.mHandle);
	}

	/**
	 * 设置计数器的位数.
	 *
	 * @param nCountBit 位数
	 */
	public void setCountBit(int nCountBit) {
		nativeSetCountBit(this.mHandle, nCountBit);
	}

	/**
	 * 获取计数器的位数.
	 *
	 * @return 位数
	 */
	public int getCountBit() {
		return nativeGetCountBit(this.mHandle);
	}
}
