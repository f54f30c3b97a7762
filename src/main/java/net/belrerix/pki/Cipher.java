/*
 * Wraps a native symmetric cipher handle and chooses how it is built from one of three key
 * sources: a plaintext key handled in software, a plaintext key used on a device, or an encrypted
 * key that a key pair unwraps on import. A caller builds the object with an algorithm constant and
 * supplies the key or encKey. It then sets any mode parameters through the setters, each of which
 * checks lengths against the current algorithm. Next it calls init(bEnc) to create the native
 * handle, then feeds data with update and finishes with doFinal, or uses the one-shot cipher. free
 * releases the handle along with the duplicated device or key pair, and finalize calls free as a
 * last resort.
 */
package net.belrerix.pki;

import java.io.IOException;
import java.io.InputStream;

/**
 * Each instance owns its native handle and its own duplicates of any device or key pair, and
 * releases all of them in free.
 */
public final class Cipher implements Freeable
{
	/**
	 * Algorithm identifiers are passed unchanged to the native constructors, and init and the
	 * setters choose their branch by comparing against them.
	 */
	public final static int DES_ECB = 4194304;
	public final static int TDES_ECB = 12582912;
	public final static int AES_ECB = 37748736;
	public final static int SM4_ECB = 75497472;
	/**
	 * The SMS4 names are aliases with the same value as the SM4 names, so either one selects the
	 * same branch everywhere.
	 */
	public final static int SMS4_ECB = SM4_ECB;
	public final static int SSF33_ECB = 50331648;
	public final static int SM1_ECB = 62914560;
	public final static int RC2_ECB = 29360128;
	public final static int DES_CBC = 8388608;
	public final static int TDES_CBC = 16777216;
	public final static int AES_CBC = 41943040;
	public final static int SM4_CBC = 79691776;
	public final static int SMS4_CBC = SM4_CBC;
	public final static int SSF33_CBC = 54525952;
	public final static int SM1_CBC = 67108864;
	public final static int RC2_CBC = 33554432;
	public final static int TDES_CTR = 20971520;
	public final static int AES_CTR = 46137344;
	public final static int SM4_CTR = 83886080;
	public final static int SMS4_CTR = SM4_CTR;
	public final static int SSF33_CTR = 58720256;
	public final static int SM1_CTR = 71303168;
	public final static int SM1_CFB = 121634816;
	public final static int AES_CFB = 117440512;
	public final static int SM4_CFB = 125829120;
	public final static int AES_CCM = 100663296;
	public final static int SM4_CCM = 104857600;
	public final static int AES_GCM = 109051904;
	public final static int AES_XTS = 113246208;
	public final static int SM1_OFB = 134217728;
	public final static int AES_OFB = 130023424;
	public final static int SM4_OFB = 138412032;
	public final static int AES_BC = 142606336;
	public final static int AES_OFBNLF = 146800640;
	public final static int RC4 = 25165824;
	public final static int AES_FF1 = 150994944;
	public final static int SM4_FF1 = 155189248;
	public final static int AES_FF3 = 159383552;
	public final static int SM4_FF3 = 163577856;
	public final static int ZUC = 92274688;
	public final static int ZUC_BASE = 96468992;

	/**
	 * Padding codes are handed to the native setPadding either at init or immediately if a handle
	 * already exists.
	 */
	public final static int PADDING_NONE      = 1;
	public final static int PADDING_PKCS5     = 2;

	/**
	 * A null device means software mode, and init then passes 0 as the device handle; when set, it
	 * is a duplicate owned by this object.
	 */
	Device device = null;
	private int algo;
	private byte[] key;
	private byte[] iv;
	private boolean useCTR = false;
	/**
	 * The value -1 means not set; for RC2, init rejects any negative efffbits.
	 */
	private int countBits = -1;
	private int efffbits = -1;
	private int padding = PADDING_NONE;
	/**
	 * A value of 0 means no native handle exists, either because init has not run or because free
	 * has already released it; update checks this.
	 */
	private long hCipher = 0;
	/**
	 * The use* flags record that the matching set*Param call succeeded, and init refuses that mode
	 * while its flag is false.
	 */
	private boolean useCCM = false;
	private boolean useGCM = false;
	private int tLen;
	private byte[] nonce;
	private byte[] aData;
	private long pLen;
	private byte[] aad;
	/**
	 * When non-null, init takes the encKey/pubKeyEncAlgo overloads with this pair's handle, and
	 * setKey refuses plaintext keys.
	 */
	private KeyPair keypair = null;
	private int pubKeyEncAlgo;
	private byte[] encKey;
	private boolean useCFB = false;
	private int segmentBits;
	private boolean useFF1 = false;
	private boolean useFF3 = false;
	private int radix;
	private byte[] tweak;
	private boolean useZUC = false;
	private int zuc_count;
	private int zuc_bearer;
	private int zuc_direction;
	private final Logger logger = LoggerFactory.getLogger(Cipher.class);

