/*
 * Wraps a native seal object held through the handle hSeal. Callers either build a new seal (the
 * format constructor, then setters such as setStamp, setDataHash, setTime, setProperty and
 * addExtension, then sign) or decode existing seal bytes and then read or verify them. Each public
 * method logs its entry and exit and passes hSeal to a native routine of the same name, so the
 * handle is the state all calls share. free releases the handle once and sets it to zero, and
 * finalize calls free while holding the object's lock.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;
import java.util.Date;

/**签章对象*/
public class SESeal implements Freeable {

	static {
		// Running this in the static initializer loads the native library when the class is first
		// initialized, before any of the native methods below can be called.
		Util.loadNativeLibrary();
	}
	
	/**
	 * A value of 0 means no native seal. Both constructors throw instead of keeping a 0 handle,
	 * and free resets the handle to 0 after releasing it so that the release happens only once.
	 */
	private long hSeal = 0;
	
	/**标准版本 GMT0031 */
	public static final int GMT_0031 = 1;
	
	/**标准版本 GBT38540 */
	public static final int GBT_38540 = 2;
	

	/**
	 * These three fields are scratch slots for one extension. getExtensionOid, isExtensionCritical
	 * and getExtensionValue each call the instance native getExtension for an index and then read
	 * these fields, so the fields hold whatever that last index produced.
	 */
	private byte[] extOid = null;
	/**
	 * isExtensionCritical treats any nonzero value as critical and 0 as not critical.
	 */
	private int extCritical = 0;
	private byte[] extValue = null;
	
	private final Logger logger = LoggerFactory.getLogger(SEStamp.class);
	
	/**构造新的空签章
	 * 
	 * @param format 签章标准版本，{@link #GMT_0031}或{@link #GBT_38540}*/
	public SESeal(int format) throws PkiException {
		logger.debug("Enter SESeal(int format),format={}", format);
		
		// newSeal returns 0 on failure. That case becomes a PkiException, so a constructed
		// instance never starts with a zero handle.
		hSeal = newSeal(format);
		if (hSeal == 0) {
			logger.debug("Leave SESeal(int format),newSeal return null");
			throw new PkiException("New SESeal Fail");
		}
		logger.debug("Leave SESeal(int format),hSeal={}", hSeal);
	}
	
	/**将二进制签名数据转换为签名对象
	 * 
	 * @param seal 二进制签名数据*/
	public SESeal(byte[] seal) throws PkiException {
		// Decodes the whole array by passing off 0 and len seal.length. Reading seal.length means
		// a null array throws NullPointerException here, before any native call is made.
		this(seal, 0, seal.length);
	}
	
	/**将二进制签名数据转换为签名对象
	 * 
	 * @param seal 签章
	 * @param off 偏移地址
	 * @param len 签章长度
	 * */
	public SESeal(byte[] seal, int off, int len) throws PkiException {
		logger.debug("Enter SESeal(byte[] data,int offset,int length),offset={},length={}", off, len);
		
		// Only the bytes from off up to off+len are handed to the native decoder. As with newSeal,
		// a result of 0 is reported as a PkiException.
		hSeal = decodeSeal(seal, off, len);
		if (hSeal == 0) {
			logger.debug("Leave SESeal(byte[] data,int offset,int length),decodeStamp return null");
			throw new PkiException("New SESeal Fail");
		}
		logger.debug("Leave SESeal(byte[] data,int offset,int length),hSeal={}", hSeal);
	}
	
	private static native long newSeal(int format);
	
	private static native long decodeSeal(byte[] data, int off, int len);
	
	/**使用指定证书对签章进行签名。
	 * 
	 * @param algo 签名算法。
	 * @param cert 签名证书
	 * 
	 * @return 二进制签章数据.
	 * */
	public byte[] sign(int algo, Certificate cert) {
		logger.debug("Enter sign(int algo,Certificate cert),hSeal={},algo={}", hSeal, algo);
		if (cert != null) {
			cert.log(logger);
		}

		// A null certificate is passed to the native routine as handle 0. The returned byte array
		// is given back to the caller unchanged, whatever it holds.
		byte[] seal = sign(hSeal, algo, cert != null ? cert.hCert : 0);

		logger.debug("Leave sign(int algo,Certificate cert)");
		return seal;
	}
	
	private static native byte[] sign(long hSeal, int algo, long hCert);
	
