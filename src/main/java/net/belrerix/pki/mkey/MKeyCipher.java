/*
 * Wraps one native cipher context. The constants name SM4 modes and padding choices. The static
 * block loads the three native libraries before any native method can run, and each instance
 * method passes the stored handle to its native counterpart.
 */
package net.belrerix.pki.mkey;

public class MKeyCipher {

    // 对称密钥加密算法
    public static final int ALGO_SM4_ECB = 0x2001;
    public static final int ALGO_SM4_CBC = 0x2002;
    public static final int ALGO_SM4_CTR = 0x2003;
    public static final int ALGO_SM4_CFB = 0x2004;
    public static final int ALGO_SM4_OFB = 0x2005;
    public static final int ALGO_SM4_BC  = 0x2006;

    // 填充模式
    public static final int NONE_PADDING = 0x0001;
    public static final int PKCS7_PADDING = 0x0002;

    /**
     * Handle of the native context this object owns; free sets it to 0, so later calls pass 0
     * instead of the released value.
     */
    public long mHandle;

    static {
        // Libraries load in this fixed order: MKeyTransfer, the crypto module, then the JNI
        // module.
        System.loadLibrary("MKeyTransfer");
        System.loadLibrary("BelrerixMobileCryptoModule");
        System.loadLibrary("BelrerixJMKeyModule");
    }

    private static native byte[] nativeCipherFinal(long context);

    private static native void nativeFreeCipher(long context);

    private static native byte[] nativeCipher(long context, byte[] data);

    private static native byte[] nativeCipherUpdate(long context, byte[] data);

    /**
     * Package-private, so only classes in this package wrap a handle.
     */
    MKeyCipher(long handle) {
        this.mHandle = handle;
    }

    public void free() {
        nativeFreeCipher(mHandle);
        mHandle = 0;
    }

    public byte[] cipherUpdate(byte[] data) {
        return nativeCipherUpdate(mHandle, data);
    }

    public byte[] cipherFinal() {
        return nativeCipherFinal(mHandle);
    }

    public byte[] cipher(byte[] data) {
        return nativeCipher(mHandle, data);
    }
}
