/*
 * Gives Java access to the native mobile key device through one shared instance that holds the
 * connection handle. Each method forwards to a static native method with that handle first,
 * covering PINs, SM2 sign, verify, encrypt and decrypt, key pairs, certificates, files, hashes and
 * session keys. Wrapper arguments such as BelrerixSM2PublicKey or BelrerixCTRParam travel as their
 * native handles, with 0 for null, and returned handles come back wrapped in new Java objects.
 * getInstance must run first; disconnect drops the connection and clears the shared instance, so
 * the next getInstance reconnects.
 */
package net.belrerix.pki.mkey;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MKeyDevice {

    // 算法类型
    public final static int ALGO_MD5WITHRSA = 0x01;
    public final static int ALGO_RSA = 0x01;
    public final static int ALGO_SHA1WITHRSA = 0x02;
    public final static int ALGO_SHA224WITHRSA = 0x03;
    public final static int ALGO_SHA256WITHRSA = 0x04;
    public final static int ALGO_SHA384WITHRSA = 0x05;
    public final static int ALGO_SHA512WITHRSA = 0x06;
    public final static int ALGO_SM2 = 0x02;
    /**
     * 0x19 is 25, the only value MKCertReqSignHash.sign accepts.
     */
    public final static int ALGO_SM3WITHSM2 = 0x19;

    // 密钥对类型
    public final static int KEYPAIRTYPE_ENCRYPT = 0x0001;
    public final static int KEYPAIRTYPE_SIGNATURE = 0x0002;

    /**
     * Set once from nativeConnect and reset to 0 by disconnect; every native call below receives
     * it first.
     */
    public long mHandle = 0;

    static {
        // The libraries load in this order on first use of the class; repeating MKeyCipher's loads
        // does no harm, because System.loadLibrary skips a library the same class loader has
        // already loaded.
        System.loadLibrary("MKeyTransfer");
        System.loadLibrary("BelrerixMobileCryptoModule");
        System.loadLibrary("BelrerixJMKeyModule");
    }

    /**
     * Created lazily by getInstance and cleared by disconnect.
     */
    private static MKeyDevice instance = null;

    private static native long nativeConnect();
    private static native void nativeDisconnect(long devHandle);
    private static native long nativeGetDeviceInfo(long devHandle);
    private static native int nativeGetPINRetryCount(long devHandle);
    private static native void nativeInit(long devHandle, String so_pin, int url_type, String serverUrl, String applicationId);
    private static native void nativeClearDevice(long devHandle, String label);
    private static native byte[] nativeCreateEncryptedSoPin(long devHandle, String new_so_pin, long sm2PublicKey);
    private static native void nativeResetUserPin(long devHandle, byte[] encrypted_new_so_pin, String new_user_pin);
    private static native void nativeClearSecureState(long devHandle);
    private static native byte[] nativeSM2Sign(long devHandle, String appName, String containerName, int keyType, byte[] data);
    private static native boolean nativeSM2Verify(long devHandle, long sm2PublicKey, byte[] data, byte[] signature);
    private static native byte[] nativeSM2Encrypt(long devHandle, String appName, long sm2PublicKey, byte[] data);
    private static native byte[] nativeSM2Decrypt(long devHandle, String appName, String containerName, int keyType, byte[] data);
    private static native byte[] nativeGenRandom(long devHandle, String appName, int random_len);
    private static native byte[] nativeExportPublicKeyArray(long devHandle, String containerName,int keyType);
    private static native long nativeExportPublicKeyObj(long devHandle, String containerName,int keyType);
    private static native long nativeGenSessionKey(long devHandle, String appName, int alg, byte[] key, long ctrParam, long cfbParam);
    private static native long nativeNewSessionKey(long devHandle, int alg, byte[] sessionKey, byte[] iv, long ctrParam, long cfbParam);
    private static native void nativeImportCertificate(long devHandle, String appName, String containerName, int cert_type, byte[] cert);
    private static native byte[] nativeExportCertificate(long devHandle, String containerName, int cert_type);
    private static native void nativeDeleteCertificate(long devHandle, String appName, String containerName, int cert_type);
    private static native void nativeCreateFile(long devHandle, String appName, String fileName, int fileSize, int ReadRight, int WriteRight);
    private static native byte[] nativeReadFile(long devHandle, String appName, String fileName, int offset, int length);
    private static native void nativeWriteFile(long devHandle, String appName, String fileName, int offset, byte[] content);
    private static native void nativeDeleteFile(long devHandle, String appName, String fileName);
    private static native byte[] nativeGetFileInfo(long devHandle, String fileName);
    private static native int nativeGetKeyPairCount(long devHandle);
    private static native int nativeVerifyPIN(long devHandle, String pin);
    private static native int nativeChangePIN(long devHandle, String oldPwd, String newPwd);

    private static native long nativeGenSM2KeyPair(long devHandle, String appName, String containerName);
    private static native void nativeDeleteKeyPair(long devHandle, String appName, String containerName, int keyType);

    private static native void nativeImportSM2KeyPair(long devHandle, String appName, String containerName, long sm2EnvelopedKeyBlob);
    private static native long nativeSM2ImportSessionKey(long devHandle, String appName, int keyType, String containerName, int algorithm, byte[] wrapedSessionKeyEx, long ctrParam, long cfbParam, byte[] iv);
    private static native long nativeNewHash(long devHandle, int algorithm);
    private static native long nativeNewHashForSM2Sign(long devHandle, int algorithm, long sm2PublicKey, byte[] userId);
    private static native long nativeGetKeyPairInfo(long devHandle, int index);

    private MKeyDevice(long devHandle) {
        this.mHandle = devHandle;
    }

    /**
     * Connects on the first call only; synchronized so concurrent first calls open one connection.
     * The handle from nativeConnect is stored without a check.
     */
    public static synchronized MKeyDevice getInstance() {
        if (instance == null) {
            instance = new MKeyDevice(nativeConnect());
        }

        return instance;
    }

    /**
     * Releases the native connection, zeroes the handle and drops the shared instance. A caller
     * still holding this object then passes 0 on later calls, while getInstance opens a new
     * connection.
     */
    public void disconnect() {
        nativeDisconnect(mHandle);
        mHandle = 0;
        instance = null;
    }

    /**
     * The returned wrapper holds a native handle that the caller must free, as createDevice does
     * in its finally block.
     */
    public BelrerixDeviceInfo getDeviceInfo() {
        return new BelrerixDeviceInfo(nativeGetDeviceInfo(mHandle));
    }

    public int getPINRetryCount() {
        return nativeGetPINRetryCount(mHandle);
    }

    public void init(String so_pin, int urlType, String serverUrl, String applicationId) {
        nativeInit(mHandle, so_pin, urlType, serverUrl, applicationId);
    }

    public void clearDevice(String accreditCode) {
        nativeClearDevice(mHandle, accreditCode);
    }

    /**
     * A null key goes to native code as handle 0; every wrapper argument in this class follows the
     * same rule.
     */
    public byte[] createEncryptedSoPin(String new_so_pin, BelrerixSM2PublicKey sm2PublicKey) {
        return nativeCreateEncryptedSoPin(
                mHandle,
                new_so_pin,
                (null == sm2PublicKey) ? 0 : sm2PublicKey.mHandle);
    }

    public void resetUserPin(byte[] encrypted_new_so_pin, String new_user_pin) {
        nativeResetUserPin(mHandle, encrypted_new_so_pin, new_user_pin);
    }

    public void clearSecureState() {
        nativeClearSecureState(mHandle);
    }

    /**
     * The pin argument goes where the native declaration names appName; the other methods taking
     * pin below do the same.
     */
    public byte[] sm2Sign(String pin, String containerName, int keyType, byte[] data) {
        return nativeSM2Sign(mHandle, pin, containerName, keyType, data);
    }

    public boolean sm2Verify(BelrerixSM2PublicKey sm2PublicKey, byte[] data, byte[] signature) {
        return nativeSM2Verify(mHandle, (null == sm2PublicKey) ? 0 : sm2PublicKey.mHandle, data, signature);
    }

    public byte[] sm2Encrypt(String appName, BelrerixSM2PublicKey sm2PublicKey, byte[] data) {
        return nativeSM2Encrypt(mHandle, appName, (null == sm2PublicKey) ? 0 : sm2PublicKey.mHandle, data);
    }

    public byte[] sm2Decrypt(String pin, String containerName, int keyType, byte[] data) {
        return nativeSM2Decrypt(mHandle, pin, containerName, keyType, data);
    }

    public byte[] genRandom(String appName, int random_len) {
        return nativeGenRandom(mHandle, appName, random_len);
    }

    public byte[] exportPublicKeyArray(String containerName,int keyType) {
        return nativeExportPublicKeyArray(mHandle, containerName, keyType);
    }

    /**
     * Returns a new wrapper owning the exported native key handle, where exportPublicKeyArray
     * returns the key as bytes.
     */
    public BelrerixSM2PublicKey exportPublicKeyObj(String containerName,int keyType) {
        return new BelrerixSM2PublicKey(nativeExportPublicKeyObj(mHandle, containerName, keyType));
    }

    /**
     * oid is passed as the native key argument; null CTR or CFB parameters become 0, and the
     * returned wrapper owns the native session key handle.
     */
    public MKeySessionKey genSessionKey(String appName, int alg, byte[] oid, BelrerixCTRParam ctrParam, BelrerixCFBParam cfbParam) {
        long sessionKeyHandle = nativeGenSessionKey(
                                        mHandle,
                                        appName,
                                        alg,
                                        oid,
                                        (null == ctrParam) ? 0 : ctrParam.mHandle,
                                        (null == cfbParam) ? 0 : cfbParam.mHandle);
        return new MKeySessionKey(sessionKeyHandle);
    }

    /**
     * Builds a session key from caller-supplied key and IV bytes; null CTR or CFB parameters
     * become 0, and the returned wrapper owns the native handle.
     */
    public MKeySessionKey newSessionKey(int alg, byte[] sessionKey, byte[] iv, BelrerixCTRParam ctrParam, BelrerixCFBParam cfbParam) {
        long sessionKeyHandle = nativeNewSessionKey(
                mHandle,
                alg,
                sessionKey,
                iv,
                (null == ctrParam) ? 0 : ctrParam.mHandle,
                (null == cfbParam) ? 0 : cfbParam.mHandle);
        return new MKeySessionKey(sessionKeyHandle);
    }

    public void importCertificate(String pin, String containerName, int cert_type, byte[] cert) {
        nativeImportCertificate(mHandle, pin, containerName, cert_type, cert);
    }

    public byte[] exportCertificate(String containerName, int cert_type) {
        return nativeExportCertificate(mHandle, containerName, cert_type);
    }

    public void deleteCertificate(String pin, String containerName, int cert_type) {
        nativeDeleteCertificate(mHandle, pin, containerName, cert_type);
    }

    public void createFile(String pin, String fileName, int fileSize, int ReadRight, int WriteRight) {
        nativeCreateFile(mHandle, pin, fileName, fileSize, ReadRight, WriteRight);
    }

    public byte[] readFile(String pin, String fileName, int offset, int length) {
        return nativeReadFile(mHandle, pin, fileName, offset, length);
    }

    public void writeFile(String pin, String fileName, int offset, byte[] content) {
        nativeWriteFile(mHandle, pin, fileName, offset, content);
    }

    public void deleteFile(String pin, String fileName) {
        nativeDeleteFile(mHandle, pin, fileName);
    }

    /**
     * Reads the four bytes at offset as a big-endian signed int: 00 00 01 00 gives 256 and FF FF
     * FF FF gives -1. Fewer than four bytes after offset make the copy throw.
     */
    private int bigdian2int(byte[] hex, int offset) {
        byte[] bint = new byte[4];
        System.arraycopy(hex, offset, bint, 0, bint.length);
        return ByteBuffer.wrap(bint).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    /**
     * Expects at least 12 bytes from native code: read right at 0, write right at 4 and size at 8,
     * each a big-endian int.
     */
    public BelrerixFileInfo getFileInfo(String fileName) {
        byte[] fileinfo = nativeGetFileInfo(mHandle, fileName);
        int readRight = bigdian2int(fileinfo, 0);
        int writeRight = bigdian2int(fileinfo, 4);
        int fileSize = bigdian2int(fileinfo, 8);
        return new BelrerixFileInfo(fileName, readRight, writeRight, fileSize);
    }

    public int getKeyPairCount() {
        return nativeGetKeyPairCount(mHandle);
    }

    /**
     * Wraps the native handle for the key pair at index in a new BelrerixKeyPairInfo.
     */
    public BelrerixKeyPairInfo getKeyPairInfo(int index) {
        return new BelrerixKeyPairInfo(nativeGetKeyPairInfo(mHandle, index));
    }

    /**
     * Returns the native int as is; this method does not interpret it, and changePIN does the
     * same.
     */
    public int verifyPIN(String userPIN) {
        return nativeVerifyPIN(mHandle, userPIN);
    }

    public int changePIN(String oldPIN, String newPIN) {
        return nativeChangePIN(mHandle, oldPIN, newPIN);
    }

    /**
     * Generates a pair in the named container and wraps the returned public key handle.
     */
    public BelrerixSM2PublicKey genSM2KeyPair(String pin, String containerName) {
        return new BelrerixSM2PublicKey(nativeGenSM2KeyPair(mHandle, pin, containerName));
    }

    public void deleteKeyPair(String pin, String containerName, int cert_type) {
        nativeDeleteKeyPair(mHandle, pin, containerName, cert_type);
    }

    /**
     * A null blob is rejected with MKeyException code 16777216 before any native call, since its
     * handle cannot be read.
     */
    public void importSM2KeyPair(String pin, String containerName, BelrerixSM2EnvelopedKeyBlob envkeyblob) throws MKeyException {
        if(null == envkeyblob) {
            throw new MKeyException("envkeyblob error.", 16777216);
        }
        nativeImportSM2KeyPair(mHandle, pin, containerName, envkeyblob.mHandle);
    }

    /**
     * Unwraps wrapedKey with the container's key pair and returns a wrapper owning the resulting
     * native session key; null CTR or CFB parameters become 0.
     */
    public MKeySessionKey sm2ImportSessionKey(String appName, int keyType, String containerName, int alg, byte[] wrapedKey, BelrerixCTRParam ctrparam, BelrerixCFBParam cfbparam, byte[] iv) {
        return new MKeySessionKey(nativeSM2ImportSessionKey(
                mHandle,
                appName,
                keyType,
                containerName,
                alg,
                wrapedKey,
                (null == ctrparam) ? 0 : ctrparam.mHandle,
                (null == cfbparam) ? 0 : cfbparam.mHandle,
                iv));
    }

    /**
     * Each call returns a new hash object for alg; newHashForSM2Sign also binds a public key, sent
     * as 0 when null, and a user id.
     */
    public MKeyHash newHash(int alg) {
        return new MKeyHash(nativeNewHash(mHandle, alg));
    }

    public MKeyHash newHashForSM2Sign(int alg, BelrerixSM2PublicKey key, byte[] id) {
        return new MKeyHash(nativeNewHashForSM2Sign(mHandle, alg, (null == key) ? 0 : key.mHandle, id));
    }
}
