/*
 * Wraps one native SignedData object, reached only through the handle hSignedData, to build, sign,
 * parse and verify signed containers with their certificates, revocation data, attributes and time
 * stamps. Public methods mostly log, convert Java arguments (strings to UTF-8 bytes, Certificate
 * objects to their hCert handles, null certificates to 0) and forward to a static native method
 * that takes the handle first. Most settings and results pass through two generic channels,
 * integer and string attributes chosen by the private ID constants and indexed by signer, with -1
 * for container-wide entries. Signing uses either a certificate with its keypair or a Device or
 * SignHash callback. Pooled keypairs and devices are held as duplicates so successful sign calls
 * can call updateTime on them. free(), also run by finalize(), releases the handle and these held
 * objects and zeroes each field, after which methods pass a 0 handle to native code.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;

/**
 * 协议标准SignedData容器<br>
 * 包含了生成、解析、签名、验证、时间戳等一系列功能。
 */
public final class SignedData implements Freeable
{
	
	/**
	 * Runs once when the class is initialized, so the native library is loaded before any
	 * constructor or static helper such as isSign calls into it.
	 */
	static
	{
		Util.loadNativeLibrary();
	}
	
	/** 生成SignedData时包含签名证书及其证书路径 */
	public static final int INCLUDE_CERT_OPTION_CERTPATH = 3;
	
	/** 生成SignedData时包含签名证书及其证书路径(含根证书) */
	public static final int INCLUDE_CERT_OPTION_CERTPATHWITHROOT = 4;
	
	/** 生成SignedData时不包含任何证书 */
	public static final int INCLUDE_CERT_OPTION_NONE = 1;
	
	/** 生成SignedData时只包含签名证书 */
	public static final int INCLUDE_CERT_OPTION_SELF = 2;
	
	/**
	 * Private selectors for the native get/setIntegerAttribute and get/setStringAttribute calls;
	 * each names one setting or result kept in the native object. Methods here pass -1 as the
	 * index for container-wide entries such as DETACHED, KEEP_TBS and SIGNER_COUNT, and a signer
	 * index for per-signer entries such as SIGN_ALGO. The numbers are neither contiguous nor
	 * ordered. The public getIntegerAttribute and getStringAttribute also accept raw IDs that have
	 * no constant here, as getCertVerifyObject does with 43 to 46.
	 */
	private static final int SIGNER_COUNT = 1;
	private static final int DETACHED = 2;
	private static final int SIGN_ALGO = 3;
	private static final int USE_SIGNINGTIME = 4;
	private static final int HAS_CONTENT_INFO = 5;
	private static final int USE_KEYID = 6;
	private static final int INCLUDE_CERT_OPTION = 7;
	private static final int KEEP_TBS = 8;
	private static final int USE_SIGNINGCERT = 9;
	private static final int SIGNINGCERTV2_HASH_ALGO = 10;
	private static final int SIGNINGTIME = 11;
	private static final int TSATIME = 12;
	private static final int CONTENT_OID = 13;
	private static final int VERIFY_VALIDITY = 14;
	private static final int HAS_TSATIME = 15;
	private static final int TIMESTAMP_SERIAL_NUMBER = 16;
	private static final int TIMESTAMP_POLICY = 17;
	private static final int TIMESTAMP_HASH_ALGO = 18;
	private static final int COUNTERSIGNATURE_COUNT = 19;
	private static final int SIGNEDATTRS_COUNT = 20;
	private static final int UNSIGNEDATTRS_COUNT = 21;
	/**
	 * setSM2Q7 writes this container-wide flag together with USE_SM2SIGN_OID, which it writes per
	 * signer.
	 */
	private static final int USE_SM2_Q7 = 23;
	private static final int USE_SM2SIGN_OID = 24;
	private static final int USE_PKCS7 = 25;
	private static final int SMIMECAPABILITIES = 29;
	private static final int CONTENT_HINTS = 31;
	private static final int CONTENT_IDENTIFIER = 32;
	private static final int CONTENT_REFERENCE = 33;
	private static final int COMMITMENT_TYPE_INDICATION = 34;
	private static final int SIGNER_LOCATION = 35;
	private static final int MIME_TYPE = 36;
	private static final int SIGNATURE_POLICYID = 37;
	private static final int HAS_CONTENT_TIMESTAMP = 38;
	private static final int HAS_COMPLETE_CERTIFICATE_REFS = 39;
	/**
	 * setVerifyLevel stores one of the public VERIFY_LEVEL_* values, 0 to 4, under this ID.
	 */
	private static final int VERIFY_LEVEL = 41;
	private static final int CERTCRL_TIMESTAMP_COUNT = 62;
	private static final int ESC_TIMESTAMP_COUNT = 61;
	private static final int ARCHIVE_TIMESTAMP_V2_COUNT = 63;
	private static final int ARCHIVE_TIMESTAMP_V3_COUNT = 66;
	/**
	 * Read as a string by getATSHashIndex, while ATS_HASH_INDEX_INDEX below is read as an integer
	 * with the same signer index.
	 */
	private static final int ATS_HASH_INDEX = 65;
	private static final int VERIFY_ATS_HASH_INDEX = 67;
	private static final int HAS_ADBE_REVOCATIONINFO_ARCHIVAL = 68;
	private static final int ADBE_REVOCATIONINFO_ARCHIVAL_IS_EMPTY = 69;
	private static final int OCSP_VACERT_INFO = 70;
	private static final int RSAPSS_PARAM = 71;
	private static final int COUNTERSIGNATURE_RSAPSS_PARAM = 72;
	private static final int USE_RSAENCRYPTION_OID = 73;
	private static final int ATS_HASH_INDEX_INDEX = 74;
	private static final int IS_ATS_HASH_INDEX_V3 = 75;
	private static final int HASH_ALGO = 76;
	private static final int USE_SYSTEM_CERTSTORE_VERIFY = 54;
	private static final int HAS_COMPLETE_REVOCATION_REFS = 51;
	/**
	 * HAS_* entries report whether an attribute exists and VERIFY_* entries hold its check result;
	 * the verifyCertificateValues, verifyCompleteCertificateRefs, verifyCompleteRevocationRefs and
	 * verifyRevocationValues methods read one of each pair.
	 */
	private static final int VERIFY_CERT_VALUES = 49;
	private static final int VERIFY_COMPLETE_CERTIFICATE_REFS = 47;
	private static final int USE_ALGORITHM_PROTECTION = 79;
	private static final int HAS_CERT_VALUES = 52;
	private static final int HAS_REVOCATION_VALUES = 53;
	private static final int VERIFY_COMPLETE_REVOCATION_REFS = 48;
	private static final int VERIFY_REVOCATION_VALUES = 50;
	private static final int USE_ONLINE_GET_CA_CERT = 80;
	private static final int USE_ONLINE_GET_REVOKE_INFO = 81;
	
	/** addCompleteRevocationRef标志：使用CRL */
	public static final int CRLOCSPREF_FLAG_USE_CRL = 1;
	
	/** addCompleteRevocationRef标志：使用OCSP */
	public static final int CRLOCSPREF_FLAG_USE_OCSP = 2;
	
	/** addCompleteRevocationRef标志：含有crlIdentifier */
	public static final int CRLOCSPREF_FLAG_HAS_CRLIDENTIFIER = 4;
	
	/** addCompleteRevocationRef标志：含有ocspresphash */
	public static final int CRLOCSPREF_FLAG_HAS_OCSPRESPHASH = 8;

	/** addCompleteRevocationRef标志：添加完成 */
	public static final int CRLOCSPREF_FLAG_FINISH = 256;
	
	/** addOCSP标志：OCSP添加到RevocationInfoChoice中 */
	public static final int ADDOCSP_IN_REVOCATIONINFOCHOICE = 1;
	
	/**
	 * The SMIME_ENCRYPKEY_PREF_TYPE_* values take 0, 1 and 2, while ADD_MSTYPE is the single bit
	 * 0x80 (128), clear of those low values.
	 */
	public static final int SMIME_ENCRYPKEY_PREF_TYPE_ISSUER_SN = 0;
	
	public static final int SMIME_ENCRYPKEY_PREF_TYPE_RECIPIENT_KEYID = 1;
	
	private static final int SMIME_ENCRYPKEY_PREF_TYPE_SUBJKEYID = 2;
	
	public static final int SMIME_ENCRYPKEY_PREF_TYPE_ADD_MSTYPE = 0x80;
	
	/** 验证级别：不验证 */
	public static final int VERIFY_LEVEL_NO_VERIFY = 0;
	
	/** 验证级别：仅验证签名值 */
	public static final int VERIFY_LEVEL_VERIFY_SIGNATURE_ONLY = 1;
	
	/** 验证级别：验证签名值和签名证书 */
	public static final int VERIFY_LEVEL_VERIFY_CERT = 2;
	
	/** 验证级别：验证签名值、签名证书及其吊销状态 */
	public static final int VERIFY_LEVEL_VERIFY_CERT_REVOKE = 3;
	
	/** 验证级别：验证签名值、签名证书路径及其吊销状态 */
	public static final int VERIFY_LEVEL_VERIFY_CERTPATH_REVOKE = 4;
	
	/**
	 * Native handle owned by this object; 0 means there is no native object, which is also the
	 * state after free(). Package-private, so other classes in the package can read it.
	 */
	long hSignedData = 0;
	/**
	 * Duplicate of the signing certificate's keypair, held only when that keypair reports
	 * isInPool. Each setSignCertificate call frees the old duplicate before storing a new one, the
	 * sign methods call updateTime on it after success, and free() releases it.
	 */
	private KeyPair keypair = null;
	/**
	 * Duplicate of a pooled Device passed to setDevice(Device), with the same life cycle as
	 * keypair: replaced by later calls, refreshed after successful signing, released in free().
	 */
	private Device device = null;
	/**
	 * Signing callback last registered with the native object. throwSignFailException asks it for
	 * an error message, the setDevice overloads free the previous one when replacing it, and
	 * free() releases and clears it only if it is Freeable.
	 */
	private SignHash signHashObj = null;
	private final Logger logger = LoggerFactory
			.getLogger(SignedData.class);
	
	/**
	 * Wraps an existing native handle without checking it for 0; from here on this object releases
	 * it through free() or finalize(). newSignedDataVerifyObject is the caller in this class.
	 */
	SignedData(long hSignedData)
	{
		this.hSignedData = hSignedData;
	}

	/**
	 * 生成一个SignedData
	 * @param sign 是否用于签名
	 * @throws PkiException 生成失败
	 */
	public SignedData(boolean sign) throws PkiException
	{
		logger.debug("Enter SignedData(boolean sign),sign={}", sign);
		this.hSignedData = newSignedData(sign);
		// A 0 handle means native creation failed; throwing here keeps every instance built by
		// this public constructor holding a nonzero handle.
		if (hSignedData == 0)
		{
			throw new PkiException("New SignedData Fail");
		}
		logger.debug("Leave SignedData(boolean sign),hSignedData={}", hSignedData);
	}

	/**
	 * Native layer: each method takes the handle first and works on the native object, while the
	 * public wrappers below add logging and argument conversion. None of them declares a checked
	 * exception, yet the existing comments note that native code may raise PkiException, which is
	 * why the sign wrappers catch it.
	 */
	private static native long newSignedData(boolean sign);

	private static native void applySignConfig(long hSignedData);

	private static native byte[] attachSignatureTimeStamp(long hSignedData);
	
	/**
	 * Overload taking a signer index, digest algorithm and UTF-8 TSA address; it returns nothing,
	 * unlike the one-argument form above that returns bytes.
	 */
	private static native void attachSignatureTimeStamp(long hSignedData,
			int index, int hashAlgo, byte[] tsa);

	private static native byte[] coSign(long hSignedData);

	private static native byte[] countersign(long hSignedData, int signerIndex,
			int signAlgo, long hSignCert, byte[] pwd);

	private static native byte[] encode(long hSignedData);

	static native void freeSignedData(long hSignedData);

	private static native int getIntegerAttribute(long hSignedData,
			int integerType, int index);

	private static native byte[] getStringAttribute(long hSignedData,
			int stringType, int index);

	private static native long getTimeStampHandle(long hSignedData, int index);

	private static native long getCountersignCert(long hSignedData, int signerIndex,
			int countersignIndex);

	private static native long[] getAllPublicKeyCert(long hSignedData);

	private static native long getEncCertificate(long hSignedData, int signerIndex);

	private static native long getSignCertificate(long hSignedData, int signerIndex);

	private static native long getTimeStampTsaCert(long hSignedData, int index);

	private static native void setIntegerAttribute(long hSignedData,
			int integerType, int index, int value);

	private static native long getCertVerifyObject(long hSignedData, int signerIndex);

	private static native byte[][] getRevocationInfoChoices(long hSignedData);

	private static native RevokeInfo3[] getAllRevokeInfo(long hSignedData);

	private static native void setSignCallback(long hSignedData,
			SignHash signHash);

	private static native void setDevice(long hSignedData, long hDevice);

	private static native void setGetSignCertCallback(long hSignedData,
			GetSignCertCallback getSignCertObj);

	private static native void setSignCertificate(long hSignedData, long hCert,
			byte[] pwd);

	private static native void verifyInit(long hSignedData);

	private static native byte[] verifyUpdate(long hSignedData, byte[] data,
			int offset, int length);

	private static native void verifyFinal(long hSignedData);

	private static native void verifyPostCheck(long hSignedData);

	private static native byte[] verify(long hSignedData, byte[] signedData,
			int offset, int len);

	private static native void detachedVerifyInit(long hSignedData, byte[] signedData,
			int offset, int length);

	private static native void detachedVerifyUpdate(long hSignedData, byte[] data,
			int offset, int length);

	private static native boolean detachedVerify(long hSignedData, byte[] data,
			int offset, int length, byte[] signedData);

	private static native void detachedVerifyFinal(long hSignedData);
	
	private static native boolean detachedVerifyHash(long hSignedData, int index, byte[] hashValue);

	private static native byte[] signInit(long hSignedData);

	private static native void detachedSetHashValue(long hSignedData, int index,
			byte[] hashvalue);

	private static native byte[] signUpdate(long hSignedData, byte[] data,
			int offset, int length);

	private static native byte[] signFinal(long hSignedData);

	private static native byte[] sign(long hSignedData, byte[] data, int offset,
			int length);

	private static native byte[] signWithTimeStamp(long hSignedData, byte[] data,
			int offset, int len, byte[] tsp);

	private static native byte[] signWithTimeStampFinal(long hSignedData, byte[] tsp);

	private static native byte[][] getCertificateSet(long hSignedData);

	private static native byte[][] getCRLs(long hSignedData);

	private static native void setCertificateValues(long handle, int signerIndex,
			long[] certificates, int count);

	private static native void setRevocationValues(long handle, int signerIndex,
			byte[][] crls, int crl_count, byte[][] ocsps, int ocsp_count);

	private static native void setAdbeRevocationInfoArchival(long handle,
			int signerIndex, byte[][] crls, int crl_count, byte[][] ocsps,
			int ocsp_count);

	private static native void setEncCertificate(long handle, int signerIndex,
			int preferType, long specifiedCertificate);

	private static native void setCompleteCertificateRefs(long handle, int signerIndex,
			int digestAlgorithm, int hasIssuerSerialList, long[] certificates,
			int count);

	private static native void setSigningCertificateAttribute(long handle,
			int signerIndex, int digestAlgorithm, int hasIssuerSerialList,
			long[] certificates, int count, byte[] policy);

	private static native void setContentTimeStamp(long handle, int signerIndex,
			int digestAlgorithm, byte[] tsa);

	private static native void attachATSHashIndex(long handle, int tsIndex,
			int digestAlgorithm);

	private static native void attachATSHashIndexV3(long handle, int tsIndex,
			int digestAlgorithm);

	private static native void addArchiveTimeStampV2(long handle, byte[] tbs,
			int signerIndex, int digestAlgorithm, byte[] tsa);

	private static native void addArchiveTimeStampV3(long handle, byte[] tbs,
			int signerIndex, int digestAlgorithm, byte[] tsa);

	private static native void addArchiveTimeStampV3ByHashValue(long handle,
			byte[] tbs, int signerIndex, int alg, byte[] tsa);

	private static native void addCRL(long handle, long ca);

	private static native void addCert(long handle, long ca);

	private static native void addOCSP(long hSignedData, int option, byte[] ocsp,
			int offset, int len, long hocspCert);

	private static native void addCRL(long handle, byte[] crl, int offset, int length);

	private static native void addCertCRLTimeStamp(long handle, int signerIndex,
			int alg, byte[] tsa);

	private static native void addRootCert(long handle, long rootCert);

	private static native void addSignedAttribute(long handle, int signerIndex,
			byte[] attrType, byte[] der_attrValueList);

