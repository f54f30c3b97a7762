/*
 * Wraps a native key-pair handle from a cryptographic device library and exposes private-key
 * operations on it: decryption, key agreement, signing, SM2 Z-value hashing, export, deletion and
 * certificate binding. Instances come from the static lookups findKeyPair and getKeyPair or from
 * dup and clone, and the constructor reads type, label, algorithm and bit length from native code
 * once and caches them. A handle value of 0 marks an object that has nothing to operate on, and
 * both free and forceFree set the handle to 0. Once setPool attaches a key pool, dup, clone and
 * free become reference counting on one shared object, and the last free hands the pool proxy back
 * to the pool instead of releasing the native key.
 */
package net.belrerix.pki;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * RSA SM2 DSA DH ECC密钥算法公私钥对结构。
 *
 */
public final class KeyPair implements Cloneable,Freeable,CertReqSignHash,PrivateKeyDecryptObject
{
    /** RSA算法类型 */
    public static final int RSA=1;
    /** DSA算法类型 */
    public static final int DSA=2;
    /** DH算法类型 */
    public static final int DH  = 3;
    /** ECC算法类型 */
    public static final int ECC=4;

    /*密钥类型*/
    /**加密*/
    public static final int ENCRYPT = 1;
    /**签名*/
    public static final int SIGNATURE = 2;
    /**密钥交换*/
    public static final int KEYAGREEMENT = 3;

    /**PKCS#1 v1.5填充方式加密解密操作 */
    public static final int RSA_PKCS1_V1_5_ENC=0x00000010;
    /**OAEP填充方式加密解密操作 */
    public static final int RSA_OAEP_ENC=0x00000020;
    /** 裸模加密*/
    public static final int RSA_RAW_ENC=0x00000030;
    /**SM2加密*/
    public static final int SM2_ENC=0x00000040;

    /**DH密钥交换*/
    public static final int KEYAGREEMENT_ALGORITHM_DH = 0x10000000;
    /**ECDH密钥交换*/
    public static final int KEYAGREEMENT_ALGORITHM_ECDH = 0x30000000;
    /**CDH密钥交换算法*/
    public static final int KEYAGREEMENT_ALGORITHM_ECC_CDH = 0x60000000;
 


    /*keypair句柄地址*/
    long hKeyPair;
    /*密钥对类型*/
    private int type;
    /*密钥对标记*/
    private String label;
    /*密钥对算法*/
    private int algo;
    /*密钥对位数*/
    private int bits;
    /*密钥池*/
    private EventQueue pool=null;
    /*密钥池代理*/
    private Event proxy=null;
    /*最近一次执行过操作的时间*/
    private AtomicLong time=new AtomicLong();
    /*在多个线程之间的引用计数*/
    private AtomicInteger refCount=new AtomicInteger(1);
    /**日志记录器*/
    private final Logger logger = LoggerFactory.getLogger(KeyPair.class);

    /*用库句柄值初始化*/
    private final void init(long hKeyPair)
    {
        // init is the only place the cached fields are filled, so getType, getLabel, getAlgorithm
        // and getBits never go back to native code after construction.
        logger.debug("init(long hKeyPair),hKeyPair={}",hKeyPair);
        this.hKeyPair=hKeyPair;
        this.type=getKeyPairType(hKeyPair);
        try
        {
            // If the native label bytes cannot be decoded as UTF-8, or the native call throws, the
            // label becomes an empty string instead of failing construction; getName and log then
            // work with that empty label.
            byte[] label=getKeyPairLabel(hKeyPair);
            this.label=new String(label,"UTF-8");
        }
        catch(Exception e)
        {
            this.label="";
        }
        this.algo=getKeyPairAlgo(hKeyPair);
        this.bits=getKeyPairBits(hKeyPair);
    }

    /**用密钥对句柄地址进行初始化*/
    KeyPair(final long hKeyPair)
    {
        // Package-private, so only code in this package can wrap a raw handle; the new object
        // takes over that handle, and its free or forceFree releases it.
        init(hKeyPair);
    }

    /*C中快速findKeyPair*/
    private static native long findKeyPair(int deviceType, byte[] sn, int flag, byte[] pwd, int keyPairType, byte[] label);