	/**
	 * These constructors return a handle, and init treats a result of 0 as failure and throws
	 * JniException.
	 */
	private static native long newCipher(long hDevice,boolean bEnc,
		int algo,byte[]key,byte[]iv);
	private static native long newCipher(long hDevice,boolean bEnc,
		int algo,byte[]key,int countBits,byte[]iv);
	private static native long newCipher(long hDevice,boolean bEnc,
		int algo,byte[]key);
	private static native long newRC2ECB(long hDevice,boolean bEnc,
		int algo,byte[]key,int efffbits);
	private static native long newRC2CBC(long hDevice,boolean bEnc,
		int algo,byte[]key,int efffbits,byte[]iv);
	private static native long newCipher(long hDevice,int pubKeyEncAlgo,
		byte[]encKey,boolean bEnc,
		int algo,byte[]iv);
	private static native long newCipher(long hDevice,int pubKeyEncAlgo,
		byte[]encKey,boolean bEnc,
		int algo,int countBits,byte[]iv);
	private static native long newCipher(long hDevice,int pubKeyEncAlgo,
		byte[]encKey,boolean bEnc,
		int algo);
	private static native long newRC2ECB(long hDevice,int pubKeyEncAlgo,
		byte[]encKey,boolean bEnc,
		int algo,int efffbits);
	private static native long newRC2CBC(long hDevice,int pubKeyEncAlgo,
		byte[]encKey,boolean bEnc,
		int algo,int efffbits,byte[]iv);
	private static native void setPadding(long hCipher,int padding);
	private static native long newCFB(long hDevice,boolean bEnc,
		int algo,byte[]key,int segmentBits,byte[]iv);
	private static native long newCFB(long hDevice,int pubKeyEncAlgo,
		byte[]encKey,boolean bEnc,
		int algo,int segmentBits,byte[]iv);
	private static native long newFF1(long hDevice,boolean bEnc,
		int algo,byte[]key,int radix,byte[]tweak);
	private static native long newFF1(long hDevice,int pubKeyEncAlgo,
		byte[]encKey,boolean bEnc,
		int algo,int radix,byte[]tweak);
	private static native long newFF3(long hDevice,boolean bEnc,
		int algo,byte[]key,int radix,byte[]tweak);
	private static native long newFF3(long hDevice,int pubKeyEncAlgo,
		byte[]encKey,boolean bEnc,
		int algo,int radix,byte[]tweak);
	private static native long newZUC(long hDevice,boolean bEnc,
		byte[]key,int zuc_count,int zuc_bearer,int zuc_direction);
	private static native long newZUC(long hDevice,int pubKeyEncAlgo,
		byte[]encKey,boolean bEnc,
		int zuc_count,int zuc_bearer,int zuc_direction);
	private static native long newCCM(long hDevice,boolean bEnc,
		int algo,byte[]key,int tLen,byte[]nonce,
		byte[]aData,long pLen);
	private static native long newCCM(long hDevice,int pubKeyEncAlgo,
		byte[]encKey,boolean bEnc,
		int algo,int tLen,byte[]nonce,
		byte[]aData,long pLen);
	private static native long newGCM(long hDevice,boolean bEnc,
		int algo,byte[]key,int tLen,byte[]iv,byte[]aad);
	private static native long newGCM(long hDevice,int pubKeyEncAlgo,
		byte[]encKey,boolean bEnc,
		int algo,int tLen,byte[]iv,byte[]aad);
	private static native long newXTS(long hDevice,boolean bEnc,
		int algo,byte[]key,byte[]tweak);
	private static native long newXTS(long hDevice,int pubKeyEncAlgo,
		byte[]encKey,boolean bEnc,
		int algo,byte[]tweak);
	/**
	 * Processes one chunk on an initialised handle; the result may be shorter or longer than the
	 * input depending on the buffering the native side keeps.
	 */
	private static native byte[]update(long hCipher,
		byte[]a,int offset,int length);
	/**
	 * Finishes the operation on the handle; doFinal uses it.
	 */
	private static native byte[]cipher(long handle);
	/**
	 * Processes a whole range in one call on the given handle.
	 */
	private static native byte[]cipher(long handle,byte[]a,int offset,
		int length);
	/**
	 * Takes a native input buffer handle and returns the handle of a native output buffer, which
	 * the caller must free.
	 */
	private static native long cipherToStream(long hCipher,long hInputStream);
	private static native void freeCipher(long hCipher);
	
	static {
		// Loading runs once when the class loads, before any native method can be called.
		Util.loadNativeLibrary();
	}

	/**
	 * Builds a software-only cipher because device stays null, so init passes 0 as the device
	 * handle.
	 */
	public Cipher(int algo)
	{
		logger.debug("Enter Cipher(int algo),algo={}",new Integer(algo));
		this.device = null;
		this.algo = algo;
		logger.debug("Leave Cipher(int algo)");
	}

	Cipher(Device device,int algo) throws PkiException
	{
		// The device is duplicated so that free can release this object's reference without
		// affecting the caller's device.
		this.device = device.dup();
		this.algo = algo;
	}

