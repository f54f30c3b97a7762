package net.belrerix.pki;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/**
 * 时间戳类
 * 
 */
public final class TimeStamp implements Freeable
{

	/**
	 * 成功的响应
	 */
	public final static int RESP_STATUS_GRANTED = 0;

	/**
	 * 成功但是申请发生变更
	 */
	public final static int RESP_STATUS_GRANTEDWITHMODS = 1;

	/**
	 * 失败的响应
	 */
	public final static int RESP_STATUS_REJECTION = 2;

	/**
	 * 等待
	 */
	public final static int RESP_STATUS_WAITING = 3;

	/**
	 * 准备注销的警告
	 */
	public final static int RESP_STATUS_REVOCATIONWARNING = 4;

	/**
	 * 证书已注销
	 */
	public final static int RESP_STATUS_REVOCATIONNOTIFICATION = 5;

	/**
	 * 错误的响应,host收到的响应不是时间戳的响应
	 */
	public final static int RESP_STATUS_BADRESP = -1;

	/**
	 * 错误的时间戳证书
	 */
	public final static int RESP_STATUS_BADTSACERT = -2;

	/**
	 * 变长的随机数
	 */
	public final static int NONCE_FLAG_RANDOM = 2;

	/**
	 * 固定长度的随机数
	 */
	public final static int NONCE_FLAG_FIX = 3;

	/**
	 * 不写随机数
	 */
	public final static int NONCE_FLAG_NONE = 1;

	/**
	 * 指向JNI层的对象的指针
	 */
	private long hTimeStamp = 0;

	/**
	 * 时间戳服务器的证书
	 */
	private Certificate cert;

	/**
	 * TSA的名字
	 */
	private String tsaName;

	/**
	 * 时戳服务器的url
	 */
	private URL tsaURL;

	/**
	 * 时戳信息的哈希算法号
	 */
	private int hashAlgo = -1;

	/**
	 * 时戳的策略
	 */
	private String policy;

	/**
	 * 时戳信息
	 */
	private byte[] hash;

	/**
	 * 时戳
	 */
	private byte[] token;

	/**
	 * 时间
	 */
	private Date time;

	/**
	 * 序列号
	 */
	private String serialNumber;

	/**
	 * 响应码
	 */
	private int respStatus = -1;

	private final Logger logger = LoggerFactory.getLogger(TimeStamp.class);
	/**
	 * Loads the native library once per class load, before any native method below can be called.
	 */
	static
	{
		Util.loadNativeLibrary();
	}

	/**
	 * 公共构造方法
	 * 
	 * @throws JniException
	 *             JNI错误
	 */
	public TimeStamp() throws JniException
	{
		logger.debug("Enter TimeStamp()");

		// The native layer reports allocation failure as a zero handle. Throwing here means no
		// object is left holding handle 0.
		hTimeStamp = newTimeStamp();

		if (hTimeStamp == 0)
		{
			logger.debug("Leave TimeStamp(),newTimeStamp=0");
			throw new JniException("New TimeStamp Fail");
		}

		// From here this object owns hTimeStamp, and free() or finalize() releases it.
		logger.debug("Leave TimeStamp(),hTimeStamp={}", new Long(hTimeStamp));
	}

	/**
	 * 用JNI层时间戳的指针构造时间戳对象
	 * 
	 * @param ts
	 *            JNI层时间戳的指针
	 * @throws PkiException
	 *             其它错误
	 */
	TimeStamp(long ts) throws PkiException
	{
		// The handle is stored only after init() succeeds, so the object owns it once it is built.
		// If init() throws, the callers getTimeStamp and verifyTimeStamp free the handle themselves.
		init(ts);
		hTimeStamp = ts;
	}

	/**
	 * 用签名数据验证时间戳<BR>
	 * 等同于<BR>
	 * TimeStamp(signedData, token, 0, token.length );
	 * 
	 * @param signedData
	 *            SignedData对象
	 * @param token
	 *            时间戳
	 * @throws PkiException
	 *             其它错误,验证失败
	 */
	public TimeStamp(SignedData signedData, byte[] token) throws PkiException
	{
		// A null token throws NullPointerException here, before the native layer is reached.
		this(signedData, token, 0, token.length);

	}

	/**
	 * 用签名数据验证时间戳
	 * 
	 * @param signedData
	 *            SignedData对象
	 * @param token
	 *            时间戳
	 * @param offset
	 *            所用数据的起始位置
	 * @param length
	 *            所用数据的长度
	 * @throws PkiException
	 *             其它错误,验证失败
	 */
	public TimeStamp(SignedData signedData, byte[] token, int offset, int length) throws PkiException
	{
		logger.debug("Enter TimeStamp(SignedData signedData,byte[] token,int offset,int length),offset={},length={}",
				new Integer(offset), new Integer(length));

		// Verifies the token against the SignedData on the native side. A zero handle means
		// verification failed.
		hTimeStamp = verifyTimeStamp(signedData.hSignedData, token, offset, length);
		if (hTimeStamp == 0)
		{
			logger.debug("Leave TimeStamp(SignedData signedData,byte[] token,int offset,int length),verifyTimeStamp return 0");
			throw new JniException("verify timestamp fail");
		}
		try
		{
			init(hTimeStamp);
		}
		catch (PkiException e)
		{

			// init() failed after the native object was created, so it is released here. The field
			// is zeroed so that a later free() or finalize() finds 0 and does not release it
			// again.
			freeTimeStamp(hTimeStamp);
			hTimeStamp = 0;
			throw e;
		}
		logger.debug("Leave TimeStamp(SignedData signedData,byte[] token,int offset,int length),hTimeStamp={}", new Long(
				hTimeStamp));
	}

