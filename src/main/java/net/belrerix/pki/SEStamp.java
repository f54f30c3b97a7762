/*
 * Wraps a native stamp object, held through the handle hStamp, so Java callers can create one from
 * a format code or decode one from bytes, set its fields, attach certificates or their digests,
 * sign it, and read everything back. Most public methods log, convert arguments (strings to UTF-8
 * bytes, dates to generalized-time bytes via Util), and pass them with hStamp to a matching
 * private native method. Picture, extension and certificate-digest results are read from instance
 * fields right after the non-static natives getPicture, getExtension and getCertDigest are called,
 * and the picture fields are cached until setPicture clears them. free releases the native object
 * and zeroes the handle, and finalize calls free as a fallback.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public final class SEStamp implements Freeable
{
  /**
   * Loads the native library once, when the class is initialized, before any native method below
   * is first called; without it those calls would fail with UnsatisfiedLinkError.
   */
  static
  {
    Util.loadNativeLibrary();
  }

  /**
   * Named certificate-list type codes, 1 and 2; no code in this class reads these constants
   * itself.
   */
  public static final int CERTLIST_TYPE_CERT = 1;
  public static final int CERTLIST_TYPE_CERTDIGEST = 2;

  /**
   * Format codes a caller can pass to SEStamp(int format); that constructor forwards the int to
   * newStamp without checking it against these values.
   */
  public static final int GMT_0031 = 1;
  public static final int GBT_38540 = 2;

  /**
   * Native handle of the stamp; 0 means there is no native object, because free has already run.
   * It has package access, like the Certificate.hCert field that this class reads.
   */
  long hStamp = 0;

  // returned for getPictureType、getPicture
  private byte[] pictureType = null;
  private byte[] pictureData = null;
  /**
   * Width and height stay -1 until getPicture has run; this class checks only whether pictureType
   * is null to decide if the picture fields are loaded.
   */
  private int pictureWidth = -1;
  private int pictureHeigth = -1;

  // returned for getExtension
  private byte[] extOid = null;
  /**
   * After getExtension, any nonzero value marks the extension at that index as critical;
   * isExtensionCritical turns it into a boolean.
   */
  private int extCritical = 0;
  private byte[] extValue = null;

  // returned for getCertDigest
  private byte[] certDigestType = null;
  private byte[] certDigestValue = null;

  private final Logger logger = LoggerFactory.getLogger(SEStamp.class);

  /**
   * Creates an empty native stamp of the given format. A zero handle from newStamp becomes a
   * PkiException, so an object built here always starts with a nonzero handle.
   */
  public SEStamp(int format) throws PkiException
  {
    logger.debug("Enter SEStamp(int format),format={}", format);
    hStamp = newStamp(format);
    if (hStamp == 0)
    {
      logger.debug("Leave SEStamp(int format),newStamp return null");
      throw new PkiException("New SEStamp Fail");
    }
    logger.debug("Leave SEStamp(int format),hStamp={}", hStamp);
  }

  /**
   * Wraps an existing native handle without checking it for zero; calling free on this object will
   * release that handle.
   */
  SEStamp(long stamp)
  {
    hStamp = stamp;
  }

  /**
   * Uses the whole array. data.length is read here, so a null array throws NullPointerException
   * before any native call.
   */
  public SEStamp(byte[] data) throws PkiException {
    this(data, 0, data.length);
  }

  /**
   * Passes offset and length unchanged to decodeStamp; a zero handle from the decoder is turned
   * into a PkiException rather than a half-built object.
   */
  public SEStamp(byte[] data, int offset, int length) throws PkiException
  {
    logger.debug("Enter SEStamp(byte[] data,int offset,int length),offset={},length={}", offset, length);
    hStamp = decodeStamp(data, offset, length);
    if (hStamp == 0)
    {
      logger.debug("Leave SEStamp(byte[] data,int offset,int length),decodeStamp return null");
      throw new PkiException("New SEStamp Fail");
    }
    logger.debug("Leave SEStamp(byte[] data,int offset,int length),hStamp={}", hStamp);
  }

  /**
   * Passes the certificate to the native stamp through its handle cert.hCert; cert.log only writes
   * the certificate's details to this logger.
   */
  public void addCert(Certificate cert)
  {
    logger.debug("Enter addCert(Certificate cert),hStamp={}", hStamp);
    if (cert != null)
      cert.log(logger);
    addCert(hStamp, cert.hCert);
    logger.debug("Leave addCert(Certificate cert)");
  }

  /**
   * Forwards hashAlgo and the certificate handle to the native addCertDigest; hashAlgo is not
   * checked on the Java side.
   */
  public void addCertDigest(int hashAlgo, Certificate cert)
  {
    logger.debug("Enter addCertDigest(int hashAlgo,Certificate cert),hStamp={},hashAlgo={}", hStamp, hashAlgo);
    if (cert != null)
      cert.log(logger);
    addCertDigest(hStamp, hashAlgo, cert.hCert);
    logger.debug("Leave addCertDigest(int hashAlgo,Certificate cert)");
  }

  /**
   * Uses the whole value array, so value.length is read here before any native call.
   */
  public void addExtension(String oid, boolean critical, byte[] value) throws PkiException
  {
    addExtension(oid, critical, value, 0, value.length);
  }

  /**
   * The oid string is sent as UTF-8 bytes. Every conforming JVM supports UTF-8, so the
   * UnsupportedEncodingException branch is not expected to run; it is wrapped in PkiException to
   * fit this method's checked-exception signature.
   */
  public void addExtension(String oid, boolean critical, byte[] value, int offset, int length) throws PkiException
  {
    logger.debug("Enter addExtension(String oid,boolean critical,byte[] value,int offset,int length),hStamp={},oid={},critical={},offset={},length={}", hStamp, oid, critical,
            offset, length);
    byte[] oid2;
    try
    {
      oid2 = oid.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e)
    {
      logger.error("addExtension(String oid,boolean critical,byte[] value,int offset,int length) throw exception", e);
      logger.debug("Leave addExtension(String oid,boolean critical,byte[] value,int offset,int length)");
      throw new PkiException(e);
    }
    addExtension(hStamp, oid2, critical, value, offset, length);
    logger.debug("Leave addExtension(String oid,boolean critical,byte[] value,int offset,int length)");
  }

  /**
   * Fallback release when the object is collected; since free zeroes hStamp, an earlier explicit
   * free turns this call into a no-op.
   */
  @SuppressWarnings("deprecation")
  @Override
  protected void finalize() throws Throwable
  {
    try
    {
      synchronized (this)
      {
        free();
      }
    } finally
    {
      super.finalize();
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see net.belrerix.pki.Freeable#free()
   */
  @Override
  public void free()
  {
    // Free can be called more than once: the handle is set to 0 right after freeStamp, so a second
    // call or a later finalize never releases the same native object again.
    logger.debug("Enter free()");
    if (hStamp != 0)
    {
      logger.debug("hStamp={}", hStamp);
      freeStamp(hStamp);
      hStamp = 0;
    }
    logger.debug("Leave free()");
  }

  /**
   * Returns null both when the native getCert yields handle 0 and when the Certificate constructor
   * throws, so a null result does not say which of the two happened.
   */
  public Certificate getCert(int index)
  {
    logger.debug("Enter getCert(int index),hStamp={},index={}", hStamp, index);
    long hCert = getCert(hStamp, index);
    if (hCert != 0)
      try
      {
        Certificate cert = new Certificate(hCert);
        logger.debug("Leave getCert(int index),hCert={}", hCert);
        return cert;
      } catch (Exception e)
      {
        logger.debug("getCert(int index) catch exception", e);
        // 创建对象出错则返回null
      }
    logger.debug("Leave getCert(int index),return null");
    return null;
  }

  public int getCertCount()
  {
    logger.debug("Enter getCertCount(),hStamp={}", hStamp);
    int cnt = getCertCount(hStamp);
    logger.debug("Leave getCertCount(),return {}", cnt);
    return cnt;
  }

  public int getCertDigestCount()
  {
    logger.debug("Enter getCertDigestCount(),hStamp={}", hStamp);
    int cnt = getCertDigestCount(hStamp);
    logger.debug("Leave getCertDigestCount(),return {}", cnt);
    return cnt;
  }

  /**
   * Calls getCertDigest each time instead of caching. certDigestType therefore always belongs to
   * this call's index, but reading the type and value for one index takes two native calls.
   */
  public String getCertDigestType(int index) throws PkiException
  {
    logger.debug("Enter getCertDigestValue(int index),hStamp={},index={}", hStamp, index);
    getCertDigest(hStamp, index);
    logger.debug("Leave getCertDigestValue(int index)");
    String s;
    try
    {
      s = new String(certDigestType, "UTF-8");
    } catch (UnsupportedEncodingException e)
    {
      logger.error("getCertDigestValue(int index) throw exception", e);
      logger.debug("Leave getCertDigestValue(int index)");
      throw new PkiException(e);
    }
    logger.debug("Leave getCertDigestValue(int index),return {}", s);
    return s;
  }

  /**
   * Returns the certDigestValue array itself as filled by this call's getCertDigest, so the caller
   * and this object share the same array until the next fetch replaces the field.
   */
  public byte[] getCertDigestValue(int index)
  {
    logger.debug("Enter getCertDigestValue(int index),hStamp={},index={}", hStamp, index);
    getCertDigest(hStamp, index);
    logger.debug("Leave getCertDigestValue(int index)");
    return certDigestValue;
  }

  public int getCertListType()
  {
    logger.debug("Enter getCertListType(),hStamp={}", hStamp);
    int type = getCertListType(hStamp);
    logger.debug("Leave getCertListType(),return {}", type);
    return type;
  }

  /**
   * The native getter returns the time as bytes, which Util.parseGeneralizedTime turns into a
   * Date; this is the reverse of the Util.toGeneralizedTime step used by setCreateDate.
   */
  public Date getCreateDate() throws PkiException
  {
    logger.debug("Enter getCreateDate(),hStamp={}", hStamp);
    Date d = Util.parseGeneralizedTime(getCreateDate(hStamp));
    logger.debug("Leave getCreateDate(),return {}", d);
    return d;
  }

  public int getExtensionCount()
  {
    logger.debug("Enter getExtensionCount(),hStamp={}", hStamp);
    int cnt = getExtensionCount(hStamp);
    logger.debug("Leave getExtensionCount(),return {}", cnt);
    return cnt;
  }

  /**
   * getExtensionOid, getExtensionValue and isExtensionCritical each call getExtension anew, so
   * reading all three for one index makes three native calls, and each result reflects only the
   * index it was given.
   */
  public String getExtensionOid(int index) throws PkiException
  {
    logger.debug("Enter getExtensionOid(int index),hStamp={},index={}", hStamp, index);
    getExtension(hStamp, index);
    String s;
    try
    {
      s = new String(extOid, "UTF-8");
    } catch (UnsupportedEncodingException e)
    {
      logger.error("getExtensionOid(int index) throw exception", e);
      logger.debug("Leave getExtensionOid(int index)");
      throw new PkiException(e);
    }
    logger.debug("Leave getExtensionOid(int index),return {}", s);
    return s;
  }

  public byte[] getExtensionValue(int index)
  {
    logger.debug("Enter getExtensionValue(int index),hStamp={},index={}", hStamp, index);
    getExtension(hStamp, index);
    logger.debug("Leave getExtensionValue(int index)");
    return extValue;
  }

  public int getFormat()
  {
    logger.debug("Enter getFormat(),hStamp={}", hStamp);
    int format = getFormat(hStamp);
    logger.debug("Leave getFormat(),return {}", format);
    return format;
  }

  /**
   * Decodes the native bytes as UTF-8; getName and getVid use the same step.
   */
  public String getId() throws PkiException
  {
    logger.debug("Enter getId(),hStamp={}", hStamp);
    byte[] bytes = getId(hStamp);
    String s;
    try
    {
      s = new String(bytes, "UTF-8");
    } catch (UnsupportedEncodingException e)
    {
      logger.error("getId() throw exception", e);
      logger.debug("Leave getId()");
      throw new PkiException(e);
    }
    logger.debug("Leave getId(),return {}", s);
    return s;
  }

  public String getName() throws PkiException
  {
    logger.debug("Enter getName(),hStamp={}", hStamp);
    byte[] name = getName(hStamp);
    String s;
    try
    {
      s = new String(name, "UTF-8");
    } catch (UnsupportedEncodingException e)
    {
      logger.error("getName() throw exception", e);
      logger.debug("Leave getName()");
      throw new PkiException(e);
    }
    logger.debug("Leave getName(),return {}", s);
    return s;
  }

  /**
   * Calls getPicture only while pictureType is still null; after that, pictureData is returned
   * from the cache. One getPicture call loads the type, data, width and height together.
   */
  public byte[] getPictureData()
  {
    logger.debug("Enter getPictureData(),hStamp={}", hStamp);
    // 通过getPictureType判断是否有图章数据
    if (pictureType == null)
      getPicture(hStamp);
    logger.debug("Leave getPictureData()");
    return pictureData;
  }

  /**
   * Uses the same lazy load as getPictureData. If getPicture leaves the height untouched, the
   * initial -1 is returned.
   */
  public int getPictureHeigth()
  {
    logger.debug("Enter getPictureHeigth(),hStamp={}", hStamp);
    // 通过getPictureType判断是否有图章数据
    if (pictureType != null)
      logger.debug("Leave getPictureHeigth(),return {}", pictureHeigth);
    else
    {
      getPicture(hStamp);
      logger.debug("Leave getPictureHeigth(),return {}", pictureHeigth);
    }
    return pictureHeigth;
  }

  /**
   * Both branches decode pictureType as UTF-8. The else branch first loads the picture through
   * getPicture, so later calls take the cached branch and make no native call.
   */
  public String getPictureType() throws PkiException
  {
    logger.debug("Enter getPictureType(),hStamp={}", hStamp);
    String s = null;
    if (pictureType != null)
    {
      try
      {
        s = new String(pictureType, "UTF-8");
      } catch (UnsupportedEncodingException e)
      {
        logger.error("getPictureType() throw exception", e);
        logger.debug("Leave getPictureType()");
        throw new PkiException(e);
      }
    } else
    {
      getPicture(hStamp);
      try
      {
        s = new String(pictureType, "UTF-8");
      } catch (UnsupportedEncodingException e)
      {
        logger.error("getPictureType() throw exception", e);
        logger.debug("Leave getPictureType()");
        throw new PkiException(e);
      }
    }
    logger.debug("Leave getPictureType(),return {}", s);
    return s;
  }

  /**
   * Uses the same cache rule as the height: once pictureType is non-null, the cached width is
   * returned without another native call.
   */
  public int getPictureWidth()
  {
    logger.debug("Enter getPictureWidth(),hStamp={}", hStamp);
    // 通过getPictureType判断是否有图章数据
    if (pictureType != null)
      logger.debug("Leave getPictureWidth(),return {}", pictureWidth);
    else
    {
      getPicture(hStamp);
      logger.debug("Leave getPictureWidth(),return {}", pictureWidth);
    }
    return pictureWidth;
  }

  public int getSignAlgorithm()
  {
    logger.debug("Enter getSignAlgorithm(),hStamp={}", hStamp);
    int algo = getSignAlgorithm(hStamp);
    logger.debug("Leave getSignAlgorithm(),return {}", algo);
    return algo;
  }

  /**
   * Follows the same rule as getCert: returns null when the native handle is 0 or when the
   * Certificate wrapper cannot be built.
   */
  public Certificate getSignCert()
  {
    logger.debug("Enter getSignCert(),hStamp={}", hStamp);
    long hCert = getSignCert(hStamp);
    if (hCert != 0)
      try
      {
        Certificate cert = new Certificate(hCert);
        logger.debug("Leave getSignCert(),hCert={}", hCert);
        return cert;
      } catch (Exception e)
      {
        logger.debug("getSignCert() catch exception", e);
        // 创建对象出错则返回null
      }
    logger.debug("Leave getSignCert(),return null");
    return null;
  }

  public int getType()
  {
    logger.debug("Enter getType(),hStamp={}", hStamp);
    int type = getType(hStamp);
    logger.debug("Leave getType(),return {}", type);
    return type;
  }

  public Date getValidEnd() throws PkiException
  {
    logger.debug("Enter getValidEnd(),hStamp={}", hStamp);
    Date d = Util.parseGeneralizedTime(getValidEnd(hStamp));
    logger.debug("Leave getValidEnd(),return {}", d);
    return d;
  }

  /**
   * Converts the native generalized-time bytes to a Date the same way getValidEnd and
   * getCreateDate do.
   */
  public Date getValidStart() throws PkiException
  {
    logger.debug("Enter getValidStart(),hStamp={}", hStamp);
    Date d = Util.parseGeneralizedTime(getValidStart(hStamp));
    logger.debug("Leave getValidStart(),return {}", d);
    return d;
  }

  public int getVersion()
  {
    logger.debug("Enter getVersion(),hStamp={}", hStamp);
    int version = getVersion(hStamp);
    logger.debug("Leave getVersion(),return {}", version);
    return version;
  }

  public String getVid() throws PkiException
  {
    logger.debug("Enter getVid(),hStamp={}", hStamp);
    byte[] bytes = getVid(hStamp);
    String s;
    try
    {
      s = new String(bytes, "UTF-8");
    } catch (UnsupportedEncodingException e)
    {
      logger.error("getVid() throw exception", e);
      logger.debug("Leave getVid()");
      throw new PkiException(e);
    }
    logger.debug("Leave getVid(),return {}", s);
    return s;
  }

  /**
   * Any nonzero extCritical counts as critical: for example, 1 or -1 both give true and only 0
   * gives false.
   */
  public boolean isExtensionCritical(int index)
  {
    logger.debug("Enter isExtensionCritical(int index),hStamp={},index={}", hStamp, index);
    getExtension(hStamp, index);
    boolean b = (extCritical != 0) ? true : false;
    logger.debug("Leave isExtensionCritical(int index),return {}", b);
    return b;
  }

  /**
   * Dates are sent to the native side as generalized-time bytes from Util.toGeneralizedTime;
   * setValidStart and setValidEnd do the same.
   */
  public void setCreateDate(Date v) throws PkiException
  {
    logger.debug("Enter setCreateDate(Date time),hStamp={},time={}", hStamp, v);
    byte[] date = Util.toGeneralizedTime(v);
    setCreateDate(hStamp, date);
    logger.debug("Leave setCreateDate(Date time)");
  }

  /**
   * The id string is sent as its UTF-8 bytes; setName and setVid convert their strings in the same
   * way.
   */
  public void setId(String id) throws PkiException
  {
    logger.debug("Enter setId(String id),hStamp={},id={}", hStamp, id);
    byte[] id2;
    try
    {
      id2 = id.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e)
    {
      logger.error("setId(String id) throw exception", e);
      logger.debug("Leave setId(String id)");
      throw new PkiException(e);
    }
    setId(hStamp, id2);
    logger.debug("Leave setId(String id)");
  }

  public void setName(String name) throws PkiException
  {
    logger.debug("Enter setName(String name),hStamp={},name={}", hStamp, name);
    byte[] name2;
    try
    {
      name2 = name.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e)
    {
      logger.error("setName(String name) throw exception", e);
      logger.debug("Leave setName(String name)");
      throw new PkiException(e);
    }
    setName(hStamp, name2);
    logger.debug("Leave setName(String name)");
  }

  /**
   * Uses the whole data array, with offset 0 and length data.length.
   */
  public void setPicture(String type, byte[] data, int width, int heigth) throws PkiException
  {
    setPicture(type, data, 0, data.length, width, heigth);
  }

  /**
   * The type string is encoded before any native call, so an encoding failure leaves both the
   * native picture and the cached picture fields unchanged.
   */
  public void setPicture(String type, byte[] data, int offset, int length, int width, int heigth)
          throws PkiException
  {
    logger.debug(
            "Enter setPicture(String type,byte[] data,int offset,int length,int width,int heigth),hStamp={},offset={},length={},width={},heigth={}",
            hStamp, offset, length, width, heigth);
    byte[] type2;
    try
    {
      type2 = type.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e)
    {
      logger.error("setPicture(String type,byte[] data,int offset,int length,int width,int heigth) throw exception",
              e);
      logger.debug("Leave setPicture(String type,byte[] data,int offset,int length,int width,int heigth)");
      throw new PkiException(e);
    }
    setPicture(hStamp, type2, data, offset, length, width, heigth);
    // 清除缓存的图章数据，下次读取时重新获取
    pictureType = null;
    logger.debug("Leave setPicture(String type,byte[] data,int offset,int length,int width,int heigth)");
  }

  public void setType(int type)
  {
    logger.debug("Enter setType(int type),hStamp={},type={}", hStamp, type);
    setType(hStamp, type);
    logger.debug("Leave setType(int type)");
  }

  public void setValidEnd(Date v) throws PkiException
  {
    logger.debug("Enter setValidEnd(Date time),hStamp={},time={}", hStamp, v);
    byte[] date = Util.toGeneralizedTime(v);
    setValidEnd(hStamp, date);
    logger.debug("Leave setValidEnd(Date time)");
  }

  public void setValidStart(Date v) throws PkiException
  {
    logger.debug("Enter setValidStart(Date time),hStamp={},time={}", hStamp, v);
    byte[] date = Util.toGeneralizedTime(v);
    setValidStart(hStamp, date);
    logger.debug("Leave setValidStart(Date time)");
  }

  public void setVersion(int version)
  {
    logger.debug("Enter setVersion(int version),hStamp={},version={}", hStamp, version);
    setVersion(hStamp, version);
    logger.debug("Leave setVersion(int version)");
  }

  public void setVid(String vid) throws PkiException
  {
    logger.debug("Enter setVid(String vid),hStamp={},vid={}", hStamp, vid);
    byte[] vid2;
    try
    {
      vid2 = vid.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e)
    {
      logger.error("setVid(String vid) throw exception", e);
      logger.debug("Leave setVid(String vid)");
      throw new PkiException(e);
    }
    setVid(hStamp, vid2);
    logger.debug("Leave setVid(String vid)");
  }

  /**
   * Signs through the native side with the certificate handle and returns the native result
   * unchanged; this overload catches no exception.
   */
  public byte[] sign(int algo, Certificate cert)
  {
    logger.debug("Enter sign(int algo,Certificate cert),hStamp={},algo={}", hStamp, algo);
    if (cert != null)
      cert.log(logger);
    byte[] d = sign(hStamp, algo, cert.hCert);
    logger.debug("Leave sign(int algo,Certificate cert)");
    return d;
  }

  /**
   * Signs through a caller-supplied SignCallback that is passed to native code. On PkiException it
   * reads Util.getLastError(). If that code is -167 and signObj also implements
   * ErrorMessageProvider, it throws a new PkiException with the callback's own message. Every
   * other failure returns null; for example, error -167 with a plain SignCallback gives null, not
   * an exception.
   */
  public byte[] sign(SignCallback signObj, int algo, Certificate cert) throws PkiException
  {
    logger.debug("Enter sign(ISign signObj,int algo,Certificate cert),hStamp={},algo={}", hStamp, algo);
    if (cert != null)
      cert.log(logger);
    byte[] d = null;
    try
    {
      d = signWithCallback(hStamp, signObj, algo, cert.hCert);
    } catch (PkiException e)
    {
      logger.error("sign(ISign signObj,int algo,Certificate cert) throw exception", e);
      logger.debug("Leave sign(ISign signObj,int algo,Certificate cert)");
      int err = Util.getLastError();
      if (err == -167)
      {
        if (signObj instanceof ErrorMessageProvider)
        {
          ErrorMessageProvider em = (ErrorMessageProvider) signObj;
          throw new PkiException(em.getErrorMessage());
        }
      }
      d = null;
    }
    logger.debug("Leave sign(ISign signObj,int algo,Certificate cert)");
    return d;
  }

  /**
   * Verifies at the current time, because verify(Date) replaces a null date with new Date().
   */
  public boolean verify() throws PkiException
  {
    return verify(null);
  }

  /**
   * The check time is sent as generalized-time bytes. A null v means the moment of the call, and
   * any other date is used as given.
   */
  public boolean verify(Date v) throws PkiException
  {
    logger.debug("Enter verify(Date time),hStamp={},time={}", hStamp, v);
    byte[] date = Util.toGeneralizedTime((v == null) ? new Date() : v);
    boolean b = verify(hStamp, date);
    logger.debug("Leave verify(Date time),return {}", b);
    return b;
  }

  private native static void addCert(long hStamp, long hCert);

  private native static void addCertDigest(long hStamp, int hashAlgo, long hCert);

  private native static void addExtension(long hStamp, byte[] oid, boolean critical, byte[] value, int offset,
                                          int length);

  /**
   * Returns 0 when decoding fails; the public constructor turns that 0 into a PkiException.
   */
  private native static long decodeStamp(byte[] data, int offset, int length);

  /**
   * Called only from free, and only with a nonzero handle.
   */
  private native static void freeStamp(long hStamp);

  private native static long getCert(long hStamp, int index);

  private native static int getCertCount(long hStamp);

  /**
   * Unlike most natives here, this method is not static, so it receives this object; its Java
   * callers read certDigestType and certDigestValue right after it returns.
   */
  private native void getCertDigest(long hStamp, int index);

  private native static int getCertDigestCount(long hStamp);

  private native static int getCertListType(long hStamp);

  private native static byte[] getCreateDate(long hStamp);

  private native static int getExtensionCount(long hStamp);

  /**
   * An instance native like getCertDigest; its callers read extOid, extCritical and extValue right
   * after it returns.
   */
  private native void getExtension(long hStamp, int index);

  private native static int getFormat(long hStamp);

  private native static byte[] getId(long hStamp);

  private native static byte[] getName(long hStamp);

  /**
   * An instance native; the picture getters read pictureType, pictureData, pictureWidth and
   * pictureHeigth after it returns, and call it only while pictureType is null.
   */
  private native void getPicture(long hStamp);

  private native static int getSignAlgorithm(long hStamp);

  private native static long getSignCert(long hStamp);

  private native static int getType(long hStamp);

  private native static byte[] getValidEnd(long hStamp);

  private native static byte[] getValidStart(long hStamp);

  private native static int getVersion(long hStamp);

  private native static byte[] getVid(long hStamp);

  /**
   * A zero result is turned into a PkiException by SEStamp(int format).
   */
  private native static long newStamp(int format);

  private native static void setCreateDate(long hStamp, byte[] date);

  private native static void setId(long hStamp, byte[] id);

  private native static void setName(long hStamp, byte[] name);

  private native static void setPicture(long hStamp, byte[] type, byte[] data, int offset, int length, int width,
                                        int height);

  private native static void setType(long hStamp, int type);

  private native static void setValidEnd(long hStamp, byte[] time);

  private native static void setValidStart(long hStamp, byte[] time);

  private native static void setVersion(long hStamp, int version);

  private native static void setVid(long hStamp, byte[] vid);

  private native static byte[] sign(long hStamp, int algo, long hCert);

  /**
   * The only native here that declares a checked exception; sign(SignCallback, int, Certificate)
   * catches it and consults Util.getLastError.
   */
  private native static byte[] signWithCallback(long hStamp, SignCallback signObj, int algo, long hCert)
          throws PkiException;

  private native static boolean verify(long hStamp, byte[] time);
}
