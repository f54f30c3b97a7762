/*
 * Wraps one native JWE object behind the handle hJWE and exposes it as JSON Web Encryption in
 * either compact or JSON serialization. To encrypt, a caller creates an empty object with
 * JWE(int), picks a content algorithm, adds recipients with addCert, addKey or addPwd, optionally
 * sets AAD and headers, and calls encrypt to get the serialized text. To read a message, a caller
 * parses it with JWE(int,String), inspects headers and recipient algorithms, supplies a
 * certificate, key, password or certificate store for a recipient index, and calls decrypt. Every
 * public method forwards to a static native method with hJWE as its first argument, so the handle
 * is the only state they share.
 */
package net.belrerix.pki;

/**
 * JSON WEB加密
 */
public class JWE implements net.belrerix.pki.Freeable
{
    /**
     * Native handle owned by this object; zero means no native object, either because creation
     * failed or because free has already released it.
     */
    private long hJWE;
    /**
     * Used only for tracing entry, exit and failures; header text and the encrypted output are
     * written at debug level.
     */
    private final net.belrerix.pki.Logger logger = net.belrerix.pki.LoggerFactory.getLogger(net.belrerix.pki.JWE.class);

    /**
     * Runs once when the class is first used, so the native methods below are bound before any
     * constructor calls them.
     */
    static
    {
        net.belrerix.pki.Util.loadNativeLibrary();
    }

    /** 内容加密算法AES_128_CBC_HMAC_SHA_256 */
    public static final int AES_128_CBC_HMAC_SHA_256=1;
    /** 内容加密算法AES_192_CBC_HMAC_SHA_384 */
    public static final int AES_192_CBC_HMAC_SHA_384=2;
    /** 内容加密算法AES_256_CBC_HMAC_SHA_512 */
    public static final int AES_256_CBC_HMAC_SHA_512=3;
    /** 内容加密算法AES_128_GCM */
    public static final int AES_128_GCM=4;
    /** 内容加密算法AES_192_GCM */
    public static final int AES_192_GCM=5;
    /** 内容加密算法AES_256_GCM */
    public static final int AES_256_GCM=6;
    /** 内容加密算法SM4_CBC_HMAC_SM3 */
    public static final int SM4_CBC_HMAC_SM3=7;

    /** 密钥管理算法RSA1_5 */
    public static final int RSA1_5=1;
    /** 密钥管理算法RSA_OAEP */
    public static final int RSA_OAEP=2;
    /** 密钥管理算法RSA_OAEP_256 */
    public static final int RSA_OAEP_256=3;
    /** 密钥管理算法AES_128_KEYWRAP */
    public static final int AES_128_KEYWRAP=4;
    /** 密钥管理算法AES_192_KEYWRAP */
    public static final int AES_192_KEYWRAP=5;
    /** 密钥管理算法AES_256_KEYWRAP */
    public static final int AES_256_KEYWRAP=6;
    /** 密钥管理算法DIR */
    public static final int DIR=7;
    /** 密钥管理算法ECDH_ES */
    public static final int ECDH_ES=8;
    /** 密钥管理算法ECDH_ES_AES_128_KEYWRAP */
    public static final int ECDH_ES_AES_128_KEYWRAP=9;
    /** 密钥管理算法ECDH_ES_AES_192_KEYWRAP */
    public static final int ECDH_ES_AES_192_KEYWRAP=10;
    /** 密钥管理算法ECDH_ES_AES_256_KEYWRAP */
    public static final int ECDH_ES_AES_256_KEYWRAP=11;
    /** 密钥管理算法AES_128_GCM_KEYWRAP */
    public static final int AES_128_GCM_KEYWRAP=12;
    /** 密钥管理算法AES_192_GCM_KEYWRAP */
    public static final int AES_192_GCM_KEYWRAP=13;
    /** 密钥管理算法AES_256_GCM_KEYWRAP */
    public static final int AES_256_GCM_KEYWRAP=14;
    /** 密钥管理算法PBES2_HMAC_SHA256_AES_128_KEYWRAP */
    public static final int PBES2_HMAC_SHA256_AES_128_KEYWRAP=15;
    /** 密钥管理算法PBES2_HMAC_SHA384_AES_192_KEYWRAP */
    public static final int PBES2_HMAC_SHA384_AES_192_KEYWRAP=16;
    /** 密钥管理算法PBES2_HMAC_SHA512_AES_256_KEYWRAP */
    public static final int PBES2_HMAC_SHA512_AES_256_KEYWRAP=17;
    /** 密钥管理算法国密 */
    public static final int SM2=18;//国密