	Cipher(KeyPair pair,int pubKeyEncAlgo,byte[]encKey,int algo)
		throws PkiException
	{
		// The pair is duplicated so this object owns it; encKey is stored as given, and setKey is
		// blocked from then on.
		this.keypair = pair.dup();
		this.pubKeyEncAlgo = pubKeyEncAlgo;
		this.encKey = encKey;
		this.algo = algo;
	}

	public byte[] cipher(byte[]a)
	{
		// A null array fails on a.length before any native call.
		return cipher(a,0,a.length);
	}

	public byte[] cipher(byte[]a, int offset,int length)
	{
		// Passes the current handle straight to native code without the hCipher check that update
		// performs, so init must come first.
		return cipher(hCipher,a,offset,length);
	}

	/**
	 * 此方法已经废除，不建议使用
	 */
	@Deprecated
	public InputStream cipherToStream(InputStream input)
		throws IOException,PkiException
	{
		logger.debug("Enter cipherToStream(InputStream stream),hCipher={}",
			new Long(hCipher));
		// The whole input stream is read into memory-backed storage whose native buffer is handed
		// to the cipher.
		MemoryInputStream mis =
			new MemoryInputStream(input);
		MemoryInputStream dst = null;
		long hStream = 0;
		try {
			// The cipher writes into a new native buffer and returns its handle; a value of 0
			// means no buffer was produced.
			hStream = cipherToStream(hCipher,mis.buffer());
			dst = new MemoryInputStream(hStream);
			logger.debug("Leave cipherToStream(InputStream stream)");
		} finally {
			// The output buffer handle is freed and the input wrapper closed whether or not
			// wrapping the result succeeded.
			if (hStream != 0) Util.freeBuffer(hStream);
			mis.close();
		}
		return dst;
	}

	/**
	 * Completes the operation and then refreshes the pool timestamp of a pooled device or key pair
	 * so the pool keeps it alive; the handle stays allocated until free or the next init.
	 */
	public byte[] doFinal()
	{
		logger.debug("Enter doFinal(),hCipher={}",new Long(hCipher));
		byte[] result = cipher(hCipher);
		if (device != null && device.isInPool()) device.updateTime();
		if (device != null && device.isInPool()) device.updateTime();
		if (keypair != null && keypair.isInPool()) keypair.updateTime();
		logger.debug("Leave doFinal()");
		return result;
	}

	@Override
	protected void finalize() throws Throwable
	{
		try {
			// Locking on this keeps the finalizer's free from interleaving with a synchronized
			// caller on the same object.
			synchronized (this) {
				free();
			}
		} finally {
			// The superclass finalizer runs even if free throws.
			super.finalize();
		}
	}
	
	@Override
	public void free()
	{
		logger.debug("Enter free()");
		if (device != null) {
			device.free();
			device = null;
		}
		if (keypair != null) {
			keypair.free();
			keypair = null;
		}
		if (hCipher != 0) {
			logger.debug("hCipher={}",new Long(hCipher));
			// The handle is zeroed right after freeing so later update calls throw instead of
			// using a freed handle.
			freeCipher(hCipher);
			hCipher = 0;
		}
		// With algo at -1 no branch in init matches, so init after free throws the
		// unsupported-algorithm PkiException; for example, free() then init(true) ends in the
		// final else.
		algo = -1;
		key = null;
		iv = null;
		useCTR = false;
		countBits = -1;
		efffbits = -1;
		padding = PADDING_NONE;
		logger.debug("Leave free()");
	}

	public int getAlgorithm()
	{
		logger.debug("Enter getAlgorithm()");
		logger.debug("Leave getAlgorithm(),return {}",new Integer(algo));
		return algo;
	}

	public byte[] getIV()
	{
		logger.debug("Enter getIV()");
		logger.debug("Leave getIV()");
		// Returns the stored array itself, which may be null when no IV-bearing setter was called.
		return iv;
	}

	public byte[] getKey()
	{
		logger.debug("Enter getKey()");
		logger.debug("Leave getKey()");
		// Returns the plaintext key array as given, or null in key-pair mode or when no key was
		// set.
		return key;
	}