	private static native void addUnsignedAttribute(long handle, int signerIndex,
			byte[] attrType, byte[] der_attrValueList);

	private static native void addEscTimeStamp(long hSignedData, int index,
			int digestAlg, byte[] tsa);

	private static native void addCompleteRevocationRef(long hSignedData,
			int signerIndex, int flag, int digestAlg, byte[] crldp, byte[] ocsprh);

	private static native void setStringAttribute(long hSignedData, int stringType,
			int index, byte[] value);

	private static native void deleteUnsignedAttribute(long hSignedData,
			int signerIndex, byte[] attrType);

	private static native String getSignedAttributeType(long hSignedData,
			int signerIndex, int attrIndex);

	private static native byte[] getSignedAttributeValue(long hSignedData,
			int signerIndex, int attrIndex);

	private static native String getUnsignedAttributeType(long hSignedData,
			int signerIndex, int attrIndex);

	private static native byte[] getUnsignedAttributeValue(long hSignedData,
			int signerIndex, int attrIndex);

	private static native byte[] getUnsignedAttributeEncode(long hSignedData,
			int signerIndex, int attrIndex);

	/**
	 * The verify*TimeStamp natives return a time stamp handle that the Java wrappers wrap in
	 * TimeStamp and free again if wrapping fails; callers pass 0 as hCert when no TSA certificate
	 * was given.
	 */
	private static native long verifyArchiveTimeStampV2(long hSignedData,
			byte[] signedData, byte[] tbs, int signerIndex,
			int timeStampSerialNumber, long hCert);

	private static native long verifyArchiveTimeStampV3(long hSignedData, byte[] tbs,
			int signerIndex, int timeStampSerialNumber, long hCert);

	private static native int getArchiveTimeStampV3HashAlgo(long hSignedData,
			int signerIndex, int timeStampSerialNumber);

	private static native long verifyArchiveTimeStampV3ByHashValue(long handle,
			byte[] hashvalue, int signerIndex, int timeStampSerialNumber, long hCert);

	private static native long verifyContentTimeStamp(long hSignedData,
			int signerIndex, long hCert);

	private static native long verifyCertCRLTimeStamp(long hSignedData,
			int signerIndex, int timeStampSerialNumber, long hCert);

	private static native long verifyEscTimeStamp(long hSignedData, int signerIndex,
			int timeStampSerialNumber, long hCert);

	private static native boolean verifyWithTimeStamp(long hSignedData,
			int signerIndex, long hCert);

	private static native boolean verifyCountersign(long handle, int signerIndex,
			int countersignIndex, long hCert);

	/**
	 * Static checks on raw bytes that need no handle, so they work without creating a SignedData.
	 */
	public static native boolean isSign(byte[] data, int offset, int length);

	public static native boolean isDetachedSign(byte[] data, int offset, int length);

	private static native long newSignedDataVerifyHandle();

	/**
	 * Static like isSign, so it needs no handle and returns its results as separate byte arrays.
	 */
	public static native byte[][] decodeAttributeForATSHashIndexV3(byte[] derData);
	
	/**
	 * Checks the whole array; a null array throws NullPointerException at data.length before
	 * native code runs.
	 */
	public static boolean isSign(byte[] data)
	{
		return isSign(data, 0, data.length);
	}
	
	/**
	 * Same whole-array form as isSign(byte[]), with the same NullPointerException on null.
	 */
	public static boolean isDetachedSign(byte[] data)
	{
		return isDetachedSign(data, 0, data.length);
	}
	
	/**
	 * Never returns normally. If the last native error code equals -69 and the registered SignHash
	 * also implements ErrorMessageProvider, a new PkiException carrying the callback's own message
	 * replaces e; in every other case e itself is rethrown. Callers therefore reach their
	 * post-sign updateTime steps only when the native call succeeded. It reads
	 * Util.getLastError(), so it is called directly in the catch block of the failing call.
	 */
	private void throwSignFailException(PkiException e) throws PkiException
	{
		if (Util.getLastError() == -69 && signHashObj instanceof ErrorMessageProvider)
		{
			String errMsg = ((ErrorMessageProvider) signHashObj).getErrorMessage();
			logger.error("errMsg:" + errMsg);
			throw new PkiException(errMsg);
		}
		throw e;
	}

	/**
	 * Always uses the non-V3 ats-hash-index native call; the boolean overload below can pick the
	 * V3 form.
	 */
	public void attachATSHashIndex(int index, int hashAlgo)
	{
		logger.debug("Enter attachATSHashIndex(int index,int hashAlgo),hSignedData={},index={},hashAlgo={}", hSignedData, index, hashAlgo);
		attachATSHashIndex(hSignedData, index, hashAlgo);
		logger.debug("Leave attachATSHashIndex(int index,int hashAlgo),hSignedData={},index={},hashAlgo={}");
	}

	/**
	 * 为指定签名者添加ats-hash-index属性
	 * @param isV3 是否使用ats-hash-index-v3
	 * @param index 签名者序号
	 * @param hashAlgo 摘要算法标识
	 */
	public void attachATSHashIndex(boolean isV3, int index,
			int hashAlgo)
	{
		logger.debug("Enter attachATSHashIndex(boolean isV3,int index,int hashAlgo),hSignedData={},isV3={},index={},hashAlgo={}", hSignedData, isV3, index, hashAlgo);
		// isV3 picks attachATSHashIndexV3; false behaves exactly like the two-argument overload
		// above.
		if (isV3)
			attachATSHashIndexV3(hSignedData, index, hashAlgo);
		else
			attachATSHashIndex(hSignedData, index, hashAlgo);
		logger.debug("Leave attachATSHashIndex(boolean isV3,int index,int hashAlgo),hSignedData={},index={},hashAlgo={}");
	}

	public void addRootCert(Certificate rootCert)
	{
		logger.debug("Enter addRootCert(Certificate rootCert),hSignedData={}", hSignedData);
		// A null rootCert sends handle 0 to the native call instead of failing in Java; only a
		// non-null certificate is logged.
		long hcert = rootCert == null ? 0 : rootCert.hCert;
		if (rootCert != null)
		{
			rootCert.log(logger);
		}
		addRootCert(hSignedData, hcert);
		logger.debug("Leave addRootCert(Certificate rootCert)");
	}
	
	/**
	 * 生成一个SignedData验证对象
	 * @return 失败时返回null
	 */
	public static SignedData newSignedDataVerifyObject()
	{
		// A local logger is used because this static factory has no instance field to log through.
		Logger logger = LoggerFactory
				.getLogger(SignedData.class);
		logger.debug("Enter newSignedDataVerifyObject()");
		long hSignedData = newSignedDataVerifyHandle();
		// A 0 handle makes the factory return null rather than throw, unlike the public
		// constructor.
		if (hSignedData == 0)
		{
			logger.debug("Leave newSignedDataVerifyObject() fail,newSignedDataVerifyHandle return NULL");
			return null;
		}
		try
		{
			SignedData signedData = new SignedData(hSignedData);
			logger.debug("Leave newSignedDataVerifyObject() success,handle={}",
					hSignedData);
			return signedData;
		}
		catch (Exception e)
		{
			// Nothing owns the handle if wrapping fails, so it is released here before returning
			// null.
			freeSignedData(hSignedData);
			logger.debug("Leave newSignedDataVerifyObject() fail,new SignedData throw exception", e);
			return null;
		}
	}

	/**
	 * 设置内容信息字段中的内容标识
	 * @param oid 内容标识
	 * @throws PkiException 
	 */
	public void setContentOid(String oid) throws PkiException
	{
		logger.debug("Enter setContentOid(String oid),hSignedData={},oid={}",
				hSignedData, oid);
		byte[] oidData;
		try
		{
			// catch (Exception) also catches the NullPointerException from a null oid, so a null
			// argument surfaces as the PkiException below rather than as an NPE.
			oidData = oid.getBytes("UTF-8");
		}
		catch (Exception e)
		{
			throw new PkiException("UTF-8编码出错");
		}
		// Index -1 addresses the container's content info rather than a signer; getContentOid
		// reads the same entry back.
		setStringAttribute(hSignedData, CONTENT_OID, -1, oidData);
		logger.debug("Leave setContentOid(String oid)");
	}

	/**
	 * 是否保存签名时的原文
	 * @param keepTbs true:保存 false:不保存
	 */
	public void keepTbs(boolean keepTbs)
	{
		logger.debug("Enter keepTbs(boolean value),hSignedData={},value={}",
				hSignedData, keepTbs);
		// Booleans are sent as 1 or 0 in a container-wide entry (-1); the same encoding is used by
		// every boolean setter in this class.
		setIntegerAttribute(hSignedData, KEEP_TBS, -1, keepTbs ? 1 : 0);
		logger.debug("Leave keepTbs(boolean value)");
	}

	/**
	 * 设置生成SignedData时包含证书列表的选项
	 * @param config 预设值
	 * @see #INCLUDE_CERT_OPTION_NONE
	 * @see #INCLUDE_CERT_OPTION_SELF
	 * @see #INCLUDE_CERT_OPTION_CERTPATH
	 * @see #INCLUDE_CERT_OPTION_CERTPATHWITHROOT
	 */
	public void setIncludeCertOption(int config)
	{
		logger.debug("Enter setIncludeCertOption(int value),hSignedData={},value={}",
				hSignedData, config);
		// The value goes through unchecked; the INCLUDE_CERT_OPTION_* constants define 1 (no
		// certificates) up to 4 (signing certificate, its path and the root).
		setIntegerAttribute(hSignedData, INCLUDE_CERT_OPTION, -1, config);
		logger.debug("Leave setIncludeCertOption(int value)");
	}

	public void setVerifyValidity(boolean isVerifyValidity)
	{
		logger.debug("Enter setVerifyValidity(boolean value),hSignedData={},value={}",
				hSignedData, isVerifyValidity);
		// Container-wide flag written as 1 or 0; there is no matching getter here, so it can only
		// be read back through getIntegerAttribute.
		setIntegerAttribute(hSignedData, VERIFY_VALIDITY, -1,
				isVerifyValidity ? 1 : 0);
		logger.debug("Leave setVerifyValidity(boolean value)");
	}

	public void setUseSystemCertStoreForVerify(boolean isUseSystemCertStore)
	{
		logger.debug("Enter setUseSystemCertStoreForVerify(boolean value),hSignedData={},level={}",
				hSignedData, isUseSystemCertStore);
		// Container-wide flag written as 1 or 0 under USE_SYSTEM_CERTSTORE_VERIFY.
		setIntegerAttribute(hSignedData, USE_SYSTEM_CERTSTORE_VERIFY, -1,
				isUseSystemCertStore ? 1 : 0);
		logger.debug("Leave setUseSystemCertStoreForVerify(boolean value)");
	}
	
	public void setOnlineGetCACert(boolean isOnlineGetCACert)
	{
		logger.debug("Enter setOnlineGetCACert(boolean value),hSignedData={},value={}", hSignedData, isOnlineGetCACert);
		// Container-wide flag written as 1 or 0; setOnlineGetRevokeInfo below does the same for
		// revocation information.
		setIntegerAttribute(hSignedData, USE_ONLINE_GET_CA_CERT, -1,isOnlineGetCACert ? 1 : 0);
		logger.debug("Leave setOnlineGetCACert(int index,boolean value)");
	}

	public void setOnlineGetRevokeInfo(boolean isOnlineGetRevokeInfo)
	{
		logger.debug("Enter setOnlineGetRevokeInfo(boolean value),hSignedData={},value={}", hSignedData, isOnlineGetRevokeInfo);
		setIntegerAttribute(hSignedData, USE_ONLINE_GET_REVOKE_INFO, -1,isOnlineGetRevokeInfo ? 1 : 0);
		logger.debug("Leave setOnlineGetRevokeInfo(int index,boolean value)");
	}
	
	/**
	 * 设置验证签名时验证的范围
	 * @param verifyLevel 验证级别
	 */
	public void setVerifyLevel(int verifyLevel)
	{
		logger.debug("Enter setVerifyLevel(int level),hSignedData={},level={}",
				hSignedData, verifyLevel);
		// Passed unchecked; per their doc comments the VERIFY_LEVEL_* values run from 0 (no
		// verification) to 4 (signature, certificate path and revocation status), each level
		// covering more than the one before.
		setIntegerAttribute(hSignedData, VERIFY_LEVEL, -1, verifyLevel);
		logger.debug("Leave setVerifyLevel(int level)");
	}

	public void setUsePKCS7(boolean usePKCS7)
	{
		logger.debug("Enter setUsePKCS7(boolean value),hSignedData={},value={}", hSignedData, usePKCS7);
		// Container-wide flag read back by isUsePKCS7.
		setIntegerAttribute(hSignedData, USE_PKCS7, -1, usePKCS7 ? 1 : 0);
		logger.debug("Leave setUsePKCS7(boolean value)");
	}

	/**
	 * 使用SM2 Q7格式，并为指定签名者使用SM2签名算法OID
	 * @param index 签名者序号
	 */
	public void setSM2Q7(int index)
	{
		logger.debug("Enter setSM2Q7(),hSignedData={}", hSignedData);
		// The Q7 flag is set for the whole container (-1) and the OID flag only for the signer at
		// index; both are always set to 1, and this method offers no way to clear them, though
		// setIntegerAttribute can.
		setIntegerAttribute(hSignedData, USE_SM2_Q7, -1, 1);
		setIntegerAttribute(hSignedData, USE_SM2SIGN_OID, index, 1);
		logger.debug("Leave setSM2Q7()");
	}

	public void setContentId(int index, String contentId) throws PkiException
	{
		logger.debug("Enter setContentId(int index,String value),hSignedData={},index={},value={}",
				hSignedData, index, contentId);
		// Goes through the public String overload, which UTF-8-encodes contentId; a null contentId
		// throws NullPointerException there, since that overload catches only
		// UnsupportedEncodingException.
		setStringAttribute(CONTENT_IDENTIFIER, index, contentId);
		logger.debug("Leave setContentId(int index,String value)");
	}

	public void setSignHashObject(SignHash signHash)
	{
		logger.debug("Enter setSignHashObject(ISignHash signHashObj),hSignedData={}",
				hSignedData);
		// The callback is registered natively before the field changes, so if registration throws,
		// signHashObj still holds the previous callback. The previous callback is not freed here;
		// the setDevice overloads free it after a successful swap.
		setSignCallback(hSignedData, signHash);
		this.signHashObj = signHash;
		logger.debug("Leave setSignHashObject(ISignHash signHashObj)");
	}

	/**
	 * 设置获取签名证书的回调对象
	 * @param getSignCertObj 获取签名证书的回调对象
	 */
	public void setGetSignCertObject(GetSignCertCallback getSignCertObj)
	{
		logger.debug("Enter setGetSignCertObject(ISignedDataGetSignCert getSignCertObj),hSignedData={}",
				hSignedData);
		// Only the native side keeps this callback; no field here refers to it, and free() does
		// not release it.
		setGetSignCertCallback(hSignedData, getSignCertObj);
		logger.debug("Leave setGetSignCertObject(ISignedDataGetSignCert getSignCertObj)");
	}

	/**
	 * 指定签名证书
	 * @param cert 签名证书
	 * @throws PkiException 设置失败
	 */
	public void setSignCertificate(Certificate cert) throws PkiException
	{
		logger.debug("Enter setSignCertificate(Certificate cert),hSignedData={}",
				hSignedData);
		// Delegates with a null pin, which already stores a pooled keypair duplicate; the block
		// below then frees that duplicate and stores another, so exactly one duplicate is held
		// either way.
		setSignCertificate(cert, null);
		if (cert.keypair != null && cert.keypair.isInPool())
		{
			if (this.keypair != null)
			{
				this.keypair.free();
			}
			this.keypair = cert.keypair.dup();
		}
		logger.debug("Leave setSignCertificate(Certificate cert)");
	}

	/**
	 * 指定签名证书
	 * @param signCert 签名证书
	 * @param pin 口令，可为null
	 * @throws PkiException 设置失败
	 */
	public void setSignCertificate(Certificate signCert, String pin)
			throws PkiException
	{
		logger.debug("Enter setSignCertificate(Certificate cert,String pwd),hSignedData={}", hSignedData);
		// Only the logging is guarded; signCert.hCert below is read unconditionally, so a null
		// signCert ends in NullPointerException.
		if (signCert != null)
		{
			signCert.log(logger);
		}
		byte[] pinData = null;
		try
		{
			// A null pin stays null and is passed to native code that way; any other pin is sent
			// as its UTF-8 bytes.
			pinData = pin == null ? null : pin.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new PkiException("UTF-8编码出错");
		}
		setSignCertificate(hSignedData, signCert.hCert,
				pinData);
		// Only keypairs reporting isInPool are duplicated and held; the old duplicate is freed
		// first, so at most one is held. A non-pooled keypair is not tracked, and the sign methods
		// then make no updateTime call for it.
		if (signCert.keypair != null && signCert.keypair.isInPool())
		{
			if (this.keypair != null)
			{
				this.keypair.free();
			}
			this.keypair = signCert.keypair.dup();
		}
		logger.debug("Leave setSignCertificate(Certificate cert,String pwd)");
	}

