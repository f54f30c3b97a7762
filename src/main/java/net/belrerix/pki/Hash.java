/*
 * Computes message digests through a native hash context held by the handle hHash. computeHash
 * gives a one-shot digest, and main hashes a file or a string from the command line. A caller
 * creates a Hash with an algorithm constant, feeds it data with update any number of times, reads
 * the result with doFinal, and then calls free; finalize also reaches free. Both constructors call
 * init to cache the digest length, and clone wraps a second native handle, so each object owns and
 * frees only its own.
 */
package net.belrerix.pki;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 摘要算法计算对象
 */
public final class Hash implements Cloneable, Freeable {
    private final Logger logger = LoggerFactory.getLogger(Hash.class);

    /**
     * SM3摘要算法
     */
    public static final int SM3 = 7 << 12;
    /**
     * SHA-1摘要算法
     */
    public static final int SHA1 = 2 << 12;
    /**
     * SHA-224摘要算法
     */
    public static final int SHA224 = 3 << 12;
    /**
     * SHA-256摘要算法
     */
    public static final int SHA256 = 4 << 12;
    /**
     * SHA-384摘要算法
     */
    public static final int SHA384 = 5 << 12;
    /**
     * SHA-512摘要算法
     */
    public static final int SHA512 = 6 << 12;
    /**
     * MD5摘要算法
     */
    public static final int MD5 = 1 << 12;
    /**
     * SHA-512/224摘要算法
     */
    public static final int SHA512_224 = 8 << 12;
    /**
     * SHA-512/256摘要算法
     */
    public static final int SHA512_256 = 9 << 12;
    /**
     * SHA3-224摘要算法
     */
    public static final int SHA3_224 = 10 << 12;
    /**
     * SHA3-256摘要算法
     */
    public static final int SHA3_256 = 11 << 12;
    /**
     * SHA3-384摘要算法
     */
    public static final int SHA3_384 = 12 << 12;
    /**
     * SHA3-512摘要算法
     */
    public static final int SHA3_512 = 13 << 12;

    static {
        // Runs once when the class is initialised, so the native methods below are bound before
        // any constructor, computeHash or main uses them.
        Util.loadNativeLibrary();
    }

    /**
     * Returns a handle for a new context of the given algorithm constant; the constructor treats 0
     * as failure.
     */
    private static native long newHash(int algo);

    /**
     * Used only by clone, which treats 0 as failure and otherwise takes ownership of the returned
     * handle.
     */
    private static native long dupHash(long handle);

    /**
     * Package-visible, unlike the other natives, so a raw handle can be released without a Hash
     * object; clone uses it for a handle it could not wrap.
     */
    static native void freeHash(long handle);

    private static native void update(long handle, byte[] buf, int offset,
                                      int len);

    private static native byte[] digest(long handle);

    private static native int getHashLen(long handle);

    /**
     * 用指定的算法计算数据的摘要值
     * @param algo 摘要算法
     * @param data 原始数据
     * @return 返回摘要值
     * @throws JniException 错误
     */
    public static byte[] computeHash(int algo, byte[] data)
            throws JniException {
        // Declared outside the try so the finally block can free it; if the constructor throws, h
        // stays null and nothing is freed.
        Hash h = null;

        try {
            h = new Hash(algo);
            h.update(data);
            return h.doFinal();
        } finally {
            if (h != null) {
                h.free();
            }
        }
    }