    /**快速查找密钥对
     * 此方法的返回值KeyPair对象，应该在使用结束后，调用其free方法释放，否则会引起资源泄漏。
     * 快速查找密钥对能够比较快速地根据应用需求，从设备中检索到一个密钥对的句柄
     * @param deviceType 设备类型
     * @param sn 设备序列号
     * @param flag 标志
     * @param pwd 设备PIN码
     * @param keyPairType 密钥对类型
     * @param label 密钥对标签
     * @return 成功返回KeyPair对象，找不到则返回null
     * @exception CryptoException 在执行出答错时抛出
     */
    public static KeyPair findKeyPair(int deviceType, String sn, int flag, String pwd, int keyPairType, String label) throws CryptoException
    {
        Logger logger = LoggerFactory.getLogger(KeyPair.class);
        logger.debug("Enter findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label),deviceType={},sn={},flag={},keypairType={},label={}",new Object[]{deviceType,sn,flag,keyPairType,label});	
        // A null PIN is allowed and reaches native code as a null array; a PIN that cannot be
        // encoded as ASCII ends the lookup with a CryptoException.
        byte[] pwdASCII=null;
        if(pwd==null)
            logger.debug("no pwd");
        else
        {
            try
            {
                pwdASCII = pwd.getBytes("ASCII");
            }
            catch(Exception e)
            {
     	        logger.error("findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label) throw exception",e);
                logger.debug("Leave findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label)");	
    	        throw new CryptoException("bad pwd format");
            }
        }

        // A null serial number gets no special case: sn.getBytes throws NullPointerException, and
        // this catch turns it into the "bad sn format" CryptoException.
        byte[] snASCII=null;
        try
        {
            snASCII = sn.getBytes("ASCII");
        }
        catch(Exception e)
        {
     	    logger.error("findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label) throw exception",e);
            logger.debug("Leave findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label)");	
    	    throw new CryptoException("bad sn format");
        }

        // The label gets the same treatment: null or unencodable input becomes a "bad label
        // format" CryptoException, but unlike the two checks above nothing is logged before the
        // throw.
        byte[] labelUTF8=null;
        try
        {
            labelUTF8 = label.getBytes("UTF-8");
        }
        catch(Exception e)
        {
    	    throw new CryptoException("bad label format");
        }

        // The native lookup reports "not found" as handle 0, which becomes a null return instead
        // of an exception, so callers must null-check the result.
        long hKeyPair=findKeyPair(deviceType, snASCII, flag, pwdASCII, keyPairType, labelUTF8);
        if(hKeyPair==0)
        {
    	    logger.debug("Leave findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label),return null");
            return null;
        }

        KeyPair keyPair=null;
        try
        {
            if(false)
                throw (CryptoException)null;
            // From here the new KeyPair owns the handle, and the caller must free it when done, as
            // the method description requires.
            keyPair = new KeyPair(hKeyPair);
            logger.debug("Leave findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label),hKeyPair={}",hKeyPair);	
	        keyPair.log(logger);
    	}
    	catch (CryptoException e)
    	{
     	    logger.error("findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label) throw exception",e);
            logger.debug("Leave findKeyPair(int deviceType,String sn,int flag,String pwd,int keypairType,String label)");	
    	    // If wrapping fails, the handle is released before the exception is rethrown, since no
    	    // KeyPair would hold it otherwise.
    	    freeKeyPair(hKeyPair);
    	    throw e;
    	}
        return keyPair;
    }

    /*C方法-根据字符串获取密钥对*/
    private static native long getKeyPair(byte[] str, int flag, byte[] pwd);

    /**根据字符串获取全局密钥对。
     * 此方法的返回值KeyPair对象，应该在使用结束后，调用其free方法释放，否则会引起资源泄漏。
     * 根据字符串获取全局密钥对能够比较快速地根据应用需求，从所有设备中检索到一个密钥对的句柄
     * @param str 密钥对字符串
     * @param flag 标志
     * @param pwd 设备PIN码
     * @return 成功返回KeyPair对象，找不到则返回null
     * @exception CryptoException 在执行出答错时抛出
     */
    public static KeyPair getKeyPair(String str, int flag, String pwd) throws CryptoException
    {
        Logger logger = LoggerFactory.getLogger(KeyPair.class);
        logger.debug("Enter getKeyPair(String str,int flag,String pwd),str={},flag={}",str,flag);	
        // The PIN follows the same rule as in findKeyPair: null passes through as null, and input
        // that is not ASCII raises a CryptoException.
        byte[] pwdASCII=null;
        if(pwd==null)
            logger.debug("no pwd");
        else
        {
            try
            {
                pwdASCII = pwd.getBytes("ASCII");
            }
            catch(Exception e)
            {
     	        logger.error("getKeyPair(String str,int flag,String pwd) throw exception",e);
                logger.debug("Leave getKeyPair(String str,int flag,String pwd)");	
    	        throw new CryptoException("bad pwd format");
            }
        }

        // The lookup string is sent as UTF-8; a null str makes getBytes throw
        // NullPointerException, which is caught here and reported as "bad str format".
        byte[] strUTF8=null;
        try
        {
            strUTF8 = str.getBytes("UTF-8");
        }
        catch(Exception e)
        {
     	    logger.error("getKeyPair(String str,int flag,String pwd) throw exception",e);
            logger.debug("Leave getKeyPair(String str,int flag,String pwd)");	
    	    throw new CryptoException("bad str format");
        }

        // Handle 0 means no key pair on any device matched the string, and the method reports that
        // as null.
        long hKeyPair=getKeyPair(strUTF8, flag, pwdASCII);
        if(hKeyPair==0)
        {
    	    logger.debug("Leave getKeyPair(String str,int flag,String pwd),return null");
            return null;
        }
        KeyPair keyPair=null;
        try
        {
            if(false)
                throw (CryptoException)null;
            keyPair = new KeyPair(hKeyPair);
            logger.debug("Leave getKeyPair(String str,int flag,String pwd),hKeyPair={}",hKeyPair);	
	        keyPair.log(logger);
    	}
    	catch (CryptoException e)
    	{
     	    logger.error("getKeyPair(String str,int flag,String pwd) throw exception",e);
            logger.debug("Leave getKeyPair(String str,int flag,String pwd)");	
    	    // The handle is released before the rethrow so a failed wrap leaves nothing allocated.
    	    freeKeyPair(hKeyPair);
    	    throw e;
    	}
        return keyPair;
    }