	@Override
	protected void finalize() throws Throwable
	{
		// free() zeroes each field it releases, so running it from the finalizer after an explicit
		// free() releases nothing twice; the lock is taken here, not inside free().
		try
		{
			synchronized (this)
			{
				free();
			}
		}
		finally
		{
			// Placed in finally so the superclass finalizer runs even when free() throws.
			super.finalize();
		}
	}

	/**
	 * 释放SignedData相关资源
	 */
	@Override
	public void free()
	{
		logger.debug("Enter free()");
		// The handle is reset to 0 after freeing so a repeated free() skips it; other methods
		// called afterwards pass 0 to native code.
		if (hSignedData != 0)
		{
			logger.debug("hSignedData={}", hSignedData);
			freeSignedData(hSignedData);
			hSignedData = 0;
		}
		if (keypair != null)
		{
			keypair.free();
			keypair = null;
		}
		if (device != null)
		{
			device.free();
			device = null;
		}
		// Only Freeable callbacks are released and cleared; any other callback object stays
		// referenced in the field.
		if (signHashObj instanceof Freeable)
		{
			((Freeable) signHashObj).free();
			signHashObj = null;
		}
		logger.debug("Leave free()");
	}

	public void setUseSubjectKeyId(int index, boolean useKeyId)
	{
		logger.debug("Enter setUseSubjectKeyId(int index,boolean value),hSignedData={},index={},value={}",
				hSignedData, index, useKeyId);
		// Per-signer flag written as 1 or 0; isUseSubjectKeyId reads it back.
		setIntegerAttribute(hSignedData, USE_KEYID, index, useKeyId ? 1 : 0);
		logger.debug("Leave setUseSubjectKeyId(int index,boolean value)");
	}

	public boolean isDetached()
	{
		logger.debug("Enter isDetached(),hSignedData={}", hSignedData);
		// Any nonzero stored value counts as detached, not only 1; setDetached writes to the same
		// entry.
		if (getIntegerAttribute(hSignedData, DETACHED, -1) != 0)
		{
			logger.debug("Leave isDetached(),return true");
			return true;
		}
		logger.debug("Leave isDetached(),return false");
		return false;
	}
	
	public void setUseAlgorithmProtection(int index, boolean useAlgorithmProtection)
	{
		logger.debug("Enter setUseAlgorithmProtection(int index,boolean value),hSignedData={},index={},value={}", hSignedData, index, useAlgorithmProtection);
		// Per-signer flag that hasAlgorithmProtection reads back.
		setIntegerAttribute(hSignedData, USE_ALGORITHM_PROTECTION, index, useAlgorithmProtection ? 1 : 0);
		logger.debug("Leave setUseAlgorithmProtection(int index,boolean value)");
	}

	public void setNoContentInfo()
	{
		logger.debug("Enter setNoContentInfo(),hSignedData={}", hSignedData);
		// Writes 0 to the container-wide content-info flag that isContentInfo reports; no typed
		// setter here writes it back to 1, only setIntegerAttribute can.
		setIntegerAttribute(hSignedData, HAS_CONTENT_INFO, -1, 0);
		logger.debug("Leave setNoContentInfo()");
	}

	/**
	 * 设置签名算法标识
	 * @param index 签名者序号
	 * @param algo 签名算法标识
	 */
	public void setSignAlgorithm(int index, int algo)
	{
		logger.debug("Enter setSignAlgorithm(int index,int algo),hSignedData={},index={},algo={}", hSignedData, index, algo);
		// Per-signer value passed unchecked; getSignAlgorithm reads the same entry.
		setIntegerAttribute(hSignedData, SIGN_ALGO, index, algo);
		logger.debug("Leave setSignAlgorithm(int index,int algo)");
	}

	public void setUseSigningTime(int index, boolean useSigningTime)
	{
		logger.debug("Enter setUseSigningTime(int index,boolean value),hSignedData={},index={},value={}", hSignedData, index, useSigningTime);
		// Per-signer flag read back by isUseSigningTime.
		setIntegerAttribute(hSignedData, USE_SIGNINGTIME, index, useSigningTime ? 1 : 0);
		logger.debug("Leave setUseSigningTime(int index,boolean value)");
	}

	public void setUseSigningCertificate(int index, boolean useSigningCert)
	{
		logger.debug("Enter setUseSigningCertificate(int index,boolean value),hSignedData={},index={},value={}", hSignedData, index, useSigningCert);
		// Per-signer flag read back by isUseSigningCertificate.
		setIntegerAttribute(hSignedData, USE_SIGNINGCERT, index,
				useSigningCert ? 1 : 0);
		logger.debug("Leave setUseSigningCertificate(int index,boolean value)");
	}

	public void setSigningCertificateV2HashAlgorithm(int index,
			int hashAlgOfSigningCertificateV2)
	{
		logger.debug("Enter setSigningCertificateV2HashAlgorithm(int index,int algo),hSignedData={},index={},algo={}", hSignedData, index, hashAlgOfSigningCertificateV2);
		// Stored in the per-signer entry that getSigningCertificateV2HashAlgorithm reads back.
		setIntegerAttribute(hSignedData, SIGNINGCERTV2_HASH_ALGO, index, hashAlgOfSigningCertificateV2);
		logger.debug("Leave setSigningCertificateV2HashAlgorithm(int index,int algo)");
	}

	public boolean isUseSigningCertificate(int index)
	{
		logger.debug("Enter isUseSigningCertificate(int index),hSignedData={},index={}", hSignedData, index);
		// Any nonzero value for that signer counts as true.
		if (getIntegerAttribute(hSignedData, USE_SIGNINGCERT, index) != 0)
		{
			logger.debug("Leave isUseSigningCertificate(int index),return true)");
			return true;
		}
		logger.debug("Leave isUseSigningCertificate(int index),return false)");
		return false;
	}

	public boolean isUseSigningTime(int index)
	{
		logger.debug("Enter isUseSigningTime(int index),hSignedData={},index={}", hSignedData, index);
		if (getIntegerAttribute(hSignedData, USE_SIGNINGTIME, index) != 0)
		{
			logger.debug("Leave isUseSigningTime(int index),return true");
			return true;
		}
		logger.debug("Leave isUseSigningTime(int index),return false");
		return false;
	}

	public boolean isUseSubjectKeyId(int index)
	{
		logger.debug("Enter isUseSubjectKeyId(int index),hSignedData={},index={}", hSignedData, index);
		if (getIntegerAttribute(hSignedData, USE_KEYID, index) != 0)
		{
			logger.debug("Leave isUseSubjectKeyId(int index) return true");
			return true;
		}
		logger.debug("Leave isUseSubjectKeyId(int index) return false");
		return false;
	}

	/**
	 * 为指定签名者设置签名证书属性，不带策略
	 * @param index 签名者序号
	 * @param signingCertificateV2HashAlgo 摘要算法标识
	 * @param hasCertHash 是否包含IssuerSerial
	 * @param signingCertificateV2List 证书列表
	 */
	public void setSigningCertificateAttribute(int index,
			int signingCertificateV2HashAlgo, boolean hasCertHash,
			Certificate[] signingCertificateV2List)
	{
		// Forwards a null policy array, so no policy information reaches the native call.
		setSigningCertificateAttribute(index, signingCertificateV2HashAlgo, hasCertHash, signingCertificateV2List, null);
	}

	/**
	 * 为指定签名者设置签名证书属性
	 * @param index 签名者序号
	 * @param signingCertificateV2HashAlgo 摘要算法标识
	 * @param hasCertHash 是否包含IssuerSerial
	 * @param signingCertificateV2List 证书列表
	 * @param der_policyInformations 策略信息
	 */
	public void setSigningCertificateAttribute(int index,
			int signingCertificateV2HashAlgo, boolean hasCertHash,
			Certificate[] signingCertificateV2List,
			byte[] der_policyInformations)
	{
		logger.debug("Enter setSigningCertificateAttribute(int index,int hashAlgo,boolean includeIssuerSerial,Certificate []certs,byte[]policies),hSignedData={},index={},hashAlgo={},includeIssuerSerial={}",
				hSignedData, index, signingCertificateV2HashAlgo, hasCertHash);
		// The list must not be null: unlike setCompleteCertificateRefs and setCertificateValues, a
		// null array throws NullPointerException at its length here. Each Certificate contributes
		// only its hCert handle, in array order; three certificates give a three-element handle
		// array sent with count 3.
		long[] hlist = new long[signingCertificateV2List.length];
		for (int i = 0; i < hlist.length; i++)
		{
			signingCertificateV2List[i].log(logger);
			hlist[i] = signingCertificateV2List[i].hCert;
		}
		// hasCertHash is sent as the native hasIssuerSerialList argument, 1 or 0;
		// der_policyInformations is passed as is and may be null.
		setSigningCertificateAttribute(hSignedData, index,
				signingCertificateV2HashAlgo, hasCertHash ? 1 : 0, hlist,
				hlist.length, der_policyInformations);
		logger.debug("Leave setSigningCertificateAttribute(int index,int hashAlgo,boolean includeIssuerSerial,Certificate []certs,byte[]policies)");
	}

	/**
	 * 为指定签名者设置CompleteCertificateRefs属性
	 * @param signerIndex 签名者序号
	 * @param digestAlgOfCompleteCertificateRef 摘要算法标识
	 * @param hasIssuerSerialList 是否包含IssuerSerial
	 * @param derCertificateValues 证书列表，可为null
	 */
	public void setCompleteCertificateRefs(int signerIndex,
			int digestAlgOfCompleteCertificateRef, boolean hasIssuerSerialList,
			Certificate[] derCertificateValues)
	{
		logger.debug("Enter setCompleteCertificateRefs(int index,int hashAlgo,boolean hasIssuerSN,Certificate[] certs),hSignedData={},index={},hashAlgo={},includeIssuerSerial={}",
				hSignedData, signerIndex, digestAlgOfCompleteCertificateRef,
				hasIssuerSerialList);
		long[] hlist;
		// A null list becomes an empty handle array with count 0 instead of an error.
		if (derCertificateValues != null)
		{
			hlist = new long[derCertificateValues.length];
			for (int i = 0; i < hlist.length; i++)
			{
				derCertificateValues[i].log(logger);
				hlist[i] = derCertificateValues[i].hCert;
			}
		}
		else
		{
			hlist = new long[0];
		}
		setCompleteCertificateRefs(hSignedData, signerIndex,
				digestAlgOfCompleteCertificateRef, hasIssuerSerialList ? 1 : 0,
				hlist, hlist.length);
		logger.debug("Leave setCompleteCertificateRefs(int index,int hashAlgo,boolean hasIssuerSN,Certificate[] certs)");
	}

	/**
	 * 校验CompleteCertificateRefs
	 * @param signerIndex 签名者序号
	 * @return true-验证CompleteCertificateRefs成功
	 * @throws PkiException 无CompleteCertificateRefs属性
	 */
	public boolean verifyCompleteCertificateRefs(int signerIndex)
			throws PkiException
	{
		logger.debug("Enter verifyCompleteCertificateRefs(int index),hSignedData={},index={}", hSignedData, signerIndex);
		// Presence is checked first, so a missing attribute raises an exception instead of reading
		// as a failed check.
		if (getIntegerAttribute(hSignedData, HAS_COMPLETE_CERTIFICATE_REFS,signerIndex) == 0)
		{
			throw new PkiException("no CompleteCertificateRefs");
		}
		// Only a stored value of exactly 1 counts as verified; 0 or any other value returns false.
		if (getIntegerAttribute(hSignedData, VERIFY_COMPLETE_CERTIFICATE_REFS, signerIndex) == 1)
		{
			logger.debug("Leave verifyCompleteCertificateRefs(int index),return true");
			return true;
		}
		logger.debug("Leave verifyCompleteCertificateRefs(int index),return false");
		return false;
	}

	/**
	 * 获取证书验证对象
	 * @param signerIndex 签名者序号
	 * @return 证书验证对象，没有时返回null
	 * @throws PkiException 获取失败
	 */
	public CertVerify getCertVerifyObject(int signerIndex) throws PkiException
	{
		// A 0 handle means there is no verify object and returns null without reading attributes
		// 43 to 46.
		long hCertVerify = getCertVerifyObject(hSignedData, signerIndex);
		if (hCertVerify == 0)
		{
			return null;
		}
		try
		{
			// 属性43~46为签名证书验证结果的相关信息
			if (getIntegerAttribute(43, signerIndex) != 1)
			{
				// Attribute 43 other than 1 gives a CertVerify with error code -1 and no time,
				// without reading 44 to 46.
				return new CertVerify(hCertVerify, -1, null);
			}
			int certVerifyResult = getIntegerAttribute(44, signerIndex);
			// Only results 0 and -2 go on to read the error code and time; for example 44 = 5
			// returns error code -1 with no time, while 44 = -2 reads 45 and parses 46.
			if (certVerifyResult != 0 && certVerifyResult != -2)
			{
				return new CertVerify(hCertVerify, -1, null);
			}
			int errorCode = getIntegerAttribute(45, signerIndex);
			// The time string is decoded as UTF-8 by getStringAttribute and re-encoded to bytes
			// for parseGeneralizedTime.
			Date certtime = Util.parseGeneralizedTime(getStringAttribute(46, signerIndex)
					.getBytes("UTF-8"));
			return new CertVerify(hCertVerify, errorCode, certtime);
		}
		catch (Exception e)
		{
			// A failure after the handle was obtained frees it, since no CertVerify took it over,
			// and wraps the cause in PkiException.
			CertVerify.freeCertVerify(hCertVerify);
			throw new PkiException(e);
		}
	}

	public boolean isContentInfo()
	{
		logger.debug("Enter isContentInfo(),hSignedData={}", hSignedData);
		// Nonzero means the container has content info; setNoContentInfo writes 0 to this entry.
		boolean ret = getIntegerAttribute(hSignedData, HAS_CONTENT_INFO, -1) != 0;
		logger.debug("Leave isContentInfo(),return {}", ret);
		return ret;
	}

	public void verifyInit()
	{
		logger.debug("Enter verifyInit(),hSignedData={}", hSignedData);
		// Starts attached streaming verification: verifyInit, then verifyUpdate for each chunk,
		// then verifyFinal. This class keeps no record of which step ran, so any ordering rule
		// lives in native code.
		verifyInit(hSignedData);
		logger.debug("Leave verifyInit()");
	}

	public byte[] verifyUpdate(byte[] signedData)
	{
		// Whole-array form; a null array throws NullPointerException at its length.
		return verifyUpdate(signedData, 0, signedData.length);
	}

	public byte[] verifyUpdate(byte[] bytes, int offset, int length)
	{
		logger.debug("Enter verifyUpdate(byte[] signature,int offset,int length),hSignedData={},offset={},length={}", hSignedData, offset, length);
		// Returns the native output for this chunk unchanged.
		byte[] ret = verifyUpdate(hSignedData, bytes, offset, length);
		logger.debug("Leave verifyUpdate(byte[] signature,int offset,int length)");
		return ret;
	}

	public byte[] verify(byte[] signature)
	{
		return verify(signature, 0, signature.length);
	}

	/**
	 * 验证SignedData，获得SignedData中的原文
	 * @param signature SignedData
	 * @return 原文
	 */
	public byte[] verify(byte[] signature, int offset, int length)
	{
		logger.debug("Enter verify(byte[] signature,int offset,int length),hSignedData={},offset={},length={}", hSignedData, offset, length);
		// One-shot attached verification; per the doc comment the returned bytes are the original
		// content.
		byte[] ret = verify(hSignedData, signature, offset, length);
		logger.debug("Leave verify(byte[] signature,int offset,int length)");
		return ret;
	}

	public void detachedVerifyInit(byte[] signature)
	{
		detachedVerifyInit(signature, 0, signature.length);
	}

	public void detachedVerifyInit(byte[] signedData, int offset, int length)
	{
		logger.debug("Enter detachedVerifyInit(byte[] signature,int offset,int length),hSignedData={},offset={},length={}", hSignedData, offset, length);
		// Starts the detached streaming check with the SignedData bytes; the original data then
		// goes to detachedVerifyUpdate and the sequence ends with detachedVerifyFinal.
		detachedVerifyInit(hSignedData, signedData, offset, length);
		logger.debug("Leave detachedVerifyInit(byte[] signature,int offset,int length)");
	}
	