    /** 紧凑格式加密 */
    public static final int COMPACT_SERIALIZATION=1;
    /** JSON格式加密 */
    public static final int JSON_SERIALIZATION=2;

    /** 不包括证书标识 */
    public static final int CERTID_TYPE_NONE=0;
    /** 包括 "x5c" */
    public static final int CERTID_TYPE_X5C=1;
    /** 仅包括证书 */
    public static final int CERTID_TYPE_ONLY_CERT=2;
    /** 包括 "x5t" */
    public static final int CERTID_TYPE_X5T=3;
    /** 包括 "x5t#S256" */
    public static final int CERTID_TYPE_X5T_S256=4;

    /**
     * Short JOSE-style aliases with the same codes as the long names, e.g. A128KW is
     * AES_128_KEYWRAP, which is 4. Content codes and key management codes overlap (both use 1 to
     * 7), so a number means a content algorithm only when passed to setContentEncAlgo and a key
     * management algorithm only when passed to addCert, addKey or addPwd.
     */
    public final static int A128KW=AES_128_KEYWRAP;
    public final static int A192KW=AES_192_KEYWRAP;
    public final static int A256KW=AES_256_KEYWRAP;
    public final static int A128CBC_HS256=AES_128_CBC_HMAC_SHA_256;
    public final static int A192CBC_HS384=AES_192_CBC_HMAC_SHA_384;
    public final static int A256CBC_HS512=AES_256_CBC_HMAC_SHA_512;
    public final static int A128GCM=AES_128_GCM;
    public final static int A192GCM=AES_192_GCM;
    public final static int A256GCM=AES_256_GCM;
    public final static int A128GCMKW=AES_128_GCM_KEYWRAP;
    public final static int A192GCMKW=AES_192_GCM_KEYWRAP;
    public final static int A256GCMKW=AES_256_GCM_KEYWRAP;

    /**
     * Adopts an existing native handle without checking it for zero; from here on this object owns
     * h and free releases it.
     */
    JWE(long h)
    {
        hJWE=h;
    }

    /**
     * 创建一个JWE
     * @param type 指定加密格式,合法的值是 JSON_SERIALIZATION 或 COMPACT_SERIALIZATION
     */
    public JWE(int type)throws net.belrerix.pki.PkiException
    {
        logger.debug("Enter JWE(int type),type={}",new Integer(type));
        // type is passed through unchecked; whether it is JSON_SERIALIZATION or
        // COMPACT_SERIALIZATION is left to the native side, which signals failure by returning 0.
        hJWE=newJWE(type);
        // Throwing here means no object is returned whose handle is zero.
        if(hJWE==0)
        {
            logger.error("JWE(int type) newJWE fail");
            throw new net.belrerix.pki.PkiException("newJWE fail");
        }
        logger.debug("Leave JWE(int type),return {}",new Long(hJWE));
    }