	/**
	 * 用证书公钥验证时间戳
	 * 
	 * @param token
	 *            时间戳
	 * @param offset
	 *            所用数据的起始位置
	 * @param length
	 *            所用数据的长度
	 * @param cert
	 *            证书对象
	 * @throws PkiException
	 *             其它错误,验证失败
	 */
	public TimeStamp(byte[] token, int offset, int length, Certificate cert) throws PkiException
	{
		logger.debug(
				"Enter TimeStamp (byte[] token,int offset,int length,Certificate cert),offset={},length={}",
				new Integer(offset), new Integer(length));

		// A null certificate is passed to the native layer as handle 0.
		if (cert != null)
		{
			cert.log(logger);
			hTimeStamp = VerifyTimeStamp(token, offset, length, cert.hCert);
		}
		else
		{
			hTimeStamp = VerifyTimeStamp(token, offset, length, 0);
		}

		if (hTimeStamp == 0)
		{
			logger.debug("Leave TimeStamp (byte[] token,int offset,int length,Certificate cert),VerifyTimeStamp=0");
			throw new JniException("verify timestamp fail");
		}
		try
		{
			init(hTimeStamp);
		}
		catch (PkiException e)
		{
			// Same cleanup as the SignedData constructor: release the handle, then zero it so
			// free() skips it.
			freeTimeStamp(hTimeStamp);
			hTimeStamp = 0;
			throw e;
		}
		logger.debug("Leave TimeStamp (byte[] token,int offset,int length,Certificate cert),hTimeStamp={}", new Long(
				hTimeStamp));

	}

	/**
	 * 用证书公钥验证时间戳<BR>
	 * 等同于<BR>
	 * TimeStamp (token, 0, token.length, cert)
	 * 
	 * @param token
	 *            时间戳
	 * @param cert
	 *            证书对象
	 * @throws PkiException
	 *             其它错误,验证失败
	 */
	public TimeStamp(byte[] token, Certificate cert) throws PkiException
	{
		// A null token throws NullPointerException before delegation.
		this(token, 0, token.length, cert);
	}

	/**
	 * 用证书公钥验证时间戳
	 * 
	 * @param data
	 *            时间戳
	 * @param offset
	 *            所用数据的起始位置
	 * @param length
	 *            所用数据的长度
	 * @param hCert
	 *            指向JNI层证书对象的指针
	 * @return 指向JNI层时间戳的指针
	 */
	private static native long VerifyTimeStamp(byte[] data, int offset, int length, long hCert);

	/**
	 * 将扩展插入到申请中
	 * 
	 * @param hTimeStamp
	 *            指向JNI层时间戳对象的指针
	 * 
	 * @param oid
	 *            扩展项的OID
	 * @param crited
	 *            是否关键项
	 * @param value
	 *            扩展项值 (DER编码)
	 */
	private static native void addReqExt(long hTimeStamp, byte[] oid, boolean crited, byte[] value);

	/**
	 * 将时戳服务器的证书插入到时间戳的验证证书链中
	 * 
	 * @param hCert
	 *            指向JNI层证书对象的指针
	 */
	private static native void addTSACert(long hCert);

	/**
	 * 将时戳服务器的证书插入到时间戳的验证证书链中
	 * 
	 * @param cert
	 *            时戳服务器的证书
	 */
	public static void addTsaCert(Certificate cert)
	{

		// This is a static method and cannot use the instance logger field, so it gets its own.
		Logger logger = LoggerFactory.getLogger(TimeStamp.class);
		logger.debug("Enter addTsaCert(Certificate cert)");

		if (cert != null)
		{
			cert.log(logger);
		}

		// Handle 0 is passed when cert is null.
		addTSACert(cert == null ? 0 : cert.hCert);

		logger.debug("Leave addTsaCert(Certificate cert)");
	}

	/**
	 * 释放JNI层的时戳对象
	 * 
	 * @param hTimeStamp
	 *            指向JNI层时间戳对象的指针
	 * 
	 */
	static native void freeTimeStamp(long hTimeStamp);

	/**
	 * 取精度中微秒位
	 * 
	 * @param hTimeStamp
	 *            指向JNI层时间戳对象的指针
	 * 
	 * @return 精度中微秒位
	 */
	private static native int getAccuracyMicros(long hTimeStamp);

	/**
	 * 取精度中毫秒位
	 * 
	 * @param hTimeStamp
	 *            指向JNI层时间戳对象的指针
	 * 
	 * @return 精度中毫秒位
	 */
	private static native int getAccuracyMillis(long hTimeStamp);

	/**
	 * 取精度中的秒位
	 * 
	 * @param hTimeStamp
	 *            指向JNI层时间戳对象的指针
	 * 
	 * @return 精度中的秒位
	 */
	private static native int getAccuracySeconds(long hTimeStamp);

	/**
	 * 获取时戳服务器证书
	 * 
	 * @param hTimeStamp
	 *            指向JNI层时间戳对象的指针
	 * @return 指向JNI层证书对象的指针
	 */
	private static native long getCert(long hTimeStamp);