	public boolean detachedVerifyHash(int index, byte[] hash)
	{
		// hash.length in the log means a null hash throws NullPointerException before the native
		// call; the result is the native boolean for the signer at index.
		logger.debug("Enter detachedVerifyHash(int index,byte[] hashValue),hSignedData={},index={},hashLen={}", hSignedData, index, hash.length);
		boolean ret = detachedVerifyHash(hSignedData, index, hash);
		logger.debug("Leave detachedVerifyHash(int index,byte[] hashValue),return {}", ret);
		return ret;
	}
	
	public void detachedSetHashValue(int index, byte[] hash)
	{
		logger.debug("Enter detachedSetHashValue(int index,byte[] hashValue),hSignedData={},index={}", hSignedData, index);
		// Sets a precomputed hash for the signer at index; nothing here checks its length against
		// the signer's digest algorithm.
		detachedSetHashValue(hSignedData, index, hash);
		logger.debug("Leave detachedSetHashValue(int index,byte[] hashValue)");
	}

	public void detachedVerifyUpdate(byte[] data)
	{
		detachedVerifyUpdate(data, 0, data.length);
	}

	public void detachedVerifyUpdate(byte[] data, int offset, int length)
	{
		logger.debug("Enter detachedVerifyUpdate(byte[] tbs,int offset,int length),hSignedData={},offset={},length={}", hSignedData, offset, length);
		detachedVerifyUpdate(hSignedData, data, offset, length);
		logger.debug("Leave detachedVerifyUpdate(byte[] tbs,int offset,int length)");
	}

	public void detachedVerifyFinal()
	{
		logger.debug("Enter detachedVerifyFinal(),hSignedData={}", hSignedData);
		detachedVerifyFinal(hSignedData);
		logger.debug("Leave detachedVerifyFinal()");
	}

	/**
	 * 验证detached SignedData
	 * @param plain 原文
	 * @param signature SignedData
	 * @return 是否验证成功
	 */
	public boolean detachedVerify(byte[] plain, byte[] signature)
	{
		// Checks the whole plain array against signature; a null plain array throws
		// NullPointerException at its length.
		return detachedVerify(plain, 0, plain.length, signature);
	}

	/**
	 * 验证detached SignedData
	 * @param plain 原文
	 * @param offset 原文的偏移
	 * @param length 原文的长度
	 * @param signature SignedData
	 * @return 是否验证成功
	 */
	public boolean detachedVerify(byte[] plain, int offset, int length,
			byte[] signature)
	{
		logger.debug("Enter detachedVerify(byte[] tbs,int offset,int length,byte[] signature),hSignedData={},offset={},length={}", hSignedData, offset, length);
		// A single native call that takes both the data range and the SignedData bytes and returns
		// the result as a boolean.
		boolean ret = detachedVerify(hSignedData, plain, offset, length,
				signature);
		logger.debug("Leave detachedVerify(byte[] tbs,int offset,int length,byte[] signature)");
		return ret;
	}

	public void verifyPostCheck()
	{
		logger.debug("Enter verifyPostCheck()");
		verifyPostCheck(hSignedData);
		logger.debug("Leave verifyPostCheck() success");
	}

	public void verifyFinal()
	{
		logger.debug("Enter verifyFinal(),hSignedData={}", hSignedData);
		verifyFinal(hSignedData);
		logger.debug("Leave verifyFinal()");
	}

	/**
	 * 校验CompleteRevocationRefs
	 * @param signerIndex 签名者序号
	 * @return 验证CompleteRevocationRefs是否成功
	 * @throws PkiException 无CompleteRevocationRefs属性
	 */
	public boolean verifyCompleteRevocationRefs(int signerIndex)
			throws PkiException
	{
		logger.debug("Enter verifyCompleteRevocationRef(int index),hSignedData={},index={}",
				hSignedData, signerIndex);
		// Same pattern as verifyCompleteCertificateRefs: a missing attribute throws PkiException
		// before any result is read.
		if (getIntegerAttribute(hSignedData, HAS_COMPLETE_REVOCATION_REFS,
				signerIndex) == 0)
		{
			throw new PkiException("no CompleteRevocationRef");
		}
		// Only a stored value of exactly 1 counts as a successful check.
		if (getIntegerAttribute(hSignedData, VERIFY_COMPLETE_REVOCATION_REFS,
				signerIndex) == 1)
		{
			logger.debug("Leave verifyCompleteRevocationRef(int index),return true");
			return true;
		}
		logger.debug("Leave verifyCompleteRevocationRef(int index),return false");
		return false;
	}
	
	public byte[] attachSignatureTimeStamp()
	{
		logger.debug("Enter attachSignatureTimeStamp(),hSignedData={}",
				hSignedData);
		// This form returns the native result bytes; the four-argument overload below returns
		// nothing.
		byte[] ret = attachSignatureTimeStamp(hSignedData);
		logger.debug("Leave attachSignatureTimeStamp() success");
		return ret;
	}

	/**
	 * 给签名值增加一个时间戳
	 * @param index 签名者序号
	 * @param digestAlgorithm 摘要算法
	 * @param tsaServerUrl 时间戳服务器地址
	 * @throws PkiException 增加失败
	 */
	public void attachSignatureTimeStamp(int index, int digestAlgorithm, String tsaServerUrl)
			throws PkiException
	{
		logger.debug("Enter attachSignatureTimeStamp(int index,int hashAlgo,String tsaUrl),hSignedData={},index={},hashAlgo={},tsaUrl={}",
				hSignedData, index, digestAlgorithm, tsaServerUrl);
		byte[] tsaUrlBytes;
		try
		{
			// catch (Exception) also turns a null URL into PkiException("bad tsaUrl encode").
			tsaUrlBytes = tsaServerUrl.getBytes("UTF-8");
		}
		catch (Exception e)
		{
			logger.debug("Leave attachSignatureTimeStamp(int index,int hashAlgo,String tsaUrl),fail,bad tsaUrl encode");
			throw new PkiException("bad tsaUrl encode");
		}
		attachSignatureTimeStamp(hSignedData, index, digestAlgorithm, tsaUrlBytes);
		logger.debug("Leave attachSignatureTimeStamp(int index,int hashAlgo,String tsaUrl)");
	}

	public void addArchiveTimeStampV2(int signerIndex, int tspDigestAlgo,
			String tspServerUrl) throws PkiException
	{
		// tbs is passed as null, and the native call receives it that way.
		addArchiveTimeStampV2(null,signerIndex, tspDigestAlgo, tspServerUrl);
	}
	public void addArchiveTimeStampV2(byte[] tbs, int signerIndex, int tspDigestAlgo,
			String tspServerUrl) throws PkiException
	{
		logger.debug("Enter addArchiveTimeStampV2(byte[] tbs,int index,int hashAlgo,String tsaUrl),hSignedData={},index={},hashAlgo={},tsaUrl={}",
				hSignedData, signerIndex, tspDigestAlgo, tspServerUrl);
		byte[] tsaUrlBytes;
		try
		{
			// As in attachSignatureTimeStamp, a null URL becomes PkiException through catch
			// (Exception).
			tsaUrlBytes = tspServerUrl.getBytes("UTF-8");
		}
		catch (Exception e)
		{
			logger.debug("Leave addArchiveTimeStampV2(byte[] tbs,int index,int hashAlgo,String tsaUrl),fail,bad tsaUrl encode");
			throw new PkiException("bad tsaUrl encode");
		}
		addArchiveTimeStampV2(hSignedData,tbs,signerIndex, tspDigestAlgo, tsaUrlBytes);
		logger.debug("Leave addArchiveTimeStampV2(byte[] tbs,int index,int hashAlgo,String tsaUrl)");
	}
	public void addArchiveTimeStampV3(int signerIndex, int tspDigestAlgo,
			String tspServerUrl) throws PkiException
	{
		// tbs is passed as null, as in the V2 overload.
		addArchiveTimeStampV3(null,signerIndex, tspDigestAlgo, tspServerUrl);
	}
	public void addArchiveTimeStampV3(byte[] tbs,int signerIndex, int tspDigestAlgo,
			String tspServerUrl) throws PkiException
	{
		logger.debug("Enter addArchiveTimeStampV3(byte[] tbs,int index,int hashAlgo,String tsaUrl),hSignedData={},index={},hashAlgo={},tsaUrl={}",
				hSignedData, signerIndex, tspDigestAlgo, tspServerUrl);
		byte[] tsaUrlBytes;
		try
		{
			tsaUrlBytes = tspServerUrl.getBytes("UTF-8");
		}
		catch (Exception e)
		{
			logger.debug("Level addArchiveTimeStampV3(byte[] tbs,int index,int hashAlgo,String tsaUrl),fail,bad tsaUrl encode");
			throw new PkiException("bad tsaUrl encode");
		}
		addArchiveTimeStampV3(hSignedData,tbs,signerIndex, tspDigestAlgo, tsaUrlBytes);
		logger.debug("Leave addArchiveTimeStampV3(byte[] tbs,int index,int hashAlgo,String tsaUrl)");
	}
	public void addArchiveTimeStampV3ByHashValue(byte[] hashValue,int signerIndex, int tspDigestAlgo,
			String tspServerUrl) throws PkiException
	{
		logger.debug("Enter addArchiveTimeStampV3ByHashValue(byte[] hashValue,int index,int hashAlgo,String tsaUrl),hSignedData={},index={},hashAlgo={},tsaUrl={}",
				hSignedData, signerIndex, tspDigestAlgo, tspServerUrl);
		byte[] tsaUrlBytes;
		try
		{
			// Same encoding and null handling as addArchiveTimeStampV3; the hash value array goes
			// through without a length check.
			tsaUrlBytes = tspServerUrl.getBytes("UTF-8");
		}
		catch (Exception e)
		{
			logger.debug("Level addArchiveTimeStampV3(byte[] hashValue,int index,int hashAlgo,String tsaUrl),fail,bad tsaUrl encode");
			throw new PkiException("bad tsaUrl encode");
		}
		addArchiveTimeStampV3ByHashValue(hSignedData,hashValue,signerIndex, tspDigestAlgo, tsaUrlBytes);
		logger.debug("Leave addArchiveTimeStampV3ByHashValue(byte[] hashValue,int index,int hashAlgo,String tsaUrl)");
	}
	public void addCRL(long hCrl)
	{
		logger.debug("Enter addCRL(long crlHandle),hSignedData={},crlHandle={}",
				hSignedData, hCrl);
		// The raw CRL handle is passed as is; this wrapper neither frees nor stores it.
		addCRL(hSignedData, hCrl);
		logger.debug("Leave addCRL(long crlHandle)");
	}
	public void addCRL(byte[] crl)
	{
		// Whole-array form of the byte overload below; null throws NullPointerException at its
		// length.
		addCRL(crl, 0, crl.length);
	}
	public void addCRL(byte[] crl, int offset, int length)
	{
		logger.debug("Enter addCRL(byte[] crl,int offset,int length),hSignedData={},offset={},length={}",
				hSignedData, offset, length);
		addCRL(hSignedData, crl, offset, length);
		logger.debug("Leave addCRL(byte[] crl,int offset,int length)");
	}
	public void addOCSP(int option, byte[] ocsp) {
		// Option-taking overloads pass the caller's option; ADDOCSP_IN_REVOCATIONINFOCHOICE (1) is
		// the only named value.
		addOCSP(option, ocsp, 0, ocsp.length, null);
	}
	public void addOCSP(int option, byte[] ocsp, int offset, int len) {
		addOCSP(option, ocsp, offset, len, null);
	}
	public void addOCSP(int option, byte[] ocsp, int offset, int len,Certificate ocspCert)
	{
		logger.debug("Enter addOCSP(int flag,byte[] ocsp,int offset,int len,Certificate ocspCert),hSignedData={},offset={},len={}",
				hSignedData, option, offset, len);
		// A missing OCSP certificate is sent as handle 0.
		if (ocspCert == null)
		{
			addOCSP(hSignedData, option, ocsp, offset, len, 0);
		}
		else
		{
			// cert.log runs only when debug is enabled, saving its work otherwise; the hCert line
			// below is always handed to the logger.
			if (logger.isDebugEnabled())
			{
				ocspCert.log(logger);
			}
			logger.debug("ocspCert hCert={}", ocspCert.hCert);
			addOCSP(hSignedData, option, ocsp, offset, len, ocspCert.hCert);

		}
		logger.debug("Leave addOCSP(int flag,byte[] ocsp,int offset,int len,Certificate ocspCert)");
	}
	public void addOCSP(int option, byte[] ocsp,Certificate ocspCert)
	{
		addOCSP(option, ocsp,0,ocsp.length,ocspCert);
	}
	public void addOCSP(byte[] ocsp) {
		// Option-less overloads send option 0, so they never set the
		// ADDOCSP_IN_REVOCATIONINFOCHOICE bit.
		addOCSP(ocsp, 0, ocsp.length, null);
	}
	public void addOCSP(byte[] ocsp, int offset, int len) {
		addOCSP(ocsp, offset, len, null);
	}
	public void addOCSP(byte[] ocsp, int offset, int len,Certificate ocspCert)
	{
		logger.debug("Enter addOCSP(byte[] ocsp,int offset,int len,Certificate ocspCert),hSignedData={},offset={},len={}",
				hSignedData, offset, len);
		if (ocspCert == null)
		{
			// Same as the option overload with option fixed at 0.
			addOCSP(hSignedData, 0, ocsp, offset, len, 0);
		}
		else
		{
			if (logger.isDebugEnabled())
			{
				ocspCert.log(logger);
			}
			logger.debug("ocspCert hCert={}", ocspCert.hCert);
			addOCSP(hSignedData, 0, ocsp, offset, len, ocspCert.hCert);

		}
		logger.debug("Leave addOCSP(byte[] ocsp,int offset,int len,Certificate ocspCert)");
	}
	public void addOCSP(byte[] ocsp,Certificate ocspCert)
	{
		addOCSP(ocsp,0,ocsp.length,ocspCert);
	}
	/**
	 * 添加证书CRL时间戳
	 * @param signerIndex 签名者序号
	 * @param digestAlgOfCertCrlTimeStamp 摘要算法标识
	 * @param tspServerUrl 时间戳服务器地址
	 */
	public void addCertCRLTimeStamp(int signerIndex, int digestAlgOfCertCrlTimeStamp, String tspServerUrl) throws PkiException
	{
		logger.debug("Enter addCertCRLTimeStamp(int index,int hashAlgo,String tsaUrl),hSignedData={},index={},hashAlgo={},tsaUrl={}", hSignedData, signerIndex, digestAlgOfCertCrlTimeStamp, tspServerUrl);
		byte[] tsaUrlBytes;
		try
		{
			// catch (Exception) also converts a null URL into PkiException("bad tsaUrl encode").
			tsaUrlBytes = tspServerUrl.getBytes("UTF-8");
		}
		catch (Exception e)
		{
			logger.debug("Leave addCertCRLTimeStamp(int index,int hashAlgo,String tsaUrl),fail,bad tsaUrl encode");
			throw new PkiException("bad tsaUrl encode");
		}
		addCertCRLTimeStamp(hSignedData, signerIndex, digestAlgOfCertCrlTimeStamp, tsaUrlBytes);
		logger.debug("Leave addCertCRLTimeStamp(int index,int hashAlgo,String tsaUrl)");
	}
	/**
	 * 给签名者添加ESCTimeStamp属性
	 * @param signerIndex 签名者序号
	 * @param digestAlgOfCompleteESCRef 摘要算法标识
	 * @param tspServerUrl 时间戳服务器地址
	 */
	public void addEscTimeStamp(int signerIndex, int digestAlgOfCompleteESCRef,
			String tspServerUrl) throws PkiException
	{
		logger.debug("Enter addEscTimeStamp(int index,int hashAlgo,String tsaUrl),hSignedData={},index={},hashAlgo={},tsaUrl={}",
				hSignedData, signerIndex, digestAlgOfCompleteESCRef,
				tspServerUrl);
		byte[] tsaUrlBytes;
		try
		{
			// Null URL handling matches the other time stamp methods: catch (Exception) yields
			// PkiException.
			tsaUrlBytes = tspServerUrl.getBytes("UTF-8");
		}
		catch (Exception e)
		{
			logger.debug("Level addEscTimeStamp(int index,int hashAlgo,String tsaUrl),fail,bad tsaUrl encode");
			throw new PkiException("bad tsaUrl encode");
		}
		addEscTimeStamp(hSignedData, signerIndex,
				digestAlgOfCompleteESCRef, tsaUrlBytes);
		logger.debug("Leave addEscTimeStamp(int index,int hashAlgo,String tsaUrl)");
	}
	