    /**
     * 从JWE创建一个JWE
     * @param type 指定加密格式,合法的值是 JSON_SERIALIZATION 或 COMPACT_SERIALIZATION,其他值是无效的
     * @param jwe 加密串
     */
    public JWE(int type,String jwe)throws net.belrerix.pki.PkiException
    {
        logger.debug("Enter JWE(int type,String jwe),type={},jwe={}",new Integer(type),jwe);
        byte[] jwe_bytes;
        try
        {
            // A null jwe throws NullPointerException here, before any native call. Every Java
            // platform must support UTF-8, so the catch below is not expected to run.
            jwe_bytes=jwe.getBytes("UTF-8");
        }
        catch(java.io.UnsupportedEncodingException e)
        {
            logger.error("utf-8 encode fail",e);
            logger.debug("Leave JWE(int type,String jwe),fail");
            throw new net.belrerix.pki.PkiException("utf-8 encode fail",e);
        }
        // The whole byte array is parsed, and type tells the native parser which serialization to
        // expect; a result of 0 means the text could not be decoded in that format.
        hJWE=decode(type,jwe_bytes,0,jwe_bytes.length);
        if(hJWE==0)
        {
            logger.error("JWE(int type,String jwe) decode fail");
            throw new net.belrerix.pki.PkiException("bad jws data fail");
        }
        logger.debug("Leave JWE(int type,String jwe),return {}",new Long(hJWE));
    }

    /**
     * Certificates and stores cross this boundary as their own native handles, and optional
     * headers cross it as UTF-8 JSON bytes or null.
     */
    private native static void addCert(long h,int enc,long hCert,int certIdType,byte[] jsonHeader);
    private native static void addKey(long h,int enc,byte[] key,byte[] jsonHeader);
    private native static void addPwd(long h,int enc,byte[] pwd,int saltLen,int iterCount,byte[] jsonHeader);
    private native static long decode(int type,byte[] jwe,int off,int len);
    private native static byte[] decrypt(long h);
    private native static byte[] encrypt(long h,byte[] data,int off,int len);
    private native static void freeJWE(long h);
    private native static int getCEKEncryptAlgo(long h,int n);
    private native static int getContentEncAlgo(long h);
    private native static byte[][] getCriticalHeader(long h,int n);
    private native static long getDecryptCert(long h);
    private native static byte[] getProtectedHeader(long h);
    private native static int getRecipientCount(long h);
    private native static byte[] getRecipientUnprotectedHeader(long h,int n);
    private native static byte[] getSharedUnprotectedHeader(long h);
    private native static int getType(long h);
    private native static long newJWE(int type);
    private native static void setAAD(long h,byte[] aad,int off,int len);
    private native static void setAdditionalProtectedHeader(long h,byte[] jsonHeader);
    private native static void setContentEncAlgo(long h,int enc);
    private native static void setDecryptCert(long h,int n,long hCert);
    private native static void setKey(long h,int n,byte[] key);
    private native static void setSharedUnprotectedHeader(long h,byte[] jsonHeader);
    private native static void setStore(long h,long hStore);

    /**
     * Adds a certificate recipient with no per-recipient header by passing null for it.
     */
    public void addCert(int cekAlgo,net.belrerix.pki.Certificate cert,int certIdType)throws net.belrerix.pki.PkiException
    {
        addCert(cekAlgo,cert,certIdType,null);
    }

    /**
     * cekAlgo is a key management code such as RSA_OAEP or SM2, and certIdType is one of the
     * CERTID_TYPE_ constants, which control how the certificate is identified in the output.
     */
    public void addCert(int cekAlgo,net.belrerix.pki.Certificate cert,int certIdType,net.belrerix.pki.encoding.json.JSONObject header)throws net.belrerix.pki.PkiException
    {
        logger.debug("Enter addCert(int algo,Certificate cert,int certIdType,JSONObject header),algo={},certIdType={}",new Integer(cekAlgo),new Integer(certIdType));
        if(cert!=null)
            cert.log(logger);
        // With no header the native receives null instead of an empty JSON object.
        if(header==null)
            addCert(hJWE,cekAlgo,cert.hCert,certIdType,null);
        else
        {
            byte[] jsonHeader;
            try
            {
                // The header is serialized to JSON text, then to UTF-8 bytes, before it reaches
                // the native side.
                String s=header.encode();
                logger.debug("header={}",s);
                jsonHeader=s.getBytes("UTF-8");
            }
            catch(java.io.UnsupportedEncodingException e)
            {
                logger.error("utf-8 encode fail",e);
                logger.debug("Leave addCert(int algo,Certificate cert,int certIdType,JSONObject header) fail");
                throw new net.belrerix.pki.PkiException("json encode fail",e);
            }

            addCert(hJWE,cekAlgo,cert.hCert,certIdType,jsonHeader);
        }
        logger.debug("Leave addCert(int algo,Certificate cert,int certIdType,JSONObject header)");
    }

