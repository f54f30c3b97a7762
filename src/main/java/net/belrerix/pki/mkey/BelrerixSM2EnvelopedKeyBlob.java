/*
 * Models an SM2 enveloped key blob in a native object addressed by mHandle. Its fields are a
 * version, an SM2 public key, an encryption algorithm code, an encrypted private key and an
 * encrypted session key. The int and byte array fields pass straight through to native methods.
 * The public key crosses the boundary as the long handle of a BelrerixSM2PublicKey: the setter
 * sends the wrapper's handle, and the getter wraps the returned handle in a new wrapper.
 */
package net.belrerix.pki.mkey;

public class BelrerixSM2EnvelopedKeyBlob
{
  public long mHandle;
  
  static
  {
    System.loadLibrary("MKeyTransfer");
    System.loadLibrary("BelrerixMobileCryptoModule");
    System.loadLibrary("BelrerixJMKeyModule");
  }
  
  public BelrerixSM2EnvelopedKeyBlob()
  {
    this.mHandle = nativeNewInstance();
  }
  
  /**
   * Package-private, so only code in this package can wrap an existing handle.
   */
  BelrerixSM2EnvelopedKeyBlob(long value)
  {
    this.mHandle = value;
  }
  
  private static native long nativeNewInstance();
  
  private static native void nativeFree(long paramLong);
  
  private static native void nativeSetVersion(long paramLong, int paramInt);
  
  private static native int nativeGetVersion(long paramLong);
  
  private static native void nativeSetBelrerixSM2PublicKey(long paramLong1, long paramLong2);
  
  private static native long nativeGetBelrerixSM2PublicKey(long paramLong);
  
  private static native void nativeSetEncAlgo(long paramLong, int paramInt);
  
  private static native int nativeGetEncAlgo(long paramLong);
  
  private static native void nativeSetEncryptedPrivateKey(long paramLong, byte[] paramArrayOfByte);
  
  private static native byte[] nativeGetEncryptedPrivateKey(long paramLong);
  
  private static native void nativeSetEncryptedSessionKey(long paramLong, byte[] paramArrayOfByte);
  
  private static native byte[] nativeGetEncryptedSessionKey(long paramLong);
  
  public void free()
  {
    nativeFree(this.mHandle);
    // The handle is reset to 0 once the native object is released.
    this.mHandle = 0L;
  }
  
  public void setVersion(int nVersion)
  {
    nativeSetVersion(this.mHandle, nVersion);
  }
  
  public int getVersion()
  {
    return nativeGetVersion(this.mHandle);
  }
  
  public void setBelrerixSM2PublicKey(BelrerixSM2PublicKey pSignKey)
  {
    // A null key is sent as handle 0.
    nativeSetBelrerixSM2PublicKey(this.mHandle, pSignKey == null ? 0L : pSignKey.mHandle);
  }
  
  public BelrerixSM2PublicKey getBelrerixSM2PublicKey()
  {
    // Each call creates a new BelrerixSM2PublicKey through its long constructor, which allocates
    // no native object of its own.
    return new BelrerixSM2PublicKey(nativeGetBelrerixSM2PublicKey(this.mHandle));
  }
  
  public void setEncAlgo(int nEncAlgo)
  {
    nativeSetEncAlgo(this.mHandle, nEncAlgo);
  }
  
  public int getEncAlgo()
  {
    return nativeGetEncAlgo(this.mHandle);
  }
  
  public void setEncryptedPrivateKey(byte[] pEncryptedPrivateKey)
  {
    nativeSetEncryptedPrivateKey(this.mHandle, pEncryptedPrivateKey);
  }
  
  public byte[] getEncryptedPrivateKey()
  {
    return nativeGetEncryptedPrivateKey(this.mHandle);
  }
  
  public void setEncryptedSessionKey(byte[] pEncryptedSessionKey)
  {
    nativeSetEncryptedSessionKey(this.mHandle, pEncryptedSessionKey);
  }
  
  public byte[] getEncryptedSessionKey()
  {
    return nativeGetEncryptedSessionKey(this.mHandle);
  }
}
