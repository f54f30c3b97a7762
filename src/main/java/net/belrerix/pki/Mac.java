/*
 * Wraps a native MAC context handle. One of the constructors or factories creates the handle,
 * update feeds data in any number of calls, doFinal reads the tag, and free releases the handle.
 * The handle, algorithm code and tag length are kept in fields, and the tag length is queried once
 * at creation and cached. computeMac runs the whole sequence for a single message.
 */
package net.belrerix.pki;

public final class Mac implements Freeable {

	public static final int HMAC_MD5 = 0x020000;
	public static final int HMAC_SHA1 = 0x040000;
	public static final int HMAC_SHA224 = 0x060000;
	public static final int HMAC_SHA256 = 0x080000;
	public static final int HMAC_SHA384 = 0x0a0000;
	public static final int HMAC_SHA512 = 0x0c0000;
	public static final int HMAC_SM3 = 0x100000;
	public static final int HMAC_SHA512_224 = 0x140000;
	public static final int HMAC_SHA512_256 = 0x180000;
	public static final int HMAC_SHA3_224 = 0x240000;
	public static final int HMAC_SHA3_256 = 0x280000;
	public static final int HMAC_SHA3_384 = 0x2a0000;
	public static final int HMAC_SHA3_512 = 0x2c0000;

	public static final int AES_CMAC = 0x1c0000;
	public static final int SM4_CMAC = 0x200000;
	public static final int TDES_CMAC = 0x1e0000;

	public static final int AES_GMAC = 0x220000;

	public static final int ZUC_MAC = 0x1a0000;

	private final Logger logger = LoggerFactory.getLogger(Mac.class);

	/**
	 * Native context handle. It is 0 when none exists, either never created or already freed, and
	 * free() checks for 0 so it never releases the handle twice.
	 */
	private long hMac;
	private int algo, macLength;

	/**
	 * Throws JniException when native creation returns 0, so a constructed Mac always starts with
	 * a live handle.
	 */
	public Mac(int algo, byte[] key) throws JniException {
		logger.debug("Enter Mac(int algo,byte[] key),algo={}", algo);
		hMac = newMac(algo, key);
		if (hMac == 0) {
			logger.debug("Leave Mac(int algo,byte[] key),newMac=0");
			throw new JniException("Create Mac Fail");
		}
		this.algo = algo;
		macLength = getMacLen(hMac);
		logger.debug("Leave Mac(int algo,byte[] key),hMac={}", hMac);
	}

	private Mac(int algo, byte[] key, int tLen, byte[] iv, byte[] aad) throws JniException {
		logger.debug("Enter Mac(int algo,byte[] key,int tLen,byte[] iv,byte[] aad),algo={},tLen={}", algo, tLen);
		hMac = newGmac(algo, key, tLen, iv, aad);
		if (hMac == 0) {
			logger.debug("Leave Mac(int algo,byte[] key,int tLen,byte[] iv,byte[] aad),newGmac=0");
			throw new JniException("Create Mac Fail");
		}
		this.algo = algo;
		macLength = getMacLen(hMac);
		logger.debug("Leave Mac(int algo,byte[] key,int tLen,byte[] iv,byte[] aad),hMac={}", hMac);
	}

	/**
	 * Adopts an existing handle without checking it for 0. Since free() releases it, the caller
	 * must not free the handle separately afterwards.
	 */
	Mac(long hMac, int algo) {
		this.hMac = hMac;
		this.algo = algo;
		macLength = getMacLen(hMac);
	}

	private Mac(byte[] key, int count, int bearer, int direction, int unusedBits)
			throws JniException {
		logger.debug(
				"Enter Mac(byte[] key,int count,int bearer,int direction,int unusedBits),count={},bearer={},direction={},unusedbits={}",
				new Object[] { count, bearer, direction, unusedBits });
		hMac = newZUCMac(key, count, bearer, direction, unusedBits);
		if (hMac == 0) {
			logger.debug("Leave Mac(byte[] key,int count,int bearer,int direction,int unusedbits),newZUCMac=0");
			throw new JniException("Create Mac Fail");
		}
		// The ZUC variant takes no algorithm argument, so the code is fixed here.
		algo = Mac.ZUC_MAC;
		macLength = getMacLen(hMac);
		logger.debug("Leave Mac(byte[] key,int count,int bearer,int direction,int unusedbits),hMac={}", hMac);
	}

	public static byte[] computeMac(int algo, byte[] key, byte[] data)
			throws JniException {
		// Stays null if the constructor throws, which makes the finally skip free(). Otherwise the
		// handle is released even when update or doFinal throws.
		Mac mac = null;
		try {
			mac = new Mac(algo, key);
			mac.update(data);
			return mac.doFinal();
		} finally {
			if (mac != null) {
				mac.free();
			}
		}
	}

	/**
	 * Exposes the private GMAC constructor; tLen, iv and aad are handed to the native side
	 * unchanged.
	 */
	public static Mac createGmac(int algo, byte[] key, int tLen, byte[] iv, byte[] aad) throws JniException {
		return new Mac(algo, key, tLen, iv, aad);
	}

	public static Mac createZUCMac(byte[] key, int count, int bearer, int direction,
			int unusedBits) throws JniException {
		return new Mac(key, count, bearer, direction, unusedBits);
	}

	static native void freeMac(long hMac);

	private static native int getMacLen(long hMac);

	private static native byte[] mac(long hMac);

	private static native long newGmac(int algo, byte[] key, int tLen, byte[] iv, byte[] aad);

	private static native long newMac(int algo, byte[] key);

	private static native long newZUCMac(byte[] key, int count, int bearer, int direction,
			int unusedBits);

	private static native void update(long hMac, byte[] data, int pos, int size);

	public byte[] doFinal() {
		logger.debug("Enter doFinal(),hMac={}", hMac);
		byte[] ret = mac(hMac);
		logger.debug("Leave doFinal()");
		return ret;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			synchronized (this) {
				free();
			}
		} finally {
			super.finalize();
		}
	}

	public void free() {
		logger.debug("Enter free()");
		if (hMac != 0) {
			logger.debug("hMac={}", hMac);
			freeMac(hMac);
			hMac = 0;
			// After free, getAlgorithm reports -1, while macLength keeps its cached value.
			algo = -1;
		}
		logger.debug("Leave free()");
	}

	public int getAlgorithm() {
		logger.debug("Enter getAlgorithm(),hMac={}", hMac);
		logger.debug("Leave getAlgorithm(),return {}", algo);
		return algo;
	}

	public int getMacLength() {
		logger.debug("Enter getMacLength(),hMac={}", hMac);
		logger.debug("Leave getMacLength(),return {}", macLength);
		return macLength;
	}

	public void update(byte[] data) {
		// Processes the whole array; a null array throws NullPointerException when its length is
		// read.
		update(data, 0, data.length);
	}

	public void update(byte[] data, int pos, int size) {
		logger.debug("Enter update(byte[]data,int offset,int length),hMac={},offset={},length={}",
				new Object[] { hMac, pos, size });
		update(hMac, data, pos, size);
		logger.debug("Level update(byte[]data,int offset,int length)");
	}

	static {
		// Runs when the class is initialized, so the library is loaded before any native method
		// above can be called.
		Util.loadNativeLibrary();
	}

}