	/**
	 * Rebuilds the native handle for encryption (true) or decryption (false) and can be called
	 * again to switch direction. Each branch checks that its mode parameters were set, then picks
	 * the key pair overload first, then the software one (device null), then the device one.
	 */
	public void init(boolean bEnc) throws PkiException
	{
		logger.debug("Enter init(boolean enc),enc={}",new Boolean(bEnc));
		// Any earlier handle is freed first so repeated init calls do not leak native handles.
		if (hCipher != 0) {
			freeCipher(hCipher);
			hCipher = 0;
		}
		// ECB modes and RC4 need only the key, so they take the shortest constructor.
		if (algo == DES_ECB || algo == TDES_ECB || algo == AES_ECB
		 || algo == SSF33_ECB || algo == SM1_ECB || algo == SM4_ECB
		 || algo == RC4) {
			if (keypair != null) {
				hCipher = newCipher(keypair.hKeyPair,pubKeyEncAlgo,
					encKey,bEnc,algo);
			} else if (device == null) {
				hCipher = newCipher(0,bEnc,algo,key);
			} else {
				hCipher = newCipher(device.hDevice,bEnc,algo,key);
			}
		} else if (algo == DES_CBC || algo == TDES_CBC
			|| algo == AES_CBC
			|| algo == SSF33_CBC || algo == SM1_CBC || algo == SMS4_CBC
			|| algo == AES_OFB || algo == SM1_OFB || algo == SM4_OFB
			|| algo == AES_BC || algo == AES_OFBNLF
			|| algo == ZUC_BASE) {
			// These modes take their IV only from setIV, which leaves iv non-null; the switch only
			// chooses the message for the missing-IV case.
			if (iv == null) {
				logger.debug("Leave init(boolean enc)");
				switch (algo) {
				case DES_CBC:
				case TDES_CBC:
				case AES_CBC:
				case SSF33_CBC:
				case SM1_CBC:
				case SM4_CBC:
					throw new PkiException("CBC模式没有设置IV");
				case AES_OFB:
				case SM1_OFB:
				case SM4_OFB:
					throw new PkiException("OFB模式没有设置IV");
				case AES_BC:
					throw new PkiException("BC模式没有设置IV");
				case AES_OFBNLF:
					throw new PkiException("OFBNLF模式没有设置IV");
				case ZUC_BASE:
					throw new PkiException("ZUC_BASE没有设置IV");
				}
			}
			if (keypair != null) {
				hCipher = newCipher(keypair.hKeyPair,pubKeyEncAlgo,
					encKey,bEnc,algo,iv);
			} else if (device == null) {
				hCipher = newCipher(0,bEnc,algo,key,iv);
			} else {
				hCipher = newCipher(device.hDevice,bEnc,algo,key,iv);
			}
		} else if (algo == TDES_CTR || algo == AES_CTR || algo == SM1_CTR
		 || algo == SM4_CTR || algo == SSF33_CTR) {
			// useCTR is set only by setCtrParam, which also stores countBits and an IV whose
			// length has been checked.
			if (!useCTR) {
				logger.debug("Leave init(boolean enc)");
				throw new PkiException("CTR模式没有设置参数");
			}
			if (keypair != null) {
				hCipher = newCipher(keypair.hKeyPair,
					pubKeyEncAlgo,encKey,bEnc,algo,countBits,iv);
			} else if (device == null) {
				hCipher = newCipher(0,bEnc,algo,key,countBits,iv);
			} else {
				hCipher = newCipher(device.hDevice,bEnc,algo,key,
					countBits,iv);
			}
		} else if (algo == RC2_ECB) {
			// efffbits starts at -1, so setEffectiveKeyBits must be called before init.
			if (efffbits < 0) {
				logger.debug("Leave init(boolean enc)");
				throw new PkiException("RC2算法没有设置有效密钥长度");
			}
			if (keypair != null) {
				hCipher = newRC2ECB(keypair.hKeyPair,
					pubKeyEncAlgo,encKey,bEnc,algo,efffbits);
			} else if (device == null) {
				hCipher = newRC2ECB(0,bEnc,algo,key,efffbits);
			} else {
				hCipher = newRC2ECB(device.hDevice,bEnc,algo,key,efffbits);
			}
		} else if (algo == RC2_CBC) {
			if (efffbits < 0) {
				logger.debug("Leave init(boolean enc)");
				throw new PkiException("RC2算法没有设置有效密钥长度");
			}
			// RC2_CBC needs both the effective bit count and an 8-byte IV from setIV.
			if (iv == null) {
				logger.debug("Leave init(boolean enc)");
				throw new PkiException("CBC模式没有设置IV");
			}
			if (keypair != null) {
				hCipher = newRC2CBC(keypair.hKeyPair,
					pubKeyEncAlgo,encKey,bEnc,algo,efffbits,iv);
			} else if (device == null) {
				hCipher = newRC2CBC(0,bEnc,algo,key,efffbits,iv);
			} else {
				hCipher = newRC2CBC(device.hDevice,bEnc,algo,key,
					efffbits,iv);
			}
		} else if (algo == AES_CFB || algo == SM1_CFB || algo == SM4_CFB) {
			// useCFB is set only by setCfbParam, which also stores segmentBits and a 16-byte IV.
			if (!useCFB) {
				logger.debug("Leave init(boolean enc)");
				throw new PkiException("CFB模式没有设置参数");
			}
			if (keypair != null) {
				hCipher = newCFB(keypair.hKeyPair,
					pubKeyEncAlgo,encKey,bEnc,algo,segmentBits,iv);
			} else if (device == null) {
				hCipher = newCFB(0,bEnc,algo,key,segmentBits,iv);
			} else {
				hCipher = newCFB(device.hDevice,bEnc,algo,key,segmentBits,
					iv);
			}
		} else if (algo == AES_CCM || algo == SM4_CCM) {
			// The CCM parameters come from setCcmParam; aData may be null and is passed through as
			// it is.
			if (!useCCM) {
				logger.debug("Leave init(boolean enc)");
				throw new PkiException("CCM模式没有设置参数");
			}
			if (keypair != null) {
				hCipher = newCCM(keypair.hKeyPair,
					pubKeyEncAlgo,encKey,bEnc,algo,tLen,nonce,aData,pLen);
			} else if (device == null) {
				hCipher = newCCM(0,bEnc,algo,key,tLen,nonce,
					aData,pLen);
			} else {
				hCipher = newCCM(device.hDevice,bEnc,algo,key,tLen,nonce,
					aData,pLen);
			}
		} else if (algo == AES_GCM) {
			// The GCM parameters come from setGcmParam, which stores its IV in the shared iv
			// field.
			if (!useGCM) {
				logger.debug("Leave init(boolean enc)");
				throw new PkiException("GCM模式没有设置参数");
			}
			if (keypair != null) {
				hCipher = newGCM(keypair.hKeyPair,
					pubKeyEncAlgo,encKey,bEnc,algo,tLen,iv,aad);
			} else if (device == null) {
				hCipher = newGCM(0,bEnc,algo,key,tLen,iv,aad);
			} else {
				hCipher = newGCM(device.hDevice,bEnc,algo,key,tLen,iv,aad);
			}
		} else if (algo == AES_XTS) {
			// XTS has no flag and checks only whether tweak has been set; setTweak accepts only 16
			// bytes.
			if (tweak == null) {
				logger.debug("Leave init(boolean enc)");
				throw new PkiException("XTS模式没有设置参数");
			}
			if (keypair != null) {
				hCipher = newXTS(keypair.hKeyPair,
					pubKeyEncAlgo,encKey,bEnc,algo,tweak);
			} else if (device == null) {
				hCipher = newXTS(0,bEnc,algo,key,tweak);
			} else {
				hCipher = newXTS(device.hDevice,bEnc,algo,key,tweak);
			}
		} else if (algo == AES_FF1 || algo == SM4_FF1) {
			// FF1 and FF3 store their tweak in the same tweak field that XTS uses, and radix is
			// shared between them too.
			if (!useFF1) {
				logger.debug("Leave init(boolean enc)");
				throw new PkiException("FF1模式没有设置参数");
			}
			if (keypair != null) {
				hCipher = newFF1(keypair.hKeyPair,
					pubKeyEncAlgo,encKey,bEnc,algo,radix,tweak);
			} else if (device == null) {
				hCipher = newFF1(0,bEnc,algo,key,radix,tweak);
			} else {
				hCipher = newFF1(device.hDevice,bEnc,algo,key,radix,tweak);
			}
		} else if (algo == AES_FF3 || algo == SM4_FF3) {
			if (!useFF3) {
				logger.debug("Leave init(boolean enc)");
				throw new PkiException("FF3模式没有设置参数");
			}
			if (keypair != null) {
				hCipher = newFF3(keypair.hKeyPair,
					pubKeyEncAlgo,encKey,bEnc,algo,radix,tweak);
			} else if (device == null) {
				hCipher = newFF3(0,bEnc,algo,key,radix,tweak);
			} else {
				hCipher = newFF3(device.hDevice,bEnc,algo,key,radix,tweak);
			}
		} else if (algo == ZUC) {
			// The ZUC constructors take no algorithm argument and rely on the stored count, bearer
			// and direction.
			if (!useZUC) {
				logger.debug("Leave init(boolean enc)");
				throw new PkiException("ZUC算法没有设置参数");
			}
			if (keypair != null) {
				hCipher = newZUC(keypair.hKeyPair,
					pubKeyEncAlgo,encKey,bEnc,zuc_count,zuc_bearer,
					zuc_direction);
			} else if (device == null) {
				hCipher = newZUC(0,bEnc,key,zuc_count,
					zuc_bearer,zuc_direction);
			} else {
				hCipher = newZUC(device.hDevice,bEnc,key,zuc_count,
					zuc_bearer,zuc_direction);
			}
		} else {
			// This also covers an instance after free, because algo is then -1.
			logger.debug("Leave init(boolean enc)");
			throw new PkiException("不支持的加密算法");
		}
		// A value of 0 from any native constructor means construction failed.
		if (hCipher == 0) {
			logger.debug("Leave init(boolean enc),Fail");
			throw new JniException("构造加解密句柄失败");
		}
		// Padding is applied to the new handle for every algorithm except the stream ciphers RC4,
		// ZUC and ZUC_BASE.
		if (algo != RC4 && algo != ZUC && algo != ZUC_BASE) setPadding(hCipher,padding);
		logger.debug("Leave init(boolean enc),hCipher={}",new Long(hCipher));
	}

