/*
 * Gathers static helpers around a native crypto library: hex encoding, conversion between Date and
 * the ASCII UTC form YYYYMMDDhhmmss[.fff]Z, importing an RSA key from a java.security.KeyStore
 * into a pseudo device, and wrappers that turn Strings into UTF-8 bytes for native calls. Class
 * initialization loads the native library, first from a configured path copied to a temp file and
 * otherwise by name. Only after that does it run the version print, the Android callback and the
 * logging setup, all of which call native code. Every native method here depends on that load
 * having succeeded.
 */
package net.belrerix.pki;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.belrerix.pki.encoding.Hex;

public final class Util {
	/**
	 * Set only after a load succeeds. loadNativeLibrary reads it to skip a second load, and the
	 * static block reads it to gate the setup that needs native code.
	 */
	private static boolean library_loaded = false;
	/**
	 * Marks printStartupInfo as done even when printing is disabled or fails, so its checks run
	 * once.
	 */
	private static boolean start_info_printed = false;

	static {
		// Runs before the load, so the paths and properties are printed even if loading then
		// fails.
		printStartupInfo();
		loadNativeLibrary();
		// If loading by name throws, the error leaves the initializer before this check. In
		// practice the three native-backed calls below therefore run only after a successful load.
		if (library_loaded) {
			printBelrerixVersion();
			setEncodeCallbackIfAndroid();
			configureLogging();
		}
	}

	private Util() {
	}


	/**
	 * Maps one hex digit of either case to 0..15. Any other char, including whitespace or a sign,
	 * throws PkiException, which fromHex lets propagate.
	 */
	private static int hexDigitValue(char c) throws PkiException {
		switch (c) {
		case '0':
			return 0;
		case '1':
			return 1;
		case '2':
			return 2;
		case '3':
			return 3;
		case '4':
			return 4;
		case '5':
			return 5;
		case '6':
			return 6;
		case '7':
			return 7;
		case '8':
			return 8;
		case '9':
			return 9;
		case 'a':
			return 10;
		case 'b':
			return 11;
		case 'c':
			return 12;
		case 'd':
			return 13;
		case 'e':
			return 14;
		case 'f':
			return 15;
		case 'A':
			return 10;
		case 'B':
			return 11;
		case 'C':
			return 12;
		case 'D':
			return 13;
		case 'E':
			return 14;
		case 'F':
			return 15;
		default:
			throw new PkiException("非法的Hex字符");
		}
	}

	/**
	 * Indexed by a nibble value 0..15, so each entry is the digit for that value.
	 */
	private static final char[] LOWER_HEX = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
	private static final char[] UPPER_HEX = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

	/**
	 * Encodes the whole array. A null input throws NullPointerException from input.length.
	 */
	public static String toHex(boolean upperCase, byte[] input) {
		return toHex(upperCase, input, 0, input.length);
	}

	/**
	 * Encodes length bytes starting at offset, two chars per byte with the high nibble first: 0x3C
	 * gives "3c" or "3C". The range is checked only by Java's array bounds, and length 0 gives an
	 * empty string.
	 */
	public static String toHex(boolean upperCase, byte[] input, int offset, int length) {
		char[] output = new char[length * 2];

		for (int i = 0, j = 0; i < length; i++, j += 2) {
			// The mask drops the sign bits that >> copies from a negative byte: 0xF0 is -16, -16
			// >> 4 is -1, and -1 & 0xf is 15.
			int high = (input[i + offset] >> 4) & 0xf;
			int low = input[i + offset] & 0xf;

			if (upperCase) {
				output[j] = UPPER_HEX[high];
				output[j + 1] = UPPER_HEX[low];
			}
			else {
				output[j] = LOWER_HEX[high];
				output[j + 1] = LOWER_HEX[low];
			}
		}

		return new String(output);
	}

