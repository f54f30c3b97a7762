/*
 * Wraps one native slot-device object, whose handle comes from EsSlotApiJni.newInstance with the
 * subclass's communicator type, and exposes PIN, certificate, key-pair, encryption, random-number
 * and signing operations on it. Most methods hold one class-wide lock around the native call, pass
 * a preallocated output buffer with a one-element length array that the native side rewrites, then
 * copy out just the reported number of bytes. A non-zero native code is stored in mLastException
 * and thrown. Message signing also has a two-phase form that sends the message and then polls for
 * the response, optionally on a background thread, with listener callbacks posted to the main
 * thread.
 */
package com.mividex.slotapi;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mividex.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Concrete subclasses choose the transport only through getCommunicatorType; every other operation
 * is shared and goes through the same native handle.
 */
abstract class EsSlotApiImpl implements EsSlotApi {
    private static final String TAG = "EsSlotApiImpl";

    /**
     * Bound to the main looper, so onStarted and onFinish callbacks from the polling sign path run
     * on the UI thread even though polling runs on a worker thread.
     */
    protected static final Handler UI_THREAD_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * The lock is the Class object itself, so every instance of this class and its subclasses
     * shares it, and operations on different instances never overlap. It is public, so outside
     * code can hold it across several calls to keep them together.
     */
    public static final Object operationLock = EsSlotApiImpl.class;

    /**
     * Starts as an exception with code 0, so getLastException never returns null before the first
     * failure. Successful calls never reset it, so it always reflects the most recent failure that
     * set it.
     */
    protected EsException mLastException = new EsException(0);
    /**
     * Native object handle passed as the first argument to every EsSlotApiJni call; the
     * constructor assigns it.
     */
    protected long mObjPtr = 0;

    private static final int INVALID_HANDLE = 0;

    /**
     * The abstract getCommunicatorType is called here, during superclass construction, before any
     * subclass field initializers have run; an implementation that reads its own instance fields
     * sees their default values.
     */
    public EsSlotApiImpl() {
        mObjPtr = EsSlotApiJni.newInstance(getCommunicatorType());
    }

    /**
     * Accepts only UTF-8 and GBK, in any letter case, and returns them upper-cased; null, empty or
     * any other name falls back to UTF-8. For example "gbk" gives "GBK" and "ISO-8859-1" gives
     * "UTF-8".
     */
    private String getCharsetName(String charset) {
        if (!TextUtils.isEmpty(charset)) {
            charset = charset.toUpperCase(Locale.CHINESE);
            if ("UTF-8".equals(charset) || "GBK".equals(charset)) {
                return charset;
            }
        }
        return "UTF-8";
    }