	public void setCcmParam(int tLen,byte[]nonce,byte[]aData,long pLen)
		throws PkiException
	{
		// Valid only for the CCM algorithms; the nonce is required, while aData may be null and
		// pLen is passed on to native code unchecked.
		if (algo != AES_CCM && algo != SM4_CCM) throw new PkiException("不是CCM模式");
		if (nonce == null) throw new PkiException("no Nonce");
		this.useCCM = true;
		this.tLen = tLen;
		this.nonce = nonce;
		this.aData = aData;
		this.pLen = pLen;
	}

	/**
	 * The debug call reads iv.length first, so a null iv throws NullPointerException before the
	 * algorithm check runs.
	 */
	public void setCfbParam(int s,byte[]iv)
		throws PkiException
	{
		logger.debug("Enter setCfbParam(int s,byte[] iv),s={},"
			+" ivLength={}",new Integer(s),new Integer(iv.length));
		// Every CFB algorithm requires a 16-byte IV; any other algorithm is rejected without
		// changing state.
		if (algo == AES_CFB) {
			if (iv.length != 16) {
				logger.debug("Leave setCfbParam(int s,byte[] iv)");
				throw new PkiException("AES算法的IV长度必须为16个字节");
			}
		} else if (algo == SM4_CFB) {
			if (iv.length != 16) {
				logger.debug("Leave setCfbParam(int s,byte[] iv)");
				throw new PkiException("SM4算法的IV长度必须为16个字节");
			}
		} else if (algo == SM1_CFB) {
			if (iv.length != 16) {
				logger.debug("Leave setCfbParam(int s,byte[] iv)");
				throw new PkiException("SM1算法的IV长度必须为16个字节");
			}
		} else {
			logger.debug("Leave setCfbParam(int s,byte[] iv)");
			throw new PkiException("不是CFB模式");
		}
		// The flag, segment size and IV are stored together only after validation, so a failed
		// call leaves the previous CFB state in place.
		this.useCFB = true;
		this.segmentBits = s;
		this.iv = iv;
		logger.debug("Leave setCfbParam(int s,byte[] iv)");
	}