	/**使用签名操作接口和指定证书对签章进行签名。
	 * 
	 * @param signObj 签名操作接口。
	 * @param algo 签名算法。
	 * @param cert 签名证书
	 * 
	 * @return 二进制签章数据，失败时为null.
	 * 
	 * */
	public byte[] sign(SignCallback signObj, int algo, Certificate cert) throws PkiException {
		logger.debug("Enter sign(ISign signObj,int algo,Certificate cert),hSeal={},algo={}", hSeal, algo);	
		if (cert != null) {
			cert.log(logger);
		}

		// seal stays null if the native call throws, and the method then returns that null unless
		// the check below rethrows.
		byte[] seal = null;
		try{
			seal = signWithCallback(hSeal, signObj, algo, cert != null ? cert.hCert : 0);
		}catch (PkiException ex){
			logger.error("sign(ISign signObj,int algo,Certificate cert) throw exception",ex);
			logger.debug("Leave sign(ISign signObj,int algo,Certificate cert)");
			
			// A new PkiException is thrown only when the last native error code equals -168 and
			// signObj also implements ErrorMessageProvider; its message comes from the callback's
			// getErrorMessage. For every other failure the exception is only logged and the method
			// returns null.
			if (Util.getLastError() == -168) {
				if (signObj instanceof ErrorMessageProvider) {
					ErrorMessageProvider epm = (ErrorMessageProvider) signObj;
					throw new PkiException(epm.getErrorMessage());
				}
			}
		}

		logger.debug("Leave sign(ISign signObj,int algo,Certificate cert)");
		return seal;
	}
	
	private native static byte[] signWithCallback(long hSeal, SignCallback signObj, int algo, long hCert) throws PkiException;
	
	/**获取签章中的数据哈希值。
	 * 
	 * @return 数据哈希值。
	 * */
	public byte[] getDataHash() {
		logger.debug("Enter getDataHash(),hSeal={}", hSeal);

		byte[] hashValue = getDataHash(hSeal);

		logger.debug("Leave getDataHash()");
		return hashValue;
	}
	
	private static native byte[] getDataHash(long hSeal);
	
	/**获取签章中扩展数量。
	 * 
	 * @return 扩展个数
	 * */
	public int getExtensionCount() {
		logger.debug("Enter getExtensionCount(),hStamp={}", hSeal);

		int count = getExtensionCount(hSeal);

		logger.debug("Leave getExtensionCount(),return {}", count);
		return count;
	}
	
	private static native int getExtensionCount(long hSeal);
	