	/**
	 * signerIndex selects the signer. A null der_array throws
	 * NullPointerException in the log statement, before the OID is encoded.
	 */
	public void addSignedAttribute(int signerIndex, String oid, byte[] der_array)
			throws PkiException
	{
		logger.debug("Enter addSignedAttribute(int index,String type,byte[] value),hSignedData={},index={},type={},value Length={}",
				hSignedData, signerIndex, oid,der_array.length);
		byte[] oidbytes;
		try
		{
			// Only UnsupportedEncodingException is caught, so a null oid throws
			// NullPointerException here instead of PkiException, unlike setContentOid.
			oidbytes = oid.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			logger.error("addSignedAttribute(int index,String type,byte[] value) throw exception", e);
			logger.debug("Leave addSignedAttribute(int index,String type,byte[] value),FAIL");
			throw new PkiException("UTF-8编码出错");
		}
		// Both the OID text and the DER-encoded value list reach native code as byte arrays;
		// nothing is parsed in Java.
		addSignedAttribute(hSignedData, signerIndex, oidbytes,der_array);
		logger.debug("Leave addSignedAttribute(int index,String type,byte[] value)");
	}
	
	public void addUnsignedAttribute(int signerIndex, String oid, byte[] der_array)
			throws PkiException
	{
		// A null der_array throws NullPointerException in this log call, and a null oid at
		// getBytes below, as in addSignedAttribute.
		logger.debug("Enter addUnsignedAttribute(int index,String type,byte[] value),hSignedData={},index={},type={},value Length={}",
				hSignedData, signerIndex, oid,der_array.length);
		byte[] oidbytes;
		try
		{
			oidbytes = oid.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			logger.error("addUnsignedAttribute(int index,String type,byte[] value) throw exception", e);
			logger.debug("Leave addUnsignedAttribute(int index,String type,byte[] value),FAIL");
			throw new PkiException("UTF-8编码出错");
		}
		addUnsignedAttribute(hSignedData, signerIndex, oidbytes,der_array);
		logger.debug("Leave addUnsignedAttribute(int index,String type,byte[] value)");
	} 
	
	/**
	 * 删除未签名属性
	 * @param index 签名者序号
	 * @param oid 属性类型
	 */
	public void deleteUnsignedAttribute(int index, String oid)
			throws PkiException
	{
		logger.debug("Enter deleteUnsignedAttribute(int index,String attrType),hSignedData={},index={},=attrType{}",
				hSignedData, index, oid);
		byte[] oidData;
		try
		{
			// catch (Exception) turns a null oid into PkiException("bad attrType encode").
			oidData = oid.getBytes("UTF-8");
		}
		catch (Exception e)
		{
			logger.debug("Leave deleteUnsignedAttribute(int index,String attrType),throw exception", e);
			throw new PkiException("bad attrType encode");
		}
		deleteUnsignedAttribute(hSignedData, index,oidData);
		logger.debug("Leave deleteUnsignedAttribute(int index,String attrType)");
	}
	
	/**
	 * 验证指定签名者的CertificateValues属性
	 * @param index 签名者序号
	 * @return 验证是否成功
	 * @throws PkiException 无CertificateValues属性
	 */
	public boolean verifyCertificateValues(int index) throws PkiException
	{
		logger.debug("Enter verifyCertificateValues(int index),hSignedData={},index={}",
				hSignedData, index);
		// A missing CertificateValues attribute throws; only a stored 1 counts as verified.
		if (getIntegerAttribute(hSignedData, HAS_CERT_VALUES, index) == 0)
		{
			throw new PkiException("no CertificateValues");
		}
		if (getIntegerAttribute(hSignedData, VERIFY_CERT_VALUES, index) == 1)
		{
			logger.debug("Leave verifyCertificateValues(int index),return true");
			return true;
		}
		logger.debug("Leave verifyCertificateValues(int index),return false");
		return false;
	}
	/**
	 * 校验RevocationValues
	 * @param signerIndex 签名者序号
	 * @return 验证RevocationValues是否成功
	 * @throws PkiException 无RevocationValues属性
	 */
	public boolean verifyRevocationValues(int signerIndex) throws PkiException
	{
		logger.debug("Enter verifyRevocationValues(int index),hSignedData={},index={}",
				hSignedData, signerIndex);
		// A missing RevocationValues attribute throws; only a stored 1 counts as verified.
		if (getIntegerAttribute(hSignedData, HAS_REVOCATION_VALUES, signerIndex) == 0)
		{
			throw new PkiException("no RevocationValues");
		}
		if (getIntegerAttribute(hSignedData, VERIFY_REVOCATION_VALUES, signerIndex) == 1)
		{
			logger.debug("Leave verifyRevocationValues(int index),return true");
			return true;
		}
		logger.debug("Leave verifyRevocationValues(int index),return false");
		return false;
	}
	public void setEncCertificate(int index, int certType, Certificate cert)
	{
		logger.debug("Enter setEncCertificate(int index,int flag,Certificate cert),hSignedData={},index={},flag={}",
				hSignedData, index, certType);
		// hCert is read directly, so a null cert throws NullPointerException; certType goes to the
		// native preferType argument unchecked.
		setEncCertificate(hSignedData, index, certType, cert.hCert);
		logger.debug("Leave setEncCertificate(int index,int flag,Certificate cert)");
	}

	/**
	 * 计算签名值
	 * @param tbs 原文
	 * @return 签名值
	 * @throws PkiException 计算失败
	 */
	public byte[] sign(byte[] tbs) throws PkiException
	{
		// A null tbs throws NullPointerException at tbs.length.
		return sign(tbs, 0, tbs.length);
	}

	/**
	 * 计算签名值
	 * @param tbs 原文
	 * @param offset 原文的偏移
	 * @param length 原文的长度
	 * @return 签名值
	 * @throws PkiException 计算失败
	 */
	public byte[] sign(byte[] tbs, int offset, int length) throws PkiException
	{
		logger.debug("Enter sign(byte[] tbs,int offset,int length),hSignedData={},offset={},length={}", hSignedData, offset, length);
		byte[] ret = null;
		try
		{
			// 本地方法可能抛出PkiException
			if (false)
			{
				// The Java language rejects catching a checked exception the try block cannot
				// throw, and the native call declares none; this unreachable throw makes the catch
				// of PkiException legal, so failures raised by native code reach
				// throwSignFailException.
				throw (PkiException) null;
			}
			ret = sign(hSignedData, tbs, offset, length);
		}
		catch (PkiException e)
		{
			logger.error("sign(byte[] tbs,int offset,int length) throw exception", e);
			logger.debug("Leave sign(byte[] tbs,int offset,int length)");
			// throwSignFailException always throws, so the updateTime calls below run only after a
			// successful signature.
			throwSignFailException(e);
		}
		// Calls updateTime on the pooled keypair and device this object holds; objects that were
		// not pooled are not held and get no call.
		if (keypair != null)
		{
			keypair.updateTime();
		}
		if (device != null)
		{
			device.updateTime();
		}
		logger.debug("Leave sign(byte[] tbs,int offset,int length)");
		return ret;
	}

	public byte[] signInit()
	{
		logger.debug("Enter signInit(),hSignedData={}", hSignedData);
		// signInit and signUpdate return native output directly; unlike signFinal they neither map
		// failures through throwSignFailException nor call updateTime.
		byte[] ret = signInit(hSignedData);
		logger.debug("Leave signInit()");
		return ret;
	}

	public byte[] signUpdate(byte[] tbs)
	{
		return signUpdate(tbs, 0, tbs.length);
	}

	public byte[] signUpdate(byte[] tbs, int offset, int length)
	{
		logger.debug("Enter signUpdate(byte[] tbs,int offset,int length),hSignedData={},offset={},length={}", hSignedData, offset, length);
		byte[] ret = signUpdate(hSignedData, tbs, offset, length);
		logger.debug("Leave signUpdate(byte[] tbs,int offset,int length)");
		return ret;
	}

	public byte[] signFinal() throws PkiException
	{
		logger.debug("Enter signFinal(),hSignedData={}", hSignedData);
		byte[] ret = null;
		try
		{
			// 本地方法可能抛出PkiException
			if (false)
			{
				throw (PkiException) null;
			}
			// Ends the streaming sign begun by signInit and signUpdate; error mapping and
			// updateTime follow the same pattern as sign.
			ret = signFinal(hSignedData);
		}
		catch (PkiException e)
		{
			logger.error("signFinal() throw exception", e);
			logger.debug("Leave signFinal()");
			throwSignFailException(e);
		}
		if (keypair != null)
		{
			keypair.updateTime();
		}
		if (device != null)
		{
			device.updateTime();
		}
		logger.debug("Leave signFinal()");
		return ret;
	}

	/**
	 * 签名并添加时间戳
	 * @param tbs 原文
	 * @param offset 原文的偏移
	 * @param length 原文的长度
	 * @param timeStampServer 时间戳服务器
	 */
	public byte[] signWithTimeStamp(byte[] tbs, int offset, int length, String timeStampServer)
			throws PkiException
	{
		logger.debug("Enter signWithTimeStamp(byte[] tbs,int offset,int length,String tsaName),hSignedData={},offset={},length={},tsaName={}", hSignedData, offset, length, timeStampServer);
		byte[] tsaName;
		try
		{
			// Only UnsupportedEncodingException is caught, so a null server name throws
			// NullPointerException.
			tsaName = timeStampServer.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new PkiException("UTF-8编码出错");
		}
		byte[] ret = null;
		try
		{
			// 本地方法可能抛出PkiException
			if (false)
			{
				throw (PkiException) null;
			}
			// Signs and passes the time stamp server in one native call; error mapping and
			// updateTime match sign.
			ret = signWithTimeStamp(hSignedData, tbs, offset, length, tsaName);
		}
		catch (PkiException e)
		{
			logger.error("signWithTimeStamp(byte[] tbs,int offset,int length,String tsaName) throw exception", e);
			logger.debug("Leave signWithTimeStamp(byte[] tbs,int offset,int length,String tsaName)");
			throwSignFailException(e);
		}
		if (keypair != null)
		{
			keypair.updateTime();
		}
		if (device != null)
		{
			device.updateTime();
		}
		logger.debug("Leave signWithTimeStamp(byte[] tbs,int offset,int length,String tsaName)");
		return ret;
	}

	public byte[] signWithTimeStamp(byte[] tbs, String timeStampServer)
			throws PkiException
	{
		// Whole-array form; a null tbs throws NullPointerException at its length.
		return signWithTimeStamp(tbs, 0, tbs.length, timeStampServer);
	}
	
	public byte[] signWithTimeStampFinal(String timeStampServer)
			throws PkiException
	{
		logger.debug("Enter signWithTimeStampFinal(String tsaName),hSignedData={},tsaName={}", hSignedData, timeStampServer);
		byte[] tsaName;
		try
		{
			// Null server names throw NullPointerException here, as in signWithTimeStamp.
			tsaName = timeStampServer.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new PkiException("UTF-8编码出错");
		}
		byte[] ret = null;
		try
		{
			// 本地方法可能抛出PkiException
			if (false)
			{
				throw (PkiException) null;
			}
			// The native call receives only the handle and the server name, no data; error mapping
			// and updateTime match signFinal.
			ret = signWithTimeStampFinal(hSignedData, tsaName);
		}
		catch (PkiException e)
		{
			logger.error("signWithTimeStampFinal(String tsaName) throw exception", e);
			logger.debug("Leave signWithTimeStampFinal(String tsaName)");
			throwSignFailException(e);
		}
		if (keypair != null)
		{
			keypair.updateTime();
		}
		if (device != null)
		{
			device.updateTime();
		}
		logger.debug("Leave signWithTimeStampFinal(String tsaName)");
		return ret;
	}
	
	public byte[] coSign() throws PkiException
	{
		logger.debug("Enter coSign(),hSignedData={}", hSignedData);
		byte[] ret = null;
		try
		{
			// 本地方法可能抛出PkiException
			if (false)
			{
				throw (PkiException) null;
			}
			// Same error mapping and updateTime handling as sign; the native call takes only the
			// handle.
			ret = coSign(hSignedData);
		}
		catch (PkiException e)
		{
			logger.error("coSign() throw exception", e);
			logger.debug("Leave coSign())");
			throwSignFailException(e);
		}
		if (keypair != null)
		{
			keypair.updateTime();
		}
		if (device != null)
		{
			device.updateTime();
		}
		logger.debug("Leave coSign()");
		return ret;
	}

	/**
	 * 给指定签名者添加副签名
	 * @param signerIndex 签名者序号
	 * @param signAlg 签名算法
	 * @param hSignCert 签名证书，可为null
	 * @param pin 口令，可为null
	 * @throws PkiException 副签名出错
	 */
	public byte[] countersign(int signerIndex, int signAlg,
			Certificate hSignCert, String pin) throws PkiException
	{
		logger.debug("Enter countersign(int index,int algo,Certificate cert,String pwd),hSignedData={},index={},algo={}", hSignedData, signerIndex, signAlg);
		long hCert = 0;
		// A null certificate is sent as handle 0.
		if (hSignCert == null)
		{
			hCert = 0;
		}
		else
		{
			hSignCert.log(logger);
			hCert = hSignCert.hCert;
		}
		byte[] pinData;
		try
		{
			// A null pin stays null; any other pin is sent as UTF-8 bytes.
			pinData = pin == null ? null : pin.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			logger.error("countersign(int index,int algo,Certificate cert,String pwd) throw exception", e);
			throw new PkiException("UTF-8编码出错");
		}
		// Unlike sign and coSign, this native call is not wrapped, so a PkiException raised in
		// native code propagates without throwSignFailException mapping; updateTime still runs
		// only after success.
		byte[] ret = countersign(hSignedData, signerIndex, signAlg, hCert,
				pinData);
		if (keypair != null)
		{
			keypair.updateTime();
		}
		if (device != null)
		{
			device.updateTime();
		}
		
		logger.debug("Leave countersign(int index,int algo,Certificate cert,String pwd)");
		return ret;
	}

	/**
	 * 验证指定签名者上的副签名
	 * @param signerIndex 签名者序号
	 * @param countersignatureIndex 副签名序号
	 * @param hCert 验证用的证书，可为null
	 */
	public boolean verifyCountersign(int signerIndex, int countersignatureIndex,
			Certificate hCert)
	{
		logger.debug("Enter verifyCountersign(int index,int countersignIndex,Certificate cert),hSignedData={},index={},countersignIndex={}", hSignedData, signerIndex, countersignatureIndex);
		boolean ret;
		// A null certificate becomes handle 0 for the native check.
		if (hCert == null)
		{
			ret = verifyCountersign(hSignedData, signerIndex,
					countersignatureIndex, 0);
		}
		else
		{
			hCert.log(logger);
			ret = verifyCountersign(hSignedData, signerIndex,
					countersignatureIndex, hCert.hCert);
		}
		logger.debug("Leave verifyCountersign(int index,int countersignIndex,Certificate cert)");
		return ret;
	}

	/**
	 * 取得SignedData中的所有证书
	 * @return DER格式的证书
	 */
	public byte[][] getCertificateSet()
	{
		logger.debug("Enter getCertificateSet(),hSignedData={}", hSignedData);
		// Returns the certificates in DER form as produced natively; no Certificate objects are
		// created.
		byte[][] ret = getCertificateSet(hSignedData);
		logger.debug("Leave getCertificateSet()");
		return ret;
	}
	
	/**
	 * 取得SignedData中的所有吊销信息
	 * @return DER格式的数据
	 */
	public byte[][] getRevocationInfoChoices()
	{
		logger.debug("Enter getRevocationInfoChoices(),hSignedData={}", hSignedData);
		// Like getCertificateSet, returns raw DER arrays without wrapping them.
		byte[][] ret = getRevocationInfoChoices(hSignedData);
		logger.debug("Leave getRevocationInfoChoices()");
		return ret;
	}

	/**
	 * 添加证书
	 * @param cert 证书
	 */
	public void addCertificate(Certificate cert) throws PkiException
	{
		logger.debug("Enter addCertificate(Certificate cert),hSignedData={}", hSignedData);
		// Unlike most wrappers, a null certificate is rejected with PkiException before any native
		// call.
		if (cert == null)
		{
			logger.debug("Leave addCertificate(Certificate cert) fail,cert is null");
			throw new PkiException("cert is null");
		}
		cert.log(logger);
		addCert(hSignedData, cert.hCert);
		logger.debug("Leave addCertificate(Certificate cert)");
	}