    /**
     * Performs a single poll for the pending two-phase signature. The 8192-byte buffer's length
     * goes in through nLen and the native side writes back the real length. Output is written only
     * when the code is 0; an IOException is printed and swallowed, and the native code is still
     * returned. The lock covers only this one poll, so other operations can run between polls.
     */
    private int sign2GGetResponse(OutputStream output) {
        synchronized (operationLock) {
            int BUF_LEN = 8192;
            byte[] buf = new byte[BUF_LEN];
            int[] nLen = { BUF_LEN };
            int ret = EsSlotApiJni.sign2GGetResponse(mObjPtr, buf, nLen);
            if (ret == 0) {
                try {
                    output.write(buf, 0, nLen[0]);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return ret;
        }
    }

    /**
     * An empty or null message returns the error code without reaching the device. The same code
     * is the initial nRet, so an encoding failure also returns it.
     */
    private int sign2GSendMessage(int keyIndex, int hashALGID, String message, String charset) {
        if(TextUtils.isEmpty(message)) {
            return -530567164;
        }
        synchronized (operationLock) {
        	int nRet = -530567164;
        	// The normalized name is used both to encode the bytes and, below, to tell the native
        	// side which charset those bytes are in, so the two stay consistent.
        	String charsetName = getCharsetName(charset);
        	byte[] bytes = null;
        	try {
        		bytes = message.getBytes(charsetName);
        	} catch (UnsupportedEncodingException e) {
        		e.printStackTrace();
        		LogUtil.i(TAG, String.format("signSendMessage(0x%08x)", nRet));
        		return nRet;
        	}

        	// Its return value is ignored; only the send result decides what this method returns.
        	EsSlotApiJni.setCharset(mObjPtr, charsetName);
        	nRet = EsSlotApiJni.sign2GSendData(mObjPtr, keyIndex, hashALGID, bytes, bytes.length);

        	LogUtil.i(TAG, String.format("signSendMessage(0x%08x)", nRet));
        	return nRet;
        }
    }

	/**
	 * The output buffer is the input length plus 128 bytes. The native call overwrites nDataLen[0]
	 * with the plaintext length, and only that many bytes are copied out. For example, a 256-byte
	 * ciphertext gets a 384-byte buffer; if the native side reports 32, a 32-byte array is
	 * returned.
	 */
	@Override
	public byte[] asymDecrypt(int keyIndex, byte[] data) throws EsException {
	    if(null == data) {
            mLastException = new EsException(-530567164);
            throw mLastException;
        }
        synchronized (operationLock) {
            byte[] encData = data;
            final byte[] mEncData = new byte[encData.length + 128];
            int[] nDataLen = { mEncData.length };
            int nRet = EsSlotApiJni.asymDecrypt(mObjPtr, keyIndex, encData,
                    encData.length, mEncData, nDataLen);

            byte[] ret = null;
            if (nRet != 0) {
                LogUtil.i(TAG, String.format("asymEncrypt(0x%08x)", nRet));
                mLastException = new EsException(nRet);
                throw mLastException;
            } else {
                ret = new byte[nDataLen[0]];
                System.arraycopy(mEncData, 0, ret, 0, ret.length);
            }

            return ret;
        }
	}

    /**
     * Decrypts with a key chosen by name, algorithm and key-pair type instead of by index. Buffer
     * sizing and trimming are as in asymDecrypt. The name must be non-null.
     */
    @Override
    public byte[] asymDecryptWithoutIndex(String name, int asymAlgorithm,
            int keyPairType, byte[] data) throws EsException {
        if (null == data) {
            mLastException = new EsException(-530567164);
            throw mLastException;
        }
        synchronized (operationLock) {
            byte[] encData = data;
            final byte[] mEncData = new byte[encData.length + 128];
            int[] nDataLen = {mEncData.length};
            // The name is encoded with the platform default charset into a buffer one byte longer,
            // and the last byte is left zero, so the native side receives a NUL-terminated string;
            // "abc" becomes the four bytes 'a', 'b', 'c', 0.
            byte[] nameBuff = new byte[name.getBytes().length + 1];
            System.arraycopy(name.getBytes(), 0, nameBuff, 0,
                    name.getBytes().length);
            int nRet = EsSlotApiJni.asymDecryptWithoutIndex(mObjPtr, nameBuff,
                    asymAlgorithm, keyPairType, encData, encData.length,
                    mEncData, nDataLen);
            byte[] ret = null;
            if (nRet != 0) {
                LogUtil.i(TAG, String.format("asymDecrypt(0x%08x)", nRet));
                mLastException = new EsException(nRet);
                throw mLastException;
            } else {
                ret = new byte[nDataLen[0]];
                System.arraycopy(mEncData, 0, ret, 0, ret.length);
            }

            return ret;
        }

    }

	/**
	 * Reserves 512 extra bytes over the input length for ciphertext expansion; a 16-byte input
	 * gets a 528-byte buffer, and the result is trimmed to the length that the native side
	 * reports.
	 */
	@Override
	public byte[] asymEncrypt(int keyIndex, byte[] data) throws EsException {
		if (null == data) {
		    mLastException = new EsException(-530567164);
		    throw mLastException;
        }
		synchronized (operationLock) {
		    byte[] mEncData = new byte[data.length + 512];
            int[] nDataLen = { mEncData.length };
            int nRet = EsSlotApiJni.asymEncrypt(mObjPtr, keyIndex, data,
                    data.length, mEncData, nDataLen);

            byte[] ret = null;

            if (nRet != 0) {
                LogUtil.i(TAG, String.format("asymEncrypt(0x%08x)", nRet));
                mLastException = new EsException(nRet);
                throw mLastException;
            } else {
                ret = new byte[nDataLen[0]];
                System.arraycopy(mEncData, 0, ret, 0, ret.length);
            }

            return ret;
		}
	}

	/**
	 * Reports success for 0 and also for -530485256. The polling sign loop remaps -530486650 to
	 * that same code. The loop releases the lock between polls, so a cancel can get the lock while
	 * a signature is pending.
	 */
	@Override
	public boolean cancelSignMessage() {
		synchronized (operationLock) {
		    int nRet = EsSlotApiJni.sign2GCancel(mObjPtr);
	        if(nRet != 0){
	            if(nRet == -530485256){
	                nRet = 0;
	            }
	        }
	        return nRet == 0;
		}
	}

    /**
     * Null or empty PINs are replaced with "" so the native call never gets null. A non-zero code
     * for which EsException.isPinError returns a non-negative value yields false instead of an
     * exception; any other non-zero code throws.
     */
    @Override
    public boolean changePin(int pinType, String oldPin, String newPin) throws EsException {
        synchronized (operationLock) {
            if (TextUtils.isEmpty(oldPin)) {
                oldPin = "";
            }
            if (TextUtils.isEmpty(newPin)) {
                newPin = "";
            }
            int nRet = EsSlotApiJni.changePin(mObjPtr, oldPin, newPin);
            LogUtil.saveSd(nRet == 0 ? "修改密码:成功" : "修改密码:失败");
            LogUtil.i(TAG, String.format("changePin(0x%08x)", nRet));

            if ((nRet != 0) && EsException.isPinError(nRet) < 0) {
                mLastException = new EsException(nRet);
                throw mLastException;
            }

            return nRet == 0;
        }
    }
	
    /**
     * Logs success to the SD log before the native call and without checking any result from it.
     */
    public void clearCache() {
	    synchronized (operationLock) {
	        LogUtil.i(TAG, "clearCache");
	        LogUtil.saveSd("清理缓存:成功");
	        EsSlotApiJni.clearCache(mObjPtr);
	    }
	}

	/**
	 * Runs the native handshake under the lock; any non-zero code is recorded and thrown.
	 */
	@Override
	public void doHandshake() throws EsException {
	    synchronized (operationLock) {
	        int nRet = EsSlotApiJni.doHandshake(mObjPtr);
	        LogUtil.i(TAG, String.format("doHandshake(0x%08x)", nRet));

	        if(nRet != 0) {
	            mLastException = new EsException(nRet);
	            throw mLastException;
	        }
	    }
	}

    /**
     * The native side fills the buffer with zero-terminated ASCII names and sets nSize[0] to the
     * used length. The loop cuts at each zero byte and skips empty segments; "A\0BC\0\0" with size
     * 6 yields "A" and "BC". Bytes after the last zero are not added. Names are appended to the
     * caller's list, which is not cleared first.
     */
    public void enumApplication(List<String> list) throws EsException {
        byte[] mAppList = new byte[2048];
        int[] nSize = { mAppList.length };

       synchronized (operationLock) {
            int nRet = EsSlotApiJni.enumApplication(mObjPtr, mAppList, nSize);
            if (nRet == 0) {
                int off = 0;
                for (int i = 0; i < nSize[0]; i++) {
                    if (mAppList[i] == 0) {
                        if (off != i) {
                            try {
                                String str = new String(mAppList, off, i - off,
                                        "US-ASCII");
                                list.add(str);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        off = i + 1;
                    }
                }
            } else {
                mLastException = new EsException(nRet);
                throw mLastException;
            }
        }
    }
	
	/**
	 * Only logs the handle value on collection.
	 */
	@Override
    protected void finalize() throws Throwable {
        super.finalize();
        LogUtil.d(TAG, "finalize: " + mObjPtr);
	}

    /**
     * The lock is released after generation and taken again inside readPublicKey, so another
     * thread's operation can run between creating the pair and reading its public key. The
     * returned object combines the caller's parameters with the index that the native side wrote
     * into keyPairIndex[0].
     */
    public EsDevice.EsKeyPair generateKeypair(String usePin, int asymAlgorithm,
                                     int keyPairType, int usage) throws EsException {
        int[] keyPairIndex = new int[1];

        synchronized (operationLock) {
            int nRet = EsSlotApiJni.generateKeypair(mObjPtr, usePin,
                    asymAlgorithm, keyPairType, usage, keyPairIndex);
            if (nRet != 0) {
                mLastException = new EsException(nRet);
                throw mLastException;
            }
        }

        EsDevice.EsKeyPair keyPair = new EsDevice.EsKeyPair();
        keyPair.asymAlgorithm = asymAlgorithm;
        keyPair.keyPairIndex = keyPairIndex[0];
        keyPair.keyPairType = keyPairType;
        keyPair.usage = usage;

        keyPair.publicKey = readPublicKey(keyPairIndex[0]);

        return keyPair;
    }

    /**
     * The array length tells the native side how many random bytes to produce, and the array is
     * filled in place.
     */
    public byte[] generateRandomBytes(int len) throws EsException {
        synchronized (operationLock) {
            byte[] randomBytes = new byte[len];
            Arrays.fill(randomBytes, (byte) 0);

            int nRet = EsSlotApiJni.generateRandomBytes(mObjPtr, randomBytes);
            if (nRet != 0) {
                mLastException = new EsException(nRet);
                throw mLastException;
            }

            return randomBytes;
        }
    }

	/**
	 * On success, returns the level that the native call wrote into level[0].
	 */
	@Override
	public int getBatteryStatus() throws EsException {
	    synchronized (operationLock) {
	        int[] level = new int[1];
	        int nRet = EsSlotApiJni.getBatteryStatus(mObjPtr, level);
	        if (nRet == 0) {
	            return level[0];
	        } else {
	            mLastException = new EsException(nRet);
	            throw mLastException;
	        }
	    }
	}

	/**
	 * Called once, from the constructor, to select the native communicator for this instance.
	 */
	protected abstract int getCommunicatorType();

    /**
     * Each call makes its own native query; it takes element 0 of the property pair.
     */
    public int getKeyPairAlg(int keyPairIndex) throws EsException {
        return getPubKeyProperty(keyPairIndex)[0];
    }

    /**
     * At most 255 indices fit; the native side overwrites keyPairListLen[0] with the count, and
     * only that many entries are copied. For example, a reported count of 3 returns a 3-element
     * array.
     */
    @Override
    public int[] getKeyPairList(int asymAlgType) throws EsException {
        synchronized (operationLock) {
            int[] keyPairList = new int[255];
            int[] keyPairListLen = new int[1];
            keyPairListLen[0] = keyPairList.length;

            int nRet = EsSlotApiJni.getKeyPairList(mObjPtr, asymAlgType,
                    keyPairList, keyPairListLen);
            if (nRet == 0) {
                int[] tmp = new int[keyPairListLen[0]];
                for (int i = 0; i < tmp.length; i++) {
                    tmp[i] = keyPairList[i];
                }

                LogUtil.i(TAG, String.format("getKeyPairList(0x%08x): size=%d", nRet, tmp.length));
                return tmp;
            } else {
                LogUtil.e(TAG, String.format("getKeyPairList(0x%08x)", nRet));
                mLastException = new EsException(nRet);
                throw mLastException;
            }
        }
    }

    /**
     * Takes element 1 of the property pair, at the cost of a separate native query from
     * getKeyPairAlg.
     */
    public int getKeyPairUsage(int keyPairIndex) throws EsException {
        return getPubKeyProperty(keyPairIndex)[1];
    }

    /**
     * Returns the most recent recorded failure, or the initial code-0 exception if nothing has
     * failed yet.
     */
    public EsException getLastException() {
        return mLastException;
    }

    /**
     * Up to 65 bytes are read, and the native side sets len[0]; only those bytes are decoded as
     * US-ASCII, which Java always supports, so the catch does not run in practice. On failure
     * mLastException is set, but the thrown exception is a separate instance with the same code.
     */
    @Override
    public String getMediaId() throws EsException {
        synchronized (operationLock) {
            byte[] mediaIDBytes = new byte[65];
            int[] len = { 65 };

            int nRet = EsSlotApiJni.getMediaId(mObjPtr, mediaIDBytes, len);
            if (nRet == 0) {
                String mediaIdStr = null;
                LogUtil.saveSd("获取设备ID:成功");
                try {
                    mediaIdStr = new String(mediaIDBytes, 0, len[0], "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                LogUtil.i(TAG, String.format("getMediaID(0x%08x): %s", nRet,
                        TextUtils.isEmpty(mediaIdStr) ? "Error" : mediaIdStr));
                return mediaIdStr;
            } else {
                LogUtil.e(TAG, String.format("getMediaID(0x%08x)", nRet));
                LogUtil.saveSd("获取设备ID:失败");
                mLastException = new EsException(nRet);
                throw new EsException(nRet);
            }
        }
    }

	/**
	 * Exposes the shared static lock, so subclasses synchronize on the same object as these
	 * methods.
	 */
	protected Object getOperationLock() {
		return operationLock;
	}
	
	/**
	 * The native side fills three bytes, which are widened to int as signed values, so a byte
	 * above 127 would come out negative; 0x05 becomes 5.
	 */
	@Override
	public int[] getPinInfo(int pinType) throws EsException {
	    int[] ret = new int[3];
        synchronized (operationLock) {
            byte[] remain = new byte[3];
            int nRet = EsSlotApiJni.getPinRetry(mObjPtr, remain);
            if (nRet == 0) {
                for(int i = 0; i < 3; i++){
                    ret[i] = remain[i];
                }
                LogUtil.i(TAG, "getPinRetry: " + ret[0] + " " + ret[1] + " " + ret[2]);
            }else{
                LogUtil.e(TAG, String.format("getPinInfo(0x%08x)", nRet));
                mLastException = new EsException(nRet);
                throw mLastException;
            }
            return ret;
        }
    }

    /**
     * Returns the three values that the native side wrote into mode; a non-zero code throws
     * instead.
     */
    protected int[] getPinMode() throws EsException {
        synchronized (operationLock) {
            int[] mode = new int[3];

            int nRet = EsSlotApiJni.getPinMode(mObjPtr, mode);
            LogUtil.i(TAG, String.format("getPinMode(0x%08x)", nRet));

            if (nRet == 0) {
                return mode;
            } else {
                mLastException = new EsException(nRet);
                throw mLastException;
            }
        }
    }

    /**
     * @return [0]: algType; [1]: algUsage;
     */
    protected int[] getPubKeyProperty(int keyPairIndex) throws EsException {
        // The native side writes into two single-element arrays, and these are returned as a pair,
        // algorithm type first and usage second.
        int[] algType = new int[1];
        int[] algUsage = new int[1];

        synchronized (operationLock) {
        int nRet = EsSlotApiJni.readPubKeyProperty(mObjPtr, keyPairIndex,
                algType, algUsage);
        if (nRet == 0) {
            return new int[] { algType[0], algUsage[0] };
        } else {
            mLastException = new EsException(nRet);
            throw mLastException;
        }
        }
    }

    /**
     * Uses the same native import as importKeyPairSKF, but with usage fixed at 0 and the final
     * flag set to true; the SKF variant passes the caller's usage and false.
     */
    public void importKeyPairCFCA(String usePin, int asymAlgorithm,
            int keyLen, byte[] EnvelopedKeyBlob) throws EsException {
        synchronized (operationLock) {
            int nRet = EsSlotApiJni.importKeyPair(mObjPtr, usePin, asymAlgorithm, keyLen,
                    0, EnvelopedKeyBlob, true);
            if (nRet != 0) {
                mLastException = new EsException(nRet);
                throw mLastException;
            }
        }
    }

    public void importKeyPairSKF(String usePin, int asymAlgorithm, int keyLen,
            int usage, byte[] EnvelopedKeyBlob) throws EsException {
        synchronized (operationLock) {
            int nRet = EsSlotApiJni.importKeyPair(mObjPtr, usePin,
                    asymAlgorithm, keyLen, usage, EnvelopedKeyBlob, false);
            if (nRet != 0) {
                mLastException = new EsException(nRet);
                throw mLastException;
            }
        }
    }

    /**
     * This overload has no usage argument and calls the index-free native import, still with the
     * flag set to false.
     */
    public void importKeyPairSKF(String usePin, int asymAlgorithm, int keyLen,
                                 byte[] EnvelopedKeyBlob) throws EsException {
        synchronized (operationLock) {
            int nRet = EsSlotApiJni.importKeyPairWithoutIndex(mObjPtr, usePin,
                    asymAlgorithm, keyLen, EnvelopedKeyBlob, false);
            if (nRet != 0) {
                mLastException = new EsException(nRet);
                throw mLastException;
            }
        }
    }

	/**
	 * Wraps the native readInitInfo; any non-zero code is recorded and thrown.
	 */
	@Override
	public void prepare() throws EsException {
	    synchronized (operationLock) {
	        int nRet = EsSlotApiJni.readInitInfo(mObjPtr);
	        LogUtil.i(TAG, String.format("prepare(0x%08x)", nRet));

	        if(nRet != 0) {
	            mLastException = new EsException(nRet);
	            throw mLastException;
	        }
	    }
	}

    /**
     * Reads up to 4096 bytes of certificate from the given storage, and returns a copy trimmed to
     * the length that the native side reports.
     */
    @Override
    public byte[] readCert(int storageType) throws EsException {
        synchronized (operationLock) {
            byte[] cert = new byte[4096];
            int[] certLen = { cert.length };

            int nRet = EsSlotApiJni.readCert(mObjPtr, storageType, cert,
                    certLen);
            if (nRet == 0) {
                LogUtil.saveSd("读取证书:成功");
                byte[] tmp = new byte[certLen[0]];
                System.arraycopy(cert, 0, tmp, 0, tmp.length);
                LogUtil.i(TAG, "readCert: " + storageType + " len: " + tmp.length);
                return tmp;
            } else {
                LogUtil.e(TAG, String.format("readCert(0x%08x)", nRet));
                LogUtil.saveSd("读取证书:失败");
                mLastException = new EsException(nRet);
                throw mLastException;
            }
        }
    }

    /**
     * Same buffering and trimming as the one-argument form, but the certificate type is passed to
     * the native call as well.
     */
    public byte[] readCert(int storageType, int certType) throws EsException {
        synchronized (operationLock) {
            byte[] cert = new byte[4096];
            int[] certLen = {cert.length};

            int nRet = EsSlotApiJni.readCertWithType(mObjPtr, storageType,
                    certType, cert, certLen);
            if (nRet == 0) {
                LogUtil.saveSd("读取证书:成功");
                byte[] tmp = new byte[certLen[0]];
                System.arraycopy(cert, 0, tmp, 0, tmp.length);
                LogUtil.i(TAG, "readCert len: " + tmp.length);
                return tmp;
            } else {
                LogUtil.e(TAG, String.format("readCert(0x%08x)", nRet));
                LogUtil.saveSd("读取证书:失败");
                mLastException = new EsException(nRet);
                throw mLastException;
            }
        }
    }

    /**
     * Two 512-byte buffers receive the key parts, and their length arrays are rewritten with the
     * real sizes. The native call is locked, but the key object is built afterwards from local
     * arrays only.
     */
    public EsDevice.EsPublicKey readPublicKey(int keyPairIndex) throws EsException {
        int[] pubKeyBits = new int[1];
        int[] asymAlgorithm = new int[1];
        byte[] value1 = new byte[512];
        int[] value1Len = { 512 };
        byte[] value2 = new byte[512];
        int[] value2Len = { 512 };

        synchronized (operationLock) {
            int nRet = EsSlotApiJni.readPublicKey(mObjPtr, keyPairIndex,
                    pubKeyBits, asymAlgorithm, value1, value1Len, value2,
                    value2Len);
            if (nRet != 0) {
                mLastException = new EsException(nRet);
                throw mLastException;
            }
        }

        EsDevice.EsPublicKey ret = null;
        // Algorithm code 1 is read as RSA, with value1 as modulus n and value2 as exponent e;
        // every other code is read as SM2, with value1 as x and value2 as y. For example, code 1
        // with value1Len 256 gives a 256-byte modulus.
        if (asymAlgorithm[0] == 1) {
            EsRSAPublicKey pubKey = new EsRSAPublicKey();
            pubKey.setModLength(pubKeyBits[0]);

            byte[] mod = new byte[value1Len[0]];
            System.arraycopy(value1, 0, mod, 0, value1Len[0]);
            pubKey.setN(mod);

            byte[] exp = new byte[value2Len[0]];
            System.arraycopy(value2, 0, exp, 0, value2Len[0]);
            pubKey.setE(exp);

            ret = pubKey;
        } else {
            EsSM2PublicKey pubKey = new EsSM2PublicKey();
            pubKey.setModLength(pubKeyBits[0]);

            byte[] mod = new byte[value1Len[0]];
            System.arraycopy(value1, 0, mod, 0, value1Len[0]);
            pubKey.setX(mod);

            byte[] exp = new byte[value2Len[0]];
            System.arraycopy(value2, 0, exp, 0, value2Len[0]);
            pubKey.setY(exp);

            ret = pubKey;
        }

        return ret;
    }
    
    /**
     * Removes the key pair by its index; any non-zero code is recorded and thrown.
     */
    @Override
    public void removeKeypair(int usePin, int keyPairIndex) throws EsException {
        synchronized (operationLock) {
            int nRet = EsSlotApiJni.removeKeypair(mObjPtr, usePin,
                    keyPairIndex);
            if (nRet != 0) {
                mLastException = new EsException(nRet);
                throw mLastException;
            }
        }
    }

    /**
     * Removes by algorithm and usage instead of by index.
     */
    @Override
    public void removeKeypair(int usePin, int alg, int usage)
            throws EsException {
        synchronized (operationLock) {
            int nRet = EsSlotApiJni.removeKeypairByAlgAndUsage(mObjPtr, usePin,
                    alg, usage);
            if (nRet != 0) {
                mLastException = new EsException(nRet);
                throw mLastException;
            }
        }
    }
	
	/**
	 * Passes the mode straight to the native call; any non-zero code is recorded and thrown.
	 */
	@Override
	public void reverseScreen(int mode) throws EsException {
        synchronized (operationLock) {
            int nRet = EsSlotApiJni.reverseScreen(mObjPtr, mode);
            if (nRet != 0) {
                mLastException = new EsException(nRet);
                throw mLastException;
            }
        }
	}

	/**
	 * Selects the named application on the device; any non-zero code is recorded and thrown.
	 */
	public void selectApplication(String appName) throws EsException {
        synchronized (operationLock) {
            int nRet = EsSlotApiJni.selectApplication(mObjPtr, appName);
            if (nRet != 0) {
                mLastException = new EsException(nRet);
                throw mLastException;
            }
        }
	}

	/**
	 * Selects the storage area by type; any non-zero code is recorded and thrown.
	 */
	public void selectStorage(int storageType) throws EsException {
	    synchronized (operationLock) {
	        int nRet = EsSlotApiJni.selectStorage(mObjPtr, storageType);
	        if (nRet != 0) {
	            mLastException = new EsException(nRet);
	            throw mLastException;
	        }
	    }
	}

    /**
     * send apdu to device.
     */
    public byte[] sendSlotApdu(byte[] apdu) throws EsException {
        // The response may be up to 4096 bytes and is trimmed to the length that the native side
        // reports. The native call gets the flag true.
        synchronized (operationLock) {
            byte[] respone = new byte[4096];
            int[] nLen = { respone.length };

            int nRet = EsSlotApiJni.sendSlotApdu(mObjPtr, apdu, apdu.length,
                    respone, nLen, true);
            if (nRet != 0) {
                mLastException = new EsException(nRet);
                throw mLastException;
            }

            byte[] tmp = new byte[nLen[0]];
            System.arraycopy(respone, 0, tmp, 0, tmp.length);
            return tmp;
        }
    }

    /**
     * Unlike most operations, this does not take the lock and does not check a result.
     */
    protected void setApduSendMode(int mode) {
        LogUtil.d(TAG, String.format("apduMode: %d", mode));
        EsSlotApiJni.setApduSendMode(mObjPtr, mode);
    }

    /**
     * An empty or null charset is rejected before the native call; otherwise the native code
     * decides whether the call fails.
     */
    public void setCharset(String charset) throws EsException {
        if (TextUtils.isEmpty(charset)) {
            mLastException = new EsException(-530567164);
            throw mLastException;
        }
        synchronized (operationLock) {
            int nRet = EsSlotApiJni.setCharset(mObjPtr, charset);

            if (nRet != 0) {
                LogUtil.i(TAG, String.format("signMessage(0x%08x)", nRet));
                mLastException = new EsException(nRet);
                throw mLastException;
            }
        }
    }

    /**
     * Passes the PIN type and the min and max values to the native side without the lock and
     * without checking a result.
     */
    protected void setPinMode(int PinType,int min, int max){
        LogUtil.d(TAG, String.format("PinType: %d %d %d", PinType, min, max));
        EsSlotApiJni.setPinMode(mObjPtr, PinType, min, max);
    }

    /**
     * A null hash throws directly and leaves mLastException unchanged. The signature may be up to
     * 4096 bytes and is trimmed to the reported length.
     */
    @Override
    public byte[] signHashValue(int keyIndex, int hashAlgorithm, byte[] hashValue)
        throws EsException {
        if (hashValue == null) {
            throw new EsException(-530567164);
        }
        synchronized (operationLock) {
            byte[] signedData = new byte[4096];
            int[] signedDataLen = {signedData.length};
            int nRet = EsSlotApiJni.sign1GData(mObjPtr, keyIndex, hashAlgorithm,
                    hashValue, hashValue.length, signedData, signedDataLen);
            if (nRet != 0) {
                LogUtil.saveSd("一代签名:失败");
                mLastException = new EsException(nRet);
                throw mLastException;
            }

            byte[] ret = null;
            LogUtil.saveSd("一代签名:成功");
            ret = new byte[signedDataLen[0]];
            System.arraycopy(signedData, 0, ret, 0, signedDataLen[0]);
            LogUtil.i(TAG, String.format("signHashValue(0x%08x)", nRet));
            return ret;

        }
	}

    /**
     * Same as the other signHashValue, but the native call picks the key from usePin instead of a
     * key index and hash algorithm.
     */
    public byte[] signHashValue(int usePin, byte[] data) throws EsException {
        if (data == null) {
            throw new EsException(-530567164);
        }
        synchronized (operationLock) {
            byte[] signedData = new byte[4096];
            int[] signedDataLen = {signedData.length};
            int nRet = EsSlotApiJni.sign1GDataWithouIndex(mObjPtr, usePin, data,
                    data.length, signedData, signedDataLen);
            if (nRet != 0) {
                LogUtil.saveSd("一代签名:失败");
                mLastException = new EsException(nRet);
                throw mLastException;
            }

            byte[] ret = null;
            LogUtil.saveSd("一代签名:成功");
            ret = new byte[signedDataLen[0]];
            System.arraycopy(signedData, 0, ret, 0, signedDataLen[0]);
            LogUtil.i(TAG, String.format("signHashValue(0x%08x)", nRet));
            return ret;
        }
    }
	
	/**
	 * Returns at once: the lock is held only while the worker thread is started. The thread runs
	 * the polling overload with a 100 ms interval. Its exception is swallowed, because that
	 * overload has already posted onFinish with the code when a listener is given.
	 */
	@Override
	public void signMessage(int keyIndex, int hashAlgorithm, String message,
			String charset, EsSignListener listener) {
	    synchronized (operationLock) {
	        new Thread(new Runnable() {

	            @Override
	            public void run() {
	                try {
	                    signMessage(keyIndex, hashAlgorithm, message, charset,
	                            listener, 100);
	                } catch (EsException e) {
	                    // the result has already been posted to the listener
	                }
	            }

	        }).start();
	    }
    }

    /**
     * Signs in one blocking native call, with no polling. Unlike sign2GSendMessage, it does not
     * pass the charset to the native side first.
     */
    @Override
	public byte[] signMessage(int keyIndex, int hashAlgorithm, String message,
	                          String charset) throws EsException {
		if (TextUtils.isEmpty(message)) {
		    mLastException = new EsException(-530567164);
			throw mLastException;
		}

		LogUtil.i(TAG, String.format("signMesesage:\n%s", message));

		synchronized (operationLock) {
			int nRet = -530567164;
			byte[] ret = null;
			byte[] bytes = null;
			String charsetName = getCharsetName(charset);
			try {
				bytes = message.getBytes(charsetName);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// If encoding fails, bytes stays null, nRet keeps its initial error code, and that
			// code is thrown below.
			if (bytes != null) {
				byte[] signedData = new byte[4096];
				int[] signedDataLen = { signedData.length };
				LogUtil.i("**~JNI Msg length", bytes.length + "");
				nRet = EsSlotApiJni.sign2GData(mObjPtr, keyIndex, hashAlgorithm,
						bytes, bytes.length, signedData, signedDataLen);

				if (nRet == 0) {
					ret = new byte[signedDataLen[0]];
					System.arraycopy(signedData, 0, ret, 0, signedDataLen[0]);
				}
			}

			LogUtil.i(TAG, String.format("signMessage(0x%08x)", nRet));

			if (nRet != 0) {
				LogUtil.saveSd("二代签名:失败");
				mLastException = new EsException(nRet);
				throw mLastException;
            }
			LogUtil.saveSd("二代签名:成功");
			return ret;
		}
	}

    /**
     * Not locked as a whole: the send and each poll take the lock separately, so cancelSignMessage
     * can run between polls.
     */
    protected byte[] signMessage(int keyIndex, int hashAlgorithm, String message,
                                 String charset, EsSignListener listener, int timeoutInterval
    ) throws EsException {
        int ret;
        byte[] result = null;
        if (TextUtils.isEmpty(message)) {
            ret = -530567164;
        } else {
            ret = sign2GSendMessage(keyIndex, hashAlgorithm, message, charset);
            // -530485503: the signature request is still pending
            if (ret == 0 || ret == -530485503) {
                // onStarted is posted only after the send is accepted, whether with 0 or with the
                // pending code.
                if (listener != null) {
                    UI_THREAD_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStarted();
                        }
                    });
                }

                ByteArrayOutputStream output = new ByteArrayOutputStream(8192);
                // output is reset before each poll, so only the bytes from the final poll remain.
                // The thread sleeps after every poll, including the last. For example, two pending
                // replies followed by 0 mean three polls and about 300 ms of sleep at 100 ms.
                // Interruptions are swallowed, so they do not end the loop.
                do {
                    output.reset();
                    ret = sign2GGetResponse(output);
                    LogUtil.i(TAG, "sign2GGetResponse");
                    try {
                        Thread.sleep(timeoutInterval);
                    } catch (Exception e) {
                    }
                } while (-530485503 == ret);
                // Remapped to the code that cancelSignMessage also treats as success.
                if (ret == -530486650) {
                    ret = -530485256;
                }
                if (ret == 0 && output.size() > 0) {
                    result = output.toByteArray();
                }
            }
        }
        // onFinish is posted whenever a listener is given, even when the message was empty or the
        // send failed, and before the exception below is thrown.
        if (listener != null) {
            final int tmpResult = ret;
            final byte[] tmpSignedData = result;
            UI_THREAD_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinish(tmpResult, tmpSignedData);
                }
            });
        }
        if (ret != 0) {
            mLastException = new EsException(ret);
            throw mLastException;
        }
        return result;
    }

    /**
     * Byte-array form of the one-call signature: the data is passed as it is, with no charset
     * step.
     */
    @Override
    public byte[] signMessage(int keyIndex, int hashAlgorithm, byte[] message) throws EsException {
        if (message == null) {
            mLastException = new EsException(-530567164);
            throw mLastException;
        }
        LogUtil.i(TAG, String.format("signMesesage:\n%s", message));
        synchronized (operationLock) {
            byte[] ret = null;
            byte[] signedData = new byte[4096];
            int[] signedDataLen = { signedData.length };
            LogUtil.i("**~JNI Msg length", message.length + "");
            int nRet = EsSlotApiJni.sign2GData(mObjPtr, keyIndex, hashAlgorithm,
                    message, message.length, signedData, signedDataLen);
            if (nRet == 0) {
                ret = new byte[signedDataLen[0]];
                System.arraycopy(signedData, 0, ret, 0, signedDataLen[0]);
            }

            LogUtil.i(TAG, String.format("signMessage(0x%08x)", nRet));

            if (nRet != 0) {
                LogUtil.saveSd("二代签名:失败");
                mLastException = new EsException(nRet);
                throw mLastException;
            }
            LogUtil.saveSd("二代签名:成功");
            return ret;

        }
    }

	/**
	 * Same handling as changePin: null or empty becomes "", codes that isEmpty... that
	 * EsException.isPinError returns non-negative for give false, and any other non-zero code
	 * throws.
	 */
	@Override
	public boolean verifyPin(int pinType, String pin) throws EsException {
	    synchronized (operationLock) {
	        if(TextUtils.isEmpty(pin)) {
	            pin = "";
	        }

	        int nRet = EsSlotApiJni.verifyPin(mObjPtr, pin);
            LogUtil.saveSd(nRet == 0 ? "验证密码:成功" : "验证密码:失败");
	        LogUtil.i(TAG, String.format("verifyPin(0x%08x)", nRet));

	        if ((nRet != 0) && EsException.isPinError(nRet) < 0) {
                mLastException = new EsException(nRet);
                throw mLastException;
	        }
	        return nRet == 0;
	    }
	}

    /**
     * Writes the certificate under the given type; any non-zero code is recorded and thrown.
     */
    public void writeCertificate(int certType, byte[] cert) throws EsException {
        synchronized (operationLock) {
            int nRet = EsSlotApiJni.writeCertificate(mObjPtr, certType, cert);
            if (nRet != 0) {
                mLastException = new EsException(nRet);
                throw mLastException;
            }
        }
    }

    /**
     * Writes the certificate through the index-free native call.
     */
    public void writeCertificate(byte[] cert) throws EsException {
        synchronized (operationLock) {
            int nRet = EsSlotApiJni.writeCertificateWithOutIndex(mObjPtr, cert);
            if (nRet != 0) {
                mLastException = new EsException(nRet);
                throw mLastException;
            }
        }
    }

}