	/**根据指定扩展索引获取扩展OID。
	 * 
	 * @param index 扩展的索引
	 * 
	 * @return 扩展的OID
	 * */
	public String getExtensionOid(int index) throws PkiException {
		logger.debug("Enter getExtensionOid(int index),hSeal={},index={}", hSeal, index);

		String oid = null;
		// Loads the extension at index into the ext fields. The OID bytes are then decoded as
		// UTF-8, and an UnsupportedEncodingException is wrapped in a PkiException.
		getExtension(hSeal, index);
		try {
			oid = new String(extOid, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			logger.error("getExtensionOid(int index) throw exception", ex);
			logger.debug("Leave getExtensionOid(int index)");
			throw new PkiException(ex);
		}

		logger.debug("Leave getExtensionOid(int index),return {}", oid);
		return oid;
	}
	
	/**根据指定扩展索引检测扩展是否必须解析。
	 * 
	 * @param index 扩展的索引
	 * 
	 * @return 值为true，扩展是关键，调用方必须解析此扩展的内容；值为false，扩展不关键。
	 * */
	public boolean isExtensionCritical(int index) {
		logger.debug("Enter isExtensionCritical(int index),hSeal={},index={}", hSeal, index);

		// Refreshes the ext fields for this index before extCritical is read, so an earlier query
		// for another index cannot leak into the result.
		getExtension(hSeal, index);
		boolean critical = extCritical != 0 ? true : false;

		logger.debug("Leave isExtensionCritical(int index),return {}", critical);
		return critical;
	}
	
	/**根据指定扩展索引获取扩展值。
	 * 
	 * @param index 扩展的索引
	 * 
	 * @return 扩展的值
	 * */
	public byte[] getExtensionValue(int index) {
		logger.debug("Enter getExtensionValue(int index),hSeal={},index={}", hSeal, index);

		getExtension(hSeal, index);

		logger.debug("Leave getExtensionValue(int index)");
		// Returns the array reference held in extValue right after getExtension has filled it for
		// this index.
		return extValue;
	}
	
	private native void getExtension(long hSeal, int index);
	
	/**
	 * 根据签名算法获取对应的哈希算法。
	 * 
	 * @return 哈希算法
	 * */
	public static native int getHashAlgorithmFromSignAlgorithm(int signAlg);
	
	/**获取签章格式。
	 * 
	 * @return 签章格式即版本。值为{@link #GBT_38540}时，签章格式为国标。
	 * */
	public int getFormat() {
		logger.debug("Enter getFormat(),hSeal={}", hSeal);
		int format = getFormat(hSeal);
		logger.debug("Leave getFormat(),return {}", format);
		return format;
	}
	
	private static native int getFormat(long hSeal);
	
	/**签章验证。
	 * 
	 * @return 值为true验证通过；值为false验证失败。
	 * */
	public boolean verify() throws PkiException {
		return verify(null);
	}
	
	/**使用指定时间对签章进行验证。
	 * 
	 * @param time 指定验证时间，为null时使用当前时间
	 * 
	 * @return 值为true验证通过；值为false验证失败。
	 * */
	public boolean verify(Date time) throws PkiException {
		logger.debug("Enter verify(Date time),hSeal={},time={}", hSeal, time);

		// A null time is replaced by the current time. Either way the Date is converted to
		// generalized-time bytes, which are the form the native verifier takes.
		if (time == null) {
			time = new Date();
		}
		byte[] generalized = Util.toGeneralizedTime(time);

		boolean rv = verify(hSeal, generalized);

		logger.debug("Leave verify(Date time),return {}", rv);
		return rv;
	}
	
	private static native boolean verify(long hSeal, byte[] generalized);
	
	/**获取签章的时间戳对象。
	 * 
	 * @return 时间戳对象
	 * */
	public TimeStamp getTimeStamp() throws PkiException {
		logger.debug("Enter getTimeStamp(),hSeal={}", hSeal);
		
		long hTimeStamp = getTimeStamp(hSeal);
		// A 0 handle means the seal has no timestamp. The method then returns null rather than
		// throwing.
		if (hTimeStamp == 0) {
			return null;
		}
		
		TimeStamp stamp;
		try {
			stamp = new TimeStamp(hTimeStamp);
		} catch (PkiException ex) {
			// If wrapping the handle fails, no TimeStamp object owns it, so it is freed here
			// before the exception is rethrown.
			TimeStamp.freeTimeStamp(hTimeStamp);
			logger.debug("Leave getTimeStamp(),bad hTimeStamp");
			throw ex;
		}
		
		logger.debug("Leave getTimeStamp(),hTimeStamp={}", hTimeStamp);
		return stamp;
	}
	
	private static native long getTimeStamp(long hSeal);
	
	/**对时间戳进行验证。
	 * 
	 * @return 值为true时间戳验证通过；值为false时间戳验证失败。
	 * */
	public boolean verifyTimeStamp() {
		// The cast picks the Certificate overload, which sends certificate handle 0 to the native
		// check.
		return verifyTimeStamp((Certificate) null);
	}
	
	/**使用指定的证书验证时间戳证书是否匹配。
	 * 
	 * @param  cert 验证时间戳是否匹配的证书
	 * 
	 * @return 值为true时间戳匹配指定证书验证通过；值为false时间戳匹配指定证书验证失败。
	 * */
	public boolean verifyTimeStamp(Certificate cert) {
		logger.debug("Enter verifyTimeStamp(Certificate cert),hSeal={}", hSeal);
		
		long hCert = 0;
		if (cert != null) {
			cert.log(logger);
			// When a certificate is given, its handle is passed on so the native code can match
			// the timestamp against it. Otherwise the handle stays 0.
			hCert = cert.hCert;
		}

		boolean rv = verifyTimeStamp(hSeal, hCert);
		
		logger.debug("Leave verifyTimeStamp(Certificate cert),return {}", rv);
		return rv;
	}
	
	private static native boolean verifyTimeStamp(long hSeal, long hCert);
	
	/**设置签章版本。
	 * 
	 * @param version 签章版本
	 * */
	public void setVersion(int version) {
		logger.debug("Enter setVersion(int version),hSeal={},version={}", hSeal, version);
		setVersion(hSeal, version);
		logger.debug("Leave setVersion(int version)");
	}
	
	private native static void setVersion(long hSeal, int version);
	
	/**设置签名值属性。*/
	public void setProperty(String property) throws PkiException {
		logger.debug("Enter setProperty(String property),hSeal={},property={}", hSeal,
					 property);

		byte[] data = null;
		try {
			// The property is encoded as UTF-8 bytes before the native call. A null property
			// throws NullPointerException at this point.
			data = property.getBytes("UTF-8");
		} catch(UnsupportedEncodingException ex) {
			logger.error("setProperty(String property) throw exception", ex);
			logger.debug("Leave setProperty(String property)");
			throw new PkiException(ex);
		}

		setProperty(hSeal, data);
		logger.debug("Leave setProperty(String property)");
	}
	
	private native static void setProperty(long hSeal, byte[] data);
	
	/**设置数据哈希值。
	 * 
	 * @param  hashValue 数据哈希值
	 * */
	public void setDataHash(byte[] hashValue) {
		logger.debug("Enter setDataHash(byte[] hashValue),hSeal={}", hSeal);
		setDataHash(hSeal, hashValue);
		logger.debug("Leave setDataHash(byte[] hashValue)");
	}
	
	private native static void setDataHash(long hSeal, byte[] hashValue);
	
	/**设置签名时间。
	 * 
	 * @param time 签名时间
	 * */
	public void setTime(Date time) throws PkiException {
		logger.debug("Enter setTime(Date time),hSeal={},time={}", hSeal, time);
		// Uses the same generalized-time conversion as verify, but a null time is not replaced by
		// the current time here.
		byte[] generalized = Util.toGeneralizedTime(time);
		setTime(hSeal, generalized);
		logger.debug("Leave setTime(Date time)");
	}
	
	private native static void setTime(long hSeal, byte[] generalized);
	
	/**添加签名值扩展属性。
	 * 
	 * @param oid 扩展唯一标识
	 * @param critical 该扩展是否关键
	 * @param data 扩展数据
	 * */
	public void addExtension(String oid, boolean critical, byte[] data)
		throws PkiException {
		// Adds the whole array, with off 0 and len data.length.
		addExtension(oid, critical, data, 0, data.length);
	}
	
	/**添加签名值扩展属性。
	 * 
	 * @param oid 扩展唯一标识
	 * @param critical 该扩展是否关键
	 * @param value 扩展数据
	 * @param off 扩展数据的起始偏移
	 * @param len 扩展数据的长度
	 * */
	public void addExtension(String oid, boolean critical, byte[] value, int off, int len)
		throws PkiException {
		logger.debug("Enter addExtension(String oid,boolean critical,byte[] value,int offset,int length),hSeal={},oid={},critical={},offset={},length={}",
					 hSeal, oid, critical, off, len);
		byte[] data;
		try {
			// Only the OID is encoded as UTF-8 here. The value's range off..off+len is passed to
			// the native code as it is.
			data = oid.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			logger.error("addExtension(String oid,boolean critical,byte[] value,int offset,int length) throw exception", ex);
			logger.debug("Leave addExtension(String oid,boolean critical,byte[] value,int offset,int length)");
			throw new PkiException(ex);
		}

		addExtension(hSeal, data, critical, value, off, len);
		logger.debug("Leave addExtension(String oid,boolean critical,byte[] value,int offset,int length)");
	}
	
	private native static void addExtension(long hSeal, byte[] oid, boolean critical, byte[] value, int off, int len);
	
	/**为签名数据追加时间戳。
	 *
	 * @param hashAlgo 哈希算法。
	 * @param tsURL 时间戳地址
	 * 
	 * @return 时间戳数据
	 */
	public byte[] attachTimeStamp(int hashAlgo, String tsURL) throws PkiException {
		logger.debug("Enter attachTimeStamp(int hashAlgo,String url),hSeal={},hashAlgo={}\uff0curl={}",
					 hSeal, hashAlgo, tsURL);

		byte[] utf8_tsURL;
		try {
			// The timestamp service URL is sent to the native code as UTF-8 bytes. The bytes the
			// native call returns are given back as the timestamp data.
			utf8_tsURL = tsURL.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			logger.debug("attachTimeStamp(int hashAlgo,String url) catch exception", ex);
			logger.debug("Leave attachTimeStamp(int hashAlgo,String url)");
			
			throw new PkiException("UTF-8 Encode fail", ex);
		}

		byte[] rv = attachTimeStamp(hSeal, hashAlgo, utf8_tsURL);
		logger.debug("Leave attachTimeStamp(int hashAlgo,String url)");
		return rv;
	}
	
	private native static byte[] attachTimeStamp(long hSeal, int hashAlgo, byte[] tsURL);
	
	/**
	 * 获取签名时间。
	 *
	 * @return 时间。
	 */
	public Date getTime() throws PkiException {
		logger.debug("Enter getTime(),hSeal={}", hSeal);

		// getTime and getTimeInfo read the same native generalized-time bytes. getTime parses them
		// into a Date, while getTimeInfo returns the raw bytes.
		Date tmp = Util.parseGeneralizedTime(getTime(hSeal));

		logger.debug("Leave getTime(),return {}", tmp);
		return tmp;
	}
	
	public byte[] getTimeInfo() {
		logger.debug("Enter getTimeInfo(),hSeal={}", hSeal);

		byte[] timeValue = getTime(hSeal);

		logger.debug("Leave getTimeInfo()");
		return timeValue;
	}
	
	private static native byte[] getTime(long hSeal);
	
	/**
	 * 获取签名值属性。<br/>
	 * 
	 * @return 属性值。
	 */	
	public String getProperty() throws PkiException {
		logger.debug("Enter getProperty(),hSeal={}", hSeal);

		// The native property bytes are decoded as UTF-8, which mirrors setProperty.
		byte[] tmp = getProperty(hSeal);

		String rv = null;
		try {
			rv = new String(tmp, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			logger.error("getProperty() throw exception", ex);
			logger.debug("Leave getProperty()");
			throw new PkiException(ex);
		}

		logger.debug("Leave getProperty(),return {}", rv);
		return rv;
	}
	
	private static native byte[] getProperty(long hSeal);

	
	/**
	 * 获取签名值算法。
	 * 
	 * @return 签名算法。
	 */	
	public int getSignAlgorithm() {
		logger.debug("Enter getSignAlgorithm(),hSeal={}", hSeal);
		
		int algo = getSignAlgorithm(hSeal);

		logger.debug("Leave getSignAlgorithm(),return {}", algo);
		return algo;
	}
	
	private static native int getSignAlgorithm(long hSeal);

	/**
	 * 获取签名值的签名证书。
	 * 
	 * @return 签名证书。
	 */
	public Certificate getSignCert() {
		logger.debug("Enter getSignCert(),hSeal={}", hSeal);

		// A 0 handle means there is no signing certificate. Any exception while wrapping the
		// handle is only logged, and in both cases the method returns null.
		long hCert = getSignCert(hSeal);
		if (hCert != 0) {
			try {
				Certificate tmp = new Certificate(hCert);
				logger.debug("Leave getSignCert(),hCert={}", hCert);
				return tmp;
			} catch (Exception ex) {
				logger.debug("getSignCert() catch exception", ex);
			}
		}

		logger.debug("Leave getSignCert(),return null");
		return null;
	}
	
	private static native long getSignCert(long hSeal);
	
	/**
	 * 获取签章中的印章数据。
	 * 
	 * @return 印章数据，没有时为null。
	 */
	public SEStamp getStamp() {
		logger.debug("Enter getStamp(),hSeal={}", hSeal);

		// This follows the same pattern as getSignCert: a 0 handle, or a failure to wrap it in an
		// SEStamp, leads to a null return.
		long hStamp = getStamp(hSeal);
		if (hStamp != 0) {
			try {
				SEStamp tmp = new SEStamp(hStamp);
				logger.debug("Leave getStamp(),hStamp={}", hStamp);
				return tmp;
			} catch (Exception ex) {
				logger.debug("getStamp() catch exception", ex);
			}
		}

		logger.debug("Leave getStamp(),return null");
		return null;
	}
	
	private static native long getStamp(long hSeal);
	
	/**
	 * 设置签章中的印章数据。
	 * 
	 * @param stamp 印章数据。
	 */
	public void setStamp(SEStamp stamp) {
		// stamp.hStamp is read directly, so a null stamp throws NullPointerException before the
		// native call. Only the stamp's handle is passed to the native seal.
		logger.debug("Enter setStamp(SEStamp stamp),hSeal={},hStamp={}", hSeal,
					 stamp.hStamp);
		setStamp(hSeal, stamp.hStamp);
		logger.debug("Leave setStamp(SEStamp stamp)");
	}
	
	private static native void setStamp(long hSeal, long hStamp);

	// Implement Freeable
	@Override
	protected void finalize() throws Throwable {
		try {
			// Holding the lock on this object keeps the finalizer's release from running at the
			// same time as another synchronized block on the same object.
			synchronized(this) {
				free();
			}
		} finally {
			super.finalize();
		}
	}

	@Override
	public void free() {
		logger.debug("Enter free()");

		// The zero check together with the reset below makes repeated calls to free harmless,
		// because the native seal is released only once.
		if (hSeal != 0) {
			logger.debug("hSeal={}", hSeal);
			freeSeal(hSeal);
			hSeal = 0;
		}

		logger.debug("Leave free()");
	}

	private static native void freeSeal(long hSeal);

}