	public void setOCSPCertInfo(String OCSPCertInfo) throws PkiException
	{
		logger.debug("Enter setOCSPCertInfo(String ocspCertInfo),hSignedData={},ocspCertInfo={}",
				hSignedData, OCSPCertInfo);
		byte[] infod = null;
		try
		{
			// catch (Exception) converts a null argument into PkiException("bad ocspCertInfo
			// encode").
			infod = OCSPCertInfo.getBytes("UTF-8");
		}
		catch (Exception e)
		{
			logger.debug("Leave setOCSPCertInfo(String ocspCertInfo),throw exception", e);
			throw new PkiException("bad ocspCertInfo encode");
		}
		// Stored as a container-wide string entry (-1).
		setStringAttribute(hSignedData,  OCSP_VACERT_INFO,-1,infod);
		logger.debug("Leave setOCSPCertInfo(String ocspCertInfo)");
	}

	public int getSignedAttributeCount(int signerIndex)
	{
		logger.debug("Enter getSignedAttributeCount(int index),hSignedData={},index={}",
				hSignedData, signerIndex);
		// Per-signer count read from the native object.
		int ret = getIntegerAttribute(hSignedData, SIGNEDATTRS_COUNT, signerIndex);
		logger.debug("Leave getSignedAttributeCount(int index),return {}", ret);
		return ret;
	}
	
	public String getUnsignedAttributeType(int signerIndex, int unSignedAttributeIndex)
	{
		logger.debug("Enter getUnsignedAttributeType(int index,int attrIndex),hSignedData={},index={},attrIndex={}",hSignedData,signerIndex,unSignedAttributeIndex);
		String ret = getUnsignedAttributeType(hSignedData, signerIndex, unSignedAttributeIndex);
		logger.debug("Leave getUnsignedAttributeType(int index,int attrIndex),return {}", ret);
		return ret;
	}
	
	public byte[] getUnsignedAttributeValue(int signerIndex, int unSignedRealAttributeIndex)
	{
		logger.debug("Enter getUnsignedAttributeValue(int index,int attrIndex),hSignedData={},index={},attrIndex={}",hSignedData,signerIndex,unSignedRealAttributeIndex);
		// Value and full encoding of an unsigned attribute are separate native reads using the
		// same signer and attribute index.
		byte[] ret = getUnsignedAttributeValue(hSignedData, signerIndex, unSignedRealAttributeIndex);
		logger.debug("Leave getUnsignedAttributeValue(int index,int attrIndex)");
		return ret;
	}
	
	public byte[] getUnsignedAttributeEncode(int signerIndex, int unSignedRealAttributeIndex) {
		logger.debug("Enter getUnsignedAttributeEncode(int index,int attrIndex),hSignedData={},index={},attrIndex={}",hSignedData,signerIndex,unSignedRealAttributeIndex);
		// The hex dump is built only when debug is enabled; Java evaluates arguments before the
		// call, so Util.toHex would otherwise run even when the message is discarded.
		byte[] edcode = getUnsignedAttributeEncode(hSignedData, signerIndex, unSignedRealAttributeIndex);
		if (logger.isDebugEnabled()) {
		logger.debug("Leave getUnsignedAttributeEncode(int index,int attrIndex),return {}", Util.toHex(true, edcode));
		}
		return edcode;
	}
	
	public TimeStamp getSignatureTimeStamp(int signerIndex)
			throws PkiException
	{
		logger.debug("Enter getSignatureTimeStamp(int index),hSignedData={},index={}", hSignedData, signerIndex);
		// A 0 handle means the signer has no signature time stamp and returns null instead of
		// throwing.
		long hTimeStamp = getTimeStampHandle(hSignedData, signerIndex);
		if (hTimeStamp == 0)
		{
			return null;
		}
		TimeStamp timeStamp;
		try
		{
			// Here a wrapping failure frees the handle before it is rethrown.
			timeStamp = new TimeStamp(hTimeStamp);
		}
		catch (PkiException e)
		{
			TimeStamp.freeTimeStamp(hTimeStamp);
			logger.debug("Leave getSignatureTimeStamp(int index),bad hTimeStamp");
			throw e;
		}
		logger.debug("Leave getSignatureTimeStamp(int index),hTimeStamp={}", hTimeStamp);
		return timeStamp;
	}
	/**
	 * 获得指定签名者上的副签名证书
	 * @param signerIndex 签名者序号
	 * @param countersignatureIndex 副签名序号
	 */
	public Certificate getCountersignCert(int signerIndex,
			int countersignatureIndex)
	{
		logger.debug("Enter getCountersignCert(int index,int countersignIndex),hSignedData={},index={},countersignIndex={}", hSignedData, signerIndex, countersignatureIndex);
		// A 0 handle and a failed wrap both give null; the failure is only logged as a warning.
		long hCert = getCountersignCert(hSignedData, signerIndex,countersignatureIndex);
		if (hCert != 0)
		{
			try
			{
				Certificate cert = new Certificate(hCert);
				logger.debug("Leave getCountersignCert(int index,int countersignIndex)");
				cert.log(logger);
				return cert;
			}
			catch (PkiException e)
			{
				logger.warn("getCountersignCert(int index,int countersignIndex) catch exception", e);
			}
		}
		logger.debug("Leave getCountersignCert(int index,int countersignIndex),return null");
		return null;
	}
	
	public int getCertCRLTimeStampCount(int signerIndex)
	{
		logger.debug("Enter getCertCRLTimeStampCount(int index),hSignedData={},index={}", hSignedData, signerIndex);
		// Per-signer count of cert/CRL time stamps; verifyCertCRLTimeStamp takes a tsIndex for one
		// of them.
		int count = getIntegerAttribute(hSignedData, CERTCRL_TIMESTAMP_COUNT, signerIndex);
		logger.debug("Leave getCertCRLTimeStampCount(int index),return {}", count);
		return count;
	}
	
	public int getArchiveTimeStampV2Count(int signerIndex)
	{
		logger.debug("Enter getArchiveTimeStampV2Count(int index),hSignedData={},index={}", hSignedData, signerIndex);
		int count = getIntegerAttribute(hSignedData, ARCHIVE_TIMESTAMP_V2_COUNT, signerIndex);
		logger.debug("Leave getArchiveTimeStampV2Count(int index),return {}", count);
		return count;
	}
	
	public int getArchiveTimeStampV3Count(int signerIndex)
	{
		logger.debug("Enter getArchiveTimeStampV3Count(int index),hSignedData={},index={}", hSignedData, signerIndex);
		int count = getIntegerAttribute(hSignedData, ARCHIVE_TIMESTAMP_V3_COUNT, signerIndex);
		logger.debug("Leave getArchiveTimeStampV3Count(int index),return {}", count);
		return count;
	}
	
	public boolean isATSHashIndexV3(int signerIndex)
	{
		// No logging here, unlike the neighbouring getters; any nonzero value means the V3 form.
		return getIntegerAttribute(hSignedData, IS_ATS_HASH_INDEX_V3, signerIndex) != 0;
	}
	
	public int getEscTimeStampCount(int signerIndex)
	{
		logger.debug("Enter getEscTimeStampCount(int index),hSignedData={},index={}", hSignedData, signerIndex);
		int count = getIntegerAttribute(hSignedData, ESC_TIMESTAMP_COUNT, signerIndex);
		logger.debug("Leave getEscTimeStampCount(int index),return {}", count);
		return count;
	}
	
	public String getATSHashIndex(int index) throws PkiException
	{
		// Read as UTF-8 through the public string getter, so it may throw PkiException while
		// decoding.
		return (getStringAttribute(ATS_HASH_INDEX, index));
	}
	
	public int getATSHashIndexIndex(int index)
	{
		// Integer entry read with the same signer index that getATSHashIndex uses.
		return (getIntegerAttribute(hSignedData, ATS_HASH_INDEX_INDEX, index));
	}

	public void addCompleteRevocationRef(int signerIndex, int flag, int hashAlgo,
			byte[] crl, byte[] ocsp)
	{
		logger.debug("Enter addCompleteRevocationRef(int index,int flag,int hashAlgo,byte[] crl,byte[] ocsp),hSignedData={},index={},flag={},hashAlgo={}",
				hSignedData, signerIndex, flag, hashAlgo);
		// flag combines the CRLOCSPREF_FLAG_* bits, which are distinct powers of two: CRL with a
		// crlIdentifier is 1 | 4 = 5, OCSP with a response hash is 2 | 8 = 10, and
		// CRLOCSPREF_FLAG_FINISH is 256. The crl and ocsp arrays go to native code unchecked.
		addCompleteRevocationRef(hSignedData, signerIndex, flag, hashAlgo, crl, ocsp);
		logger.debug("Leave addCompleteRevocationRef(int index,int flag,int hashAlgo,byte[] crl,byte[] ocsp)");
	}

	public void applySignConfig()
	{
		logger.debug("Enter applySignConfig()");
		applySignConfig(hSignedData);
		logger.debug("Leave applySignConfig() success");
	}

	public byte[] encode()
	{
		logger.debug("Enter encode(),hSignedData={}", hSignedData);
		// Returns the native encoding of the object in its current state.
		byte[] ret = encode(hSignedData);
		logger.debug("Leave encode()");
		return ret;
	}

	public Certificate[] getAllPublicKeyCert()
	{
		logger.debug("Enter getAllPublicKeyCert(),hSignedData={}", hSignedData);
		// A null handle array returns null; otherwise each handle is wrapped in order and logged.
		long[] hCerts = getAllPublicKeyCert(hSignedData);
		if (hCerts != null)
		{
			Certificate[] certs = new Certificate[hCerts.length];
			try
			{
				int freeIndex = 0;
				for (int i = 0; i < hCerts.length; i++)
				{
					try
					{
						certs[i] = new Certificate(hCerts[i]);
					}
					catch (Exception e)
					{
						// 构造失败时释放已创建的证书和剩余的证书句柄
						for (; freeIndex < i; freeIndex++)
						{
							// First frees the Certificate objects already built, indices 0 to i-1.
							certs[freeIndex].free();
						}
						while (true)
						{
							// freeIndex is incremented before each free, so this loop begins at
							// i+1 and skips hCerts[i], the handle whose wrap failed; it rethrows
							// once the last handle is freed. With 4 handles failing at i = 1:
							// certs[0] is freed, then hCerts[2] and hCerts[3], then e is rethrown.
							freeIndex++;
							if (freeIndex >= hCerts.length)
							{
								throw e;
							}
							Certificate.freeCert(hCerts[freeIndex]);
						}
					}
					certs[i].log(logger);
				}
				logger.debug("Leave getAllPublicKeyCert()");
				return certs;
			}
			catch (Exception e)
			{
				// The rethrown exception lands here, so the method returns null instead of
				// throwing.
				logger.warn("getAllPublicKeyCert() catch exception", e);
			}
		}
		logger.debug("Leave getAllPublicKeyCert(),return null");
		return null;
	}

	public RevokeInfo3[] getAllRevokeInfo()
	{
		logger.debug("Enter getAllRevokeInfo(),hSignedData={}", hSignedData);
		RevokeInfo3[] ret = getAllRevokeInfo(hSignedData);
		logger.debug("Leave getAllRevokeInfo()");
		return ret;
	}

	public int getArchiveTimeStampV3HashAlgo(int index, int tsIndex)
	{
		logger.debug("Enter getArchiveTimeStampV3HashAlgo(int index,int tsIndex),hSignedData={},index={},tsIndex={}",
				hSignedData, index, tsIndex);
		// Returns the digest algorithm ID of archive time stamp tsIndex for signer index.
		int ret = getArchiveTimeStampV3HashAlgo(hSignedData, index, tsIndex);
		logger.debug("Leave getArchiveTimeStampV3HashAlgo(int index,int tsIndex)");
		return ret;
	}

	public byte[][] getCRLs()
	{
		logger.debug("Enter getCRLs(),hSignedData={}", hSignedData);
		byte[][] ret = getCRLs(hSignedData);
		logger.debug("Leave getCRLs()");
		return ret;
	}

	public String getCommitmentTypeIndication(int index) throws PkiException
	{
		logger.debug("Enter getCommitmentTypeIndication(int index),hSignedData={},index={}", hSignedData, index);
		// Named string getters like this one go through the public getStringAttribute, which
		// decodes the native bytes as UTF-8.
		String ret = getStringAttribute(COMMITMENT_TYPE_INDICATION, index);
		logger.debug("Leave getCommitmentTypeIndication(int index)");
		return ret;
	}

	public String getContentHints(int index) throws PkiException
	{
		logger.debug("Enter getContentHints(int index),hSignedData={},index={}", hSignedData, index);
		String ret = getStringAttribute(CONTENT_HINTS, index);
		logger.debug("Leave getContentHints(int index)");
		return ret;
	}

	public String getContentId(int index) throws PkiException
	{
		logger.debug("Enter getContentId(int index),hSignedData={},index={}", hSignedData, index);
		String ret = getStringAttribute(CONTENT_IDENTIFIER, index);
		logger.debug("Leave getContentId(int index)");
		return ret;
	}

	public String getContentOid() throws PkiException
	{
		logger.debug("Enter getContentOid(),hSignedData={}", hSignedData);
		try
		{
			// Container-wide entry (-1), decoded here directly instead of through
			// getStringAttribute.
			byte[] oidData = getStringAttribute(hSignedData, CONTENT_OID, -1);
			String oid = new String(oidData, "UTF-8");
			logger.debug("Leave getContentOid(),return {}", oid);
			return oid;
		}
		catch (UnsupportedEncodingException e)
		{
			logger.error("getContentOid() throw exception", e);
			logger.debug("Leave getContentOid(),Fail");
			throw new PkiException("UTF-8编码出错");
		}
	}

	public String getContentReference(int index) throws PkiException
	{
		logger.debug("Enter getContentReference(int index),hSignedData={},index={}", hSignedData, index);
		String ret = getStringAttribute(CONTENT_REFERENCE, index);
		logger.debug("Leave getContentReference(int index)");
		return ret;
	}

	public int getCountersignCount(int index)
	{
		logger.debug("Enter getCountersignCount(int index),hSignedData={},index={}", hSignedData, index);
		int count = getIntegerAttribute(hSignedData, COUNTERSIGNATURE_COUNT, index);
		logger.debug("Leave getCountersignCount(int index),return {}", count);
		return count;
	}

	public Certificate getEncCertificate(int index)
	{
		logger.debug("Enter getEncCertificate(int index),hSignedData={},index={}", hSignedData, index);
		long hCert = getEncCertificate(hSignedData, index);
		if (hCert != 0)
		{
			try
			{
				Certificate cert = new Certificate(hCert);
				logger.debug("Leave getEncCertificate(int index)");
				cert.log(logger);
				return cert;
			}
			catch (Exception e)
			{
				logger.warn("getEncCertificate(int index) catch exception", e);
			}
		}
		logger.debug("Leave getEncCertificate(int index),return null");
		return null;
	}

	public int getHashAlgorithm(int index)
	{
		logger.debug("Enter getHashAlgorithm(int index),hSignedData={},index={}", hSignedData, index);
		int ret = getIntegerAttribute(hSignedData, HASH_ALGO, index);
		logger.debug("Leave getHashAlgorithm(int index), return {}", ret);
		return ret;
	}

	public int getIntegerAttribute(int attrId, int index)
	{
		logger.debug("Enter getIntegerAttribute(int atrrId,int index),hSignedData={},attrId={},index={}",
				hSignedData, attrId, index);
		// Raw access by numeric ID; attributes without a named constant, such as 43 to 46, are
		// read this way.
		int ret = getIntegerAttribute(hSignedData, attrId, index);
		logger.debug("Leave getIntegerAttribute(int atrrId,int index),return {}", ret);
		return ret;
	}

	public String getMimeType(int index) throws PkiException
	{
		logger.debug("Enter getMimeType(int index),hSignedData={},index={}", hSignedData, index);
		String ret = getStringAttribute(MIME_TYPE, index);
		logger.debug("Leave getMimeType(int index)");
		return ret;
	}

	public int getSignAlgorithm(int index)
	{
		logger.debug("Enter getSignAlgorithm(int index),hSignedData={},index={}", hSignedData, index);
		int ret = getIntegerAttribute(hSignedData, SIGN_ALGO, index);
		logger.debug("Leave getSignAlgorithm(int index), return {}", ret);
		return ret;
	}

	public Certificate getSignCertificate(int index)
	{
		logger.debug("Enter getSignCertificate(int index),hSignedData={},index={}", hSignedData, index);
		// A 0 handle or a failed wrap returns null; catch (Exception) here is wider than the
		// PkiException caught by getCountersignCert.
		long hCert = getSignCertificate(hSignedData, index);
		if (hCert != 0)
		{
			try
			{
				Certificate cert = new Certificate(hCert);
				logger.debug("Leave getSignCertificate(int index)");
				cert.log(logger);
				return cert;
			}
			catch (Exception e)
			{
				logger.warn("getSignCertificate(int index) catch exception", e);
			}
		}
		logger.debug("Leave getSignCertificate(int index),return null");
		return null;
	}