	/**
	 * Inverse of toHex, accepting either case: "0aFF" gives {0x0a, (byte) 0xff}. An empty string
	 * gives an empty array, while an odd length or a non-hex char throws PkiException.
	 */
	public static byte[] fromHex(String hex) throws PkiException {
		if (hex.length() % 2 != 0) {
			throw new PkiException("HexString长度错误");
		}

		int len = hex.length() / 2;
		byte[] output = new byte[len];
		char[] chars = hex.toCharArray();

		for (int i = 0, j = 0; i < len; i++, j += 2) {
			// The first char's value fills the high nibble and the second's the low one. Both are
			// at most 15, so the result fits 0..255 before the cast.
			output[i] = (byte) (hexDigitValue(chars[j]) << 4 | hexDigitValue(chars[j + 1]));
		}

		return output;
	}

	/**
	 * Reads length ASCII digits as a base-10 int: the bytes "0457" give 457. Digits are not
	 * checked here, so a non-digit yields a wrong value instead of an error, and callers validate
	 * first.
	 */
	private static int parseDecimal(byte[] data , int offset, int length) {
		int i, ret = 0;

		for (i = 0; i < length; i++) {
			ret = ret * 10 + (data[i + offset] - '0');
		}

		return ret;
	}

	/**
	 * Writes i into len chars at offset, right-aligned and zero-filled: 7 with len 2 gives "07". A
	 * number with more digits than len keeps only its first len digits, so 123 with len 2 gives
	 * "12".
	 */
	private static void writeDecimalPadded(char[] outChars, int offset, int i, int len) {
		Integer number = new Integer(i);
		char[] numberChars = number.toString().toCharArray();

		int counter;
		for (counter = 0; counter < len; counter++) {
			outChars[offset + counter] = '0';
		}

		// Moves the start right by the missing width, so the digits end at offset + len over the
		// zeros written above.
		if (numberChars.length < len) {
			offset += len - numberChars.length;
			len = numberChars.length;
		}
		for (counter = 0; counter < len; counter++) {
			outChars[offset + counter] = numberChars[counter];
		}
	}

	/**
	 * Formats date in UTC whatever the default time zone, as ASCII bytes. The result is 15 bytes
	 * for whole seconds and up to 19 when milliseconds are present.
	 */
	static byte[] toGeneralizedTime(Date date) throws PkiException {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

		calendar.setTime(date);

		int year = calendar.get(Calendar.YEAR);

		// Years outside 0..9999 are rejected because the format has exactly four year digits.
		if (year < 0) {
			throw new PkiException("year too small");
		}

		if (year > 9999) {
			throw new PkiException("year too big");
		}

		int[] fieldValues = new int[6];

		fieldValues[0] = year;
		// Calendar months are zero-based, so one is added to get 1..12.
		fieldValues[1] = calendar.get(Calendar.MONTH) + 1;
		fieldValues[2] = calendar.get(Calendar.DATE);
		fieldValues[3] = calendar.get(Calendar.HOUR_OF_DAY);
		fieldValues[4] = calendar.get(Calendar.MINUTE);
		fieldValues[5] = calendar.get(Calendar.SECOND);

		String s = formatGeneralizedTime(fieldValues[0], fieldValues[1], fieldValues[2],
				fieldValues[3], fieldValues[4], fieldValues[5], calendar.get(Calendar.MILLISECOND));

		byte[] ret = new byte[s.length()];

		char[] chars = s.toCharArray();

		// The formatted chars are only ASCII digits, '.' and 'Z', so narrowing each char to a byte
		// loses nothing.
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (byte) chars[i];
		}