    /*C方法-释放私钥*/
    static native void freeKeyPair(long hKeyPair);
    /*C方法-获取私钥类型*/
    private static native int getKeyPairType(long hKeyPair);
    /*C方法-获取私钥标签*/
    private static native byte[] getKeyPairLabel(long hKeyPair);
    /*C方法-获取私钥算法*/
    private static native int getKeyPairAlgo(long hKeyPair);
    /*C方法-获取私钥位数*/
    private static native int getKeyPairBits(long hKeyPair);
    /*C方法-获取ECC曲线*/
    private static native int getECCKeyPairCurve(long hKeyPair);
    /*C方法-删除私钥*/
    private static native void delete(long hKeyPair);
    /*C方法-私钥解密*/
    private static native byte[] decrypt(long hKeyPair, int algo, byte[] cipher,int offset,int length);
    /**
     * Native OAEP decryption; it takes the padding parameters object along with the same offset
     * and length range that the plain decrypt uses.
     */
    private static native byte[] rsaOaepDecrypt(long hKeyPair, OaepParams oaepParam, byte[] cipher,int offset,int length);
    /*C方法-密钥交换*/
    private static native byte[] keyagreement(int type, long hOurKeyPair, long hOthersPublicKey, int keyLen);
    /*C方法-复制私钥*/
    private static native long dupKeyPair(long hKeyPair);
    /*C方法-获取公钥*/
    private static native long getPublicKey(long hKeyPair);
    /*C方法-导出私钥*/
    private static native byte[] export(long hKeyPair);
    /*C方法-删除密钥对绑定证书*/
    private static native void deleteCertificate(long hKeyPair,int cert);
    /*C方法-更新密钥对绑定证书*/
    private static native void updateCertificate(long hKeyPair,long hCert);
    /*C方法-获取密钥对所在设备*/
    private static native long getDevice(long hKeyPair);

    /*获取设备，不记录日志*/
    private Device getDeviceNoLog()
    {
        // Does the same lookup as getDevice but writes nothing to the log, so log can print device
        // details without extra Enter and Leave lines of its own.
        long hDevice=getDevice(hKeyPair);
        if(hDevice==0)
            return null;
        try
        {
            return new Device(hDevice);
        }
        catch(Exception e)
        {
            // The device handle is released when wrapping fails, so a null return leaves no native
            // handle open.
            Device.freeDevice(hDevice);
            return null;
        }
    }

    /**
     * 获取设备句柄
     * @return 成功返回Device对象，失败则返回null
    */
    public Device getDevice()
    {
        logger.debug("Enter getDevice(),hKeyPair={}",hKeyPair);	
        // A handle of 0 from native code means the key pair reports no device, and the method
        // returns null.
        long hDevice= getDevice(hKeyPair);	
        if(hDevice==0)
        {
    	    logger.debug("Leave getDevice(),return null");
            return null;
        }

        Device device=null;
        try
        {
            device = new Device(hDevice);
            logger.debug("Leave getDevice(),hDevice={}",hDevice);	
    	}
    	catch (Exception e)
    	{
     	    logger.warn("getDevice() catch exception",e);
    	    logger.debug("Leave getDevice(),return null");
            // A failed wrap releases the device handle and returns null, the same result a native
            // 0 gives.
            Device.freeDevice(hDevice);
            return null;
    	}	
        return device;
    }

    /*遍历KEYPAIR中的证书*/
    private static native long getCertificate(long hKeyPair, int certIndex);

    /*遍历获得绑定KEYPAIR中证书的数量*/
    private static native int getCertificateCount(long hKeyPair);