	/**
	 * The IV length depends on the algorithm: 8 bytes for TDES_CTR and 16 for the others. For
	 * example, AES_CTR with a 12-byte IV throws, and countBits is stored without a range check.
	 */
	public void setCtrParam(int countBits,byte[]iv)
		throws PkiException
	{
		logger.debug("Enter setCtrParam(int countBits,byte[] iv),"
			+"countBits={}, ivLength={}",
			new Integer(countBits),new Integer(iv.length));
		if (algo == TDES_CTR) {
			if (iv.length != 8) {
				logger.debug("Leave setCtrParam(int countBits,byte[] iv)");
				throw new PkiException("3DES算法的IV长度必须为8个字节");
			}
		} else if (algo == AES_CTR) {
			if (iv.length != 16) {
				logger.debug("Leave setCtrParam(int countBits,byte[] iv)");
				throw new PkiException("AES算法的IV长度必须为16个字节");
			}
		} else if (algo == SSF33_CTR) {
			if (iv.length != 16) {
				logger.debug("Leave setCtrParam(int countBits,byte[] iv)");
				throw new PkiException("SSF33算法的IV长度必须为16个字节");
			}
		} else if (algo == SM1_CTR) {
			if (iv.length != 16) {
				logger.debug("Leave setCtrParam(int countBits,byte[] iv)");
				throw new PkiException("SM1算法的IV长度必须为16个字节");
			}
		} else if (algo == SM4_CTR) {
			if (iv.length != 16) {
				logger.debug("Leave setCtrParam(int countBits,byte[] iv)");
				throw new PkiException("SMS4算法的IV长度必须为16个字节");
			}
		} else {
			logger.debug("Leave setCtrParam(int countBits,byte[] iv)");
			throw new PkiException("不是CTR模式");
		}
		// The flag is set only after the length check passes, so init accepts CTR only after a
		// successful call here.
		this.useCTR = true;
		this.countBits = countBits;
		this.iv = iv;
		logger.debug("Leave setCtrParam(int countBits,byte[] iv)");
	}

	public void setEffectiveKeyBits(int bits) throws PkiException
	{
		logger.debug("Enter setEffectiveKeyBits(int bits),bits={}",
			new Integer(bits));
		// Valid only for RC2; bits is not range-checked, and a negative value makes init reject it
		// later.
		if (algo != RC2_ECB && algo != RC2_CBC) {
			logger.debug("Leave setEffectiveKeyBits(int bits),algo={},not rc2",
				new Integer(algo));
			throw new PkiException("不是RC2算法");
		}
		this.efffbits = bits;
		logger.debug("Leave setEffectiveKeyBits(int bits)");
	}

	public void setFf1Param(int radix,byte[]tweak)
		throws PkiException
	{
		logger.debug("Enter setFf1Param(int radix,byte[] tweak),"
			+"radix={}, tweakLength={}",
			new Integer(radix),new Integer(tweak.length));
		// FF1 accepts any tweak length; a null tweak throws NullPointerException in the debug call
		// before this check.
		if (algo != AES_FF1 && algo != SM4_FF1) {
			logger.debug("Leave setFf1Param(int radix,byte[] tweak)");
			throw new PkiException("不是FF1模式");
		}
		this.useFF1 = true;
		this.radix = radix;
		this.tweak = tweak;
		logger.debug("Leave setFf1Param(int radix,byte[] tweak)");
	}