    /**
     * Adds a symmetric-key recipient with no per-recipient header.
     */
    public void addKey(int cekAlgo,byte[] key)throws net.belrerix.pki.PkiException
    {
        addKey(cekAlgo,key,null);
    }

    /**
     * The key bytes are handed to the native call as given; checking that their length suits
     * cekAlgo is left to the native side.
     */
    public void addKey(int cekAlgo,byte[] key,net.belrerix.pki.encoding.json.JSONObject header)throws net.belrerix.pki.PkiException
    {
        logger.debug("Enter addKey(int algo,byte[] key,JSONObject header),algo={}",new Integer(cekAlgo));
        if(header==null)
            addKey(hJWE,cekAlgo,key,null);
        else
        {
            byte[] jsonHeader;
            try
            {
                String s=header.encode();
                logger.debug("header={}",s);
                jsonHeader=s.getBytes("UTF-8");
            }
            catch(java.io.UnsupportedEncodingException e)
            {
                logger.error("utf-8 encode fail",e);
                logger.debug("Leave addKey(int algo,byte[] key,JSONObject header) fail");
                throw new net.belrerix.pki.PkiException("json encode fail",e);
            }
            addKey(hJWE,cekAlgo,key,jsonHeader);
        }
        logger.debug("Leave addKey(int algo,byte[] key,JSONObject header)");
    }

    /**
     * Adds a password recipient with no per-recipient header.
     */
    public void addPwd(int cekAlgo,byte[] pwd,int saltLen,int iterCount)throws net.belrerix.pki.PkiException
    {
        addPwd(cekAlgo,pwd,saltLen,iterCount,null);
    }

    /**
     * saltLen and iterCount are passed through unchanged, with no range check in Java.
     */
    public void addPwd(int cekAlgo,byte[] pwd,int saltLen,int iterCount,net.belrerix.pki.encoding.json.JSONObject header)throws net.belrerix.pki.PkiException
    {
        logger.debug("Enter addPwd(int algo,byte[] pwd,int saltLen,int iterCount,JSONObject header),algo={},saltLen={},iterCount={}",new Object[] {new Integer(cekAlgo),new Integer(saltLen),new Integer(iterCount)});

        if(header==null)
            addPwd(hJWE,cekAlgo,pwd,saltLen,iterCount,null);
        else
        {
            byte[] jsonHeader;
            try
            {
                String s=header.encode();
                logger.debug("header={}",s);
                jsonHeader=s.getBytes("UTF-8");
            }
            catch(java.io.UnsupportedEncodingException e)
            {
                logger.error("utf-8 encode fail",e);
                logger.debug("Leave addPwd(int algo,byte[] pwd,int saltLen,int iterCount,JSONObject header) fail");
                throw new net.belrerix.pki.PkiException("json encode fail",e);
            }
            addPwd(hJWE,cekAlgo,pwd,saltLen,iterCount,jsonHeader);
        }
        logger.debug("Leave addPwd(int algo,byte[] pwd,int saltLen,int iterCount,JSONObject header)");
    }

    /**
     * Returns the native result directly, with no check for failure, so the caller must judge what
     * came back. A decryption key, certificate or store has to be set first through setKey,
     * setPwd, setDecryptCert or setStore.
     */
    public byte[] decrypt()
    {
        logger.debug("Enter decrypt()");
        byte[] ret=decrypt(hJWE);
        logger.debug("Leave decrypt()");
        return ret;
    }

    public String encrypt(byte[] input)throws net.belrerix.pki.PkiException
    {
        // Encrypts the whole array; a null input throws NullPointerException when its length is
        // read.
        return encrypt(input,0,input.length);
    }

