/*
 * Holds an SM2 public key as separate X and Y coordinate byte arrays in a native object addressed
 * by mHandle. Each coordinate has its own setter and getter that forward to native code, and free
 * releases the object and zeroes the handle.
 */
package net.belrerix.pki.mkey;

public class BelrerixSM2PublicKey
{
  public long mHandle;
  
  static
  {
    System.loadLibrary("MKeyTransfer");
    System.loadLibrary("BelrerixMobileCryptoModule");
    System.loadLibrary("BelrerixJMKeyModule");
  }
  
  public BelrerixSM2PublicKey()
  {
    this.mHandle = nativeNewInstance();
  }
  
  /**
   * BelrerixSM2EnvelopedKeyBlob.getBelrerixSM2PublicKey uses this to wrap a handle returned from
   * native code.
   */
  public BelrerixSM2PublicKey(long mHandle)
  {
    this.mHandle = mHandle;
  }
  
  private static native long nativeNewInstance();
  
  private static native void nativeFree(long paramLong);
  
  private static native void nativeSetX(long paramLong, byte[] pSm2X);
  
  private static native void nativeSetY(long paramLong, byte[] pSm2Y);
  
  private static native byte[] nativeGetX(long paramLong);
  
  private static native byte[] nativeGetY(long paramLong);
  
  public void free()
  {
    nativeFree(this.mHandle);
    this.mHandle = 0L;
  }
  
  public void setX(byte[] pSm2X)
  {
    nativeSetX(this.mHandle, pSm2X);
  }
  
  public void setY(byte[] pSm2Y)
  {
    nativeSetY(this.mHandle, pSm2Y);
  }
  
  public byte[] getX()
  {
    return nativeGetX(this.mHandle);
  }
  
  public byte[] getY()
  {
    return nativeGetY(this.mHandle);
  }
}
