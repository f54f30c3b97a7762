/*
 * Carries a device record in a native object referenced by mHandle: a status code, a server
 * version, a server URL and a serial number. Each setter and getter passes the handle and the
 * value straight to its native counterpart, so no field value is kept on the Java side. free
 * releases the native object and resets the handle to 0, and accessors called afterwards pass 0.
 */
package net.belrerix.pki.mkey;

public class BelrerixDeviceInfo
{
  public long mHandle;
  
  static
  {
    System.loadLibrary("MKeyTransfer");
    System.loadLibrary("BelrerixMobileCryptoModule");
    System.loadLibrary("BelrerixJMKeyModule");
  }
  
  public BelrerixDeviceInfo()
  {
    // Allocates a fresh native record.
    this.mHandle = nativeNewInstance();
  }
  
  public BelrerixDeviceInfo(long value)
  {
    // Adopts a handle created elsewhere, so two wrappers can hold the same value, and free on
    // either calls nativeFree with it.
    this.mHandle = value;
  }
  
  private static native long nativeNewInstance();
  
  private static native void nativeFree(long paramLong);
  
  private static native void nativeSetStatus(long paramLong, int paramInt);
  
  private static native int nativeGetStatus(long paramLong);
  
  private static native void nativeSetServerVersion(long paramLong, String paramString);
  
  private static native String nativeGetServerVersion(long paramLong);
  
  private static native void nativeSetServerURL(long paramLong, String paramString);
  
  private static native String nativeGetServerURL(long paramLong);
  
  private static native void nativeSetSN(long paramLong, String paramString);
  
  private static native String nativeGetSN(long paramLong);
  
  public void free()
  {
    nativeFree(this.mHandle);
    // Resetting means the wrapper no longer holds the released address.
    this.mHandle = 0L;
  }
  
  public void setStatus(int nStatus)
  {
    nativeSetStatus(this.mHandle, nStatus);
  }
  
  public int getStatus()
  {
    return nativeGetStatus(this.mHandle);
  }
  
  public void setServerVersion(String szServerVersion)
  {
    nativeSetServerVersion(this.mHandle, szServerVersion);
  }
  
  public String getServerVersion()
  {
    return nativeGetServerVersion(this.mHandle);
  }
  
  public void setServerURL(String szServerURL)
  {
    nativeSetServerURL(this.mHandle, szServerURL);
  }
  
  public String getServerURL()
  {
    return nativeGetServerURL(this.mHandle);
  }
  
  public void setSn(String szSn)
  {
    nativeSetSN(this.mHandle, szSn);
  }
  
  public String getSn()
  {
    return nativeGetSN(this.mHandle);
  }
}