    public String encrypt(byte[] input,int offset,int len)throws net.belrerix.pki.PkiException
    {
        logger.debug("Enter encrypt(byte[] clear,int offset,int length),offset={},length={}",new Integer(offset),new Integer(len));
        // The native call returns the serialized JWE as bytes, which are turned into a String as
        // UTF-8.
        byte[] out=encrypt(hJWE,input,offset,len);
        try
        {
            String ret=new String(out,"UTF-8");
            logger.debug("Leave encrypt(byte[] clear,int offset,int length),return {}",ret);
            return ret;
        }
        catch(java.io.UnsupportedEncodingException e)
        {
            logger.error("utf-8 decode fail",e);
            logger.debug("Leave encrypt(byte[] clear,int offset,int length) fail");
            throw new net.belrerix.pki.PkiException("bad jwe encode fail",e);
        }
    }

    /**
     * Releases the native handle if the caller never called free; super.finalize still runs in the
     * finally block even if free throws.
     */
    @Override
    protected void finalize()throws Throwable
    {
        try
        {
            // free is not synchronized itself, so this lock only keeps finalize's call from
            // overlapping other code that locks on the same object.
            synchronized(this)
            {
                free();
            }
        }finally
        {
            super.finalize();
        }
    }

    /**
     * free can be called more than once: after the first call hJWE is 0 and later calls do
     * nothing, which also stops finalize from releasing the handle a second time.
     */
    @Override
    public void free()
    {
        logger.debug("Enter free()");
        if(hJWE!=0)
        {
            logger.debug("hJWE={}",new Long(hJWE));
            freeJWE(hJWE);  
            // Zeroing the handle is what makes a second free, or the free in finalize, a no-op.
            hJWE=0;
        }
        logger.debug("Leave free()");
    }

    /**
     * idx selects a recipient. Each critical header name comes back from the native side as a byte
     * array and is decoded as UTF-8.
     */
    public java.util.ArrayList<String> getAllCriticalHeader(int idx)throws net.belrerix.pki.PkiException
    {
        logger.debug("Enter getAllCriticalHeader(int index),index={}",new Integer(idx));
        byte[][] critical=getCriticalHeader(hJWE,idx);
        java.util.ArrayList<String> list=new java.util.ArrayList<String>();
        try
        {
            // A null result from the native call yields an empty list rather than null.
            if(critical!=null)
            {
                for(int i=0;i<critical.length;i++)
                {
                    list.add(new String(critical[i],"UTF-8"));
                }
            }
            logger.debug("Leave getUnprotectedHeader(int index)");
            return list;
        }
        catch(java.io.UnsupportedEncodingException e)
        {
            logger.error("utf-8 decode fail",e);
            logger.debug("Leave getUnprotectedHeader(int index) fail");
            throw new net.belrerix.pki.PkiException("not utf-8 encode",e);
        }
    }

    /**
     * Returns the key management code for the recipient at index, comparable with constants such
     * as RSA_OAEP or A128KW.
     */
    public int getCEKEncryptAlgo(int index)
    {
        logger.debug("Enter getCEKEncryptAlgo(int index),index={}",new Integer(index));
        int ret=getCEKEncryptAlgo(hJWE,index);
        logger.debug("Leave getCEKEncryptAlgo(int index),return {}",new Integer(ret));
        return ret;
    }

    /**
     * Returns a content encryption code comparable with constants such as AES_128_GCM or
     * SM4_CBC_HMAC_SM3.
     */
    public int getContentEncAlgo()
    {
        logger.debug("Enter getContentEncAlgo()");
        int ret=getContentEncAlgo(hJWE);
        logger.debug("Leave getContentEncAlgo(),return {}",new Integer(ret));
        return ret;
    }