    /*获取KEYPAIR中绑定证书方法。
     * @param index 证书索引(从0开始)
     * @return 成功返回Certificate对象，失败则返回null
    */
    public Certificate getCertificate(int index)
    {
        logger.debug("Enter getCertificate(int index),hKeyPair={},index={}",hKeyPair,index);	
        // index is zero-based. Native code returns 0 for an index with no certificate, and both
        // that case and a failure to wrap the handle produce null, so valid indexes are 0 up to
        // getCertificateCount()-1.
        long hCert=getCertificate(hKeyPair,index);
        if(hCert!=0)
        {
   	        try
    	    {
                Certificate cert=new Certificate(hCert);
                logger.debug("Leave getCertificate(int index),hCert={}",hCert);	
		        cert.log(logger);	
                return cert;
    	    }
    	    catch(Exception e)
    	    {
     	        logger.warn("getCertificate(int index) catch exception",e);
    	    }
        }
        logger.debug("Leave getCertificate(int index),return null");
        return null;
    }

    /**
     * 获取密钥对绑定的证书数量。
     * @return 绑定私钥的证书数量。
    */
    public int getCertificateCount()
    {
        logger.debug("Enter getCertificateCount(),hKeyPair={}",hKeyPair);	
        // The count is read from native code on each call, not cached, so it reflects any
        // deleteCertificate or updateCertificate made before.
        int count=getCertificateCount(hKeyPair);
        logger.debug("Leave getCertificateCount(),return {}",count);
        return count;
    }

    /**
     * 删除KEYPAIR中绑定证书方法。
     * @param index 需删除的证书索引(从0开始)。
    */
    public void deleteCertificate(int index)
    {
        logger.debug("Enter deleteCertificate(int index),hKeyPair={},index={}",hKeyPair,index);	
        // Uses the same zero-based numbering as getCertificate and getCertificateCount.
        deleteCertificate(hKeyPair,index);
        logger.debug("Leave deleteCertificate(int index)");
    }

    /**
     * 更新KEYPAIR中绑定的证书
     * @param cert 需更新的证书
    */
    public void updateCertificate(Certificate cert)
    {
        logger.debug("Enter updateCertificate(Certificate cert),hKeyPair={}",hKeyPair);	
	if(cert!=null)
		cert.log(logger);
        // Precondition: cert must be non-null, because its native handle is read here directly.
        updateCertificate(hKeyPair,cert.hCert);
        logger.debug("Leave updateCertificate(Certificate cert),hCert={}",cert.hCert);
    }

    /**
     * 获取密钥对类型
     * @return 密钥类型。
    */
    public int getType()
    {
        logger.debug("Enter getType(),hKeyPair={}",hKeyPair);	
        logger.debug("Leave getType(),return {}",type);
        // Returns the value cached by init; getName accepts only ENCRYPT, SIGNATURE and
        // KEYAGREEMENT.
        return this.type;
    }

    /**
     * 获取密钥对标签。
     * @return 密钥标签。
    */
    public String getLabel()
    {
        logger.debug("Enter getLabel(),hKeyPair={}",hKeyPair);	
        logger.debug("Leave getLabel(),return {}",label);
        return label;
    }

    /**
     * 获取密钥对名称，由标签加上类型后缀(#E、#S、#K)组成。
     * @return 密钥对名称。
     * @exception CryptoException 密钥对类型未知时抛出。
    */
    public String getName() throws CryptoException
    {
        // Example: label "abc" with type SIGNATURE gives "abc#S". Any type other than the three
        // constants is rejected before a suffix is chosen, and if init fell back to an empty label
        // the name is just the suffix, such as "#E".
        if(type!=ENCRYPT && type!=SIGNATURE && type!=KEYAGREEMENT)
            throw new CryptoException("unknown keypair type");
        if(type==ENCRYPT)
            return label+"#E";
        else if(type==SIGNATURE)
            return label+"#S";
        else
            return label+"#K";
    }

    /**
     * 获取密钥对算法，如：RSA、DSA、ECC等。
     * @return 密钥对算法。
    */
    public int getAlgorithm()
    {
        logger.debug("Enter getAlgorithm(),hKeyPair={}",hKeyPair);	
        logger.debug("Leave getAlgorithm(),return {}",algo);
        // Cached value, to be compared with RSA, DSA, DH or ECC; isSM2 relies on it being ECC.
        return algo;
    }
    /**
     * 获取密钥对位数。
     * @return 密钥对位数。
    */
    public int getBits()
    {
        logger.debug("Enter getBits(),hKeyPair={}",hKeyPair);	
        logger.debug("Leave getBits(),return {}",bits);
        return bits;
    }
    /**
     * 获取ECC类型密钥对的曲线。
     * @return 曲线类型。
    */
    public int getECCCurve()
    {
        logger.debug("Enter getECCCurve(),hKeyPair={}",hKeyPair);	
        // Unlike the cached fields, the curve is fetched from native code on every call.
        int eccCurve= getECCKeyPairCurve(hKeyPair);
        logger.debug("Leave getECCCurve(),return {}",eccCurve);
        return eccCurve;
    }

