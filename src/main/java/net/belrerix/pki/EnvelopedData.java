/*
 * Wraps a native digital-envelope handle and forwards encryption, decryption and settings to
 * static native methods, while tracking the Java-side objects that must live as long as that
 * handle. Encryption runs either in one call through encrypt or in pieces through encryptInit,
 * encryptUpdate and encryptFinal. Decryption works the same way through decrypt or decryptInit,
 * decryptUpdate and decryptFinal. After decryption it refreshes timestamps on pooled key pairs
 * whose certificate matches the decrypting certificate, and on a pooled device. A reference count
 * decides when free actually releases the native handle, the cloned certificates, the duplicated
 * device and any decryption-key provider this object created itself.
 */
package net.belrerix.pki;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 数字信封类
 */
public final class EnvelopedData implements Freeable {
	/**
	 * Native envelope handle, passed first to every native call. Zero means no handle, and free
	 * resets it to zero after releasing it. It is package-private, so other classes in the package
	 * can read it.
	 */
	long hEnvelopedData = 0;
	/**
	 * Clones of decryption certificates whose key pair is in a pool. updateKeyPairTime matches
	 * against them, and free releases them.
	 */
	private ArrayList<Certificate> certList = new ArrayList<Certificate>();
	/**
	 * Duplicate of a pooled device given to setDevice(Device). Its time is refreshed after
	 * encryption and decryption, and free releases it.
	 */
	private Device device = null;
	private static native void addCertificate(long hEnvelopedData, long hCert, boolean useSubjectKeyIdentifier);
	private static native void addDecryptCertificate(long hEnvelopedData, long hCert);
	private static native void addStore(long hEnvelopedData, long hStore);
	private static native byte[] decrypt(long hEnvelopedData, byte[] env, int offset, int length) throws PkiException;
	private static native void decryptFinal(long hEnvelopedData);
	private static native void decryptInit(long hEnvelopedData);
	private static native void decryptPostCheck(long hEnvelopedData);
	private static native byte[] decryptUpdate(long hEnvelopedData, byte[] env, int offset, int length) throws PkiException;
	private static native byte[] encrypt(long hEnvelopedData, byte[] data, int offset, int length);
	private static native byte[] encryptFinal(long hEnvelopedData);
	private static native byte[] encryptInit(long hEnvelopedData);
	private static native long encryptToStream(long hEnvelopedData, long hStreamIn) throws PkiException;
	private static native byte[] encryptUpdate(long hEnvelopedData, byte[] data, int offset, int length);
	static {
		// Runs once when the class is loaded, so the native library is in place before any native
		// method here can be called.
		Util.loadNativeLibrary();
	}
	/**
	 * Package-private, so the static factories and other package classes can release a handle that
	 * no EnvelopedData owns.
	 */
	static native void freeEnvelopedData(long hEnvelopedData);
	private static native long getDecryptCertificate(long hEnvelopedData);
	private static native int getEncryptAlgorithm(long hEnvelopedData);
	private static native byte[] getRecipientInfosEncode(long hEnvelopedData);
	private static native boolean isContentInfo(long hEnvelopedData);
	private static native long newEnvelopedData(boolean enc);
	private static native long newEnvelopedDataDecryptHandle();
	private static native long newEnvelopedDataEncryptHandle();
	private static native void setDecryptCert(long hCert);
	private static native void setDecryptKeyCallback(long hEnvelopedData, DecryptKeyProvider decryptKeyObj);
	private static native void setDevice(long hEnvelopedData, long hDevice);
	private static native void setEncryptAlgorithm(long hEnvelopedData, int algo);
	private static native void setIntegerAttribute(long hEnvelopedData, int attr, int value);
	private static native void setKey(long hEnvelopedData, byte[] key);
	private static native void setNoContentInfo(long hEnvelopedData);
	private static native boolean setPwd(long hEnvelopedData, byte[] pbPassword);
	public static native boolean isUseSubjectKeyIdentifier();