	/**
	 * 取证书请求域,是否请求时戳返回的证书
	 * 
	 * @param hTimeStamp
	 *            指向JNI层时间戳对象的指针
	 * 
	 * @return 是否请求时戳返回的证书
	 */
	private static native boolean getCertReq(long hTimeStamp);

	/**
	 * 取哈希值中的哈希算法号
	 * 
	 * @param hTimeStamp
	 *            指向JNI层时间戳对象的指针
	 * 
	 * @return 哈希算法号
	 */
	private static native int getHashAlgo(long hTimeStamp);

	/**
	 * 获取时间戳请求或响应中的哈希值
	 * 
	 * @param hTimeStamp
	 *            指向JNI层时间戳对象的指针
	 * 
	 * @return 哈希值
	 */
	private static native byte[] getHashValue(long hTimeStamp);

	/**
	 * 获取时间戳请求随机数
	 * 
	 * @param hTimeStamp
	 *            指向JNI层时间戳对象的指针
	 * 
	 * @return 随机数
	 */
	private static native byte[] getNonce(long hTimeStamp);

	/**
	 * 获取时间戳请求或响应中的策略
	 * 
	 * @param hTimeStamp
	 *            指向JNI层时间戳对象的指针
	 * 
	 * @return 策略
	 */
	private static native byte[] getPolicy(long hTimeStamp);

	/**
	 * 生成时间戳请求并以DER编码返回
	 * 
	 * @param hTimeStamp
	 *            指向JNI层时间戳对象的指针
	 * 
	 * @return 时间戳请求(DER编码)
	 */
	private static native byte[] getReqEncode(long hTimeStamp);

	/**
	 * 获取响应的状态
	 * 
	 * @param hTimeStamp
	 *            指向JNI层时间戳对象的指针
	 * 
	 * @return 响应的状态
	 */
	private static native int getResp(long hTimeStamp);

	/**
	 * 获取时戳信息的序列号
	 * 
	 * @param hTimeStamp
	 *            指向JNI层时间戳对象的指针
	 * @return 序列号
	 */
	private static native byte[] getSN(long hTimeStamp);

	/**
	 * 生成CMS签名数据
	 * 
	 * @param hTimeStamp
	 *            指向JNI层时间戳对象的指针
	 * @return 指向JNI层签名数据对象的指针
	 */
	private static native long getSignedData(long hTimeStamp);

	/**
	 * 获取时戳信息 (DER编码)
	 * 
	 * @param hTimeStamp
	 *            指向JNI层时间戳对象的指针
	 * 
	 * @return 时戳信息 (DER编码)
	 */
	private static native byte[] getTSTInfo(long hTimeStamp);

	/**
	 * 获取时间戳时间
	 * 
	 * @param hTimeStamp
	 *            指向JNI层时间戳对象的指针
	 * 
	 * @return 时间戳时间 (generalizedTime)
	 */
	private static native byte[] getTime(long hTimeStamp);

	/**
	 * 用时间戳取得时间戳对象<BR>
	 * 等同于<BR>
	 * getTimeStamp (data, 0, data.length )
	 * 
	 * @param data
	 *            时间戳
	 * @return 时间戳对象
	 * @exception PkiException
	 *                其它错误
	 */
	public static TimeStamp getTimeStamp(byte[] data) throws PkiException
	{
		// A null data array throws NullPointerException before the native call.
		return getTimeStamp(data, 0, data.length);
	}

	/**
	 * 用时间戳取得时间戳对象
	 * 
	 * @param data
	 *            时间戳
	 * @param offset
	 *            时间戳数据在data中的偏移
	 * @param length
	 *            时间戳数据的长度
	 * 
	 * @return 时间戳对象
	 * 
	 * @exception PkiException
	 *                其它错误
	 * 
	 */
	public static TimeStamp getTimeStamp(byte[] data, int offset, int length) throws PkiException
	{
		Logger logger = LoggerFactory.getLogger(TimeStamp.class);
		logger.debug("Enter getTimeStamp(byte[] data,int offset,int length),offset={},length={}",
				new Integer(offset), new Integer(length));

		long hTimeStamp = getTimeStampHandle(data, offset, length);
		try
		{
			// On success the new object owns hTimeStamp. If construction throws, the catch below
			// frees it.
			TimeStamp ts = new TimeStamp(hTimeStamp);
			logger.debug("Leave getTimeStamp(byte[] data,int offset,int length),hTimeStamp={}", new Long(hTimeStamp));
			return ts;
		}
		catch (PkiException e)
		{
			freeTimeStamp(hTimeStamp);
			logger.debug("Leave getTimeStamp(byte[] data,int offset,int length),throw exception", e);
			throw e;
		}

	}

	/**
	 * 用时间戳取得时间戳对象
	 * 
	 * @param data
	 *            时间戳
	 * @param offset
	 *            时间戳数据在data中的偏移
	 * @param length
	 *            时间戳数据的长度
	 * 
	 * @return 指向JNI层时间戳对象的指针
	 * 
	 */
	private static native long getTimeStampHandle(byte[] data, int offset, int length);

	/**
	 * 从时间戳响应(TimeStampResp)中取出时间戳token
	 * 
	 * @param data
	 *            时间戳响应
	 * 
	 * @return 时间戳token
	 */

	public static native byte[] getTimeStampTokenFromResponse(byte[] data);

	/**
	 * 获取时间戳
	 * 
	 * @param hTimeStamp
	 *            指向JNI层时间戳对象的指针
	 * @return 时间戳
	 */
	private static native byte[] getToken(long hTimeStamp);

