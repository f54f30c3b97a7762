/*
 * Wraps a native public-key handle and, at construction, caches its bit size, algorithm code and
 * exported encoding. For the listed RSA or ECC codes it also caches the decoded modulus and
 * exponent, or the curve and coordinates. The getters and isSM2 read this cache, while encode,
 * encrypt, ComputeSM2Z and equals call native code with the handle. Static factories build an
 * encoding from BigIntegers and import it through a pseudo device. free() releases the handle and
 * zeroes it, so later frees and the finalizer do nothing.
 */
package net.belrerix.pki;

import java.math.BigInteger;

public final class PublicKey implements Cloneable, Freeable {

	private final Logger logger = LoggerFactory.getLogger(PublicKey.class);
	/**
	 * Package-visible so other classes in the package can pass the handle to native calls; it is 0
	 * after free().
	 */
	long hPublicKey;
	/**
	 * The native decode methods fill these during construction; each stays null when no decode
	 * call sets it.
	 */
	private byte[] encode, modulus, publicExponent, x, y;
	private int algo, bits, curve;

	/**
	 * Takes ownership of the handle, which free() or the finalizer will release.
	 */
	PublicKey(long hPublicKey) {
		this.hPublicKey = hPublicKey;
		bits = getPublicKeyBits(hPublicKey);
		algo = getPublicKeyAlgo(hPublicKey);
		encode = export(hPublicKey);
		// Stays -1 unless the ECC decode below returns a curve.
		curve = -1;
		// RSA key algorithms fill modulus/publicExponent, ECC key algorithms fill x/y
		if (algo == 1 || algo == 17 || algo == 33){
			decodeRSAPublicKey(encode);
		}else if(algo == 4 || algo == 20 || algo == 36){
			curve = decodeECCPublicKey(encode);
		}
	}

	static native byte[] ComputeSM2Z(long hPublicKey, int hashAlgorithm, byte[] id);

	private native int decodeECCPublicKey(byte[] publicKey);

	private native void decodeRSAPublicKey(byte[] publicKey);

	private static native long dupPublicKey(long hPublicKey);

	private static native byte[] encode(long hPublicKey);

	private static native byte[] encodeECCPublicKey(int curve, byte[] x, byte[] y);

	private static native byte[] encodeRSAPublicKey(byte[] modulus, byte[] publicExponent);

	private static native byte[] encrypt(long hPublicKey, int mode, byte[] data, int pos, int size);

	private static native boolean equals(long hPublicKey1, long hPublicKey2);

	private static native byte[] export(long hPublicKey);

	static native void freePublicKey(long hPublicKey);

	public static PublicKey getECCPublicKey(int curve, BigInteger x, BigInteger y) {
		byte[] encode = null;
		try {
			// Any exception here, including a NullPointerException for a null coordinate, makes
			// the method return null instead of propagating.
			encode = encodeECCPublicKey(curve, x.toByteArray(), y.toByteArray());
		} catch (Exception e) {
			return null;
		}

		Device device = Device.getPseudoDevice();
		if (device == null) {
			return null;
		}
		try {
			return device.importPublicKey(encode);
		} finally {
			// The pseudo device is freed even when the import throws.
			device.free();
		}
	}

	private static native int getECCPublicKeyCurve(long hPublicKey);

	private static native int getPublicKeyAlgo(long pulbicKey);

	private static native int getPublicKeyBits(long hPublicKey);

	public static PublicKey getRSAPublicKey(BigInteger modulus, BigInteger publicExponent) {
		byte[] encode = null;
		try {
			encode = encodeRSAPublicKey(modulus.toByteArray(), publicExponent.toByteArray());
		} catch (Exception e) {
			return null;
		}

		Device device = Device.getPseudoDevice();
		if (device == null) {
			return null;
		}
		try {
			return device.importPublicKey(encode);
		} finally {
			device.free();
		}
	}

	public static PublicKey getSM2PublicKey(BigInteger x, BigInteger y) {
		// Curve code 7 is the same value isSM2() checks.
		return getECCPublicKey(7, x, y);
	}

	private static native byte[] rsaOaepEncrypt(long hPublicKey, OaepParams oaep, byte[] data, int pos, int size);

	public byte[] ComputeSM2Z(int hashAlgorithm) {
		// A fixed 16-byte default id, used when the caller supplies none.
		byte[] userId = new byte[] { '1', '2', '3', '4', '5', '6', '7', '8', '1', '2', '3', '4', '5', '6', '7', '8' };
		return ComputeSM2Z(hashAlgorithm, userId);
	}

