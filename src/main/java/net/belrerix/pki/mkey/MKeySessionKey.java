/*
 * Wraps a native session key handle from which ciphers and MACs are created, and which can be
 * exported with a password. createCipher and createMac pass this handle to native code and wrap
 * the new handles they get back. free releases the key and sets the handle to 0.
 */
package net.belrerix.pki.mkey;

public class MKeySessionKey {
	public long handle;

	static {
		System.loadLibrary("MKeyTransfer");
		System.loadLibrary("BelrerixMobileCryptoModule");
		System.loadLibrary("BelrerixJMKeyModule");
	}

	/**
	 * This is the only constructor and it adopts an existing handle, so this class never allocates
	 * a session key itself.
	 */
	public MKeySessionKey(long lngHandle) {
		this.handle = lngHandle;
	}

	/**
	 * 导出SM2会话密钥.
	 *
	 * @param pass
	 * 口令
	 * @param priKey
	 * SM2公钥,可以为空
	 * @return 会话密钥数据
	 */
	public byte[] exportSm2SessionKey(String pass, BelrerixSM2PublicKey priKey) {
		// A null public key is sent as handle 0, which the Javadoc allows.
		return nativeSM2ExportSessionKey(
				this.handle,
				pass,
				priKey == null ? 0L : priKey.mHandle
		);
	}

	private static native byte[] nativeSM2ExportSessionKey(long paramLong,
			String paramString, long paramLong1);

	public MKeyCipher createCipher(boolean blnEncryption, int iPadding) {
		return new MKeyCipher(nativeNewCipher(this.handle, blnEncryption,
				iPadding));
	}

	private static native long nativeNewCipher(long paramLong,
			boolean blnEncryption, int iPadding);

	public MKeyMac createMac() {
		return new MKeyMac(nativeNewMac(this.handle));
	}

	private static native long nativeNewMac(long paramLong);

	public int getSessionKeyAlgo() {
		return nativeGetSessionKeyAlgo(this.handle);
	}

	private static native int nativeGetSessionKeyAlgo(long paramLong);

	private static native long nativeGetSessionKeyObjectParam(long paramLong);

	private static native byte[] nativeGetSessionKeyArrayParam(long paramLong);

	public void free() {
		nativeFreeSessionKey(this.handle);
		this.handle = 0L;
	}

	private static native void nativeFreeSessionKey(long paramLong);
}