    /**
     * 使用当前密钥对私钥解密，OAEP填充方式时param为OAEP参数。
     * @param algo 解密算法
     * @param param 算法参数
     * @param cipher 密文
     * @param offset 在密文中开始解密的位置.
     * @param length 要解密的密文长度.
     * @return 解密后的原文
     * @exception CryptoException 在执行出答错时抛出。
    */
    @Override
    public byte[] decrypt(int algo, Object param, byte[] cipher, int offset, int length) throws CryptoException
    {
        // Only RSA_OAEP_ENC uses param, which must then be an OaepParams: another type throws
        // ClassCastException, and null throws CryptoException in rsaOaepDecrypt. For any other
        // algo, param is ignored and the plain native decrypt runs.
        if(algo==RSA_OAEP_ENC)
            return rsaOaepDecrypt((OaepParams)param,cipher,offset,length);
        return decrypt(algo,cipher,offset,length);
    }

    /**
     * 使用当前密钥对私钥解密,对应的加密数据为特定填充方式。
     * @param algo 解密算法（PKCS#1 v1.5填充方式或OAEP填充方式）
     * @param cipher 密文
     * @return 解密后的原文
    */
    public byte[] decrypt(final int algo, final byte[] cipher)
    {
        // Decrypts the whole array, using offset 0 and length cipher.length; a null cipher fails
        // here with NullPointerException.
        return decrypt(algo,cipher,0,cipher.length);
    }
    /**
     * 使用当前密钥对私钥解密,对应的加密数据为特定填充方式。
     * @param algo 解密算法（PKCS#1 v1.5填充方式或OAEP填充方式）
     * @param cipher 密文
     * @param offset 在密文中开始解密的位置.
     * @param length  要解密的密文长度.
     * @return 解密后的原文
    */
    public byte[] decrypt(final int algo, final byte[] cipher,int offset,int length)
    {
        logger.debug("Enter decrypt(int algo, byte[] cipher,int offset,int length),hKeyPair={},algo={},offset={},length={}",new Object[]{hKeyPair,algo,offset,length});
        // Checking offset, length and algo is left to the native call. updateTime runs only after
        // that call returns, so a native failure that throws does not mark the key as recently
        // used.
        byte[] result=decrypt(hKeyPair,algo,cipher,offset,length);
        updateTime();
        logger.debug("Leave decrypt(int algo, byte[] cipher,int offset,int length)");	
        return result;
    }

    /**
     * 使用当前密钥对私钥解密,对应的加密数据为OAEP填充方式。
     * @param oaepParam  rsaOaepDecrypt算法必须指定的参数
     * @param cipher 密文
     * @return 解密后的原文
     * @exception CryptoException 在执行出答错时抛出。
    */
    public byte[] rsaOaepDecrypt(OaepParams oaepParam, final byte[] cipher) throws CryptoException
    {
        return rsaOaepDecrypt(oaepParam,cipher,0,cipher.length);
    }
    /**
     * 使用当前密钥对私钥解密,对应的加密数据为OAEP填充方式。
     * @param oaepParam rsaOaepDecrypt算法必须指定的参数
     * @param cipher 密文
     * @param offset 在密文中开始解密的位置.
     * @param length 要解密的密文长度.
     * @return 解密后的原文
     * @exception CryptoException 在执行出答错时抛出。
    */
    public byte[] rsaOaepDecrypt(OaepParams oaepParam, final byte[] cipher,int offset,int length) throws CryptoException
    {
        logger.debug("Enter rsaOaepDecrypt(RSAOAEPParam oaepParam, byte[] cipher,int offset,int length),hKeyPair={},algo={},offset={},length={}",new Object[]{hKeyPair,offset,length});
        // The null check comes before the native call, so a missing parameter set shows up as
        // CryptoException and never reaches native code.
        if(oaepParam==null)
        {
            logger.debug("Leave rsaOaepDecrypt(RSAOAEPParam oaepParam, byte[] cipher,int offset,int length),oaepParam is null");
            throw new CryptoException("oaepParam is null");
        }

        byte[] result=rsaOaepDecrypt(hKeyPair,oaepParam,cipher,offset,length);
        // Same timestamp rule as decrypt: only a pooled key records the time, and only after a
        // successful native call.
        updateTime();
        logger.debug("Leave rsaOaepDecrypt(RSAOAEPParam oaepParam, byte[] cipher,int offset,int length)");	
        return result;
    }
    /**
     * 协商共享密钥
     * @param publicKey 对方公钥
     * @return 共享密钥。
    */
    public byte[] dh(PublicKey publicKey)
    {
        logger.debug("Enter dh(PublicKey publicKey),hKeyPair={},publicKey={}",hKeyPair,publicKey.hPublicKey);	
        try
        {
            // The requested shared-key length is the key size in whole bytes, rounded up: bits
            // 2048 gives (2048+7)/8 = 256, and bits 1023 would give 1030/8 = 128. publicKey must
            // not be null, because the log line above reads its handle.
            return keyagreement(KEYAGREEMENT_ALGORITHM_DH,hKeyPair,publicKey.hPublicKey,((bits+7)/8));
        }
        finally
        {
            logger.debug("Leave dh(PublicKey publicKey)");
        }
    }