    /**
     * main
     * @param args main参数
     * @throws IOException 文件异常
     * @throws JniException JNI异常
     */
    public static void main(String[] args) throws IOException, JniException {
        String usage = "Usage: java net.belrerix.pki.Hash -file|-string SM3|SHA-1 fileName|string";

        // Exactly three arguments are required; any other count prints the usage text and exits
        // without hashing.
        if (args.length != 3) {
            System.out.println(usage);
            return;
        }

        String opt = args[0];
        String algoName = args[1];
        String data = args[2];
        int algo;

        // Names match case-insensitively, and SHA-1 and SHA-2 names are accepted with or without
        // the dash, so "sha-256" and "SHA256" both select SHA256; SHA3 names must keep their dash.
        if (algoName.equalsIgnoreCase("SM3")) {
            algo = SM3;
        } else if (algoName.equalsIgnoreCase("SHA-1")
                || algoName.equalsIgnoreCase("SHA1")) {
            algo = SHA1;
        } else if (algoName.equalsIgnoreCase("SHA-224")
                || algoName.equalsIgnoreCase("SHA224")) {
            algo = SHA224;
        } else if (algoName.equalsIgnoreCase("SHA-256")
                || algoName.equalsIgnoreCase("SHA256")) {
            algo = SHA256;
        } else if (algoName.equalsIgnoreCase("SHA-384")
                || algoName.equalsIgnoreCase("SHA384")) {
            algo = SHA384;
        } else if (algoName.equalsIgnoreCase("SHA-512")
                || algoName.equalsIgnoreCase("SHA512")) {
            algo = SHA512;
        } else if (algoName.equalsIgnoreCase("SHA-512/224")
                || algoName.equalsIgnoreCase("SHA512/224")) {
            algo = SHA512_224;
        } else if (algoName.equalsIgnoreCase("SHA-512/256")
                || algoName.equalsIgnoreCase("SHA512/256")) {
            algo = SHA512_256;
        } else if (algoName.equalsIgnoreCase("SHA3-224")) {
            algo = SHA3_224;
        } else if (algoName.equalsIgnoreCase("SHA3-256")) {
            algo = SHA3_256;
        } else if (algoName.equalsIgnoreCase("SHA3-384")) {
            algo = SHA3_384;
        } else if (algoName.equalsIgnoreCase("SHA3-512")) {
            algo = SHA3_512;
        } else if (algoName.equalsIgnoreCase("MD5")) {
            algo = MD5;
        } else {
            // An unknown name ends the run here, before any native context is created.
            System.out.println("unsupport hash algo:" + algoName);
            return;
        }

        // The mode flag is compared case-sensitively, so "-FILE" falls through to the usage text.
        if (opt.equals("-file")) {
            Hash h = null;
            FileInputStream fis = null;
            try {
                h = new Hash(algo);
                // The file is streamed in 8192-byte chunks, so its size does not affect memory
                // use; a 20000-byte file takes reads of 8192, 8192 and 3616 bytes.
                byte[] buff = new byte[8192];

                fis = new FileInputStream(data);
                while (true) {
                    int len = fis.read(buff);
                    if (len == -1) {
                        break;
                    }

                    // Only the len bytes filled by this read are added, never the stale tail of
                    // the buffer.
                    h.update(buff, 0, len);
                }
                byte[] md = h.doFinal();
                // Written with print rather than println, so no newline follows the digest.
                System.out.print(Util.toHex(true, md));
            } finally {
                // Runs even when opening or reading the file throws, so the native context is
                // released before the stream is closed.
                if (h != null) {
                    h.free();
                }
                if (fis != null) {
                    fis.close();
                }
            }
        } else if (opt.equals("-string")) {
            // The string is hashed as UTF-8, so a non-ASCII character counts as several input
            // bytes.
            byte[] md = computeHash(algo, data.getBytes("UTF-8"));
            System.out.print(Util.toHex(true, md));
        } else {
            System.out.println(usage);
        }
    }

    /**
     * Cached on the Java side, so getAlgorithm and getHashLength return them without a native
     * call.
     */
    private int algo;
    private int hashLen;
    /**
     * HASH指针值
     */
    long hHash;

    /**
     * Wraps a handle that already exists and takes ownership of it; clone is the only caller
     * shown.
     */
    Hash(long handle, int algo) {
        hHash = handle;
        this.algo = algo;
        init();
    }

