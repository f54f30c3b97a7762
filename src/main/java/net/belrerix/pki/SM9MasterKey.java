/*
 * Wraps a native SM9 master key, either a full key pair or a public key alone, as a long handle,
 * and exposes key generation, import and export, user-key issuing, signature checking and
 * encryption. Each factory calls a native routine that returns a handle, treats 0 as failure, and
 * wraps a nonzero handle in a new object whose constructor caches the key type and hid. If
 * wrapping fails, the factory frees the handle itself so it is not left without an owner. Instance
 * methods pass the stored handle to the native code, and free() or finalization releases it once.
 */
package net.belrerix.pki;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SM9MasterKey implements Freeable
{
	private static final Logger logger;

	/**
	 * Read from the native key once in init and never refreshed, so getType and getHid return
	 * these copies even after free().
	 */
	private int type;
	private int hid;
	
	/**
	 * Native key handle. 0 means no key is held, either because none was wrapped or because free()
	 * has released it.
	 */
	long hSM9MasterKey = 0;
	
	/**
	 * The native library must be loaded before any native method in this class runs, so it is
	 * loaded here when the class first initializes.
	 */
	static
	{
		Util.loadNativeLibrary();
		logger = LoggerFactory.getLogger(SM9MasterKey.class);
	}
		
	
	/**
	 * Takes ownership of the handle. From here on, free() or finalize releases it, not the caller.
	 */
	SM9MasterKey(long handle) throws CryptoException
	{
		init(handle);
	}

	private static native int getSM9MasterKeyType(long handle);
	private static native int getSM9MasterHid(long handle);

	/**
	 * The handle is stored before the two native queries run, and both queries read from that same
	 * handle.
	 */
	private void init(long handle)
	{
		logger.debug("init(long hSM9MasterKey),hSM9MasterKey={}",new Long(handle));
		hSM9MasterKey = handle;
		
		type = getSM9MasterKeyType(handle);
		hid = getSM9MasterHid(handle);
	}
		
	/**
	 * The caller owns the returned Hash and must free it. One prefix byte is already fed in before
	 * it is returned, so only the message bytes should be added before it goes to verify(id, hash,
	 * signature). Any failure frees the partly built Hash and returns null instead of throwing.
	 */
	public static Hash createHashObjectForVerify()
	{
		logger.debug("Enter createHashObjectForVerify()");
		Hash hash = null;
		try
		{
			hash = new Hash(Hash.SM3);
			hash.update(new byte[] {2});
			logger.debug("Leave createHashObjectForVerify()");
			return hash;
		}
		catch (Exception e){
			if(hash != null){
				hash.free();
			}
			logger.error("createHashObjectForVerify() catch exception",e);
			logger.debug("Leave createHashObjectForVerify(),return null");
			return null;
		}
	}
	/**
	 * Works like the no-argument version but uses the given algorithm and feeds a different prefix
	 * byte. It returns null if the Hash cannot be created or updated.
	 */
	public static Hash createHashObjectForVerify(int algo)
	{
		logger.debug("Enter createHashObjectForVerify(int algo),algo={}",new Integer(algo));
		Hash hash = null;
		try
		{
			hash = new Hash(algo);
			logger.debug("Leave createHashObjectForVerify(int algo)");
			hash.update(new byte[] {0x32});
			return hash;
		}
		catch (Exception e){
			if(hash != null){
				hash.free();
			}
			logger.error("createHashObjectForVerify(int algo) catch exception",e);
			logger.debug("Leave createHashObjectForVerify(int algo),return null");
			return null;
		}
	}

	/**
	 * 生成主密钥对
	 * @return 一个SM9MasterKey对象
	 */
	public static SM9MasterKey generateKeyPair(int type, int hid)
	{
		logger.debug("Enter generateKeyPair(int type,int hid)");
		// The native call returns 0 when generation fails. This method reports that as null, while
		// the import methods throw.
		long tmp = generateKeypair(type, hid);
		if (tmp == 0)
		{
			logger.debug("Leave generateKeyPair(int type,int hid)");
			return null;
		}
		SM9MasterKey temp = null;
		try
		{
			temp = new SM9MasterKey(tmp);
			logger.debug("Leave generateKeyPair(int type,int hid),new hSM9MasterKey={}",new Long(tmp));
			return temp;
		}
		catch (PkiException e)
		{
			logger.warn("generateKeyPair(int type,int hid) catch exception",e);
			// Wrapping failed, so this object never took ownership of the handle and it must be
			// released here.
			freeSM9MasterKey(tmp);
			return null;
		}
	}
	
	/**
	 * 导入主密钥对
	 * @param data 要导入的主密钥对数据
	 * @return 一个SM9MasterKey对象
	 * @throws PkiException 导入失败时
	 */
	public static SM9MasterKey importKeyPair(byte data[]) throws PkiException
	{
		logger.debug("Enter importKeyPair(byte[] data)");
		// Reads the whole array. A null data throws NullPointerException here, before any native
		// call.
		long tmp = importKeypair(data, 0, data.length);
		if (tmp == 0)
		{
			logger.debug("Leave importKeyPair(byte[] data)");
			throw new PkiException("Bad SM9MasterKey Encode");
		}
		SM9MasterKey temp;
		try
		{
			temp = new SM9MasterKey(tmp);
			logger.debug("Leave importKeyPair(byte[] data,int offset ,int length),new hSM9MasterKey={}",new Long(tmp));
			return temp;
		}
		catch (PkiException e)
		{
			logger.warn("importKeyPair(byte[] data,int offset ,int length) catch exception",e);
			freeSM9MasterKey(tmp);
			throw e;
		}
	}

	/**
	 * Same flow as the whole-array version, but only data[offset, offset+length) is decoded.
	 */
	public static SM9MasterKey importKeyPair(byte data[], int offset, int length) throws PkiException
	{
		logger.debug("Enter importKeyPair(byte[] data,int offset,int length),offset={},length={}",
				new Integer(offset),new Integer(length));
		long tmp = importKeypair(data, offset, length);
		if (tmp == 0)
		{
			logger.debug("Leave importKeyPair(byte[] data,int offset ,int length)");
			throw new PkiException("Bad SM9MasterKey Encode");
		}
		SM9MasterKey temp;
		try
		{
			temp = new SM9MasterKey(tmp);
			logger.debug("Leave importKeyPair(byte[] data,int offset ,int length),new hSM9MasterKey={}",new Long(tmp));
			return temp;
		}
		catch (PkiException e)
		{
			logger.warn("importKeyPair(byte[] data,int offset ,int length) catch exception",e);
			freeSM9MasterKey(tmp);
			throw e;
		}
	}

	/**
	 * 导入主公钥参数
	 * @param data 主公钥编码数据
	 * @return 一个SM9MasterKey对象
	 * @throws PkiException
	 */
	public static SM9MasterKey importPublicKey(byte data[]) throws PkiException
	{
		logger.debug("Enter importPublicKey(byte[] data)");
		// Produces a key that holds only the public part. That is enough for verify, encrypt and
		// generateSessionKey, but presumably not for generateUserKey or exportKeypair.
		long hSM9MasterKey = importPublickey(data, 0, data.length);
		if (hSM9MasterKey == 0)
		{
			logger.debug("Leave importPublicKey(byte[] data)");
			throw new PkiException("Bad SM9MasterKey Encode");
		}
				
		SM9MasterKey temp = null;
		try
		{
			temp = new SM9MasterKey(hSM9MasterKey);
			logger.debug("Leave importPublicKey(byte[] data,int offset ,int length),new hSM9MasterKey={}",new Long(hSM9MasterKey));
			return temp;
		}
		catch (PkiException e)
		{
			logger.warn("importPublicKey(byte[] data,int offset ,int length) catch exception",e);
			freeSM9MasterKey(hSM9MasterKey);
			throw e;
		}
	}
	
	public static SM9MasterKey importPublicKey(byte data[], int offset, int length)
		throws PkiException
	{
		logger.debug("Enter importPublicKey(byte[] data,int offset,int length),offset={},length={}",
				new Integer(offset),new Integer(length));
		long hSM9MasterKey = importPublickey(data, offset, length);
		if (hSM9MasterKey == 0)
		{
			logger.debug("Leave importPublicKey(byte[] data,int offset ,int length)");
			throw new PkiException("Bad SM9MasterKey Encode");
		}
				
		SM9MasterKey temp = null;
		try
		{
			temp = new SM9MasterKey(hSM9MasterKey);
			logger.debug("Leave importPublicKey(byte[] data,int offset ,int length),new hSM9MasterKey={}",new Long(hSM9MasterKey));
			return temp;
		}
		catch (PkiException e)
		{
			logger.warn("importPublicKey(byte[] data,int offset ,int length) catch exception",e);
			freeSM9MasterKey(hSM9MasterKey);
			throw e;
		}
	}
	
	/**
	 * 生成用户私钥
	 */
	public SM9UserKey generateUserKey(int hashAlgo,byte id[])
	{   
	    logger.debug("Enter generateUserKey(int hashAlgo, byte[]id)");
		// A user key is derived from this master key and the id, hashed with hashAlgo. A result of
		// 0 from the native call means failure, and the method returns null.
		long hSm9UserKey=generateUserKey(hSM9MasterKey,hashAlgo,id);
		if(hSm9UserKey==0)
		{
			logger.debug("Leave generateUserKey(int hashAlgo, byte[]id)");
			return null;
		}
		SM9UserKey sm9userkey=null;
		try
		{
			sm9userkey=new SM9UserKey(hSm9UserKey);
			logger.debug("Leave generateUserKey(int hashAlgo, byte[]id),hSm9UserKey={}",new Long(hSm9UserKey));
			return sm9userkey;
		}
		catch(PkiException e)
		{
			logger.error("generateUserKey(int hashAlgo, byte[]id) catch exception",e);
			logger.debug("Leave generateUserKey(int hashAlgo, byte[]id),return null");
			sm9userkey=null;
			// The new SM9UserKey never took ownership, so the user-key handle is released through
			// SM9UserKey's own free routine, not the master-key one.
			SM9UserKey.freeSM9UserKey(hSm9UserKey);
			return sm9userkey;
		}
	}
	
	public SM9UserKey generateUserKey( byte id[])
	{   
	    logger.debug("Enter generateUserKey( byte[]id)");
		// Same as the hashAlgo overload, with SM3 fixed as the hash algorithm.
		long hSm9UserKey=generateUserKey(hSM9MasterKey,Hash.SM3,id);
		if(hSm9UserKey==0)
		{
			logger.debug("Leave generateUserKey(byte[]id)");
			return null;
		}
		SM9UserKey sm9userkey=null;
		try
		{
			sm9userkey=new SM9UserKey(hSm9UserKey);
			logger.debug("Leave generateUserKey(byte[]id),hSm9UserKey={}",new Long(hSm9UserKey));
			return sm9userkey;
		}
		catch(PkiException e)
		{
			logger.error("generateUserKey(byte[]id) catch exception",e);
			logger.debug("Leave generateUserKey( byte[]id),return null");
			sm9userkey=null;
			SM9UserKey.freeSM9UserKey(hSm9UserKey);
			return sm9userkey;
		}
	}
	
	/**
	 * 获取主密钥类型
	 */
	public int getType() { 
		logger.debug("Enter getType(),hSM9MasterKey={}",new Long(hSM9MasterKey));
		logger.debug("Leave getType(),return {}",new Integer(type));
		return type;
	}
	/**
	 * 获取用户标识的hid值
	 */
	public int getHid() {
		logger.debug("Enter getHid(),hSM9MasterKey={}",new Long(hSM9MasterKey));
		logger.debug("Leave getHid(),return {}",new Integer(hid));
		return hid;
	}

    /**
     * 使用本主密钥验证本签名算法产生的签名数据
     * @param id 用户标识符
     * @param data 要验证签名的数据
     * @param signature 待验证的签名数据
     * @return 如果验证签名成功，返回true，否则返回false
     */
    public boolean verify(byte[] id,byte[] data,byte[] signature)
    {
        // Hash.SM3 is the hash algorithm used whenever none is given. It matches the value used by
        // the encrypt, session-key and user-key defaults.
        return verify(hSM9MasterKey,id,Hash.SM3,data,0,data.length,signature);
    }
	
    /**
     * 使用本主密钥验证本签名算法产生的签名数据
     * @param id 用户标识符
     * @param hash 签名数据的Hash
     * @param signature 待验证的签名数据
     * @return 如果验证签名成功，返回true，否则返回false
     */
	public boolean verify(byte[] id,Hash hash,byte[] signature)
	{
		// Passes only the native handle of the caller's Hash. The caller builds the digest state
		// beforehand and still owns and frees the Hash afterwards.
		return verifyHash( hSM9MasterKey,id,hash.hHash, signature);
	}
    /**
     * 使用本主密钥验证本签名算法产生的签名数据
     * @param id 用户标识符
     * @param data 要验证签名的数据
     * @param offset data中待验证数据的偏移量
     * @param dataLen 待验证数据的长度
     * @param signature 待验证的签名数据
     * @return 如果验证签名成功，返回true，否则返回false
     */
	public boolean verify(byte[] id,byte[] data, int offset,int dataLen,byte[] signature)
	{
		// Verifies data[offset, offset+dataLen) with SM3.
		return verify(hSM9MasterKey,id,Hash.SM3,data,offset,dataLen,signature);
	}
    /**
     * 使用本主密钥验证本签名算法产生的签名数据
     * @param id 用户标识符
     * @param hashAlgo 签名使用的hash算法
     * @param data 要验证签名的数据
     * @param signature 待验证的签名数据
     * @return 如果验证签名成功，返回true，否则返回false
     */
	public boolean verify(byte[] id,int hashAlgo,byte[] data,byte[] signature)
	{
		return verify(hSM9MasterKey,id,hashAlgo,data,0,data.length,signature);
	}
    /**
     * 使用本主密钥验证本签名算法产生的签名数据
     * @param id 用户标识符
     * @param hashAlgo 签名使用的hash算法
     * @param data 要验证签名的数据
     * @param offset data中待验证数据的偏移量
     * @param dataLen 待验证数据的长度
     * @param signature 待验证的签名数据
     * @return 如果验证签名成功，返回true，否则返回false
     */
	public boolean verify(byte[] id,int hashAlgo,byte[] data, int offset,int dataLen,byte[] signature)
	{
		return verify(hSM9MasterKey,id,hashAlgo,data,offset,dataLen,signature);
	}
	/**
	 * 使用会话密钥加密数据
	 * @param data 要加密的数据
	 */
	public byte[] encrypt(byte[] id,byte[] data,int macKeyLen)
	{
		// Produces C1 || MAC || C, where C is data XORed with the first data.length bytes of a
		// derived key. The MAC is the hash of C followed by the next macKeyLen key bytes. Example
		// with SM3 (32-byte digest), 16 bytes of data, macKeyLen 32 and a C1 of length c: the key
		// is 48 bytes and the output is c + 32 + 16 bytes.
		logger.debug("Enter encrypt(byte[] id,int hashAlgo, byte[] data, int macKeyLen)");
		Hash hash = null;
		byte[] C2;
		byte[] sessionKey = new byte[data.length + macKeyLen];
		// Fills sessionKey with data.length + macKeyLen derived bytes and returns the
		// encapsulation C1 that goes at the front of the output.
		byte[] C1 =generateSessionKey(id,Hash.SM3,data.length+macKeyLen,sessionKey);
		try
		{
			try
			{
				hash = new Hash(Hash.SM3);
				// The MAC slot is sized by the hash digest length, not by macKeyLen, which only
				// sets how many key bytes are mixed into the MAC.
				C2 = new byte[C1.length + data.length + hash.getHashLength()];
				System.arraycopy(C1,0,C2,0,C1.length);
				for (int i = 0; i < data.length; i++)
				{
					// Writes C into the tail of C2 first, because the MAC step below reads the
					// ciphertext from that tail.
					C2[C2.length-data.length+i] = (byte) (sessionKey[i] ^ data[i]);
				}
				// The MAC covers the ciphertext and then the key bytes right after the part used
				// for XOR. Reordering these two updates changes the MAC.
				hash.update(C2, C2.length - data.length, data.length);
				hash.update(sessionKey, data.length, macKeyLen);
				// Places the digest between C1 and C, at offset C1.length.
				System.arraycopy(hash.doFinal(), 0, C2, C1.length, hash.getHashLength());
			}
			finally
			{
				// Frees the Hash on success and on failure alike. On failure the catch below then
				// returns null.
				if (hash != null)
				{
					hash.free();
				}
			}
		}
		catch (PkiException e){
			logger.error("createHashObjectForVerify() catch exception",e);
			logger.debug("Leave encrypt(byte[] id,int hashAlgo, byte[] data, int macKeyLen)");
			return null;
		}
		return C2;
	}
	
    /**
     * 使用会话密钥加密数据
     * @param hashAlgo 加密使用的hash算法
     * @param data 要加密的数据
     */
	public byte[] encrypt(byte[] id, int hashAlgo, byte[] data, int macKeyLen)
	{
	    logger.debug("Enter encrypt(byte[] id,int hashAlgo, byte[] data, int macKeyLen)");
		Hash hash = null;
		byte[] C2;
		byte[] sessionKey = new byte[data.length + macKeyLen];
		// Same layout as the SM3 version, but hashAlgo is used for both key derivation and the
		// MAC. The MAC width is that algorithm's digest length.
		byte[] C1 =generateSessionKey(id, hashAlgo, data.length + macKeyLen, sessionKey);
		try
		{
			try
			{
				hash = new Hash(hashAlgo);
				C2 = new byte[C1.length + data.length + hash.getHashLength()];
				System.arraycopy(C1,0,C2,0,C1.length);
				for (int i = 0; i < data.length; i++)
				{
					C2[C2.length-data.length+i] = (byte) (sessionKey[i] ^ data[i]);
				}
				hash.update(C2, C2.length - data.length, data.length);
				hash.update(sessionKey, data.length, macKeyLen);
				System.arraycopy(hash.doFinal(), 0, C2, C1.length, hash.getHashLength());
			}
			finally
			{
				if (hash != null)
				{
					hash.free();
				}
			}
		}
		catch (PkiException e){
			logger.error("createHashObjectForVerify() catch exception",e);
			logger.debug("Leave encrypt(byte[] id,int hashAlgo, byte[] data, int macKeyLen)");
			return null;
		}
		return C2;
	}
	/**
	 * The native result is keyLen key bytes followed by the encapsulation. The first part is
	 * copied into the caller's sessionKey, which must hold at least keyLen bytes, and the rest is
	 * returned. Example: a native result of length keyLen + n gives an n-byte return value.
	 */
	public byte[] generateSessionKey(byte[] id,int keyLen,byte[] sessionKey)	
	{
		logger.debug("Enter generateSessionKey(byte[] id, int keyLen,byte[] sessionKey)");
		byte tmp[] = generateSessionKey(hSM9MasterKey, id, Hash.SM3,keyLen);
		logger.debug("Leave generateSessionKey(byte[] id, int keyLen,byte[] sessionKey)");
		// If the native call returns null, this copy throws NullPointerException.
		System.arraycopy(tmp,0,sessionKey,0,keyLen);
		byte[] ret = new byte[tmp.length - keyLen];
		System.arraycopy(tmp,keyLen,ret,0,ret.length);
		return ret;
	}
	public byte[] generateSessionKey(byte[] id, int hashAlgo, int keyLen,byte[] sessionKey)	
	{
		logger.debug("Enter generateSessionKey(byte[] id, int hashAlgo, int keyLen,byte[] sessionKey)");
		// Same split as the SM3 overload, with the caller's hash algorithm.
		byte tmp[] = generateSessionKey(hSM9MasterKey, id, hashAlgo,keyLen);
		System.arraycopy(tmp,0,sessionKey,0,keyLen);
		byte[] ret = new byte[tmp.length - keyLen];
		System.arraycopy(tmp,keyLen,ret,0,ret.length);
		logger.debug("Leave GenerateSessionKey(byte[] id, int hashAlgo, int keyLen,byte[] sessionKey)");
		return ret;
	}
	
	/**
	 * 导出主密钥对
	 * @return 返回主密钥对编码数据
	 */
	public byte[] exportKeypair()
	{
		logger.debug("Enter exportKeypair()");
		// Returns the native encoding of the whole key pair, which importKeyPair can read back.
		byte[] ret = exportKeypair(hSM9MasterKey);
		logger.debug("Leave exportKeypair()");
		return ret;
	}
	/**
	 * 导出公开密钥参数<br/>
	 * @return 返回主公钥编码数据
	 */
	public byte[] exportPublicKey()
	{
		logger.debug("Enter exportPublicKey()");
		// Returns the public-part encoding, which importPublicKey can read back.
		byte[] ret = exportPublicKey(hSM9MasterKey);
		logger.debug("Leave exportPublicKey()");
		return ret;
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			// Holds this object's monitor while freeing during finalization. super.finalize runs
			// even if free throws.
			synchronized(this){
				free();
			}
		}
		finally
		{
			super.finalize();
		}
	}
	
	@Override
	public void free()
	{
		logger.debug("Enter free()");
		// Checking for 0 means only the first free releases the handle. Later calls, including the
		// one from finalize, do nothing.
		if (hSM9MasterKey != 0)
		{
			logger.debug("hSM9MasterKey={}",new Long(hSM9MasterKey));
			freeSM9MasterKey(hSM9MasterKey);
			// Zeroing the handle after release keeps finalize or a second free from passing the
			// same handle to the native free again.
			hSM9MasterKey = 0;
		}
		logger.debug("Leave free()");
	}
	
	/**
	 * 复制一个SM9MasterKey对象
	 * @return 一个SM9MasterKey对象
	 * @throws PkiException
	 */
	public SM9MasterKey dup() throws PkiException
	{
		logger.debug("Enter dup(),hSM9MasterKey={}",new Long(hSM9MasterKey));
		// The copy gets its own handle, which must be released through the copy's own free.
		// Freeing this object does not release it.
		long tmp = dupSM9MasterKey(hSM9MasterKey);
		if(tmp == 0)
		{
			logger.warn("Leave dup(),dupSM9MasterKey return null");
			throw new PkiException("dupSM9MasterKey fail");
		}
		SM9MasterKey temp;
		try
		{			
			temp = new SM9MasterKey(tmp);
			logger.debug("Leave dup(),new hSM9MasterKey={}",new Long(tmp));
			return temp;
		}
		catch (PkiException e)
		{
			logger.warn("dup() catch exception",e);
			// The wrapper was never built, so the duplicated handle is released here before the
			// exception is rethrown.
			freeSM9MasterKey(tmp);
			throw e;
		}
	}


	/**
	 * Every native method that returns a long handle uses 0 to signal failure, and the Java
	 * callers above check for it.
	 */
	private static native long generateKeypair(int type, int hid);
	private static native byte[] generateSessionKey(long hSM9MasterKey, byte[] id, int hashAlgo, int keyLen);
	private static native long generateUserKey(long hSM9MasterKey, int hashAlgo, byte[]id);
	private static native long importKeypair(byte data[], int offset, int length);
	private static native long importPublickey(byte data[], int offset,int length);
	private static native boolean verify(long hSM9MasterKey,byte[] id,int hashAlgo,byte[] data, int offset,int dataLen,byte[] signature);
	private static native boolean verifyHash(long hSM9MasterKey,byte[] id,long hHash, byte[] signature);
	private static native byte[] exportKeypair(long handle);
	private static native byte[] exportPublicKey(long handle);
	private static native long dupSM9MasterKey(long handle);
	/**
	 * Package-private so the factories can release a handle that no wrapper owns.
	 */
	static native void freeSM9MasterKey(long handle);
}
