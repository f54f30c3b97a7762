/*
 * Holds the SM2 private scalar D as bytes in a native object addressed by mHandle; setD and getD
 * forward to native methods, and free releases the object and sets the handle to 0.
 */
package net.belrerix.pki.mkey;

public class BelrerixSM2PrivateKey
{
  public long mHandle;
  
  static
  {
    System.loadLibrary("MKeyTransfer");
    System.loadLibrary("BelrerixMobileCryptoModule");
    System.loadLibrary("BelrerixJMKeyModule");
  }
  
  public BelrerixSM2PrivateKey()
  {
    this.mHandle = nativeNewInstance();
  }
  
  /**
   * Wraps an existing native handle without allocating.
   */
  public BelrerixSM2PrivateKey(long mHandle)
  {
    this.mHandle = mHandle;
  }
  
  private static native long nativeNewInstance();
  
  private static native void nativeFree(long paramLong);
  
  private static native void nativeSetD(long paramLong, byte[] pSm2D);
  
  private static native byte[] nativeGetD(long paramLong);
  
  public void free()
  {
    nativeFree(this.mHandle);
    this.mHandle = 0L;
  }
  
  public void setD(byte[] pSm2D)
  {
    nativeSetD(this.mHandle, pSm2D);
  }
  
  public byte[] getD()
  {
    return nativeGetD(this.mHandle);
  }
}
