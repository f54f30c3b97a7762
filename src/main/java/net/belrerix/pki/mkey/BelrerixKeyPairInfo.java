/*
 * Describes a key pair by a type code, an algorithm code and an ID string, all stored in a native
 * object addressed by mHandle. The Java accessors only forward the handle and the value to native
 * methods, and free releases the object and sets the handle to 0.
 */
package net.belrerix.pki.mkey;

public class BelrerixKeyPairInfo
{
  public long mHandle;
  
  static
  {
    // Runs once at class initialization so the native methods below can bind.
    System.loadLibrary("MKeyTransfer");
    System.loadLibrary("BelrerixMobileCryptoModule");
    System.loadLibrary("BelrerixJMKeyModule");
  }
  
  public BelrerixKeyPairInfo()
  {
    this.mHandle = nativeNewInstance();
  }
  
  /**
   * Wraps an existing handle; no new native object is allocated.
   */
  public BelrerixKeyPairInfo(long mHandle)
  {
    this.mHandle = mHandle;
  }
  
  private static native long nativeNewInstance();
  
  private static native void nativeFree(long paramLong);
  
  private static native void nativeSetType(long paramLong, int paramInt);
  
  private static native int nativeGetType(long paramLong);
  
  private static native void nativeSetAlgo(long paramLong, int paramInt);
  
  private static native int nativeGetAlgo(long paramLong);
  
  private static native void nativeSetKeyPairID(long paramLong, String paramString);
  
  private static native String nativeGetKeyPairID(long paramLong);
  
  public void free()
  {
    nativeFree(this.mHandle);
    // After this the wrapper holds 0 rather than the released address.
    this.mHandle = 0L;
  }
  
  public void setType(int nType)
  {
    nativeSetType(this.mHandle, nType);
  }
  
  public int getType()
  {
    return nativeGetType(this.mHandle);
  }
  
  public void setAlgo(int nAlgo)
  {
    nativeSetAlgo(this.mHandle, nAlgo);
  }
  
  public int getAlgo()
  {
    return nativeGetAlgo(this.mHandle);
  }
  
  public void setKeyPairID(String szKeyPairID)
  {
    nativeSetKeyPairID(this.mHandle, szKeyPairID);
  }
  
  public String getKeyPairID()
  {
    return nativeGetKeyPairID(this.mHandle);
  }
}
