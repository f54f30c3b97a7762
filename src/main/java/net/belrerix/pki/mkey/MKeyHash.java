/*
 * Wraps a native hash context held as a long handle that is created outside this class. hashUpdate
 * feeds data, hashFinal returns the digest, copy wraps a duplicated handle in a second object, and
 * free releases the handle and sets it to 0. free on one object releases only that object's
 * handle, so a copy must be freed on its own.
 */
package net.belrerix.pki.mkey;

/**
 * 哈希计算类<br/>
 * 由该类对象进行Hash计算
 */
public class MKeyHash {
	/**
	 * Hash IDs are 1 to 7 shifted left by 12 bits; for example, ALGO_SM3 is 7<<12 = 28672. Their
	 * numeric order differs from the order in which they are declared.
	 */
	public static final int ALGO_MD5 = (1<<12);
	public static final int ALGO_SHA1 = (2<<12);
	public static final int ALGO_SM3 = (7<<12);
	public static final int ALGO_SHA224 = (3<<12);
	public static final int ALGO_SHA256 = (4<<12);
	public static final int ALGO_SHA384 = (5<<12);
	public static final int ALGO_SHA512 = (6<<12);
	public long mHandle;

	public MKeyHash(long handle){
		mHandle=handle;
	}
	static {
		System.loadLibrary("MKeyTransfer");
		System.loadLibrary("BelrerixMobileCryptoModule");
		System.loadLibrary("BelrerixJMKeyModule");
	}

	private static native long nativeDupHash(long handle);
	private static native void nativeFreeHash(long handle);
	private static native void nativeHashUpdate(long handle, byte[] data);
	private static native byte[] nativeHashFinal(long handle);

	/**
	 * 复制一个相同的Hash Handle<br/>
	 * 创建一个新的MKeyHash 对象
	 * @return MKeyHash 一个新的MKeyHash 对象
	 */
	public MKeyHash copy() {
		return new MKeyHash(nativeDupHash(mHandle));
	}

	/**
	 * 释放MKeyHash 对象使用的native资源，调用该函数后，本对象将不可用
	 */
	public void free() {
		nativeFreeHash(mHandle);
		mHandle = 0;
	}

	/**
	 * 计算最终的Hash 结果，返回计算结果
	 * @return byte[] 计算结果
	 */
	public byte[] hashFinal() {
		return nativeHashFinal(mHandle);
	}

	/**
	 *  输入需要计算Hash 的数据
	 * @param data 需要计算Hash 的数据
	 */
	public void hashUpdate(byte[] data) {
		nativeHashUpdate(mHandle, data);
	}
}