		return ret;
	}

	private static String formatGeneralizedTime(
			int year, int month, int date, int hourOfDay,
			int minute, int second, int milisecond) {

		// Fields go at fixed offsets 0, 4, 6, 8, 10 and 12 of a scratch buffer, followed by the
		// fraction and 'Z'. Only the used prefix becomes the string.
		char[] chars = new char[64];

		writeDecimalPadded(chars, 0, year, 4);

		writeDecimalPadded(chars, 4, month, 2);

		writeDecimalPadded(chars, 6, date, 2);

		writeDecimalPadded(chars, 8, hourOfDay, 2);

		writeDecimalPadded(chars, 10, minute, 2);

		writeDecimalPadded(chars, 12, second, 2);

		// Whole seconds get no fraction at all: 14 digits and 'Z', 15 chars.
		if (milisecond == 0) {
			chars[14] = 'Z';
			return new String(chars, 0, 15);
		}

		chars[14] = '.';

		int division = 100;

		// fractional digits are written without trailing zeros
		for (int i = 15;; division /= 10) {
			// Digits come out as hundreds, tens, then units, and the loop stops once the remainder
			// is zero, by the units digit at the latest. 250 gives 2 with remainder 50, then 5
			// with remainder 0, so ".25Z". 7 gives 0, 0, 7, so ".007Z".
			int currentDigit = milisecond / division;
			chars[i++] = (char) (currentDigit + '0');

			milisecond = milisecond % division;
			if (milisecond == 0) {
				chars[i++] = 'Z';
				return new String(chars, 0, i);
			}
		}
	}

	/**
	 * Parses YYYYMMDDhhmmss followed either by 'Z' or by '.', one or more digits and 'Z', and
	 * reads it as UTC. Anything else, including a time-zone offset, throws PkiException.
	 */
	public static Date parseGeneralizedTime(byte[] data) throws PkiException {

		int len = data.length;

		int i;

		// 15 bytes is the shortest valid form: 14 digits plus 'Z'.
		if (len < 15) {
			throw new PkiException("数据长度不对");
		}

		for (i = 0; i < 14; i++) {
			if (!(data[i] <= '9' && data[i] >= '0')) {
				throw new PkiException("数据格式不对");
			}
		}

		// For a 15-byte input this also checks data[14]. For longer inputs the '.' at index 14 is
		// checked below.
		if (data[len - 1] != 'Z') {
			throw new PkiException("数据格式不对");
		}

		int year = parseDecimal(data, 0, 4);
		int month = parseDecimal(data, 4, 2);
		int day = parseDecimal(data, 6, 2);

		int hours = parseDecimal(data, 8, 2);
		int minutes = parseDecimal(data, 10, 2);
		int seconds = parseDecimal(data, 12, 2);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

		// Month is made zero-based for Calendar. Field ranges are not checked, and the default
		// lenient Calendar rolls an out-of-range value into the next field instead of failing.
		calendar.set(year, month - 1, day, hours, minutes, seconds);

		int milisecond = 0;

		if (len != 15) {
			if (data[14] != '.') {
				throw new PkiException("数据格式不对");
			}
			// Length 16 would be '.' directly followed by 'Z', a fraction with no digits.
			if (len == 16) {
				throw new PkiException("数据格式不对");
			}

			for (i = 15; i < len - 1; i++) {
				if (data[i] < '0' || data[i] > '9') {
					throw new PkiException("数据格式不对");
				}
			}

			// only the first three fractional digits are used
			int division = 100;
			for (i = 15; i < len - 1; i++) {
				// Weights go 100, 10, 1: ".5Z" gives 500, ".25Z" gives 250, and ".1239Z" gives
				// 123. The loop breaks after the third digit, dropping the rest without rounding.
				milisecond += (data[i] - '0') * division;
				division /= 10;
				if (division == 0) {
					break;
				}
			}
		}

		// Needed because set(year, ..., seconds) leaves the millisecond field taken from
		// getInstance's current time. Without this line the result would carry the clock's
		// milliseconds.
		calendar.set(Calendar.MILLISECOND, milisecond);

		return calendar.getTime();
	}


	/**
	 * Returns the alias's RSA key pair as held by the pseudo device, or null when the store is
	 * null, the alias has no key, or the key is not an RSA CRT private key. It also returns null
	 * when native encoding fails or any exception is thrown (and logged). A null password ends in
	 * null through the caught NullPointerException.
	 */
	public static KeyPair getKeyPairFromKeyStore(KeyStore keyStore,
			String alias, String password) {
		Logger logger = LoggerFactory.getLogger(Util.class);

		Device device = null;
		Hash hash = null;

		logger.debug("Enter getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password)," +
				"alias={}", alias);

		try {
			if (keyStore == null) {
				logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password)," +
						"keystore=null");
				return null;
			}

			Key key = keyStore.getKey(alias, password.toCharArray());
			if (key == null) {
				logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password)," +
						"keystore.getKey=null");
				return null;
			}

			if (!(key instanceof java.security.interfaces.RSAPrivateCrtKey)) {
				logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password)," +
						"unsupport key");

				return null;
			}

			java.security.interfaces.RSAPrivateCrtKey rsaPrivateCrtKey = (java.security.interfaces.RSAPrivateCrtKey) key;

			// The eight CRT components reach native code as BigInteger.toByteArray bytes:
			// big-endian two's complement, so a component with its top bit set carries a leading
			// zero byte.
			BigInteger modulus = rsaPrivateCrtKey.getModulus();
			BigInteger publicExponent = rsaPrivateCrtKey.getPublicExponent();
			BigInteger privateExponent = rsaPrivateCrtKey.getPrivateExponent();
			BigInteger primeP = rsaPrivateCrtKey.getPrimeP();
			BigInteger primeQ = rsaPrivateCrtKey.getPrimeQ();
			BigInteger primeExponentP = rsaPrivateCrtKey.getPrimeExponentP();
			BigInteger primeExponentQ = rsaPrivateCrtKey.getPrimeExponentQ();
			BigInteger crtCoefficient = rsaPrivateCrtKey.getCrtCoefficient();

			byte[] keyBits = encodeRSAPrivKey(
					modulus.toByteArray(),
					publicExponent.toByteArray(),
					privateExponent.toByteArray(),
					primeP.toByteArray(),
					primeQ.toByteArray(),
					primeExponentP.toByteArray(),
					primeExponentQ.toByteArray(),
					crtCoefficient.toByteArray());

			if (keyBits == null) {
				logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password)," +
						"encodeRSAPrivKey Fail");

				return null;
			}

			device = Device.getPseudoDevice();


			// SHA-256 over the encoded key, so identical key material always gives the same id.
			hash = device.newHash(Hash.SHA256);

			hash.update(keyBits);

			// the key pair is stored in the pseudo device under the hash of its encoding
			String id = toHex(true, hash.doFinal());

			// Looks up first and imports only on a miss, so repeated calls for the same key reuse
			// the stored pair.
			KeyPair keyPair = device.findKeyPair(1, id);
			if (keyPair == null) {
				keyPair = device.importKeyPair(1, id, keyBits);
			}

			logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password)");

			return keyPair;

		}
		catch (Exception e) {
			logger.error("getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password) catch exception", e);
		}
		finally {
			// Runs on every path, and releases the hash before the device that created it.
			if (hash != null) {
				hash.free();
			}
			if (device != null) {
				device.free();
			}
		}

		logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password),return null");

		return null;
	}

	private static native byte[] encodeRSAPrivKey(byte[] modulus,
			byte[] publicExponent,
			byte[] privateExponent,
			byte[] primeP,
			byte[] primeQ, byte[] primeExponentP,
			byte[] primeExponentQ,
			byte[] crtCoefficient);


	/**
	 * Loads at most once. It tries the configured path first, else loads the library by name from
	 * java.library.path. If that last load throws, the error propagates and library_loaded stays
	 * false.
	 */
	public static void loadNativeLibrary() {

		if (library_loaded) {
			return;
		}

		if (!loadLibraryFromJniPath()) {
			System.loadLibrary("BelrerixJCrypto");
		}

		library_loaded = true;
	}

	// loads a copy of the library given by net.belrerix.pki.jnipath or BelrerixJCryptoJniPath
	private static boolean loadLibraryFromJniPath() {
		// Any Throwable, such as a missing source file, no temp dir or a failed System.load,
		// returns false so the caller falls back to loading by name.
		try {
			// The system property wins, and the environment variable is read only when the
			// property is unset.
			String belrerixJCryptoJniPath = System.getProperty("net.belrerix.pki.jnipath");
			if (null == belrerixJCryptoJniPath) {
				belrerixJCryptoJniPath = getEnv("BelrerixJCryptoJniPath");
				if (null == belrerixJCryptoJniPath) {
					return false;
				}
			}

			// The copy keeps the extension of the given path: "/opt/x/libBelrerixJCrypto.so" gives
			// "so". With no dot, ".dll" is used.
			String buildType = "";
			int lastDot = belrerixJCryptoJniPath.lastIndexOf(".");
			if (lastDot != -1) {
				buildType = belrerixJCryptoJniPath.substring(lastDot + 1);
			}

			// The copy is what gets loaded, never the configured path itself, and it is marked for
			// deletion when the JVM exits.
			String tempJniPath = createTempLibraryPath(buildType);
			copyFile(belrerixJCryptoJniPath, tempJniPath);

			File dstlib = new File(tempJniPath);
			dstlib.setReadable(true);
			dstlib.setWritable(true);
			dstlib.setExecutable(true);
			dstlib.deleteOnExit();

			System.load(tempJniPath);

			return true;
		}
		catch (Throwable e) {
			return false;
		}
	}

	private static native void setenv(byte[] name, byte[] value);

	/**
	 * Encodes name and value as UTF-8 for native setenv. A null for either throws
	 * NullPointerException from getBytes.
	 */
	public static void setEnv(String name, String value) throws PkiException {
		byte[] nameB, valueB;
		try {
			nameB = name.getBytes("UTF-8");
			valueB = value.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new PkiException("utf-8 encode fail", e);
		}
		setenv(nameB, valueB);
	}


	/**
	 * Copies in 8 KiB chunks, replacing the contents of out. A failure closing the input is
	 * ignored, while one closing the output propagates as IOException.
	 */
	private static void copyFile(String in, String out) throws java.io.IOException {
		java.io.FileInputStream fis = null;
		java.io.FileOutputStream fos = null;
		try {
			fis = new java.io.FileInputStream(in);
			fos = new java.io.FileOutputStream(out);
			byte[] buf = new byte[1024 * 8];

			int i = 0;
			while ((i = fis.read(buf)) != -1) {
				fos.write(buf, 0, i);
			}
		}
		finally {
			if (fis != null) {
				try {
					fis.close();
				}
				catch (Exception e) {
				}
			}
			if (fos != null) {
				fos.close();
			}
		}
	}


	private static native void setLogConfigParam(int type, int logLevel, byte[] logArg);

	private static native void setLogConfigFile(byte[] content);

	/**
	 * Sends native logging to fileName with 1 as the second native argument; configureLogging
	 * passes its computed level as the first. A null fileName throws NullPointerException inside
	 * the try, which is turned into PkiException.
	 */
	public static void openLog(int type, String fileName) throws PkiException {
		Logger logger = LoggerFactory.getLogger(Util.class);

		logger.debug("Enter openLog(int type,String fileName),type={},fileName={}", type, fileName);

		byte[] filenameB;

		try {
			filenameB = fileName.getBytes("UTF-8");
		}
		catch (Exception e) {
			logger.warn("openLog(int type,String fileName) throw exception", e);

			logger.debug("Leave openLog(int type,String fileName)");

			throw new PkiException("Bad fileName");
		}

		setLogConfigParam(type, 1, filenameB);

		logger.debug("Leave openLog(int type,String fileName)");
	}

	public static void openLogInConsole(int type) {
		Logger logger = LoggerFactory.getLogger(Util.class);

		logger.debug("Enter openLogInConsole(int type),type={}", type);

		// Same native call with 2 as the second argument and a single zero byte in place of a file
		// name.
		setLogConfigParam(type, 2, new byte[] {0});

		logger.debug("Leave openLogInConsole(int type)");
	}

	// reads net.belrerix.pki.type, net.belrerix.pki.level and net.belrerix.pki.filename
	private static void configureLogging() {
		// Logging changes only when both the type and level properties hold known values, and for
		// File also when a filename is set. Every Throwable is swallowed because this runs in the
		// static initializer, where a throw would fail class initialization.
		try {
			String type = System.getProperty("net.belrerix.pki.type");
			if (null == type) {
				return;
			}

			// Starts at DEBUG's value. The names below map INFO 2, WARN 3, ERROR 4 and FATAL 5,
			// ignoring case, and any other name returns without change.
			int level = 1;
			int target;
			if (type.equalsIgnoreCase("Console")) {
				target = 2;
			}
			else {
				if (!type.equalsIgnoreCase("File")) {
					return;
				}
				target = 1;
			}

			String levelName = System.getProperty("net.belrerix.pki.level");
			if (null == levelName) {
				return;
			}

			if (!levelName.equalsIgnoreCase("DEBUG")) {
				if (levelName.equalsIgnoreCase("INFO")) {
					level = 2;
				}
				else if (levelName.equalsIgnoreCase("WARN")) {
					level = 3;
				}
				else if (levelName.equalsIgnoreCase("ERROR")) {
					level = 4;
				}
				else {
					if (!levelName.equalsIgnoreCase("FATAL")) {
						return;
					}
					level = 5;
				}
			}

			// target only picks the method to call; each method supplies its own constant for the
			// native second argument.
			if (target == 2) {
				openLogInConsole(level);
				return;
			}

			String fileName = System.getProperty("net.belrerix.pki.filename");
			if (null == fileName) {
				return;
			}

			openLog(level, fileName);
		}
		catch (Throwable e) {

		}
	}

	private static native void setAllowCertType(byte[] certType);

	public static native String getAllowCertType();

	public static native int getLastError();

	public static native void setLastError(int errorCode);

	private static native String getVersion();

	public static native void setVerifyPwdUIObject(VerifyPwdUIObject obj);

	@Deprecated
	public static native void setVerifyPwdUIClass(Class verifyPwdUI);

	private static native void setCACert(int alg, long handle);

	private static native void setRootCert(int alg, long handle);

	public static native byte[] pkcs5PBKDF2(int digestAlgorithm, byte[] pwd , byte[] salt, int keyIteration, int keyLen);

	public static native byte[] eccKDF(int digestAlg, int keyLen, byte[] secret, byte[] sharedInfo, int flags);

	/**
	 * Resolves filename against the working directory before UTF-8 encoding. A null configFile
	 * passes null to the four-argument native overload, and flags pass through unchanged.
	 */
	public static void addDeviceProviderByPath(int devIndex, String filename, byte[] flags, String configFile) throws PkiException {
		filename = new File(filename).getAbsolutePath();

		byte[] filenameB;
		byte[] configFileB;

		try {
			filenameB = filename.getBytes("UTF-8");
			configFileB = configFile == null ? null : configFile.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new PkiException("utf-8 encode fail", e);
		}
		addDeviceProvider(devIndex, filenameB, flags, configFileB);
	}

	private static native void addDeviceProvider(int devIndex, byte[] filename, byte[] flags, int type, int mode,
			byte[] configFile, byte[] extraData);

	private static native void addDeviceProvider(int devIndex, byte[] filename, byte[] flags, byte[] configFile);

	public static native void deleteDeviceProvider(int devIndex);


	static native byte[] encryptedDataDecryptByPwd(long handle,
			byte[] pwd, byte[] data, int offset, int len);

	public static native byte[] newSubjectPublicKeyInfoEncode(int keyAlg, byte[] keyBits);

	public static native byte[] keyunwrap(int alg, boolean checkIntegrity ,
			byte[] kek , byte[] wrappedKey);

	public static native byte[] keywrap(int alg, boolean withIntegrity ,
			byte[] kek , byte[] key);

	static native byte[] pkcs5EncryptedDataEncrypt(long handle,
			int pbeAlg, int secretKeyAlg, int iteration, int counter, int HashAlg_pay,
			byte[] salt, byte[] pwd, int offset, int length);

	static private native byte[] pkcs12KDF(int digestAlg, int id , byte[] pwd, byte[] salt, int iteration, int keyLen_hashLen, int utf8Pwd);

	/**
	 * Same as pkcs12KDF2 with 0 as the final utf8Pwd argument.
	 */
	public static byte[] pkcs12KDF3(int digestAlg, int id, String pwd, byte[] salt, int iteration, int keyLen_hashLen) throws PkiException {
		return pkcs12KDF2(digestAlg, id, pwd, salt, iteration, keyLen_hashLen, 0);
	}

	/**
	 * Converts pwd to UTF-8 bytes, or null, and derives through native pkcs12KDF. It then
	 * zero-fills the temporary password bytes; the returned key array is not cleared.
	 */
	public static byte[] pkcs12KDF2(int digestAlg, int id, String pwd, byte[] salt, int iteration, int keyLen_hashLen, int utf8Pwd ) throws PkiException {
		byte[] pwdB;

		if (pwd == null) {
			pwdB = null;
		}
		else {
			try {
				pwdB = pwd.getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				throw new PkiException("utf-8 encode fail", e);
			}
		}

		byte[] key = pkcs12KDF(digestAlg, id, pwdB, salt, iteration, keyLen_hashLen, utf8Pwd);

		if (pwdB != null) {
			Arrays.fill(pwdB, (byte) 0);
		}

		return key;
	}



	/**
	 * Buffers are native objects addressed by long handles, and freeBuffer is the release call for
	 * them.
	 */
	static native long newBuffer();

	static native long dupBuffer(long bufHandle);

	static native int skipLengthFromBuffer(long bufHandle, int len);

	static native int getAvailableLengthFromBuffer(long bufHandle);

	static native long createBuffer(long offsetBytes, int lengthBytes);

	static native void writeDataToBuffer(long bufHandle, byte[] dat, int offset, int len);

	static native int readDataFromBuffer(long bufHandle, byte[] buf, int offset, int len);

	public static native void freeBuffer(long bufHandle);


	public static native void setEncodeCallback();

	/**
	 * Acts only on Android VMs. Any Exception from the native call is ignored so initialization
	 * continues.
	 */
	private static void setEncodeCallbackIfAndroid() {
		try {
			if (isAndroid()) {
				setEncodeCallback();
			}
		}
		catch (Exception exception) {

		}
	}

	public static native byte[] encodeSetOf(byte[] setOfObject);

	public native static boolean pokerTest(
			byte[] randBits,
			int sampleCount,
			int singleSampleBits,
			int arrayLen,
			double significanceLevel );


	/**
	 * True when java.vm.vendor contains "android" in any case; an unset property gives false.
	 */
	private static boolean isAndroid() {
		String manufactor = System.getProperty("java.vm.vendor");
		if (null == manufactor) {
			return false;
		}

		String heihei = manufactor.toLowerCase();
		int j = heihei.indexOf("android");
		if (j != -1) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * A SecurityException reads as an unset variable, so callers treat denied access and absence
	 * alike.
	 */
	static String getEnv(String name) {
		try {
			return System.getenv(name);
		}
		catch (SecurityException t) {
			return null;
		}
	}

	private static String createTempLibraryPath(String buildType) throws Exception {
		// Order of precedence: net.belrerix.pki.tmpdir, then java.io.tmpdir, then the
		// BelrerixJCryptoTmpDir environment variable.
		String tmpDir = System.getProperty("net.belrerix.pki.tmpdir");
		if (null == tmpDir) {
			tmpDir = System.getProperty("java.io.tmpdir");
			if (null == tmpDir) {
				tmpDir = getEnv("BelrerixJCryptoTmpDir");
				if (null == tmpDir) {

					throw new Exception("no temp dir");

				}
			}
		}

		// Random bytes in hex give each call a fresh file name in the shared temp dir.
		SecureRandom secureRandom = new SecureRandom();
		byte[] randomBytes = secureRandom.generateSeed(16);
		String randomB16 = Hex.encode(true, randomBytes);

		String path = tmpDir + File.separator + "libBelrerixJCrypto_" + randomB16;

		// An empty extension, from a path with no dot or one ending in a dot, falls back to
		// ".dll".
		if (buildType.length() == 0) {
			return path + ".dll";
		}

		return path + "." + buildType;
	}

	/**
	 * The property turns printing on only when it is "ON". Any other value, including "OFF", still
	 * lets the environment variable turn it on.
	 */
	private static boolean isPrintStartInfo() {
		String property = System.getProperty("net.belrerix.pki.printstartinfo");
		if (property != null && property.equalsIgnoreCase("ON")) {
			return true;
		}

		String env = getEnv("BelrerixJCryptoPrintStartInfo");
		return env != null && env.equalsIgnoreCase("ON");
	}

	/**
	 * The flag is set on every exit, whether printing is disabled, done or failed partway, so
	 * later calls do nothing.
	 */
	private static void printStartupInfo() {
		if (start_info_printed) {
			return;
		}

		try {
			if (!isPrintStartInfo()) {
				start_info_printed = true;
				return;
			}

			System.out.println("Version:5.10.0.4");
			System.out.println("java.library.path:" + System.getProperty("java.library.path"));
			System.out.println("net.belrerix.pki.log.enabled:" + System.getProperty("net.belrerix.pki.log.enabled"));
			System.out.println("net.belrerix.pki.jnipath:" + System.getProperty("net.belrerix.pki.jnipath"));
			System.out.println("net.belrerix.pki.tmpdir:" + System.getProperty("net.belrerix.pki.tmpdir"));
			System.out.println("java.io.tmpdir:" + System.getProperty("java.io.tmpdir"));
			System.out.println("java.vm.vendor:" + System.getProperty("java.vm.vendor"));

			System.out.println("PATH:" + getEnv("PATH"));
			System.out.println("LD_LIBRARY_PATH:" + getEnv("LD_LIBRARY_PATH"));
			System.out.println("BelrerixJCryptoJniPath:" + getEnv("BelrerixJCryptoJniPath"));
		}
		catch (Throwable e) {

		}

		start_info_printed = true;
	}

	/**
	 * Calls native getVersion, so it must run after the library loads. It shares
	 * printStartupInfo's on/off switch and ignores failures.
	 */
	private static void printBelrerixVersion() {
		try {
			if (!isPrintStartInfo()) {
				return;
			}

			System.out.println("BelrerixCrypto Version:" + getVersion());
		}
		catch (Throwable e) {

		}
	}

	private static native byte[] der2JsonByteArray(byte[] derbytes, int logLevels, int offsetFlag);

	private static native byte[] json2Der(byte[] jsonString);

	private static native byte[] SM2CipherToDER(int alg, int format, byte[] rawCipher);

	private static native byte[] SM2CipherFromDER(int alg, byte[] derCipher);

	/**
	 * Wraps the native converter with fixed argument values, so callers supply only the cipher
	 * bytes.
	 */
	public static byte[] sm2CipherToDer(byte[] rawCipher) {
		return SM2CipherToDER(7, 28672, rawCipher);
	}

	/**
	 * Inverse direction, passing the same fixed first argument as sm2CipherToDer.
	 */
	public static byte[] sm2CipherFromDer(byte[] derCipher) {
		return SM2CipherFromDER(7, derCipher);
	}

	private static native byte[] decodeDERStringEncode(int alg, byte[] str);

}