	public byte[] ComputeSM2Z(int hashAlgorithm, byte[] id) {

		logger.debug("Enter ComputeSM2Z(int hashAlgo,byte[] id),hPublicKey={},hashAlgo={}", hPublicKey,
				hashAlgorithm);
		byte result[] = ComputeSM2Z(hPublicKey, hashAlgorithm, id);
		logger.debug("Leave ComputeSM2Z(int hashAlgo,byte[] id)");

		return result;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		logger.debug("Enter clone(),hPublicKey={}", hPublicKey);

		long newPubKey = dupPublicKey(hPublicKey);
		if (newPubKey == 0) {
			logger.debug("Leave clone(),dupPublicKey Fail");
			throw new CloneNotSupportedException("dupPublicKey fail");
		}
		try {
			PublicKey key = new PublicKey(newPubKey);
			logger.debug("Leave clone(),new hPublicKey={}", newPubKey);
			return key;
		} catch (Exception e) {
			logger.error("clone() catch exception", e);
			// Freed here because no PublicKey took ownership of the duplicated handle, which would
			// otherwise leak.
			freePublicKey(newPubKey);
			throw new CloneNotSupportedException("new PublicKey fail");
		}
	}

	public byte[] encode() {
		logger.debug("Enter encode(),hPublicKey={}", hPublicKey);
		byte[] data = encode(hPublicKey);
		logger.debug("Leave encode()");
		return data;
	}

	public byte[] encrypt(int mode, byte[] data) {
		return encrypt(mode, data, 0, data.length);
	}

	public byte[] encrypt(int mode, byte[] data, int pos, int size) {
		logger.debug(
				"Enter encrypt(int algo, byte[] clear,int offset,int length),hPublicKey={},algo={},offset={},length={}",
				new Object[] { hPublicKey, mode, pos, size });
		byte data1[] = encrypt(hPublicKey, mode, data, pos, size);

		logger.debug("Leave encrypt(int algo, byte[] clear,int offset,int length)");

		return data1;
	}

	/**
	 * Overloads rather than overrides Object.equals, so equals(Object) and the collections that
	 * rely on it still compare by identity. This overload compares the two handles in native code.
	 */
	public boolean equals(PublicKey publicKey) {
		if (publicKey == null) {
			return false;
		}
		return equals(hPublicKey, publicKey.hPublicKey);
	}

	public byte[] export() {
		logger.debug("Enter export(),hPublicKey={}", hPublicKey);
		// Copies the cached encoding so callers cannot alter it. Unlike encode(), no native call
		// is made.
		byte[] data = new byte[encode.length];
		System.arraycopy(encode, 0, data, 0, encode.length);
		logger.debug("Leave export()");
		return data;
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
		if (hPublicKey != 0) {
			logger.debug("hPublicKey={}", hPublicKey);
			freePublicKey(hPublicKey);
			hPublicKey = 0;
		}
		logger.debug("Leave free()");
	}

	public int getAlgorithm() {
		logger.debug("Enter getAlgorithm(),hPublicKey={}", hPublicKey);
		logger.debug("Leave getAlgorithm(),return {}", algo);
		return algo;
	}

	public int getBits() {
		logger.debug("Enter getBits(),hPublicKey={}", hPublicKey);
		logger.debug("Leave getBits(),return {}", bits);
		return bits;
	}

	public int getECCCurve() {
		logger.debug("Enter getECCCurve(),hPublicKey={}", hPublicKey);
		logger.debug("Leave getECCCurve(),return {}", curve);
		return curve;
	}

	public BigInteger getModulus() {
		if (modulus == null) {
			return null;
		}
		// Signum 1 reads the bytes as unsigned, e.g. {0x80} gives 128 rather than -128.
		return new BigInteger(1, modulus);
	}

	public BigInteger getPublicExponent() {
		if (publicExponent == null) {
			return null;
		}
		return new BigInteger(1, publicExponent);
	}

	public BigInteger getX() {
		if (x == null) {
			return null;
		}
		return new BigInteger(1, x);
	}

	public BigInteger getY() {
		if (y == null) {
			return null;
		}
		return new BigInteger(1, y);
	}

	public boolean isSM2() {
		// True only for algo 4 with curve 7. ECC keys with algo 20 or 36 report false. The curve
		// is read from the cached field, so this still works after free().
		return algo == 4 && curve == 7;
	}

	public byte[] rsaOaepEncrypt(OaepParams oaep, byte[] data) throws PkiException {
		return rsaOaepEncrypt(oaep, data, 0, data.length);
	}

	public byte[] rsaOaepEncrypt(OaepParams oaep, byte[] data, int pos, int size) throws PkiException {

		logger.debug(
				"Enter rsaOaepEncrypt(RSAOAEPParam oaepParam, byte[] clear,int offset,int length),hPublicKey={},algo={},offset={},length={}",
				hPublicKey, new Object[] { pos, size });
		// Rejects a null parameter set in Java before it can reach the native call.
		if (oaep == null) {
			logger.debug("Leave rsaOaepEncrypt(RSAOAEPParam oaepParam, byte[] clear,int offset,int length),oaepParam is null");
			throw new PkiException("oaepParam is null");
		}
		byte[] data1 = rsaOaepEncrypt(hPublicKey, oaep, data, pos, size);

		logger.debug("Leave rsaOaepEncrypt(RSAOAEPParam oaepParam, byte[] clear,int offset,int length)");

		return data1;
	}

	static {
		// Loads the native library at class initialization, before any native method here runs.
		Util.loadNativeLibrary();
	}

}
