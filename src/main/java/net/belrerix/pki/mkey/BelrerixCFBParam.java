/*
 * Holds CFB mode parameters, the IV and the width S, in a native object addressed by mHandle;
 * every accessor forwards to it, and free releases it and resets the handle to 0.
 */
package net.belrerix.pki.mkey;

public class BelrerixCFBParam {
	public long mHandle;
	static {
		// These three libraries are loaded once, when the class initializes, so the native methods
		// below can bind.
		System.loadLibrary("MKeyTransfer");
		System.loadLibrary("BelrerixMobileCryptoModule");
		System.loadLibrary("BelrerixJMKeyModule");
	}

	public BelrerixCFBParam() {
		this.mHandle = nativeNewInstance();
	}

	/**
	 * Adopts an existing native handle without allocating a new object.
	 */
	public BelrerixCFBParam(long handle) {
		this.mHandle = handle;
	}

	private static native long nativeNewInstance();

	private static native void nativeFree(long paramLong);

	private static native byte[] nativeGetIV(long paramLong);

	private static native void nativeSetIV(long paramLong,
			byte[] paramArrayOfByte);

	private static native int nativeGetS(long paramLong);

	private static native void nativeSetS(long paramLong, int paramInt);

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
	 * 设置CFB模式的宽度.
	 *
	 * @param nS 宽度值
	 */
	public void setS(int nS) {
		nativeSetS(this.mHandle, nS);
	}

	/**
	 * 获取CFB模式的宽度.
	 *
	 * @return 宽度值
	 */
	public int getS() {
		return nativeGetS(this.mHandle);
	}
}