    /**
     * 协商共享密钥
     * @param publicKey 对方公钥
     * @return 共享密钥。
    */
    public byte[] ecDH(PublicKey publicKey)
    {
        logger.debug("Enter ecDH(PublicKey publicKey),hKeyPair={},publicKey={}",hKeyPair,publicKey.hPublicKey);	
        try
        {
            // Uses the same byte rounding as dh; a 256-bit key asks for (256+7)/8 = 32 bytes. Only
            // the algorithm constant passed to keyagreement is different.
            return keyagreement(KEYAGREEMENT_ALGORITHM_ECDH,hKeyPair,publicKey.hPublicKey,((bits+7)/8));
        }
        finally
        {
            logger.debug("Leave ecDH(PublicKey publicKey)");
        }
    }

    /**
     * 协商共享密钥
     * @param publicKey 对方公钥
     * @return 共享密钥。
    */
    public byte[] ecCDH(PublicKey publicKey)
    {
        logger.debug("Enter ecCDH(PublicKey publicKey),hKeyPair={},publicKey={}",hKeyPair,publicKey.hPublicKey);	
        try
        {
            // Differs from ecDH only in the algorithm constant. The finally block only writes the
            // Leave line, so native exceptions still reach the caller.
            return keyagreement(KEYAGREEMENT_ALGORITHM_ECC_CDH,hKeyPair,publicKey.hPublicKey,((bits+7)/8));
        }
        finally
        {
            logger.debug("Leave ecCDH(PublicKey publicKey)");
        }
    }

    /**
     * 获取密钥对中的公钥。
     * @return 成功返回PublicKey对象，失败则返回null。
    */
    public PublicKey getPublicKey()
    {
        logger.debug("Enter getPublicKey(),hKeyPair={}",hKeyPair);	
        // A handle of 0 means native code produced no public key, and the method returns null.
        long hPublicKey=getPublicKey(hKeyPair);
        if(hPublicKey==0)
        {
    	    logger.debug("Leave getPublicKey(),return null");
            return null;
        }    

        PublicKey publicKey=null;
        try
        {
            // If wrapping fails, the native public-key handle is freed before null is returned, so
            // the failure leaves no handle open.
            publicKey = new PublicKey(hPublicKey);
            logger.debug("Leave getPublicKey(),hPublicKey={}",hPublicKey);	
    	}
    	catch (Exception e)
    	{
     	    logger.warn("getPublicKey() catch exception",e);
    	    logger.debug("Leave getPublicKey(),return null");
            PublicKey.freePublicKey(hPublicKey);
            return null;
    	}	
        return publicKey;
    }
    /**
     * 获取所在的密钥池。
     * @return 密钥池对象，不在密钥池中时返回null。
     */
    public EventQueue getPool()
    {
        // Stays null until setPool attaches a pool, and forceFree clears it again.
        return pool;
    }

    /**
     * 判断KeyPair是否在密钥池里。
     * @return 如果在密钥池则返回true，否则返回false。
     */
    public boolean isInPool()
    {
        // Pool membership decides how dup, clone, free, delete and updateTime behave.
        return pool!=null;
    }
    /**
     * 判断密钥对是否是SM2类型。
     * @return 是SM2返回true，否则返回false。
     */
    public boolean isSM2()
    {
	    // 曲线7为SM2曲线
	    return algo == ECC && getECCKeyPairCurve(hKeyPair) == Device.ECC_CURVE_SM2;
    }