	public String getSignaturePolicyId(int index) throws PkiException
	{
		logger.debug("Enter getSignaturePolicyId(int index),hSignedData={},index={}", hSignedData, index);
		String ret = getStringAttribute(SIGNATURE_POLICYID, index);
		logger.debug("Leave getSignaturePolicyId(int index)");
		return ret;
	}

	public String getSignedAttributeType(int index, int attrIndex)
	{
		logger.debug("Enter getSignedAttributeType(int index,int attrIndex),hSignedData={},index={},attrIndex={}",
				hSignedData, index, attrIndex);
		String ret = getSignedAttributeType(hSignedData, index, attrIndex);
		logger.debug("Leave getSignedAttributeType(int index,int attrIndex),return {}", ret);
		return ret;
	}

	public byte[] getSignedAttributeValue(int index, int attrIndex)
	{
		logger.debug("Enter getSignedAttributeValue(int index,int attrIndex),hSignedData={},index={},attrIndex={}",
				hSignedData, index, attrIndex);
		byte[] ret = getSignedAttributeValue(hSignedData, index, attrIndex);
		logger.debug("Leave getSignedAttributeValue(int index,int attrIndex)");
		return ret;
	}

	public int getSignerCount()
	{
		logger.debug("Enter getSignerCount(),hSignedData={}", hSignedData);
		// Container-wide count read with index -1.
		int count = getIntegerAttribute(hSignedData, SIGNER_COUNT, -1);
		logger.debug("Leave getSignerCount(),return {}", count);
		return count;
	}

	public String getSignerLocation(int index) throws PkiException
	{
		logger.debug("Enter getSignerLocation(int index),hSignedData={},index={}", hSignedData, index);
		String ret = getStringAttribute(SIGNER_LOCATION, index);
		logger.debug("Leave getSignerLocation(int index)");
		return ret;
	}

	public int getSigningCertificateV2HashAlgorithm(int index)
	{
		logger.debug("Enter getSigningCertificateV2HashAlgorithm(int index),hSignedData={},index={}", hSignedData, index);
		int ret = getIntegerAttribute(hSignedData, SIGNINGCERTV2_HASH_ALGO, index);
		logger.debug("Leave getSigningCertificateV2HashAlgorithm(int index),return {}", ret);
		return ret;
	}

	public Date getSigningTime(int index) throws PkiException
	{
		logger.debug("Enter getSigningTime(int index),hSignedData={},index={}", hSignedData, index);
		// The native bytes go straight to parseGeneralizedTime without a String round trip, unlike
		// getCertVerifyObject.
		Date date = Util.parseGeneralizedTime(getStringAttribute(hSignedData, SIGNINGTIME, index));
		logger.debug("Leave getSigningTime(int index),return {}", date);
		return date;
	}

	public String getSmimeCapabities(int index) throws PkiException
	{
		logger.debug("Enter getSmimeCapabities(int index),hSignedData={},index={}", hSignedData, index);
		String ret = getStringAttribute(SMIMECAPABILITIES, index);
		logger.debug("Leave getSmimeCapabities(int index)");
		return ret;
	}

	public String getStringAttribute(int attrId, int index) throws PkiException
	{
		logger.debug("Enter getStringAttribute(int atrrId,int index),hSignedData={},attrId={},index={}",
				hSignedData, attrId, index);
		// Most named string getters with a signer index route through here; getTimeStampPolicy and
		// getTimeStampSerialNumber decode on their own.
		byte[] valueData = getStringAttribute(hSignedData, attrId, index);
		try
		{
			String value = new String(valueData, "UTF-8");
			logger.debug("Leave getIntegerAttribute(int atrrId,int index),return {}", value);
			return value;
		}
		catch (UnsupportedEncodingException e)
		{
			logger.error("getIntegerAttribute(int atrrId,int index) throw exception", e);
			logger.debug("Leave getIntegerAttribute(int atrrId,int index),FAIL");
			throw new PkiException("UTF-8编码出错");
		}
	}

	public int getTimeStampHashAlgorithm(int index)
	{
		logger.debug("Enter getTimeStampHashAlgorithm(int index),hSignedData={},index={}", hSignedData, index);
		int ret = getIntegerAttribute(hSignedData, TIMESTAMP_HASH_ALGO, index);
		logger.debug("Leave getTimeStampHashAlgorithm(int index),return {}", ret);
		return ret;
	}

	public String getTimeStampPolicy(int index) throws PkiException
	{
		logger.debug("Enter getTimeStampPolicy(int index),hSignedData={},index={}", hSignedData, index);
		// Decoded here rather than through getStringAttribute, with its own error message on
		// failure.
		byte[] policyData = getStringAttribute(hSignedData, TIMESTAMP_POLICY, index);
		try
		{
			String policy = new String(policyData, "UTF-8");
			logger.debug("Leave getTimeStampPolicy(int index),return {}", policy);
			return policy;
		}
		catch (UnsupportedEncodingException e)
		{
			logger.error("getTimeStampPolicy(int index) catch exception", e);
			throw new PkiException("Policy格式错误");
		}
	}

	public String getTimeStampSerialNumber(int index) throws PkiException
	{
		logger.debug("Enter getTimeStampSerialNumber(int index),hSignedData={},index={}", hSignedData, index);
		byte[] serialNumberData = getStringAttribute(hSignedData, TIMESTAMP_SERIAL_NUMBER, index);
		try
		{
			String serialNumber = new String(serialNumberData, "UTF-8");
			logger.debug("Leave getTimeStampSerialNumber(int index),return {}", serialNumber);
			return serialNumber;
		}
		catch (UnsupportedEncodingException e)
		{
			logger.error("getTimeStampSerialNumber(int index) throw exception", e);
			throw new PkiException("SerialNumber格式错误");
		}
	}

	public Date getTimeStampTime(int index) throws PkiException
	{
		logger.debug("Enter getTimeStampTime(int index),hSignedData={},index={}", hSignedData, index);
		// TSATIME is parsed directly from the native bytes, like getSigningTime.
		Date date = Util.parseGeneralizedTime(getStringAttribute(hSignedData, TSATIME, index));
		logger.debug("Leave getTimeStampTime(int index),return {}", date);
		return date;
	}

	public Certificate getTimeStampTsaCert(int index)
	{
		logger.debug("Enter getTimeStampTsaCert(int index),hSignedData={},index={}", hSignedData, index);
		long hCert = getTimeStampTsaCert(hSignedData, index);
		if (hCert != 0)
		{
			try
			{
				Certificate cert = new Certificate(hCert);
				logger.debug("Leave getTimeStampTsaCert(int index)");
				cert.log(logger);
				return cert;
			}
			catch (PkiException e)
			{
				logger.warn("getTimeStampTsaCert(int index) catch exception", e);
			}
		}
		logger.debug("Leave getTimeStampTsaCert(int index) return null");
		return null;
	}

	public int getUnsignedAttributeCount(int index)
	{
		logger.debug("Enter getUnsignedAttributeCount(int index),hSignedData={},index={}", hSignedData, index);
		int count = getIntegerAttribute(hSignedData, UNSIGNEDATTRS_COUNT, index);
		logger.debug("Leave getUnsignedAttributeCount(int index),return {}", count);
		return count;
	}

	public boolean hasAlgorithmProtection(int index)
	{
		logger.debug("Enter hasAlgorithmProtection(int index),hSignedData={},index={}", hSignedData, index);
		try
		{
			// Any exception from the native read is logged and reported as false, so an error and
			// an unset flag both return false.
			if (getIntegerAttribute(hSignedData, USE_ALGORITHM_PROTECTION, index) != 0)
			{
				logger.debug("Leave hasAlgorithmProtection(int index),return true");
				return true;
			}
			logger.debug("Leave hasAlgorithmProtection(int index),return false");
			return false;
		}
		catch (Exception e)
		{
			logger.warn("hasAlgorithmProtection(int index) catch exception", e);
			logger.debug("Leave hasAlgorithmProtection(int index),return false");
			return false;
		}
	}

	public boolean hasCertificateValues(int index)
	{
		logger.debug("Enter hasCertificateValues(int index),hSignedData={},index={}", hSignedData, index);
		// Unlike hasAlgorithmProtection and hasTimeStamp, an exception from the native read
		// propagates to the caller.
		if (getIntegerAttribute(hSignedData, HAS_CERT_VALUES, index) != 0)
		{
			logger.debug("Leave hasCertificateValues(int index),return true");
			return true;
		}
		logger.debug("Leave hasCertificateValues(int index),return false");
		return false;
	}

	public boolean hasCompleteCertificateRefs(int index)
	{
		logger.debug("Enter hasCompleteCertificateRefs(int index),hSignedData={},index={}", hSignedData, index);
		if (getIntegerAttribute(hSignedData, HAS_COMPLETE_CERTIFICATE_REFS, index) != 0)
		{
			logger.debug("Leave hasCompleteCertificateRefs(int index),return true");
			return true;
		}
		logger.debug("Leave hasCompleteCertificateRefs(int index),return false");
		return false;
	}

	public boolean hasCompleteRevocationRefs(int index)
	{
		logger.debug("Enter hasCompleteRevocationRefs(int index),hSignedData={},index={}", hSignedData, index);
		if (getIntegerAttribute(hSignedData, HAS_COMPLETE_REVOCATION_REFS, index) != 0)
		{
			logger.debug("Leave hasCompleteRevocationRefs(int index),return true");
			return true;
		}
		logger.debug("Leave hasCompleteRevocationRefs(int index),return false");
		return false;
	}

	public boolean hasContentTimeStamp(int index)
	{
		logger.debug("Enter hasContentTimeStamp(int index),hSignedData={},index={}", hSignedData, index);
		if (getIntegerAttribute(hSignedData, HAS_CONTENT_TIMESTAMP, index) != 0)
		{
			logger.debug("Leave hasContentTimeStamp(int index),return true");
			return true;
		}
		logger.debug("Leave hasContentTimeStamp(int index),return false");
		return false;
	}

	public boolean hasRevocationValues(int index)
	{
		logger.debug("Enter hasRevocationValues(int index),hSignedData={},index={}", hSignedData, index);
		if (getIntegerAttribute(hSignedData, HAS_REVOCATION_VALUES, index) != 0)
		{
			logger.debug("Leave hasRevocationValues(int index),return true");
			return true;
		}
		logger.debug("Leave hasRevocationValues(int index),return false");
		return false;
	}

	public boolean hasTimeStamp(int index)
	{
		logger.debug("Enter boolean hasTimeStamp(int index),hSignedData={},index={}", hSignedData, index);
		try
		{
			// As in hasAlgorithmProtection, an exception is logged and turned into false.
			if (getIntegerAttribute(hSignedData, HAS_TSATIME, index) != 0)
			{
				logger.debug("Leave boolean hasTimeStamp(int index),return true");
				return true;
			}
			logger.debug("Leave boolean hasTimeStamp(int index),return false");
			return false;
		}
		catch (Exception e)
		{
			logger.warn("boolean hasTimeStamp(int index) catch exception", e);
			logger.debug("Leave boolean hasTimeStamp(int index),return false");
			return false;
		}
	}

	public boolean isUsePKCS7()
	{
		logger.debug("Enter isUsePKCS7(),hSignedData={}", hSignedData);
		// Any nonzero container-wide value means PKCS7 is in use; setUsePKCS7 writes the same
		// entry.
		if (getIntegerAttribute(hSignedData, USE_PKCS7, -1) != 0)
		{
			logger.debug("Leave isUsePKCS7() return true");
			return true;
		}
		logger.debug("Leave isUsePKCS7() return false");
		return false;
	}

	public void setAdbeRevocationInfoArchival(int index, byte[][] crls, byte[][] ocsps)
	{
		logger.debug("Enter setAdbeRevocationInfoArchival(int index,byte[][]crls,byte[][]ocsps),hSignedData={},index={}",
				hSignedData, index);
		// A null array is passed with count 0 instead of being rejected.
		setAdbeRevocationInfoArchival(hSignedData, index, crls, crls != null ? crls.length : 0, ocsps,
				ocsps != null ? ocsps.length : 0);
		logger.debug("Leave setAdbeRevocationInfoArchival(int index,byte[][]crls,byte[][]ocsps)");
	}

	public void setCertificateValues(int index, Certificate[] certs)
	{
		logger.debug("Enter setCertificateValues(int index,Certificate[] certs),hSignedData={},index={}",
				hSignedData, index);
		long[] hlist;
		// A null list becomes an empty handle array with count 0; each element otherwise
		// contributes its hCert in order.
		if (certs != null)
		{
			hlist = new long[certs.length];
			for (int i = 0; i < hlist.length; i++)
			{
				certs[i].log(logger);
				hlist[i] = certs[i].hCert;
			}
		}
		else
		{
			hlist = new long[0];
		}
		setCertificateValues(hSignedData, index, hlist, hlist.length);
		logger.debug("Leave setCertificateValues(int index,Certificate[] certs)");
	}

	public void setCommitmentTypeIndication(int index, String value) throws PkiException
	{
		logger.debug("Enter setCommitmentTypeIndication(int index,String value),hSignedData={},index={},value={}",
				hSignedData, index, value);
		setStringAttribute(COMMITMENT_TYPE_INDICATION, index, value);
		logger.debug("Leave setCommitmentTypeIndication(int index,String value)");
	}

	public void setContentHints(int index, String value) throws PkiException
	{
		logger.debug("Enter setContentHints(int index,String value),hSignedData={},index={},value={}",
				hSignedData, index, value);
		setStringAttribute(CONTENT_HINTS, index, value);
		logger.debug("Leave setContentHints(int index,String value)");
	}

	public void setContentReference(int index, String value) throws PkiException
	{
		logger.debug("Enter setContentReference(int index,String value),hSignedData={},index={},value={}",
				hSignedData, index, value);
		setStringAttribute(CONTENT_REFERENCE, index, value);
		logger.debug("Leave setContentReference(int index,String value)");
	}

	public void setContentTimeStamp(int index, int hashAlgo, String tsaUrl) throws PkiException
	{
		logger.debug("Enter setContentTimeStamp(int index,int hashAlgo,String tsaUrl),hSignedData={},index={},hashAlgo={},tsaUrl={}",
				hSignedData, index, hashAlgo, tsaUrl);
		byte[] tsaUrlBytes;
		try
		{
			// catch (Exception) also turns a null URL into PkiException("bad tsaUrl encode").
			tsaUrlBytes = tsaUrl.getBytes("UTF-8");
		}
		catch (Exception e)
		{
			logger.debug("Level setContentTimeStamp(int index,int hashAlgo,String tsaUrl),fail,bad tsaUrl encode");
			throw new PkiException("bad tsaUrl encode");
		}
		setContentTimeStamp(hSignedData, index, hashAlgo, tsaUrlBytes);
		logger.debug("Leave setContentTimeStamp(int index,int hashAlgo,String tsaUrl)");
	}

	public void setDetached(boolean detached)
	{
		logger.debug("Enter setDetached(boolean value),hSignedData={},valie={}", hSignedData, detached);
		// Writes 1 or 0 to the container-wide entry that isDetached reads.
		setIntegerAttribute(hSignedData, DETACHED, -1, detached ? 1 : 0);
		logger.debug("Leave setDetached(boolean value)");
	}

	public void setDevice(List<GeneralDevice> devices) throws PkiException
	{
		// An empty list is rejected before any signer is built; a null list throws
		// NullPointerException at size().
		if (devices.size() == 0)
		{
			throw new PkiException("no device");
		}
		// Wraps all devices in one SignHash callback, so signing runs through that callback
		// instead of a single device handle.
		DeviceListSigner multiDeviceSignHash = new DeviceListSigner(devices);
		// The previous callback is set aside so it is freed only after the new one is registered.
		SignHash oldSignHash = this.signHashObj;
		try
		{
			// setSignCallback可能由本地代码抛出PkiException
			if (false)
			{
				throw (PkiException) null;
			}
			setSignHashObject(multiDeviceSignHash);
		}
		catch (PkiException e)
		{
			// On failure the new wrapper is freed; signHashObj is unchanged because
			// setSignHashObject assigns it only after the native call succeeds.
			if (multiDeviceSignHash instanceof Freeable)
			{
				((Freeable) multiDeviceSignHash).free();
			}
			throw e;
		}
		// Freed only after the swap succeeded, so a failed registration never leaves the object
		// without its previous callback.
		if (oldSignHash instanceof Freeable)
		{
			((Freeable) oldSignHash).free();
		}
		// Repeats the assignment already made by setSignHashObject.
		signHashObj = multiDeviceSignHash;
	}