	public void setFf3Param(int radix,byte[]tweak)
		throws PkiException
	{
		logger.debug("Enter setFf3Param(int radix,byte[] tweak),"
			+"radix={}, tweakLength={}",
			new Integer(radix),new Integer(tweak.length));
		if (algo != AES_FF3 && algo != SM4_FF3) {
			logger.debug("Leave setFf3Param(int radix,byte[] tweak)");
			throw new PkiException("不是FF3模式");
		}
		// FF3 requires exactly an 8-byte tweak; for example, a 7-byte tweak throws and leaves
		// useFF3 unchanged.
		if (tweak.length != 8) {
			logger.debug("Leave setFf3Param(int radix,byte[] tweak)");
			throw new PkiException("FF3模式的tweak长度必须为8个字节");
		}
		this.useFF3 = true;
		this.radix = radix;
		this.tweak = tweak;
		logger.debug("Leave setFf3Param(int radix,byte[] tweak)");
	}

	public void setGcmParam(int tLen,byte[]iv,byte[]aad)
		throws PkiException
	{
		// Valid only for AES_GCM and requires a non-null IV; aad may be null, and tLen is passed
		// through unchecked.
		if (algo != AES_GCM) throw new PkiException("不是GCM模式");
		if (iv == null) throw new PkiException("no iv");
		this.useGCM = true;
		this.tLen = tLen;
		this.iv = iv;
		this.aad = aad;
	}

	/**
	 * Validates an IV for the CBC, OFB, BC, OFBNLF and ZUC_BASE algorithms and stores it. CTR, CFB
	 * and GCM take their IV through their own setters, so they fall into the final else here.
	 */
	public void setIV(byte[]iv)
		throws PkiException
	{
		logger.debug("Enter setIV(byte[] iv), ivLength={}",
			new Integer(iv.length));
		// The 8-byte rule covers the 64-bit block algorithms DES, 3DES and RC2; every other branch
		// requires 16 bytes.
		if (algo == DES_CBC) {
			if (iv.length != 8) {
				logger.debug("Leave setIV(byte[] iv)");
				throw new PkiException("DES算法的IV长度必须为8个字节");
			}
		} else if (algo == TDES_CBC) {
			if (iv.length != 8) {
				logger.debug("Leave setIV(byte[] iv)");
				throw new PkiException("3DES算法的IV长度必须为8个字节");
			}
		} else if (algo == RC2_CBC) {
			if (iv.length != 8) {
				logger.debug("Leave setIV(byte[] iv)");
				throw new PkiException("RC2算法的IV长度必须为8个字节");
			}
		} else if (algo == AES_CBC) {
			if (iv.length != 16) {
				logger.debug("Leave setIV(byte[] iv)");
				throw new PkiException("AES算法的IV长度必须为16个字节");
			}
		} else if (algo == AES_OFB) {
			if (iv.length != 16) {
				logger.debug("Leave setIV(byte[] iv)");
				throw new PkiException("AES算法的IV长度必须为16个字节");
			}
		} else if (algo == AES_BC) {
			if (iv.length != 16) {
				logger.debug("Leave setIV(byte[] iv)");
				throw new PkiException("AES算法的IV长度必须为16个字节");
			}
		} else if (algo == AES_OFBNLF) {
			if (iv.length != 16) {
				logger.debug("Leave setIV(byte[] iv)");
				throw new PkiException("AES算法的IV长度必须为16个字节");
			}
		} else if (algo == SSF33_CBC) {
			if (iv.length != 16) {
				logger.debug("Leave setIV(byte[] iv)");
				throw new PkiException("SSF33算法的IV长度必须为16个字节");
			}
		} else if (algo == SM1_CBC) {
			if (iv.length != 16) {
				logger.debug("Leave setIV(byte[] iv)");
				throw new PkiException("SM1算法的IV长度必须为16个字节");
			}
		} else if (algo == SM1_OFB) {
			if (iv.length != 16) {
				logger.debug("Leave setIV(byte[] iv)");
				throw new PkiException("SM1算法的IV长度必须为16个字节");
			}
		} else if (algo == SM4_CBC) {
			if (iv.length != 16) {
				logger.debug("Leave setIV(byte[] iv)");
				throw new PkiException("SMS4算法的IV长度必须为16个字节");
			}
		} else if (algo == SM4_OFB) {
			if (iv.length != 16) {
				logger.debug("Leave setIV(byte[] iv)");
				throw new PkiException("SMS4算法的IV长度必须为16个字节");
			}
		} else if (algo == ZUC_BASE) {
			if (iv.length != 16) {
				logger.debug("Leave setIV(byte[] iv)");
				throw new PkiException("ZUC_BASE算法的IV长度必须为16个字节");
			}
		} else {
			logger.debug("Leave setIV(byte[] iv)");
			throw new PkiException("不是CBC模式不支持IV");
		}
		// The array is kept by reference, and init reads it later.
		this.iv = iv;
		logger.debug("Leave setIV(byte[] iv)");
	}