    /**
     * Throws rather than returning null when the native side reports no decryption certificate by
     * returning handle 0.
     */
    public net.belrerix.pki.Certificate getDecryptCert()throws net.belrerix.pki.PkiException
    {
        logger.debug("Enter getDecryptCert()");
        long hCert=getDecryptCert(hJWE);
        if(hCert==0)
        {
            logger.debug("Leave getDecryptCert() fail,no decrypt cert");
            throw new net.belrerix.pki.PkiException("no decrypt cert");
        }
        else
        {
            net.belrerix.pki.Certificate cert=null;
            try
            {
                // On success the new Certificate holds hCert and releases it when freed. If the
                // constructor throws, it has released hCert itself.
                cert=new net.belrerix.pki.Certificate(hCert);
                logger.debug("Leave getDecryptCert()");
                cert.log(logger);
                return cert;
            }
            catch(net.belrerix.pki.PkiException e)
            {
                logger.debug("Leave getDecryptCert() fail",e);
                throw e;
            }
        }       
    }

    public net.belrerix.pki.encoding.json.JSONObject getProtectedHeader( )throws net.belrerix.pki.PkiException
    {
        logger.debug("Enter getProtectedHeader()");
        // The native call returns the protected header as bytes, which JWS.toJSONObject turns into
        // a JSONObject.
        net.belrerix.pki.encoding.json.JSONObject ret=net.belrerix.pki.JWS.toJSONObject(getProtectedHeader(hJWE));
        logger.debug("Leave getProtectedHeader()");
        return ret;
    }

    /**
     * The count bounds the index argument taken by getCEKEncryptAlgo,
     * getRecipientUnprotectedHeader and the setKey, setPwd and setDecryptCert methods.
     */
    public int getRecipientCount()
    {
        logger.debug("Enter getRecipientCount()");
        int ret=getRecipientCount(hJWE);
        logger.debug("Leave getRecipientCount(),return {}",new Integer(ret));
        return ret;
    }

    /**
     * Like getProtectedHeader, but reads the unprotected header of one recipient, chosen by index.
     */
    public net.belrerix.pki.encoding.json.JSONObject getRecipientUnprotectedHeader(int index)throws net.belrerix.pki.PkiException
    {
        logger.debug("Enter getRecipientUnprotectedHeader(int index),index={}",new Integer(index));
        net.belrerix.pki.encoding.json.JSONObject ret=net.belrerix.pki.JWS.toJSONObject(getRecipientUnprotectedHeader(hJWE,index));
        logger.debug("Leave getRecipientUnprotectedHeader(int index)");
        return ret;
    }

    /**
     * Reads the unprotected header shared by all recipients, which is separate from each
     * recipient's own header.
     */
    public net.belrerix.pki.encoding.json.JSONObject getSharedUnprotectedHeader()throws net.belrerix.pki.PkiException
    {
        logger.debug("Enter getSharedUnprotectedHeader()");
        net.belrerix.pki.encoding.json.JSONObject ret=net.belrerix.pki.JWS.toJSONObject(getSharedUnprotectedHeader(hJWE));
        logger.debug("Leave getSharedUnprotectedHeader()");
        return ret;
    }

    /**
     * Returns the serialization code this object was created or decoded with, either
     * COMPACT_SERIALIZATION or JSON_SERIALIZATION.
     */
    public int getType()
    {
        logger.debug("Enter getType()");  
        int ret=getType(hJWE);
        logger.debug("Leave getType(),return {}",new Integer(ret));
        return ret;
    }

    /**
     * Sets the whole array as additional authenticated data; a null aad throws
     * NullPointerException when its length is read.
     */
    public void setAAD(byte[] aad)
    {
        setAAD(aad,0,aad.length);
    }

    public void setAAD(byte[] aad,int offset,int len)
    {
        logger.debug("Enter setAAD(byte[]data,int offset,int length),offset={},length={}",new Integer(offset),new Integer(len));
        // Only the range from offset to offset plus len is passed on, so the caller can use part
        // of a larger buffer.
        setAAD(hJWE,aad,offset,len);
        logger.debug("Leave setAAD(byte[]data,int offset,int length)");
    }