	/** 加密算法: DES/CBC的别名 */
	public static final int DESCBC = 1;
	/** 加密算法: RC2/CBC的别名 */
	public static final int RC2CBC = 2;
	/** 加密算法: 3DES/CBC的别名 */
	public static final int TDESCBC = 3;
	/** 加密算法: AES128/CBC的别名 */
	public static final int AES128CBC = 4;
	/** 加密算法: AES192/CBC的别名 */
	public static final int AES192CBC = 5;
	/** 加密算法: AES256/CBC的别名 */
	public static final int AES256CBC = 6;
	/** 加密算法: SSF33/CBC的别名 */
	public static final int SSF33CBC = 7;
	/** 加密算法: SM1/CBC的别名 */
	public static final int SM1CBC = 8;
	/** 加密算法: SMS4/CBC的别名 */
	public static final int SMS4CBC = 9;
	/** 加密算法: SM4/CBC的别名 */
	public static final int SM4CBC = SMS4CBC;
	/** 加密算法: RC4的别名 */
	public static final int RC4 = 10;

	/** 设置属性参数: 加密算法 */
	public static final int ATTRIBUTE_ENC_ALGORITHM = 1;
	/** 设置属性参数: 是否有ContentInfo */
	public static final int ATTRIBUTE_HAS_CONTENT_INFO = 2;
	/** 设置属性参数: SM2密钥协商算法, 是否使用规范q7 */
	public static final int ATTRIBUTE_USE_SM2_Q7 = 3;
	/** 设置属性参数: RSA OAEP参数 */
	public static final int ATTRIBUTE_RSA_OAEP_PARAM = 9;
	/** 设置属性参数: 是否不进行解密 */
	public static final int ATTRIBUTE_DONT_DECRYPT = 7;
	/** 设置属性参数: 使用AES密钥传输算法, 是否携带算法参数 */
	public static final int ATTRIBUTE_AESWRAP_HAS_PARAM = 8;
	/** 设置属性参数: 是否使用国密OID */
	public static final int ATTRIBUTE_USE_GMSM4_OID = 10;
	/** 设置属性参数: 是否使用RFC3278规范 */
  public static final int ATTRIBUTE_USE_RFC3278 = 5;
  /** 设置属性参数: 是否使用UKM */
  public static final int ATTRIBUTE_USE_UKM = 6;