    /**
     * 复制该私钥。
     * @return 复制后的私钥对象。
     * @exception CloneNotSupportedException 在执行出答错时抛出。
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        logger.debug("Enter clone(),hKeyPair={}",hKeyPair);	
        // In a pool the object itself is shared: the reference count goes up and this same
        // instance is returned, so each holder must call free exactly once.
        if(pool!=null)
        {
            int count=refCount.incrementAndGet();
            logger.debug("Leave clone(),refCount={}",count);	
            return this;
        }

        // Outside a pool, native code makes a separate handle. The copy starts with no pool and
        // refCount 1, so freeing it releases only its own handle.
        long hKeyPair=dupKeyPair(this.hKeyPair);
        if(hKeyPair== 0)
        {
            logger.error("Leave clone(),dupKeyPair return null");	
        	throw new CloneNotSupportedException("dupKeyPair fail");
        }
        KeyPair keyPair=null;
        try
        {
            keyPair = new KeyPair(hKeyPair);
            logger.debug("Leave clone(),new hKeyPair={}",hKeyPair);	
        }
        catch (Exception e)
        {
     	    logger.error("clone() catch exception",e);
    	    // The duplicated handle is released before the failure is reported, since no object
    	    // would own it.
    	    freeKeyPair(hKeyPair);
        	throw new CloneNotSupportedException("new KeyPair fail");
    	}
        return keyPair;
    }
    /**
     * 复制该私钥。
     * @return 复制后的私钥对象。
     * @exception CryptoException 在执行出答错时抛出。
     */
    public KeyPair dup() throws CryptoException
    {
        logger.debug("Enter dup(),hKeyPair={}",hKeyPair);	
        // Same sharing rule as clone; dup differs only in throwing CryptoException where clone
        // throws CloneNotSupportedException.
        if(pool!=null)
        {
            int count=refCount.incrementAndGet();
            logger.debug("Leave dup(),refCount={}",count);	
            return this;
        }

        long hKeyPair=dupKeyPair(this.hKeyPair);
        if(hKeyPair== 0)
        {
            logger.error("Leave dup(),dupKeyPair return null");	
        	throw new CryptoException("dupKeyPair fail");
        }
        KeyPair keyPair=null;
        try
        {
            if(false)
                throw (CryptoException)null;
            keyPair = new KeyPair(hKeyPair);
            logger.debug("Leave dup(),new hKeyPair={}",hKeyPair);	
        }
        catch (CryptoException e)
        {
     	    logger.error("dup() catch exception",e);
    	    // The duplicated handle is freed before the rethrow, since no object would own it.
    	    freeKeyPair(hKeyPair);
        	throw e;
    	}
        return keyPair;
    }

    /*强制释放，仅在套件内部使用*/
    void forceFree()
    {
        // Releases the native key even when the object is pooled, bypassing the reference count.
        // The object then leaves its pool with refCount 0, and a later free finds handle 0 and
        // does nothing.
        if(hKeyPair != 0)
        {
		    freeKeyPair(hKeyPair);
		    hKeyPair = 0;
		    pool=null;
		    refCount.set(0);
        }
    }

    /**释放该密钥对*/
    @Override
    public void free()
    {
        logger.debug("Enter free()");	
        // Handle 0 means the key is already released, so repeated free calls do nothing.
        if(hKeyPair != 0)
        {
            if(pool==null)
            {
                logger.debug("hKeyPair={}",hKeyPair);	
                freeKeyPair(hKeyPair);
                // Zeroing the handle guards against a second release, including the free that
                // finalize later runs.
                hKeyPair=0;
            }
            else
            {
                // In a pool the native key is never released here. Example: after two dup calls
                // refCount is 3; the third free brings it to 0, the count is reset to 1 for the
                // next borrower, and the proxy is queued back with addUnique.
                int count=refCount.decrementAndGet();
                logger.debug("refCount={}",count);	
                if(count==0)
                {
                    refCount.set(1);
                    pool.addUnique(proxy);
                }
            }
        }
        logger.debug("Leave free()");	
    }

    /**删除该密钥对*/
    public void delete() throws CryptoException						
    {
        logger.debug("Enter delete(),hKeyPair={}",hKeyPair);	
        // A pooled key pair may be shared by several holders, so deleting it from the device is
        // refused and only unpooled objects can be deleted.
        if(pool!=null)
        {
            logger.error("Leave delete(),keypair in pool");
            throw new CryptoException("delete KeyPair fail,keypair in pool");
        }   
        delete(hKeyPair);
        logger.debug("Leave delete()");	
    }