	public void setDevice(Device device) throws PkiException
	{
		logger.debug("Enter setDevice(Device device),hSignedData={}", hSignedData);
		// Only the logging is guarded; device.hDevice below is read unconditionally, so a null
		// device throws NullPointerException.
		if (device != null)
		{
			device.log(logger, true);
		}
		setDevice(hSignedData, device.hDevice);
		// Pooled devices are duplicated and held, freeing any earlier duplicate, so signing can
		// call updateTime on them; this overload leaves signHashObj untouched.
		if (device.isInPool())
		{
			if (this.device != null)
			{
				this.device.free();
			}
			this.device = device.dup();
		}
		logger.debug("Leave setDevice(Device device),hDevice={}", device.hDevice);
	}

	public void setDevice(GeneralDevice device) throws PkiException
	{
		// A Device takes the handle-based path; any other GeneralDevice supplies a SignHash
		// callback. A null device is not a Device, so it reaches getSignHashObject and throws
		// NullPointerException.
		if (device instanceof Device)
		{
			setDevice((Device) device);
			return;
		}
		SignHash newSignHash = device.getSignHashObject();
		SignHash oldSignHash = this.signHashObj;
		try
		{
			// setSignCallback可能由本地代码抛出PkiException
			if (false)
			{
				throw (PkiException) null;
			}
			setSignHashObject(newSignHash);
		}
		catch (PkiException e)
		{
			// On failure the new callback is freed and the previous one stays in the field.
			if (newSignHash instanceof Freeable)
			{
				((Freeable) newSignHash).free();
			}
			this.signHashObj = oldSignHash;
			throw e;
		}
		// The old callback is freed only after the new one is in place.
		if (oldSignHash instanceof Freeable)
		{
			((Freeable) oldSignHash).free();
		}
		this.signHashObj = newSignHash;
	}

	public void setIntegerAttribute(int attrId, int index, int value)
	{
		logger.debug("Enter setIntegerAttribute(int atrrId,int index,int value),hSignedData={},attrId={},index={},value={}",
				hSignedData, attrId, index, value);
		// Raw write by numeric ID, bypassing the typed setters; the value is not checked.
		setIntegerAttribute(hSignedData, attrId, index, value);
		logger.debug("Leave setIntegerAttribute(int atrrId,int index,int value)");
	}

	public void setMimeType(int index, String value) throws PkiException
	{
		logger.debug("Enter setMimeType(int index,String value),hSignedData={},index={},value={}",
				hSignedData, index, value);
		setStringAttribute(MIME_TYPE, index, value);
		logger.debug("Leave setMimeType(int index,String value)");
	}

	public void setRevocationValues(int index, byte[][] crls, byte[][] ocsps)
	{
		logger.debug("Enter setRevocationValues(int index,byte[][]crls,byte[][]ocsps),hSignedData={},index={}",
				hSignedData, index);
		// Null arrays are sent with count 0, as in setAdbeRevocationInfoArchival.
		setRevocationValues(hSignedData, index, crls, crls != null ? crls.length : 0, ocsps, ocsps != null ? ocsps.length : 0);
		logger.debug("Leave setRevocationValues(int index,byte[][]crls,byte[][]ocsps)");
	}

	public void setSignaturePolicyId(int index, String value) throws PkiException
	{
		logger.debug("Enter setSignaturePolicyId(int index,String value),hSignedData={},index={},value={}",
				hSignedData, index, value);
		setStringAttribute(SIGNATURE_POLICYID, index, value);
		logger.debug("Leave setSignaturePolicyId(int index,String value)");
	}

	public void setSignerLocation(int index, String value) throws PkiException
	{
		logger.debug("Enter setSignerLocation(int index,String value),hSignedData={},index={},value={}",
				hSignedData, index, value);
		setStringAttribute(SIGNER_LOCATION, index, value);
		logger.debug("Leave setSignerLocation(int index,String value)");
	}

	public void setSmimeCapabities(int index, String value) throws PkiException
	{
		logger.debug("Enter setSmimeCapabities(int index,String value),hSignedData={},index={},value={}",
				hSignedData, index, value);
		setStringAttribute(SMIMECAPABILITIES, index, value);
		logger.debug("Leave setSmimeCapabities(int index,String value)");
	}

	public void setStringAttribute(int attrId, int index, String value) throws PkiException
	{
		logger.debug("Enter setStringAttribute(int atrrId,int index,String value),hSignedData={},attrId={},index={},value={}",
				hSignedData, attrId, index, value);
		byte[] valueData;
		try
		{
			// Only UnsupportedEncodingException is caught, so a null value throws
			// NullPointerException.
			valueData = value.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			logger.error("setStringAttribute(int atrrId,int index,String value) throw exception", e);
			logger.debug("Leave setStringAttribute(int atrrId,int index,String value),FAIL");
			throw new PkiException("UTF-8编码出错");
		}
		setStringAttribute(hSignedData, attrId, index, valueData);
		logger.debug("Leave setStringAttribute(int atrrId,int index,String value)");
	}

	public boolean verifyATSHashIndex(int index)
	{
		logger.debug("Enter verifyATSHashIndex(int index),hSignedData={},index={}", hSignedData, index);
		// No presence check comes before this read, unlike the other verify* readers; only a
		// stored value of exactly 1 returns true.
		if (getIntegerAttribute(hSignedData, VERIFY_ATS_HASH_INDEX, index) == 1)
		{
			logger.debug("Leave verifyATSHashIndex(int index),return true");
			return true;
		}
		logger.debug("Leave verifyATSHashIndex(int index),return false");
		return false;
	}

	public TimeStamp verifyArchiveTimeStampV2(byte[] signedData, int index, int tsIndex) throws PkiException
	{
		// The shorter overloads fill in null for tbs and tsaCert; signedData is always passed on.
		return verifyArchiveTimeStampV2(signedData, null, index, tsIndex, null);
	}

	public TimeStamp verifyArchiveTimeStampV2(byte[] signedData, int index, int tsIndex, Certificate tsaCert) throws PkiException
	{
		return verifyArchiveTimeStampV2(signedData, null, index, tsIndex, tsaCert);
	}

	public TimeStamp verifyArchiveTimeStampV2(byte[] signedData, byte[] tbs, int index, int tsIndex) throws PkiException
	{
		return verifyArchiveTimeStampV2(signedData, tbs, index, tsIndex, null);
	}

	public TimeStamp verifyArchiveTimeStampV2(byte[] signedData, byte[] tbs, int index, int tsIndex, Certificate tsaCert) throws PkiException
	{
		logger.debug("Enter verifyArchiveTimeStampV2(byte[] signedData,byte[]tbs,int index,int tsIndex,Certificate tsaCert),hSignedData={},index={},tsIndex={}",
				hSignedData, index, tsIndex);
		long hCert;
		// A missing TSA certificate becomes handle 0.
		if (tsaCert == null)
		{
			hCert = 0;
		}
		else
		{
			tsaCert.log(logger);
			hCert = tsaCert.hCert;
		}
		long hTimeStamp = verifyArchiveTimeStampV2(hSignedData, signedData, tbs, index, tsIndex, hCert);
		TimeStamp timeStamp;
		try
		{
			// The returned handle is wrapped with no separate zero check; if the TimeStamp
			// constructor throws, the handle is freed and the exception rethrown.
			timeStamp = new TimeStamp(hTimeStamp);
		}
		catch (PkiException e)
		{
			TimeStamp.freeTimeStamp(hTimeStamp);
			logger.debug("Leave verifyArchiveTimeStampV2(byte[] signedData,byte[]tbs,int index,int tsIndex,Certificate tsaCert),bad hTimeStamp");
			throw e;
		}
		logger.debug("Leave verifyArchiveTimeStampV2(byte[] signedData,byte[]tbs,int index,int tsIndex,Certificate tsaCert),hTimeStamp={}",
				hTimeStamp);
		return timeStamp;
	}

	public TimeStamp verifyArchiveTimeStampV3(int index, int tsIndex) throws PkiException
	{
		// Overloads fill in null for tbs and tsaCert.
		return verifyArchiveTimeStampV3(null, index, tsIndex, null);
	}

	public TimeStamp verifyArchiveTimeStampV3(int index, int tsIndex, Certificate tsaCert) throws PkiException
	{
		return verifyArchiveTimeStampV3(null, index, tsIndex, tsaCert);
	}

	public TimeStamp verifyArchiveTimeStampV3(byte[] tbs, int index, int tsIndex) throws PkiException
	{
		return verifyArchiveTimeStampV3(tbs, index, tsIndex, null);
	}

	public TimeStamp verifyArchiveTimeStampV3(byte[] tbs, int index, int tsIndex, Certificate tsaCert) throws PkiException
	{
		logger.debug("Enter verifyArchiveTimeStampV3(byte[]tbs,int index,int tsIndex,Certificate tsaCert),hSignedData={},index={},tsIndex={}",
				hSignedData, index, tsIndex);
		long hCert;
		if (tsaCert == null)
		{
			hCert = 0;
		}
		else
		{
			tsaCert.log(logger);
			hCert = tsaCert.hCert;
		}
		// Unlike V2, this native call takes no separate signedData argument.
		long hTimeStamp = verifyArchiveTimeStampV3(hSignedData, tbs, index, tsIndex, hCert);
		TimeStamp timeStamp;
		try
		{
			timeStamp = new TimeStamp(hTimeStamp);
		}
		catch (PkiException e)
		{
			TimeStamp.freeTimeStamp(hTimeStamp);
			logger.debug("Leave verifyArchiveTimeStampV3(byte[]tbs,int index,int tsIndex,Certificate tsaCert),bad hTimeStamp");
			throw e;
		}
		logger.debug("Leave verifyArchiveTimeStampV3(byte[]tbs,int index,int tsIndex,Certificate tsaCert),hTimeStamp={}",
				hTimeStamp);
		return timeStamp;
	}

	public TimeStamp verifyArchiveTimeStampV3ByHashValue(byte[] hashValue, int index, int tsIndex) throws PkiException
	{
		return verifyArchiveTimeStampV3ByHashValue(hashValue, index, tsIndex, null);
	}

	public TimeStamp verifyArchiveTimeStampV3ByHashValue(byte[] hashValue, int index, int tsIndex, Certificate tsaCert) throws PkiException
	{
		logger.debug("Enter verifyArchiveTimeStampV3ByHashValue(byte[]hashValue,int index,int tsIndex,Certificate tsaCert),hSignedData={},index={},tsIndex={}",
				hSignedData, index, tsIndex);
		long hCert;
		if (tsaCert == null)
		{
			hCert = 0;
		}
		else
		{
			tsaCert.log(logger);
			hCert = tsaCert.hCert;
		}
		// Checks against a supplied hash value instead of tbs content.
		long hTimeStamp = verifyArchiveTimeStampV3ByHashValue(hSignedData, hashValue, index, tsIndex, hCert);
		TimeStamp timeStamp;
		try
		{
			timeStamp = new TimeStamp(hTimeStamp);
		}
		catch (PkiException e)
		{
			TimeStamp.freeTimeStamp(hTimeStamp);
			logger.debug("Leave verifyArchiveTimeStampV3ByHashValue(byte[]hashValue,int index,int tsIndex,Certificate tsaCert),bad hTimeStamp");
			throw e;
		}
		logger.debug("Leave verifyArchiveTimeStampV3ByHashValue(byte[]hashValue,int index,int tsIndex,Certificate tsaCert),hTimeStamp={}",
				hTimeStamp);
		return timeStamp;
	}

	public TimeStamp verifyCertCRLTimeStamp(int index, int tsIndex) throws PkiException
	{
		return verifyCertCRLTimeStamp(index, tsIndex, null);
	}

	public TimeStamp verifyCertCRLTimeStamp(int index, int tsIndex, Certificate tsaCert) throws PkiException
	{
		logger.debug("Enter verifyCertCRLTimeStamp(int index,int tsIndex,Certificate tsaCert),hSignedData={},index={},tsIndex={}",
				hSignedData, index, tsIndex);
		long hTimeStamp;
		if (tsaCert == null)
		{
			// A null TSA certificate is sent as handle 0.
			hTimeStamp = verifyCertCRLTimeStamp(hSignedData, index, tsIndex, 0);
		}
		else
		{
			tsaCert.log(logger);
			hTimeStamp = verifyCertCRLTimeStamp(hSignedData, index, tsIndex, tsaCert.hCert);
		}
		TimeStamp timeStamp;
		try
		{
			// Here a wrapping failure frees the handle before it is rethrown.
			timeStamp = new TimeStamp(hTimeStamp);
		}
		catch (PkiException e)
		{
			TimeStamp.freeTimeStamp(hTimeStamp);
			logger.debug("Leave verifyCertCRLTimeStamp(int index,int tsIndex,Certificate tsaCert),bad hTimeStamp");
			throw e;
		}
		logger.debug("Leave verifyCertCRLTimeStamp(int index,int tsIndex,Certificate tsaCert),hTimeStamp={}",
				hTimeStamp);
		return timeStamp;
	}

	public TimeStamp verifyContentTimeStamp(int index) throws PkiException
	{
		return verifyContentTimeStamp(index, null);
	}

	public TimeStamp verifyContentTimeStamp(int index, Certificate tsaCert) throws PkiException
	{
		logger.debug("Enter verifyContentTimeStamp(int index,Certificate tsaCert),hSignedData={},index={}",
				hSignedData, index);
		long hCert;
		if (tsaCert == null)
		{
			hCert = 0;
		}
		else
		{
			tsaCert.log(logger);
			hCert = tsaCert.hCert;
		}
		// Takes only the signer index, with no tsIndex, unlike the archive and cert/CRL time stamp
		// checks.
		long hTimeStamp = verifyContentTimeStamp(hSignedData, index, hCert);
		TimeStamp timeStamp;
		try
		{
			timeStamp = new TimeStamp(hTimeStamp);
		}
		catch (PkiException e)
		{
			TimeStamp.freeTimeStamp(hTimeStamp);
			logger.debug("Leave verifyContentTimeStamp(int index,Certificate tsaCert),bad hTimeStamp");
			throw e;
		}
		logger.debug("Leave verifyContentTimeStamp(int index,Certificate tsaCert),hTimeStamp={}",
				hTimeStamp);
		return timeStamp;
	}

	public boolean verifyCountersign(int signerIndex, int countersignatureIndex)
	{
		// Passes a null certificate, which becomes handle 0.
		return verifyCountersign(signerIndex, countersignatureIndex, null);
	}

	public TimeStamp verifyEscTimeStamp(int index, int tsIndex) throws PkiException
	{
		return verifyEscTimeStamp(index, tsIndex, null);
	}

	public TimeStamp verifyEscTimeStamp(int index, int tsIndex, Certificate tsaCert) throws PkiException
	{
		logger.debug("Enter verifyEscTimeStamp(int index,int tsIndex,Certificate tsaCert),hSignedData={},index={},tsIndex={}",
				hSignedData, index, tsIndex);
		long hTimeStamp;
		if (tsaCert == null)
		{
			// A null TSA certificate is sent as handle 0.
			hTimeStamp = verifyEscTimeStamp(hSignedData, index, tsIndex, 0);
		}
		else
		{
			tsaCert.log(logger);
			hTimeStamp = verifyEscTimeStamp(hSignedData, index, tsIndex, tsaCert.hCert);
		}
		TimeStamp timeStamp;
		try
		{
			timeStamp = new TimeStamp(hTimeStamp);
		}
		catch (PkiException e)
		{
			TimeStamp.freeTimeStamp(hTimeStamp);
			logger.debug("Leave verifyEscTimeStamp(int index,int tsIndex,Certificate tsaCert),bad hTimeStamp");
			throw e;
		}
		logger.debug("Leave verifyEscTimeStamp(int index,int tsIndex,Certificate tsaCert),hTimeStamp={}",
				hTimeStamp);
		return timeStamp;
	}

	public boolean verifyTimeStamp(int index)
	{
		// Passes a null certificate, which becomes handle 0.
		return verifyTimeStamp(index, null);
	}

	public boolean verifyTimeStamp(int index, Certificate tsaCert)
	{
		logger.debug("Enter verifyTimeStamp(int index,Certificate tsaCert),hSignedData={},index={}",
				hSignedData, index);
		long hCert;
		if (tsaCert == null)
		{
			hCert = 0;
		}
		else
		{
			tsaCert.log(logger);
			hCert = tsaCert.hCert;
		}
		// Goes to the native verifyWithTimeStamp and returns its boolean; unlike the other time
		// stamp checks, no TimeStamp object is created.
		boolean ret = verifyWithTimeStamp(hSignedData, index, hCert);
		logger.debug("Leave verifyTimeStamp(int index,Certificate tsaCert),return {}", ret);
		return ret;
	}
}