    /**
     * header must not be null: encode is called on it without a check, unlike the add methods,
     * which accept null.
     */
    public void setAdditionalProtectedHeader(net.belrerix.pki.encoding.json.JSONObject header)throws net.belrerix.pki.PkiException
    {
        logger.debug("Enter setAdditionalProtectedHeader(JSONObject header)");
        byte[] jsonHeader;
        try
        {
            String s=header.encode();
            logger.debug("header={}",s);
            jsonHeader=s.getBytes("UTF-8");
        }
        catch(java.io.UnsupportedEncodingException e)
        {
           logger.error("utf-8 encode fail",e);
            logger.debug("Leave setAdditionalProtectedHeader(JSONObject header) fail");
           throw new net.belrerix.pki.PkiException("json encode fail",e);
        }
        setAdditionalProtectedHeader(hJWE,jsonHeader);
        logger.debug("Leave setAdditionalProtectedHeader(JSONObject header)");
    }

    /**
     * 设置内容加密算法
     * @param enc 内容加密算法 AES_128_CBC_HMAC_SHA_256 或 AES_192_CBC_HMAC_SHA_384 或 AES_256_CBC_HMAC_SHA_512 或 AES_128_GCM 或 AES_192_GCM 或 AES_256_GCM 或 SM4_CBC_HMAC_SM3
     */
    public void setContentEncAlgo(int enc)
    {
        logger.debug("Enter setContentEncAlgo(int algo),algo={}",new Integer(enc));
        // enc is passed through unchecked; it must be one of the content codes 1 to 7 listed
        // above.
        setContentEncAlgo(hJWE,enc);
        logger.debug("Leave setContentEncAlgo(int algo)");
    }

    /**
     * Gives the native side the certificate for the recipient at index, passing only its handle.
     */
    public void setDecryptCert(int index,net.belrerix.pki.Certificate cert)
    {
        logger.debug("Enter setDecryptCert(int index,Certificate cert),index={}",new Integer(index));
        if(cert!=null)
            cert.log(logger);
        setDecryptCert(hJWE,index,cert.hCert);
        logger.debug("Leave setDecryptCert(int index,Certificate cert)");
    }

    public void setKey(int index,byte[] key)
    {
        logger.debug("Enter setKey(int index,byte[] key),index={}",new Integer(index));
        // The key bytes are passed through as they are, for the recipient at index, to be used
        // when decrypting.
        setKey(hJWE,index,key);
        logger.debug("Leave setKey(int index,byte[] key)");
    }

    /**
     * Passwords go through the same native setKey entry as raw keys, so the native side receives
     * both the same way.
     */
    public void setPwd(int index,byte[] pwd)
    {
        logger.debug("Enter setPwd(int index,byte[] pwd),index={}",new Integer(index));
        setKey(hJWE,index,pwd);
        logger.debug("Leave setPwd(int index,byte[] pwd)");
    }

    /**
     * header must not be null, because encode is called on it without a check.
     */
    public void setSharedUnprotectedHeader(net.belrerix.pki.encoding.json.JSONObject header)throws net.belrerix.pki.PkiException
    {
        logger.debug("Enter setSharedUnprotectedHeader(JSONObject header)");
        byte[] jsonHeader;
        try
        {
            String s=header.encode();
            logger.debug("header={}",s);
            jsonHeader=s.getBytes("UTF-8");
        }
        catch(java.io.UnsupportedEncodingException e)
        {
            logger.error("utf-8 encode fail",e);
            logger.debug("Leave setSharedUnprotectedHeader(JSONObject header) fail");
            throw new net.belrerix.pki.PkiException("json encode fail",e);
        }
        setSharedUnprotectedHeader(hJWE,jsonHeader);
        logger.debug("Leave setSharedUnprotectedHeader(JSONObject header)");
    }

    /**
     * Passes only the store's native handle, so the native side can search that store for a
     * decryption certificate.
     */
    public void setStore(net.belrerix.pki.CertStore store)
    {
        logger.debug("Enter setStore(CertStore store)");
        setStore(hJWE,store.hStore);
        logger.debug("Leave setStore(CertStore store)");
    }
}