    /**
     * At garbage collection, free runs under this object's monitor. A pooled object is only
     * decremented and handed back at zero, and an unpooled one releases its native handle unless
     * the handle is already 0.
     */
    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            synchronized(this)
            {
                free();
            }
        } 
        finally
        {
            super.finalize();
        }
    }

    /*同步已使用的时间*/
    void updateTime()
    {
        // Only pooled key pairs record a last-use time, in milliseconds since the epoch, which
        // getTime reads back.
        if(isInPool())
            time.set(System.currentTimeMillis());
    }

    /*指定密钥池以及密钥池代理*/
    void setPool(EventQueue pool,Event proxy)
    {
        // Package-private hook for pool code; from then on free hands proxy back to pool instead
        // of releasing the native key.
        this.pool=pool;
        this.proxy=proxy;
    }

    /*获取密钥已使用的时间*/
    long getTime()
    {
        // Stays 0 until updateTime first runs while the object is pooled.
        return time.get();
    }

    /*输出密钥对信息到日志中*/
    void log(Logger logger)
    {
        // All of the work, including a temporary native device lookup, is skipped unless debug
        // logging is enabled.
        if(logger.isDebugEnabled())
        {
            logger.debug("KeyPair Info:");
            if(hKeyPair==0)
            {
                logger.debug("Empty KeyPair");
                return;
            }

            // The device is fetched without logging and freed right after printing, so logging
            // leaves no extra device wrapper open.
            Device device = getDeviceNoLog();
            if(device!=null)
            {
                device.log(logger,false);
                device.free();
            }
            else
                logger.debug("Empty Device");
            logger.debug("KeyPair Type: {}",type);
            logger.debug("KeyPair Label: {}",label);
            logger.debug("KeyPair Algorithm: {}",algo);
            logger.debug("KeyPair Bits: {}",bits);
        }
    }

    /*导出私钥*/
    public byte[] export()
    {
        logger.debug("Enter export()");	
        // Returns the bytes produced by native code unchanged.
        byte[] result = export(hKeyPair);
        logger.debug("Leave export()");	
        return result;
    }

    /*用私钥解密加密的密钥，创建Cipher对象，失败返回null*/
    public Cipher newCipherFromDecryptKey(int pubKeyEncAlgo, byte[] encKey, int algo)
    {
        // encKey is read for its length in this log line, so it must not be null.
        logger.debug("Enter newCipherFromDecryptKey(int pubKeyEncAlgo, byte[] encKey,int algo),hKeyPair={},pubKeyEncAlgo={},encKeyLen={},algo={}",new Object[]{hKeyPair,pubKeyEncAlgo,encKey.length,algo});	
        try 
        {
            // Cipher receives this key pair together with the encrypted key and both algorithm
            // codes; any exception it throws is logged as a warning and becomes a null return
            // instead of propagating.
            Cipher cipher=new Cipher(this,pubKeyEncAlgo,encKey,algo);
            logger.debug("Leave newCipherFromDecryptKey(int pubKeyEncAlgo, byte[] encKey,int algo)");	
            return cipher;
        }
        catch (Exception e) 
        {
            logger.warn("newCipherFromDecryptKey(int pubKeyEncAlgo, byte[] encKey,int algo) catch exception",e);
            logger.debug("Leave newCipherFromDecryptKey(int pubKeyEncAlgo, byte[] encKey,int algo),return null");	
        }
        return null;
    }

  
    /**SM2获取杂凑值 */
    @Override
    public byte[] ComputeSM2Z(int hashAlgo) throws CryptoException {
        /* 使用默认ID */
        byte[] DefaultID = new byte[] { 
            (byte)49, (byte)50, (byte)51,(byte)52, (byte)53,
            (byte)54, (byte)55, (byte)56, (byte)49, (byte)50, 
            (byte)51, (byte)52, (byte)53, (byte)54, (byte)55, (byte)56};
        // Delegates with a fixed built-in default identifier, for callers that have no identifier
        // of their own.
        return ComputeSM2Z(hashAlgo, DefaultID);
    }

    /**SM2获取杂凑值 */
    public byte[] ComputeSM2Z(int hashAlgo, byte[] id) throws CryptoException
    {
        byte[] result = null;
        logger.debug("Enter ComputeSM2Z(int hashAlgo,byte[] id),hKeyPair={},hashAlgo={}",hKeyPair,hashAlgo);	
        // A temporary public-key handle is taken from the key pair because the Z value is computed
        // by PublicKey code. Handle 0 is reported as CryptoException, and the finally block frees
        // the handle whether or not the computation throws.
        long hPublicKey = getPublicKey(hKeyPair);
        if(hPublicKey==0)
        {
            logger.debug("Leave ComputeSM2Z(int hashAlgo,byte[] id),getPublicKey=0");	
            throw new CryptoException("getPublicKey Fail ");
        }
        try
        {
            result = PublicKey.ComputeSM2Z(hPublicKey,hashAlgo,id);
            logger.debug("Leave ComputeSM2Z(int hashAlgo,byte[] id)");	
        }
        finally
        {
            PublicKey.freePublicKey(hPublicKey);
        }
        return result;
    }

  
    static 
    {
        // Runs when the class is initialized, so the native library is loaded before any native
        // method of this class can be called.
        Util.loadNativeLibrary();
    }

    /**
     * Builds a short-lived Signature bound to this key pair and signs a hash that was already
     * computed; the Signature is freed in finally even when signing throws. For RSA_PSS,
     * hashParams must be an RsaPssParam, and for any other algorithm it is ignored.
     */
    @Override
    public byte[] sign(int hashAlgo, Object hashParams, byte[] hash) throws PkiException
    {
        Signature signature=null;
        try
        {
            // 算法22使用RSA-PSS参数
            if(hashAlgo==Signature.RSA_PSS)
                signature=new Signature((RsaPssParam)hashParams,this);
            else
                signature=new Signature(hashAlgo,this);
            return signature.signHash(hash);
        }
        finally
        {
            if(signature!=null)
                signature.free();
        }
    }
}