	/**
	 * Provider registered through setDecryptKeyObject. getDecryptCertificate asks it first, and
	 * throwDecryptKeyFailException can take its error text.
	 */
	private DecryptKeyProvider decryptKeyObj = null;
	/**
	 * True only while this object created the current provider itself, through either setDevice
	 * overload that builds one. Only then do free or a later setDecryptKeyObject release it.
	 */
	private boolean canFreeDecryptKeyObj = false;
	/**
	 * Starts at 1 for the creator. Each addRef needs one more free before the native resources are
	 * released.
	 */
	private AtomicInteger refCount = new AtomicInteger(1);
	private final Logger logger = LoggerFactory.getLogger(EnvelopedData.class);
	/**
	 * 构造函数
	 * @param enc 加密标志
	 * @throws JniException JNI调用失败
	 */
	public EnvelopedData(boolean enc) throws JniException {
		logger.info("Enter EnvelopedData (boolean enc),enc={}", Boolean.valueOf(enc));
		// A zero handle means native creation failed. The constructor throws so that no instance
		// is left holding an unusable handle.
		hEnvelopedData = EnvelopedData.newEnvelopedData(enc);
		if (hEnvelopedData == 0) {
			logger.info("Leave EnvelopedData (boolean enc),newEnvelopedData return 0");
			throw new JniException("New EnvelopedData Fail");
		}

		logger.info("Leave EnvelopedData (boolean enc),hEnvelopedData={}", Long.valueOf(hEnvelopedData));
	}
	/**
	 * Takes an existing handle as is, without a zero check. The new object owns it from here,
	 * since its free releases the handle once the count reaches zero.
	 */
	EnvelopedData(long hEnvelopedData) {
		this.hEnvelopedData = hEnvelopedData;
	}
	/**
	 * Always throws and never returns normally. If the native last error is -38 and the provider
	 * implements ErrorMessageProvider, the provider's message replaces the original exception.
	 * Otherwise the original exception is rethrown unchanged.
	 */
	private void throwDecryptKeyFailException(PkiException ex) throws PkiException {
		// -38: 解密密钥回调失败, 此时使用回调对象提供的错误信息
		if (Util.getLastError() == -38
				&& this.decryptKeyObj instanceof ErrorMessageProvider) {
			String errMsg = ((ErrorMessageProvider)decryptKeyObj).getErrorMessage();
			logger.error("errMsg:" + errMsg);
			throw new PkiException(errMsg);
		}  else {
			throw ex;
		}
	}
	private void updateKeyPairTime() {
		// With no stored clones there is nothing to match, so the native certificate lookup is
		// skipped.
		if (certList.size() == 0) {
			return;
		}
		Certificate cert = getDecryptCertificate();
		if (cert == null) {
			return;
		}
		// The encoding is cloned before the certificate is freed on the next line, so the
		// comparison below works on bytes held independently of it.
		byte[] certBytes = cert.derEncode().clone();
		cert.free();
		int len = certList.size();
		Certificate tmpCert;

		// Every clone whose DER encoding matches byte for byte has its key-pair time updated.
		// Duplicate clones are each updated.
		for (int i = 0; i < len; ++i) {
			tmpCert = certList.get(i);
			if (Arrays.equals(certBytes, tmpCert.derEncode())) {
				tmpCert.keypair.updateTime();
			}
		}
	}
	/**
	 * 加入加密证书
	 * @param cert 证书对象
	 * @param useSubjectKeyIdentifier 是否使用证书主体密钥标识符
	 */
	public void addCertificate(Certificate cert, boolean useSubjectKeyIdentifier) {
		logger.info("Enter addCertificate(Certificate cert,boolean useKeyId),hEnvelopedData={},useKeyId={}",
				new Long(hEnvelopedData), new Boolean(useSubjectKeyIdentifier));
		if (cert != null) {
			cert.log(logger);
		}
		// Passes the certificate's native handle. The flag selects how the recipient is identified
		// in the envelope.
		addCertificate(hEnvelopedData, cert.hCert, useSubjectKeyIdentifier);
		logger.info("Leave addCertificate(Certificate cert,boolean useKeyId),hCert={}",
				new Long(cert.hCert));
	}
	/**
	 * 加入解密证书
	 * @param cert 证书对象
	 */
	public void addDecryptCertificate(Certificate cert) {
		logger.info("Enter addDecryptCertificate(Certificate cert),hEnvelopedData={}", new Long(hEnvelopedData));
		if (cert != null) {
			cert.log(logger);
		}
		// Registration with the native handle happens for every certificate. Only certificates
		// whose key pair is in a pool are also kept as clones for timestamp updates.
		addDecryptCertificate(hEnvelopedData, cert.hCert);

		if (cert.keypair != null && cert.keypair.isInPool()) {
			try {
				// If cloning is not supported the certificate is simply not tracked, and its key
				// pair's time is then never refreshed by this object.
				certList.add((Certificate)cert.clone());
			} catch (CloneNotSupportedException ex) {
			}
		}
		logger.info("Leave addDecryptCertificate(Certificate cert),hCert={}",
				new Long(cert.hCert));
	}
	void addRef() {
		// Each caller that shares this instance through addRef must call free once of its own.
		refCount.addAndGet(1);
	}
	/**
	 * 加入证书仓库
	 * @param store 仓库对象
	 */
	public void addStore(CertStore store) {
		logger.info("Enter addStore(CertStore store),hEnvelopedData={},hStore={}",
				new Long(hEnvelopedData),
				new Long(store.hStore));
		addStore(hEnvelopedData, store.hStore);
		logger.info("Leave addStore(CertStore store)");
	}
	/**
	 * 解密数据
	 * @param env 待解密的数据
	 * @return 解密后的数据
	 * @throws PkiException 解密错误
	 */
	public byte[] decrypt(byte[] env) throws PkiException {
		// Covers the whole array. A null env throws NullPointerException at env.length before any
		// native call.
		return decrypt(env, 0, env.length);
	}
	/**
	 * 解密数据
	 * @param env 待解密的数据
	 * @param offset 待解密的数据偏移量
	 * @param length 待解密的数据长度
	 * @return 解密后的数据
	 * @throws PkiException 解密错误
	 */
	public byte[] decrypt(byte[] env, int offset, int length) throws PkiException {
		logger.info("Enter decrypt(byte[] env,int offset,int length),hEnvelopedData={},offset={},length={}",
				new Object[]{Long.valueOf(hEnvelopedData), new Integer(offset), new Integer(length)});
		byte[] plain = null;
		try {
			plain = decrypt(hEnvelopedData, env, offset, length);
		} catch (PkiException ex) {
			logger.error("decrypt(byte[] env,int offset,int length) throw exception", ex);
			logger.info("Leave decrypt(byte[] env,int offset,int length)");
			// Always throws, so the timestamp updates below run only after a successful
			// decryption.
			throwDecryptKeyFailException(ex);
		}
		// One-shot decryption refreshes key-pair and device times at once. In streamed decryption
		// this happens only in decryptFinal.
		updateKeyPairTime();
		if (device != null) {
			device.updateTime();
		}
		logger.info("Leave decrypt(byte[] env,int offset,int length)");
		return plain;
	}
	/**
	 * 解密结束
	 */
	public void decryptFinal() {
		logger.info("Enter decryptFinal(),hEnvelopedData={}", new Long(hEnvelopedData));
		decryptFinal(hEnvelopedData);
		// Streamed decryption refreshes times here at the end, because decryptUpdate does not.
		updateKeyPairTime();
		if (device != null) {
			device.updateTime();
		}
		logger.info("Leave decryptFinal()");
	}
	/**
	 * 解密初始化
	 */
	public void decryptInit() {
		logger.info("Enter decryptInit(),hEnvelopedData={}", new Long(hEnvelopedData));
		// Starts streamed decryption. Feed chunks to decryptUpdate, then call decryptFinal.
		decryptInit(hEnvelopedData);
		logger.info("Leave decryptInit()");
	}
	/**
	 * 进行解密后检查
	 */
	public void decryptPostCheck() {
		logger.info("Enter decryptPostCheck()");
		decryptPostCheck(hEnvelopedData);
		logger.info("Leave decryptPostCheck()");
	}
	/**
	 * 解密分多次输入的数据
	 * @param env 部分待解密数据
	 * @return 解密后的部分数据
	 * @throws PkiException 解密错误
	 */
	public byte[] decryptUpdate(byte[] env) throws PkiException {
		return decryptUpdate(env, 0, env.length);
	}
	/**
	 * 解密分多次输入的数据
	 * @param env 部分待解密数据
	 * @param offset 待解密的那部分数据偏移量
	 * @param length 待解密的那部分数据长度
	 * @return 解密后的部分数据
	 * @throws PkiException 解密错误
	 */
	public byte[] decryptUpdate(byte[] env, int offset, int length) throws PkiException {
		logger.info("Enter decryptUpdate(byte[] env,int offset,int length),hEnvelopedData={},offset={},length={}",
				new Object[]{Long.valueOf(hEnvelopedData), new Integer(offset), new Integer(length)});
		byte[] plain = null;
		try {
			plain = decryptUpdate(hEnvelopedData, env, offset, length);
		} catch (PkiException ex) {
			logger.error("decryptUpdate(byte[] env,int offset,int length) throw exception", ex);
			logger.info("Leave decryptUpdate(byte[] env,int offset,int length)");
			// Errors from a chunk go through the same provider-message check as one-shot
			// decryption.
			throwDecryptKeyFailException(ex);
		}
		logger.info("Leave decryptUpdate(byte[] env,int offset,int length)");
		return plain;
	}
	/**
	 * 不进行解密
	 */
	public void dontDecrypt() {
		logger.info("Enter dontDecrypt()");
		// Same effect as setIntegerAttribute(ATTRIBUTE_DONT_DECRYPT, 1).
		setIntegerAttribute(hEnvelopedData, ATTRIBUTE_DONT_DECRYPT, 1);
		logger.info("Leave dontDecrypt()");
	}
	/**
	 * 加密数据
	 * @param data 待加密的数据
	 * @return 加密后的数据
	 */
	public byte[] encrypt(byte[] data) {
		return encrypt(data, 0, data.length);
	}
	/**
	 * 加密数据
	 * @param data 待加密的数据
	 * @param offset 待加密的数据偏移量
	 * @param length 待加密的数据长度
	 * @return 加密后的数据
	 */
	public byte[] encrypt(byte[] data, int offset, int length) {
		logger.info("Enter encrypt(byte[] data,int offset,int length),hEnvelopedData={},offset={},length={}",
				new Object[]{Long.valueOf(hEnvelopedData), new Integer(offset), new Integer(length)});
		// Only the device time is refreshed here. Key-pair times track decryption certificates and
		// are left unchanged by encryption.
		byte[] enc = encrypt(hEnvelopedData, data, offset, length);
		if (device != null) {
			device.updateTime();
		}
		logger.info("Leave encrypt(byte[] data,int offset,int length)");
		return enc;
	}
	/**
	 * 加密结束
	 * @return 加密后的部分数据
	 */
	public byte[] encryptFinal() {
		logger.info("Enter encryptFinal(),hEnvelopedData={}", new Long(hEnvelopedData));
		// Its returned bytes are the last piece of streamed output. It also refreshes the device
		// time, which encryptInit and encryptUpdate do not.
		byte[] ret = encryptFinal(hEnvelopedData);
		if (device != null) {
			device.updateTime();
		}
		logger.info("Leave encryptFinal()");
		return ret;
	}
	/**
	 * 加密初始化
	 * @return 加密后的部分数据
	 */
	public byte[] encryptInit() {
		logger.info("Enter encryptInit(),hEnvelopedData={}", new Long(hEnvelopedData));
		// Its returned bytes are the first piece of streamed output. Later pieces come from
		// encryptUpdate and encryptFinal.
		byte[] ret = encryptInit(hEnvelopedData);
		logger.info("Leave encryptInit()");
		return ret;
	}
	/**
	 * 加密数据
	 * @param stream 待加密的数据输入流对象
	 * @return 加密后的数据
	 * @throws IOException io错误
	 * @throws PkiException 加密错误
	 */
	@Deprecated
	public InputStream encryptToStream(InputStream stream) throws IOException, PkiException {
		logger.info("Enter encryptToStream(InputStream stream),hEnvelopedData={}", new Long(hEnvelopedData));
		// The input is wrapped so its native buffer handle can be given to the native encryptor.
		MemoryInputStream streamIn = new MemoryInputStream(stream);
		MemoryInputStream streamOut;
		long hBuffer = 0;
		try {
			// If the native call throws, hBuffer stays 0, so the finally block frees only a buffer
			// that was actually returned.
			hBuffer = encryptToStream(hEnvelopedData, streamIn.buffer());
			streamOut = new MemoryInputStream(hBuffer);
			logger.info("Leave encryptToStream(InputStream stream)");
		} finally {
			if (hBuffer != 0) {
				// The native output buffer is freed right after it is wrapped, and the input
				// wrapper is closed on every path.
				Util.freeBuffer(hBuffer);
			}
			streamIn.close();
		}
		return streamOut;
	}
	/**
	 * 加密分多次输入的数据
	 * @param data 待加密的部分数据
	 * @return 加密后的部分数据
	 */
	public byte[] encryptUpdate(byte[] data) {
		return encryptUpdate(data, 0, data.length);
	}
	/**
	 * 加密分多次输入的数据
	 * @param data 待加密的部分数据
	 * @param offset 待加密的部分数据偏移量
	 * @param length 待加密的部分数据长度
	 * @return 加密后的部分数据
	 */
	public byte[] encryptUpdate(byte[] data, int offset, int length) {
		logger.info("Enter encryptUpdate(byte[] data,int offset,int length),hEnvelopedData={},offset={},length={}",
				new Object[]{Long.valueOf(hEnvelopedData), new Integer(offset), new Integer(length)});
		byte[] ret = encryptUpdate(hEnvelopedData, data, offset, length);
		logger.info("Leave encryptUpdate(byte[] data,int offset,int length)");
		return ret;
	}
	@Override
	protected void finalize() throws Throwable {
		try {
			// Releases through free while holding this object's lock. super.finalize still runs
			// even if free throws.
			synchronized (this) {
				free();
			}
		} finally {
			super.finalize();
		}
	}
	@Override
	public void free() {
		logger.info("Enter free()");
		// Example: after one addRef the count is 2. The first free leaves 1 and releases nothing,
		// and the second free reaches 0 and releases everything.
		int count = refCount.decrementAndGet();
		logger.info("refCount={}", new Integer(count));
		if (count == 0) {
			// Zero is stored after release so the same handle is never passed to freeEnvelopedData
			// again.
			if (hEnvelopedData != 0) {
				logger.info("hEnvelopedData={}", new Long(hEnvelopedData));
				freeEnvelopedData(hEnvelopedData);
				hEnvelopedData = 0;
			}
			int len = certList.size();
			// Releases the clones made in addDecryptCertificate.
			for (int i = 0; i < len; ++i) {
				certList.get(i).free();
			}
			certList.clear();
			if (device != null) {
				device.free();
				device = null;
			}
			// A provider the caller supplied through setDecryptKeyObject is only dropped, not
			// freed.
			if (canFreeDecryptKeyObj) {
				if (decryptKeyObj instanceof Freeable) {
					((Freeable)decryptKeyObj).free();
				}
				decryptKeyObj = null;
			}
		}
		logger.info("Leave free()");
	}
	/**
	 * 获取解密证书
	 * @return 解密证书对象,如果无匹配的证书则为null
	 */
	public Certificate getDecryptCertificate() {
		logger.info("Enter getDecryptCertificate(),hEnvelopedData={}", new Long(hEnvelopedData));
		Certificate cert;
		// The provider is asked first. If it returns null or throws, the method falls back to the
		// native lookup.
		if (decryptKeyObj != null) {
			try {
				cert = decryptKeyObj.getDecryptCertificate();
				if (cert != null) {
					logger.info("Leave getDecryptCertificate(),hCert={}",
							new Long(cert.hCert));
					cert.log(logger);
					return cert;
				}
			} catch (Exception ex) {
				logger.warn("decryptKeyObj.getDecryptCertificate catch exception", ex);
				// 发生异常,则调用JNI接口
			}
		}
		// Zero from the native lookup means no matching certificate. The method then returns null.
		long hCert = getDecryptCertificate(hEnvelopedData);
		if (hCert != 0) {
			try {
				// The returned certificate belongs to the caller. updateKeyPairTime, for example,
				// frees it after reading its encoding.
				cert = new Certificate(hCert);
				logger.info("Leave getDecryptCertificate(),hCert={}", new Long(hCert));
				cert.log(logger);
				return cert;
			} catch (Exception ex) {
				logger.warn("getDecryptCertificate() catch exception", ex);
			}
		}
		logger.info("Leave getDecryptCertificate(),return null");
		return null;
	}
	/**
	 * 获取加密算法
	 * @return 加密算法
	 */
	public int getEncryptAlgorithm() {
		logger.info("Enter getEncryptAlgorithm(),hEnvelopedData={}", new Long(hEnvelopedData));
		// The returned id can be compared with constants such as AES128CBC or SM4CBC.
		int ret = getEncryptAlgorithm(hEnvelopedData);
		logger.info("Leave getEncryptAlgorithm(),return {}", new Integer(ret));
		return ret;
	}
	/**
	 * 编码RecipientInfos
	 * @return RecipientInfos的编码
	 */
	public byte[] getRecipientInfosEncode() {
	    logger.info("Enter getRecipientInfosEncode()");
	    // A null result from the native call is passed on to the caller as null.
	    byte[] recipients = getRecipientInfosEncode(hEnvelopedData);
	    if (recipients == null) {
	        logger.info("Leave getRecipientInfosEncode(),return null");
	    } else {
	        logger.info("Leave getRecipientInfosEncode(),success");
	    }
	    return recipients;
	}
	/**
	 * 数据是否含有ContentInfo
	 * @return 是否含有ContentInfo
	 */
	public boolean isContentInfo() {
		logger.info("Enter isContentInfo(),hEnvelopedData={}", new Long(hEnvelopedData));
		boolean ret = isContentInfo(hEnvelopedData);
		logger.info("Leave isContentInfo(),return {}", new Boolean(ret));
		return ret;
	}
	/**
	 * 创建用于解密的数字信封对象
	 * @return 新创建的数字信封对象, 失败则为null
	 */
	public static EnvelopedData newEnvelopedDataDecryptObject() {
		// Static, so it uses a local logger. Unlike the public constructor, it returns null on a
		// zero handle instead of throwing.
		Logger logger = LoggerFactory.getLogger(EnvelopedData.class);
		logger.info("Enter newEnvelopedDataDecryptObject()");
		long handle = newEnvelopedDataDecryptHandle();
		if (handle == 0) {
			logger.info("Leave newEnvelopedDataDecryptObject() fail,newEnvelopedDataDecryptHandle return NULL");
			return null;
		}
		EnvelopedData senv;
		try {
			senv = new EnvelopedData(handle);
		} catch (Exception ex) {
			// The wrapper was never built, so no object owns the handle and it is released here.
			freeEnvelopedData(handle);
			logger.info("Leave newEnvelopedDataDecryptObject() fail,new EnvelopedData throw exception", ex);
			return null;
		}
		logger.info("Leave newEnvelopedDataDecryptObject() success,handle={}", new Long(handle));
		return senv;
	}
	/**
	 * 创建用于加密的数字信封对象
	 * @return 新创建的数字信封对象, 失败则为null
	 */
	public static EnvelopedData newEnvelopedDataEncryptObject() {
		// Mirrors the decrypt factory, but asks the native side for an encryption handle.
		Logger logger = LoggerFactory.getLogger(EnvelopedData.class);
		logger.info("Enter newEnvelopedDataEncryptObject()");
		long handle = newEnvelopedDataEncryptHandle();
		if (handle == 0) {
			logger.info("Leave newEnvelopedDataEncryptObject() fail,newEnvelopedDataEncryptHandle return NULL");
			return null;
		}
		EnvelopedData senv;
		try {
			senv = new EnvelopedData(handle);
		} catch (Exception ex) {
			// Frees the handle for the same reason as in the decrypt factory.
			freeEnvelopedData(handle);
			logger.info("Leave newEnvelopedDataEncryptObject() fail,new EnvelopedData throw exception", ex);
			return null;
		}
		logger.info("Leave newEnvelopedDataEncryptObject() success,handle={}", new Long(handle));
		return senv;
	}
	/**
	 * 设置解密证书
	 * @param cert 解密证书
	 */
	public static void setDecryptCert(Certificate cert) {
		Logger logger = LoggerFactory.getLogger(EnvelopedData.class);
		logger.info("Enter setDecryptCert(Certificate cert)");
		if (logger.isInfoEnabled() && cert != null) {
			cert.log(logger);
		}
		// Takes no envelope handle, so this setting is not tied to any single instance.
		setDecryptCert(cert.hCert);
		logger.info("Leave setDecryptCert(Certificate cert)");
	}
	/**
	 * 设置解密秘钥回调
	 * @param decryptKeyObj 解密密钥回调对象
	 */
	public void setDecryptKeyObject(DecryptKeyProvider decryptKeyObj) throws PkiException {
		logger.info("Enter setDecryptKeyObject(IEnvelopedDataDecryptKey decryptKeyObj),hEnvelopedData={}",
				new Long(hEnvelopedData));
		// The provider is registered with the native side first. If that throws, the previous
		// provider and its ownership flag are left untouched.
		setDecryptKeyCallback(hEnvelopedData, decryptKeyObj);
		// The old provider is freed only when this object created it.
		if (canFreeDecryptKeyObj && this.decryptKeyObj instanceof Freeable) {
			((Freeable)this.decryptKeyObj).free();
		}
		this.decryptKeyObj = decryptKeyObj;
		// Resets ownership. The setDevice overloads that build their own provider set it back to
		// true after this call returns.
		canFreeDecryptKeyObj = false;
		logger.info("Leave setDecryptKeyObject(IEnvelopedDataDecryptKey decryptKeyObj)");
	}
	/**
	 * 设置用来做解密的设备对象
	 * @param deviceList 设备对象列表, 必须长度大于0, 否则抛出PkiException
	 * @throws PkiException 参数错误, 长度为0
	 */
  public void setDevice(List<GeneralDevice> deviceList) throws PkiException {
    // An empty list is rejected before any provider is built.
    if (deviceList.size() == 0) {
      throw new PkiException("no device");
    }
    DecryptKeyProvider decryptKeyObj = new DecryptKeyFromDeviceList(deviceList);

    try {
      setDecryptKeyObject(decryptKeyObj);
    } catch (PkiException ex) {
      // Registration failed, so no field holds the new provider and it is freed here.
      if (decryptKeyObj instanceof Freeable) {
        ((Freeable)decryptKeyObj).free();
      }
      throw ex;
    }
    // Must come after setDecryptKeyObject, which clears the flag. Otherwise the provider created
    // here would never be freed.
    canFreeDecryptKeyObj = true;
  }