	public void setKey(byte[]key)
		throws PkiException
	{
		logger.debug("Enter setKey(byte[] key), keyLength={}",
			new Integer(key.length));
		// In key-pair mode the key comes from encKey, so a plaintext key is refused.
		if (keypair != null) {
			logger.debug("Leave setKey(byte[] key)");
			throw new PkiException("在使用导入密钥的方式，不能设置明文的密钥");
		}
		if (algo == DES_ECB || algo == DES_CBC) {
			if (key.length != 8) {
				logger.debug("Leave setKey(byte[] key)");
				throw new PkiException("DES算法的密钥长度必须为8个字节");
			}
		} else if (algo == TDES_ECB || algo == TDES_CBC
			|| algo == TDES_CTR) {
			if (key.length != 24){
				logger.debug("Leave setKey(byte[] key)");
				throw new PkiException("3DES算法的密钥长度必须为24个字节");
			}
		} else if (algo == AES_ECB || algo == AES_CBC || algo == AES_CTR
			|| algo == AES_CCM || algo == AES_GCM || algo == AES_BC
			|| algo == AES_CFB || algo == AES_FF1 || algo == AES_FF3
			|| algo == AES_OFB || algo == AES_OFBNLF) {
			// AES accepts 16, 24 or 32 bytes; for example, a 24-byte key passes and a 20-byte key
			// throws.
			if (key.length != 16&&key.length != 24&&key.length != 32){
				logger.debug("Leave setKey(byte[] key)");
				throw new PkiException("AES算法的密钥长度必须为16、24、32个字节");
			}
		} else if (algo == SM1_ECB || algo == SM1_CBC || algo == SM1_CTR
			|| algo == SM1_CFB|| algo == SM1_OFB) {
			if (key.length != 16){
				logger.debug("Leave setKey(byte[] key)");
				throw new PkiException("SM1算法的密钥长度只支持16个字节");
			}
		} else if (algo == SSF33_ECB || algo == SSF33_CBC
			|| algo == SSF33_CTR) {
			if (key.length != 16) {
				logger.debug("Leave setKey(byte[] key)");
				throw new PkiException("SSF33算法的密钥长度必须为16个字节");
			}
		} else if (algo == SM4_ECB || algo == SM4_CBC || algo == SM4_CTR
			|| algo == SM4_CCM || algo == SM4_CFB
			|| algo == SM4_FF1 || algo == SM4_FF3 || algo == SM4_OFB) {
			if (key.length != 16){
				logger.debug("Leave setKey(byte[] key)");
				throw new PkiException("SM4算法的密钥长度必须为16个字节");
			}
		} else if (algo == ZUC || algo == ZUC_BASE) {
			if (key.length != 16){
				logger.debug("Leave setKey(byte[] key)");
				throw new PkiException("ZUC算法的密钥长度必须为16个字节");
			}
		} else if (algo == AES_XTS) {
			// XTS takes a double-length key of 32 or 64 bytes.
			if (key.length != 32 && key.length != 64) {
				logger.debug("Leave setKey(byte[] key)");
				throw new PkiException("AES XTS算法的密钥长度必须为32或者64个字节");
			}
		}
		// Algorithms not listed above, such as RC2 and RC4, reach this point with any key length.
		this.key = key;
		logger.debug("Leave setKey(byte[] key)");
	}

	public void setPadding(int padding)
	{
		logger.debug("Enter setPadding(int padding),padding={}",
			new Integer(padding));
		// With a live handle the padding takes effect at once; otherwise it is only remembered and
		// init applies it.
		if (hCipher != 0 && algo != RC4) {
			setPadding(hCipher,padding);
		}
		this.padding = padding;
		logger.debug("Leave setPadding(int padding)");
	}

	public void setTweak(byte[]tweak)
		throws PkiException
	{
		// XTS requires a non-null tweak of exactly 16 bytes, and init checks only that it is
		// non-null.
		if (algo != AES_XTS) throw new PkiException("不是XTS模式");
		if (tweak == null) throw new PkiException("no tweak");
		if (tweak.length != 16) throw new PkiException("aes xts tweak的长度不是16个字节");
		this.tweak = tweak;
	}

	public void setZucParam(int zuc_count,int zuc_bearer,int zuc_direction)
		throws PkiException
	{
		// Valid only for ZUC (not ZUC_BASE); count, bearer and direction are stored without range
		// checks.
		if (algo != ZUC) throw new PkiException("不是ZUC算法");
		this.useZUC = true;
		this.zuc_count = zuc_count;
		this.zuc_bearer = zuc_bearer;
		this.zuc_direction = zuc_direction;
	}

	public byte[] update(byte[]a) throws PkiException
	{
		// Processes the whole array; a null array fails on a.length.
		return update(a,0,a.length);
	}

	public byte[] update(byte[]a, int offset,int length)
		throws PkiException
	{
		logger.debug("Enter update(byte[]data,int offset,int length),"
			+"hCipher={},offset={},length={}",
			new Object[]{new Long(hCipher),new Integer(offset),
			new Integer(length)});
		// A handle of 0 means init was never called or free has run, which is reported as a
		// PkiException rather than passed to native code.
		if (hCipher != 0) {
			byte[] result = update(hCipher,a,offset,length);
			logger.debug("Leave update(byte[]data,int offset,int length)");
			return result;
		} else {
			logger.debug("Leave update(byte[]data,int offset,int length),"
				+"hCipher=null");
			throw new PkiException("没有进行初始化");
		}
	}
}