    /**
     * 创建一个摘要计算对象，用于后续的摘要值计算
     * @param algo 摘要算法
     * @throws JniException 创建计算对象失败
     */
    public Hash(int algo) throws JniException {
        Integer ia = new Integer(algo);
        logger.debug("Enter Hash(int algo),algo={}", ia);

        hHash = newHash(algo);

        // A zero handle is rejected before init, so getHashLen is never asked about a failed
        // context.
        if (hHash == 0) {
            logger.debug("Leave Hash(int algo),newHash=0");
            throw new JniException("Create Hash Fail");
        }

        // Runs before algo is assigned; init reads only hHash, so the order does not change the
        // result.
        init();

        this.algo = algo;
        logger.debug("Leave Hash(int algo),hHash={}", new Long(hHash));
    }

    /**
     * 克隆计算对象
     * @return 被克隆的对象
     * @throws CloneNotSupportedException UnSupport
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        logger.debug("Enter clone(),hHash={}", new Long(hHash));
        // The clone gets its own handle, so freeing either object later leaves the other usable.
        long handle = dupHash(hHash);

        if (handle == 0) {
            logger.error("Leave clone(),dupHash fail");
            throw new CloneNotSupportedException("dupHash fail");
        }

        Hash h;
        try {
            h = new Hash(handle, algo);
            logger.debug("Leave clone(),new hHash={}", new Long(handle));
            return h;
        } catch (Exception e) {
            logger.error("Leave clone(),new Hash fail", e);
            // The new handle is released here because no Hash object took ownership of it; the
            // original handle stays untouched.
            freeHash(handle);
            throw new CloneNotSupportedException("new Hash fail");
        }
    }

    /**
     * 返回摘要值
     * @return 摘要值
     */
    public byte[] doFinal() {
        logger.debug("Enter doFinal(),hHash={}", new Long(hHash));
        byte[] ret = digest(hHash);
        logger.debug("Leave doFinal()");

        return ret;
    }

    /**
     * 当没有调用Hash.free()时，由系统自动调用
     * @throws Throwable 异常
     */
    protected void finalize() throws Throwable {
        try {
            synchronized (this) {
                free();
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * 释放计算对象所占资源
     */
    public void free() {
        logger.debug("Enter free()");

        // The zero check makes free idempotent: a second call, or finalize after an explicit free,
        // does nothing.
        if (hHash != 0) {
            logger.debug("hHash={}", new Long(hHash));
            freeHash(hHash);
            hHash = 0;
        }
        logger.debug("Leave free()");
    }

    /**
     * 返回算法标识
     * @return 算法标识
     */
    public int getAlgorithm() {
        logger.debug("Enter getAlgorithm(),hHash={}", new Long(hHash));
        logger.debug("Leave getAlgorithm(),return {}", new Integer(algo));

        return algo;
    }

    /**
     * 返回摘要长度
     * @return 摘要长度
     */
    public int getHashLength() {
        logger.debug("Enter getHashLength(),hHash={}", new Long(hHash));
        logger.debug("Leave getHashLength(),return {}", new Integer(hashLen));

        return hashLen;
    }

    /**
     * Called from both constructors, after hHash is set, so hashLen always matches the current
     * handle.
     */
    private void init() {
        hashLen = getHashLen(hHash);
    }

    /**
     * 添加摘要数据
     * @param data 添加的数据
     */
    public void update(byte[] data) {
        // Adds the whole array; a null array throws NullPointerException at data.length before the
        // native call.
        update(data, 0, data.length);
    }

    /**
     * 添加摘要数据
     * @param data 添加的数据
     * @param offset 从 offset 位置处开始进行摘要运算
     * @param length 读取 length 个字节进行摘要运算
     */
    public void update(byte[] data, int offset, int length) {
        logger.debug("Enter update(byte[]data,int offset,int length),hHash={},offset={},length={}",
                new Object[]{new Long(hHash), new Integer(offset), new Integer(length)});

        update(hHash, data, offset, length);
        logger.debug("Leave update(byte[]data,int offset,int length)");
    }
}