	/**
	 * 设置用来做解密的设备对象
	 * @param device 设备对象
	 * @throws PkiException 设置失败
	 */
	public void setDevice(Device device) throws PkiException {
		logger.info("Enter setDevice(Device device),hEnvelopedData={}", new Long(hEnvelopedData));
		if (device != null) {
			device.log(logger, true);
		}
		// The device is always registered natively. A duplicate is kept only for pooled devices,
		// and any earlier duplicate is freed first.
		setDevice(hEnvelopedData, device.hDevice);
		if (device.isInPool()) {
			if (this.device != null) {
				this.device.free();
			}
			this.device = device.dup();
		}
		logger.info("Leave setDevice(Device device),hDevice={}", new Long(device.hDevice));
	}
	/**
	 * 设置用来做解密的设备对象
	 * @param device 设备对象
	 * @throws PkiException 设置失败
	 */
	public void setDevice(GeneralDevice device) throws PkiException {
	  // The device supplies the provider, and ownership follows the same steps as the list
	  // overload.
	  DecryptKeyProvider decryptKeyObj =
	      device.getEnvelopedDataDecryptKeyObject();
		try {
      setDecryptKeyObject(decryptKeyObj);
    } catch (PkiException ex) {
      if (decryptKeyObj instanceof Freeable) {
        ((Freeable)decryptKeyObj).free();
      }
      throw ex;
    }
		canFreeDecryptKeyObj = true;
	}
	/**
	 * 设置加密算法
	 * @param algo 算法
	 */
	public void setEncryptAlgorithm(int algo) {
		logger.info("Enter setEncryptAlgorithm(int algo),hEnvelopedData={},algo={}",
				new Long(hEnvelopedData), new Integer(algo));
		// SM4CBC and SMS4CBC have the same value, so both select the same algorithm.
		setEncryptAlgorithm(hEnvelopedData, algo);
		logger.info("Leave setEncryptAlgorithm(int algo)");
	}
	/**
	 * 设置整型属性
	 * @param attrId 属性ID, 具体值由所要设置的属性决定
	 * @param value 属性值, 具体值由所要设置的属性决定
	 */
	public void setIntegerAttribute(int attrId, int value) {
		logger.info("Enter setIntegerAttribute(int atrrId,int value),atrrId={},value={}",
				new Integer(attrId), new Integer(value));
		// attrId is one of the ATTRIBUTE_* ids. Their numbers do not follow their declaration
		// order, for example ATTRIBUTE_RSA_OAEP_PARAM is 9.
		setIntegerAttribute(hEnvelopedData, attrId, value);
		logger.info("Leave setIntegerAttribute(int atrrId,int value)");
	}
	/**
	 * 设置密钥
	 * @param key 密钥
	 */
	public void setKey(byte[] key) {
		logger.info("Enter void setKey(byte[] key),hEnvelopedData={}", new Long(hEnvelopedData));
		setKey(hEnvelopedData, key);
		logger.info("Leave void setKey(byte[] key)");
	}
	/**
	 * 设置不使用ContentInfo
	 */
	public void setNoContentInfo() {
		logger.info("Enter setNoContentInfo(),hEnvelopedData={}", new Long(hEnvelopedData));
		// isContentInfo reports whether the data has a ContentInfo.
		setNoContentInfo(hEnvelopedData);
		logger.info("Leave setNoContentInfo()");
	}
	/**
	 * 设置密码
	 * @param pwd 密码明文
	 * @return 是否成功
	 */
	public boolean setPwd(String pwd) {
		logger.info("Enter setPwd(String pwd),hEnvelopedData={}", new Long(hEnvelopedData));
		byte[] bytes;
		try {
			// Any failure here, including NullPointerException for a null pwd, returns false
			// instead of throwing.
			bytes = pwd.getBytes("UTF-8");
		} catch (Exception ex) {
			logger.warn("setPwd(String pwd) catch exception", ex);
			logger.info("Leave setPwd(String pwd),return false");
			return false;
		}
		// The native result is returned as is.
		boolean ret = setPwd(hEnvelopedData, bytes);
		logger.info("Leave setPwd(String pwd),return {}", new Boolean(ret));
		return ret;
	}
}