	/**
	 * 初始化
	 * 
	 * @param hTimeStamp
	 *            指向JNI层时间戳对象的指针
	 * @exception PkiException
	 *                其它错误
	 */
	private void init(long hTimeStamp) throws PkiException
	{
		// A token that was parsed or verified counts as granted. getResponse() returns this cached
		// value without asking the native layer, because token is set.
		respStatus = TimeStamp.RESP_STATUS_GRANTED;

		hashAlgo = getHashAlgo(hTimeStamp);
		hash = getHashValue(hTimeStamp);

		// The native layer returns the time as GeneralizedTime bytes, and those are parsed into a
		// Date here.
		time = Util.parseGeneralizedTime(getTime(hTimeStamp));

		byte[] b = getSN(hTimeStamp);
		try
		{
			// The serial number and the policy below come back from the native layer as byte
			// arrays and are decoded as UTF-8.
			serialNumber = new String(b, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new PkiException("get serialNumber fail");
		}

		b = getPolicy(hTimeStamp);
		try
		{
			policy = new String(b, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new PkiException("get policy fail");
		}

		// After this line token is non-null, and getters such as getTime() and getSerialNumber()
		// treat that as "a timestamp is present".
		token = getToken(hTimeStamp);

		long h = getCert(hTimeStamp);

		// Handle 0 means the native object has no TSA certificate. The whole init fails, so cert
		// is never left null beside a valid token.
		if (h == 0)
		{
			throw new PkiException("get tsa cert fail");
		}

		try
		{
			cert = new Certificate(h);
		}
		catch (PkiException e)
		{
			// h is not freed here: the failed Certificate constructor has released it.
			throw e;
		}
	}


	/**
	 * 创建JNI层的时戳对象
	 * 
	 * @return 指向JNI层时间戳对象的指针
	 */
	private static native long newTimeStamp() ;


	/**
	 * 设置是否请求时戳返回的证书
	 * 
	 * @param hTimeStamp
	 *            指向JNI层时间戳对象的指针
	 * @param certReq
	 *            1: 请求证书, 0: 不请求证书
	 */
	private static native void setCertReq(long hTimeStamp, int certReq);

	/**
	 * 设置Hash算法号
	 * 
	 * @param hTimeStamp
	 *            指向JNI层时间戳对象的指针
	 * @param hashAlgo
	 *            Hash算法号
	 */
	private static native void setHashAlgo(long hTimeStamp, int hashAlgo);

	/**
	 * 设置时间戳请求或响应中的哈希值
	 * 
	 * @param hTimeStamp
	 *            指向JNI层时间戳对象的指针
	 * @param data
	 *            哈希值
	 */
	private static native void setHashValue(long hTimeStamp, byte[] data);

	/**
	 * 设置时间戳请求随机数
	 * 
	 * @param hTimeStamp
	 *            指向JNI层时间戳对象的指针
	 * @param flag
	 *            随机数标志
	 * @param nonce
	 *            随机数
	 */
	private static native void setNonce(long hTimeStamp, int flag, byte[] nonce);

	/**
	 * 设置时间戳请求或响应中的策略
	 * 
	 * @param hTimeStamp
	 *            指向JNI层时间戳对象的指针
	 * @param data
	 *            策略(ASCII)
	 */
	private static native void setPolicy(long hTimeStamp, byte[] data);

	/**
	 * 设置时戳服务器
	 * 
	 * @param hTimeStamp
	 *            指向JNI层时间戳对象的指针
	 * @param name
	 *            时戳服务器的名字或URL(UTF-8)
	 * 
	 */
	private static native void setTSA(long hTimeStamp, byte[] name);

	/**
	 * 设置时戳服务器的证书
	 * 
	 * @param hTimeStamp
	 *            指向JNI层时间戳对象的指针
	 * @param hCert
	 *            指向JNI层证书对象的指针
	 */
	private static native void setTSACert(long hTimeStamp, long hCert);

	/**
	 * 用签名数据验证时间戳
	 * 
	 * @param hSignedData
	 *            指向JNI层签名数据对象的指针
	 * @param token
	 *            时间戳
	 * @param offset
	 *            时间戳在token中的偏移
	 * @param length
	 *            时间戳的长度
	 * @return 指向JNI层时间戳的指针
	 */
	private static native long verifyTimeStamp(long hSignedData, byte[] token, int offset, int length);

	/**
	 * 用时间戳对数据进行验证,得到时间戳对象<BR>
	 * 等同于<BR>
	 * verifyTimeStamp (data, 0, data.length, token, 0, token.length)
	 * 
	 * @param data
	 *            数据
	 * @param token
	 *            时间戳
	 * 
	 * @return 时间戳对象
	 * @exception PkiException
	 *                验证失败
	 */
	public static TimeStamp verifyTimeStamp(byte[] data, byte[] token) throws PkiException
	{
		// Null data or a null token throws NullPointerException before the native call.
		return verifyTimeStamp(data, 0, data.length, token, 0, token.length);
	}

	/**
	 * 用时间戳对数据进行验证,得到时间戳对象
	 * 
	 * @param data
	 *            数据
	 * @param offset
	 *            数据在buf中的偏移
	 * @param length
	 *            数据的长度
	 * @param token
	 *            时间戳
	 * @param offset2
	 *            时间戳在buf中的偏移
	 * @param length2
	 *            时间戳的长度
	 * 
	 * @return 时间戳对象
	 * @exception PkiException
	 *                验证失败
	 */

	public static TimeStamp verifyTimeStamp(byte[] data, int offset, int length, byte[] token, int offset2,
			int length2) throws PkiException
	{
		Logger logger = LoggerFactory.getLogger(TimeStamp.class);
		logger.debug(
				"Enter verifyTimeStamp(byte[] data,int offset,int length,byte[] token,int tokenOffset,int tokenLen),offset={},length={},tokenOffset={},tokenLen={}",
				new Object[]
				{ new Integer(offset), new Integer(length), new Integer(offset2), new Integer(length2) });

		long hTimeStamp = verifyTimeStampHandle(data, offset, length, token, offset2, length2);

		try
		{
			// Ownership of hTimeStamp passes to the new object. If init() throws, the catch frees
			// the handle.
			TimeStamp ts = new TimeStamp(hTimeStamp);
			logger.debug(
					"Leave verifyTimeStamp(byte[] data,int offset,int length,byte[] token,int tokenOffset,int tokenLen),hTimeStamp={}",
					new Long(hTimeStamp));
			return ts;
		}
		catch (PkiException e)
		{
			freeTimeStamp(hTimeStamp);
			logger.debug(
					"Leave verifyTimeStamp(byte[] data,int offset,int length,byte[] token,int tokenOffset,int tokenLen),throw exception",
					e);
			throw e;
		}
	}

	/**
	 * 用时间戳对数据进行验证,得到时间戳对象
	 * 
	 * @param data
	 *            数据
	 * @param offset
	 *            数据在data中的偏移
	 * @param length
	 *            数据的长度
	 * @param token
	 *            时间戳
	 * @param offset2
	 *            时间戳在token中的偏移
	 * @param length2
	 *            时间戳的长度
	 * 
	 * @return 指向JNI层时间戳的指针
	 */
	private static native long verifyTimeStampHandle(byte[] data, int offset, int length, byte[] token,
			int offset2, int length2);

	/**
	 * 将扩展插入到申请中
	 * 
	 * @param oid
	 *            扩展项的OID
	 * @param crited
	 *            是否关键项
	 * @param value
	 *            扩展项值 (DER编码)
	 * 
	 * @exception PkiException
	 *                其它错误
	 */
	public void addReqExt(String oid, boolean crited, byte[] value) throws PkiException
	{
		logger.debug("Enter addReqExt(String oid,boolean critical,byte[] extValue),hTimeStamp={},oid={},critical={}",
				new Object[]
				{ new Long(hTimeStamp), oid, Boolean.valueOf(crited) });
		byte[] b = null;
		try
		{
			b = oid.getBytes("ASCII");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new PkiException("Bad oid,not ascii encode");
		}
		addReqExt(hTimeStamp, b, crited, value);
		logger.debug("Leave addReqExt(String oid,boolean critical,byte[] extValue)");
	}

	/**
	 * 对象回收时释放JNI层资源
	 * 
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			// Synchronizes on this so finalize() and free() take the same lock. The finally block
			// runs super.finalize() even if free() throws.
			synchronized (this)
			{
				free();
			}
		}
		finally
		{
			super.finalize();
		}
	}

	/**
	 * 释放该对象
	 */
	@Override
	public void free()
	{
		logger.debug("Enter free()");
		// free() can be called more than once. After the first call hTimeStamp is 0, and later
		// calls only log.
		if (hTimeStamp != 0)
		{
			logger.debug("hTimeStamp={}", new Long(hTimeStamp));
			freeTimeStamp(hTimeStamp);
			hTimeStamp = 0;
			tsaName = null;
			tsaURL = null;
			hashAlgo = -1;
			policy = null;
			hash = null;
			token = null;
			time = null;

			// This object owns cert, so it is released together with the native timestamp.
			if (cert != null)
			{
				cert.free();
			}

			cert = null;
		}
		logger.debug("Leave free()");

	}

	/**
	 * 取精度中微秒位
	 * 
	 * @return 精度中微秒位
	 */
	public int getAccuracyMicros()
	{
		logger.debug("Enter getAccuracyMicros(),hTimeStamp={}", new Long(hTimeStamp));
		// Each accuracy getter reads live from the native object, so the object must not have been
		// freed.
		int micros = getAccuracyMicros(hTimeStamp);
		logger.debug("Leave getAccuracyMicros(),return {}", new Integer(micros));
		return micros;
	}

	/**
	 * 取精度中毫秒位
	 * 
	 * @return 精度中毫秒位
	 */
	public int getAccuracyMillis()
	{
		logger.debug("Enter getAccuracyMillis(),hTimeStamp={}", new Long(hTimeStamp));
		int millis = getAccuracyMillis(hTimeStamp);
		logger.debug("Leave getAccuracyMillis(),return {}", new Integer(millis));
		return millis;
	}

	/**
	 * 取精度中的秒位
	 * 
	 * @return 精度中的秒位
	 */
	public int getAccuracySeconds()
	{

		logger.debug("Enter getAccuracySeconds(),hTimeStamp={}", new Long(hTimeStamp));
		int seconds = getAccuracySeconds(hTimeStamp);
		logger.debug("Leave getAccuracySeconds(),return {}", new Integer(seconds));
		return seconds;
	}

	/**
	 * 取证书请求域,是否请求时戳返回的证书
	 * 
	 * @return 是否请求时戳返回的证书
	 */
	public boolean getCertReq()
	{
		logger.debug("Enter getCertReq(),hTimeStamp={}", new Long(hTimeStamp));
		boolean certreq = getCertReq(hTimeStamp);
		logger.debug("Leave getCertReq()");
		return certreq;
	}

	/**
	 * 取哈希值中的哈希算法号
	 * 
	 * @return 哈希算法号
	 */
	public int getHashAlgorithm()
	{
		logger.debug("Enter getHashAlgorithm(),hTimeStamp={}", new Long(hTimeStamp));
		// Returns the cached value, not a native read. It is -1 until setHashAlgorithm, setTsaName
		// or init() sets it.
		logger.debug("Leave getHashAlgorithm(),return {}", new Integer(hashAlgo));
		return hashAlgo;
	}

	/**
	 * 取哈希值
	 * 
	 * @return 哈希值Raw数据
	 */
	public byte[] getMessageImprint()
	{
		logger.debug("Enter getMessageImprint(),hTimeStamp={}", new Long(hTimeStamp));
		logger.debug("Leave getMessageImprint()");
		// Returns the stored array itself. Changing it changes what later calls return.
		return hash;
	}

	/**
	 * 获取时间戳请求随机数
	 * 
	 * @return 随机数
	 */
	public byte[] getNonce()
	{
		logger.debug("Enter getNonce(),hTimeStamp={}", new Long(hTimeStamp));
		byte[] nonce = getNonce(hTimeStamp);
		logger.debug("Leave getNonce()");
		return nonce;
	}

	/**
	 * 获取策略
	 * 
	 * @return 策略
	 */
	public String getPolicy()
	{
		logger.debug("Enter getPolicy(),hTimeStamp={}", new Long(hTimeStamp));
		logger.debug("Leave getPolicy(),return {}", policy);
		return policy;
	}

	/**
	 * 生成时间戳请求并以ASN.1 DER编码返回
	 * 
	 * @return 时间戳请求(DER编码)
	 */
	public byte[] getReqEncode()
	{
		logger.debug("Enter getReqEncode(),hTimeStamp={}", new Long(hTimeStamp));
		byte[] b = getReqEncode(hTimeStamp);
		logger.debug("Leave getReqEncode()");
		return b;
	}

	/**
	 * 获取响应的状态，时间戳申请时使用<BR>
	 * 已有时间戳时直接返回已记录的状态
	 * 
	 * @return 申请响应的状态
	 * @exception PkiException
	 *                其它错误
	 */
	public int getResponse() throws PkiException
	{
		logger.debug("Enter getResponse(),hTimeStamp={}", new Long(hTimeStamp));

		// Once a token exists the recorded status is returned as is. For example, an object from
		// getTimeStamp() returns RESP_STATUS_GRANTED (0) without a native call.
		if (token != null)
		{
			logger.debug("Leave getResponse(),return {}", new Integer(respStatus));
			return respStatus;
		}

		// This asks the native layer for the response status.
		respStatus = getResp(hTimeStamp);

		// Only statuses 0 and 1 carry a token. For any other status, such as 2 for rejection or
		// the negative error values, the method returns the status and leaves time, serialNumber,
		// policy, token and cert unchanged.
		if ((respStatus == RESP_STATUS_GRANTED) || (respStatus == RESP_STATUS_GRANTEDWITHMODS))
		{
			time = Util.parseGeneralizedTime(getTime(hTimeStamp));
			logger.debug("TimeStamp={}", time);

			byte[] b = getSN(hTimeStamp);
			try
			{
				serialNumber = new String(b, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				logger.error("getResponse() throw exception", e);
				logger.debug("Leave getResponse()");
				throw new PkiException("时间戳序列号编码出错");
			}

			b = getPolicy(hTimeStamp);
			try
			{
				policy = new String(b, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				logger.error("getResponse() throw exception", e);
				logger.debug("Leave getResponse()");
				throw new PkiException("时间戳策略编码出错");
			}

			token = getToken(hTimeStamp);

			long h = getCert(hTimeStamp);
			if (h == 0)
			{
				logger.debug("Leave getResponse(),getCert=0");
				// token is reset so the object still reads as having no timestamp. A later call
				// queries the native layer again. time, serialNumber and policy have already been
				// overwritten by this point.
				token = null;
				throw new PkiException("获取时间戳证书出错");
			}
			try
			{
				cert = new Certificate(h);
			}
			catch (PkiException e)
			{
				logger.error("getResponse() throw exception", e);
				logger.debug("Leave getResponse()");
				// Same rule as above: a certificate failure must not leave a token without a cert.
				token = null;
				throw e;
			}

		}

		logger.debug("Leave getResponse(),return {}", new Integer(respStatus));
		return respStatus;
	}

	/**
	 * 获取TimeStamp的SN
	 * 
	 * @return SN
	 * @exception PkiException
	 *                其它错误
	 */
	public String getSerialNumber() throws PkiException
	{
		logger.debug("Enter getSerialNumber(),hTimeStamp={}", new Long(hTimeStamp));
		// serialNumber is only meaningful once a token has been obtained. Without one, this throws
		// instead of returning a stale or null value.
		if (token == null)
		{
			logger.error("no timestamp token");
			logger.debug("Leave getSerialNumber()");
			throw new PkiException("没有时间戳");
		}

		logger.debug("Leave getSerialNumber(),return {}", serialNumber);
		return serialNumber;
	}

	/**
	 * 获取签名数据
	 * 
	 * @return 创建的签名数据 SignedData
	 */
	public SignedData getSignedData()
	{
		logger.debug("Enter getSignedData(),hTimeStamp={}", new Long(hTimeStamp));
		// Returns null both when the native layer gives handle 0 and when wrapping the handle
		// throws. The exception is logged, not propagated.
		long signData = getSignedData(hTimeStamp);
		if (signData != 0)
		{
			try
			{
				SignedData data = new SignedData(signData);
				logger.debug("Leave getSignedData(),return {}", new Long(signData));
				return data;
			}
			catch (Exception e)
			{
				logger.error("catch getSignedData() exception", e);
			}
		}
		logger.debug("Leave getSignedData(),return null");
		return null;
	}

	/**
	 * 获取时戳信息 (DER编码)
	 * 
	 * @return 时戳信息 (DER编码)
	 */
	public byte[] getTSTInfo()
	{
		logger.debug("Enter getTSTInfo(),hTimeStamp={}", new Long(hTimeStamp));
		byte[] b = getTSTInfo(hTimeStamp);
		logger.debug("Leave getTSTInfo()");
		return b;
	}

	/**
	 * 取得时间戳时间
	 * 
	 * @return 根据时间戳应答串得到的Date对象
	 */
	public Date getTime() throws PkiException
	{
		logger.debug("Enter getTime(),hTimeStamp={}", new Long(hTimeStamp));
		// The time is only filled in alongside the token, so its absence is reported as an error.
		if (token == null)
		{
			logger.error("no timestamp token");
			logger.debug("Leave getTime()");
			throw new PkiException("没有时间戳");
		}

		logger.debug("Leave getTime(),return {}", time);
		return time;
	}

	/**
	 * 取得时间戳信息(DER编码)
	 * 
	 * @return 时间戳的Raw数据
	 */
	public byte[] getToken()
	{
		logger.debug("Enter getToken(),hTimeStamp={}", new Long(hTimeStamp));
		logger.debug("Leave getToken()");
		return token;
	}

	/**
	 * 获取时戳服务器证书
	 * 
	 * @return 时戳服务器证书
	 */
	public Certificate getTsaCertificate() throws PkiException
	{
		logger.debug("Enter getTsaCertificate(),hTimeStamp={}", new Long(hTimeStamp));
		// When token is non-null, cert is also set: init() and getResponse() never keep a token
		// without a certificate.
		if (token == null)
		{
			logger.error("no timestamp token");
			logger.debug("Leave getTsaCertificate()");
			throw new PkiException("没有时间戳");
		}

		try
		{
			// Hands out a clone rather than the cert this object owns, because free() releases the
			// owned one.
			Certificate c = (Certificate) cert.clone();
			logger.debug("Leave getTsaCertificate()");
			if (c != null)
			{
				c.log(logger);
			}
			return c;
		}
		catch (CloneNotSupportedException e)
		{
			logger.warn("Leave getTsaCertificate(),catch exception,return null", e);
			return null;
		}
	}

	/**
	 * 获取TSA的名字
	 * 
	 * @return TSA的名字
	 */
	public String getTsaName()
	{
		logger.debug("Enter getTsaName(),hTimeStamp={}", new Long(hTimeStamp));
		logger.debug("Leave getTsaName(),return {}", tsaName);
		return tsaName;
	}

	/**
	 * 获取时戳服务器URL
	 * 
	 * @return 时戳服务器URL
	 */
	public URL getTsaURL()
	{
		logger.debug("Enter getTsaURL(),hTimeStamp={}", new Long(hTimeStamp));
		logger.debug("Leave getTsaURL(),return {}", tsaURL);
		return tsaURL;
	}

	/**
	 * 设置是否请求时戳返回的证书
	 * 
	 * @param b
	 *            true: 响应中包含证书<BR>
	 *            false: 响应中不包含证书
	 */
	public void setCertReq(boolean b)
	{
		logger.debug("Enter setCertReq(boolean value),hTimeStamp={},value={}", new Long(hTimeStamp), new Boolean(b));
		// The native layer takes the flag as an int: 1 for true, 0 for false.
		setCertReq(hTimeStamp, b ? 1 : 0);
		logger.debug("Leave setCertReq(boolean value)");
	}

	/**
	 * 设置Hash算法号
	 * 
	 * @param algo
	 *            Hash算法号
	 */
	public void setHashAlgorithm(int algo)
	{
		logger.debug("Enter setHashAlgorithm(int algo),hTimeStamp={},algo={}", new Long(hTimeStamp), new Integer(algo));
		setHashAlgo(hTimeStamp, algo);
		// The cached value is updated only after the native call returns, so getHashAlgorithm()
		// reflects what was sent.
		hashAlgo = algo;
		logger.debug("Leave setHashAlgorithm(int algo)");
	}

	/**
	 * 设置哈希值
	 * 
	 * @param hash
	 *            哈希值Raw数据
	 */
	public void setMessageImprint(byte[] hash)
	{
		// A null hash throws NullPointerException here.
		setMessageImprint(hash, 0, hash.length);
	}

	/**
	 * 设置哈希值
	 * 
	 * @param hash
	 *            哈希值Raw数据
	 * @param offset
	 *            哈希值数据在hash中的偏移
	 * @param len
	 *            哈希值数据的长度
	 */
	public void setMessageImprint(byte[] hash, int offset, int len)
	{
		logger.debug(
				"Enter setMessageImprint(byte[] data,int offset,int length),hTimeStamp={},offset={},length={}",
				new Object[]
				{ new Long(hTimeStamp), new Integer(offset), new Integer(len) });

		// Copies hash[offset .. offset+len-1] into a new array, so later changes to the caller's
		// array do not affect the request. For example, offset 2 and len 3 copy hash[2], hash[3]
		// and hash[4]. A range past the end throws ArrayIndexOutOfBoundsException, and a negative
		// len throws NegativeArraySizeException.
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++)
		{
			b[i] = hash[offset++];
		}
		setHashValue(hTimeStamp, b);
		this.hash = b;

		logger.debug("Leave setMessageImprint(byte[] data,int offset,int length)");
	}

	/**
	 * 设置时间戳请求随机数
	 * 
	 * @param flag
	 *            变长的随机数 NONCE_FLAG_RANDOM<BR>
	 *            固定长度的随机数 NONCE_FLAG_FIX<BR>
	 *            不写随机数, NONCE_FLAG_NONE
	 * @param nonce
	 *            随机数
	 */
	public void setNonce(int flag, byte[] nonce)
	{
		logger.debug("Enter setNonce(int flag,byte[] nonce),hTimeStamp={},flag={}", new Long(hTimeStamp), new Integer(
				flag));
		// flag is one of NONCE_FLAG_NONE (1), NONCE_FLAG_RANDOM (2) or NONCE_FLAG_FIX (3). The
		// value is passed to the native layer without checking.
		setNonce(hTimeStamp, flag, nonce);
		logger.debug("Leave setNonce(int flag,byte[] nonce)");
	}

	/**
	 * 设置策略
	 * 
	 * @param policy
	 *            策略(ASCII)
	 * @exception PkiException
	 *                其它错误
	 */
	public void setPolicy(String policy) throws PkiException
	{
		logger.debug("Enter setPolicy(String policy),hTimeStamp={},policy={}", new Long(hTimeStamp), policy);
		byte[] b = null;
		try
		{
			// The policy goes to the native layer as ASCII bytes. Non-ASCII characters become '?'.
			b = policy.getBytes("ASCII");
		}
		catch (UnsupportedEncodingException e)
		{
			logger.error("setPolicy(String policy) throw exception", e);
			logger.debug("Leave setPolicy(String policy)");
			throw new PkiException("ASCII编码出错");
		}

		setPolicy(hTimeStamp, b);
		// The Java field is updated only after the native call, so a failure in the encoding step
		// leaves the previous policy in place.
		this.policy = policy;
		logger.debug("Leave setPolicy(String policy)");
	}

	/**
	 * 设置时戳服务器证书
	 * 
	 * @param cert
	 *            时戳服务器证书
	 */
	public void setTsaCert(Certificate cert)
	{

		logger.debug("Enter setCertReq(Certificate cert),hTimeStamp={}", new Long(hTimeStamp));

		if (cert != null)
		{
			cert.log(logger);
		}

		setTSACert(hTimeStamp, cert == null ? 0 : cert.hCert);
		logger.debug("Leave setCertReq(Certificate cert)");

	}

	/**
	 * 指定TSA的名字
	 * 
	 * @param name
	 *            TSA的名字
	 * @throws PkiException
	 *             UTF-8编码出错
	 */
	public void setTsaName(String name) throws PkiException
	{
		logger.debug("Enter setTsaName(String name),hTimeStamp={},name={}", new Long(hTimeStamp), name);
		byte[] b = null;
		try
		{
			b = name.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			logger.error("setTsaName(String name) throw exception", e);
			logger.debug("Leave setTsaName(String name)");
			throw new PkiException("UTF-8编码出错");
		}
		// The name and the URL share the same native setter, so whichever of setTsaName and
		// setTsaURL runs last decides the TSA. The other Java field keeps its earlier value.
		setTSA(hTimeStamp, b);
		tsaName = name;
		// hashAlgo is re-read after setTSA so that the cached value matches what the native object
		// now holds.
		hashAlgo = getHashAlgo(hTimeStamp);
		logger.debug("Leave setTsaName(String name),hashAlgo={}", new Integer(hashAlgo));

	}

	/**
	 * TSA地址例如: http://localhost/tsa
	 * 
	 * @param url
	 *            时戳服务器URL
	 * @throws PkiException
	 *             URL格式错误
	 */
	public void setTsaURL(String url) throws PkiException
	{
		try
		{
			// Parsing into URL first rejects a malformed string before anything reaches the native
			// layer. MalformedURLException is rethrown as PkiException.
			setTsaURL(new URL(url));
		}
		catch (MalformedURLException e)
		{
			logger.error("setTsaURL(String url) throw exception", e);
			throw new PkiException("错误的URL");
		}

	}

	/**
	 * 设置时戳服务器URL
	 * 
	 * @param url
	 *            时戳服务器URL
	 * @exception PkiException
	 *                其它错误
	 */
	public void setTsaURL(URL url) throws PkiException
	{
		logger.debug("Enter setTsaURL(URL url),hTimeStamp={},url={}", new Long(hTimeStamp), url);

		byte[] b = null;
		try
		{
			b = url.toString().getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			logger.error("setTsaURL(URL url) throw exception", e);
			logger.debug("Leave setTsaURL(URL url),url={}");
			throw new PkiException("UTF-8编码出错");
		}
		setTSA(hTimeStamp, b);
		tsaURL = url;
		logger.debug("Leave setTsaURL(URL url),url={}");
	}
}
