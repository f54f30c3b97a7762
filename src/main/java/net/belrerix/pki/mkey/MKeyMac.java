/*
 * Wraps a native MAC context held as a long handle. macUpdate feeds data, macFinal returns the
 * MAC, and free releases the handle and sets it to 0, after which any further call passes 0 to the
 * native side.
 */
package net.belrerix.pki.mkey;

public class MKeyMac {
	/**
	 * The MAC IDs lie above every hash ID. ALGO_HMAC_MD5 is 0x20<<12 = 131072, while the largest
	 * hash ID, ALGO_SM3, is 7<<12 = 28672.
	 */
	public static final int ALGO_HMAC_MD5 = (0x20<<12);
	public static final int ALGO_HMAC_SHA1 = (0x40<<12);
	public static final int ALGO_HMAC_SHA512 = (0xC0<<12);
	public static final int ALGO_HMAC_SM3 = (0x100<<12);
	public static final int ALGO_HMAC_SHA224 = (0x60<<12);
	public static final int ALGO_HMAC_SHA256 = (0x80<<12);
	public static final int ALGO_HMAC_SHA384 = (0xA0<<12);
	public long mHandle;

	public MKeyMac(long handle){
		mHandle=handle;
	}

	static {
		System.loadLibrary("MKeyTransfer");
		System.loadLibrary("BelrerixMobileCryptoModule");
		System.loadLibrary("BelrerixJMKeyModule");
	}

	private static native void       nativeFreeMac(long handle);
	private static native byte[]     nativeMacFinal(long handle);
	private static native void       nativeMacUpdate(long handle, byte[] data);

	/**
	 * 释放MKeyMac 对象使用的native资源，调用该函数后，本对象将不可用
	 */
	public void free() {
		nativeFreeMac(mHandle);
		mHandle = 0;
	}

	/**
	 * 计算最终的Mac 结果，返回计算结果
	 * @return byte[] 计算结果
	 */
	public byte[] macFinal() {
		return nativeMacFinal(mHandle);
	}

	/**
	 *  输入需要计算Mac 的数据
	 * @param data 需要计算Mac 的数据
	 */
	public void macUpdate(byte[] data) {
		nativeMacUpdate(mHandle, data);
	}
}
