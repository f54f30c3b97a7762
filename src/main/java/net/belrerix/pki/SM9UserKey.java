/*
 * Wraps a native SM9 user key handle and sends signing, session-key decryption, full decryption,
 * export and master-key queries through static native methods that take that handle. A key is
 * obtained from importUserKeyPair, which turns a zero handle into an exception and frees the
 * handle if construction fails; construction also reads the user ID once. Most instance methods
 * use the shared handle, so free (or finalization) must come last, and free zeroes it so repeated
 * calls do nothing. Hash objects from createHashObjectForSign carry a one-byte prefix and are then
 * handed to sign(Hash).
 */
package net.belrerix.pki;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SM9UserKey implements Freeable{
	
	static
	{
		// The native methods below need the library loaded before any of them runs, so it is
		// loaded when the class initializes.
		Util.loadNativeLibrary();
	}
	
	private static final Logger logger = LoggerFactory.getLogger(SM9UserKey.class);
	
	SM9UserKey(long hSM9UserKey) throws CryptoException {
		init(hSM9UserKey);
	}
	
	private void init(long hSM9UserKey) {
		logger.info("init(long hSM9UserKey),hSM9MasterKey={}", hSM9UserKey);
		this.hSM9UserKey = hSM9UserKey;
		// The ID is fetched once here and cached; getId returns this same array without calling
		// native code again.
		this.id = getSM9UserKeyId(hSM9UserKey);
	}
	
	/**
	 * Native handle; zero means freed, and free resets it to zero.
	 */
	long hSM9UserKey;
	private byte[] id;
	private static native long importUserKeypair(byte[] encode,int offset,int length);
	private static native byte[] export(long hSM9UserKey);
	private static native byte[] getSM9UserKeyId(long hSM9UserKey);
	private static native byte[] sign(long hSM9UserKey,int hashAlg,byte[] buf,int offset,int len);
	private static native byte[] signHash(long hSM9UserKey,long hHash);
	
	private static native long getMasterKey(long hSM9UserKey);
	private static native byte[] decryptSessionKey(long hSM9UserKey,int hashAlgo,int keyLen,byte[] encKey);
	
	static native void freeSM9UserKey(long hSM9UserKey);
	
	/**
	 * 生成用于签名的Hash对象
	 * @return Hash对象，用于用户密钥的签名运算，可用Hash的update方法更新Hash，最后调用本类的sign(Hash hash)签名
	 */
	public static Hash createHashObjectForSign() {
		logger.info("Enter createHashObjectForSign()");
		// Declared outside the try so that a Hash created before a failing update can still be
		// freed in the catch.
		Hash hash = null;
		try {
			hash = new Hash(Hash.SM3);
			// Feeds a one-byte prefix before any caller data, so the final digest covers prefix
			// plus message; a failure in either step returns null instead of throwing.
			hash.update(new byte[] {0x02});
			logger.info("Leave createHashObjectForSign()");
			return hash;
			
		} catch (Exception e) {
			if ( hash != null ) {
				hash.free();
			}
			logger.error("createHashObjectForSign() catch exception", e);
			logger.info("Leave createHashObjectForSign(),return null");
			return null;
		}
	}

	/**
	 * 生成用于签名的Hash对象
	 * @param hashAlg 杂凑算法
	 * @return Hash对象，用于用户密钥的签名运算，可用Hash的update方法更新Hash，最后调用本类的sign(Hash hash)签名
	 */
	public static Hash createHashObjectForSign(int hashAlg) {
		logger.info("Enter createHashObjectForSign(int algo),algo={}", hashAlg);
		Hash hash = null;
		try {
			hash = new Hash(hashAlg);
			logger.info("Leave createHashObjectForSign(int algo)");
			// Same scheme as the SM3 variant, but with the caller's algorithm and a prefix byte of
			// a different value.
			hash.update(new byte[] {50});//加前缀
			return hash;
		} catch (Exception e) {
			if ( hash != null ) {
				hash.free();
			}
			logger.error("createHashObjectForSign(int algo) catch exception", e);
			logger.info("Leave createHashObjectForSign(int algo),return null");
			return null;
		}
	}

	/**
	 * 导入SM9用户签名密钥对,SM9UserKey对象使用结束后需要调用free函数
	 * @param encode SM9签名密钥对
	 * @param offset 偏移量
	 * @param length 长度
	 * @return SM9UserKey对象
	 * @exception CryptoException
	 */
	public static SM9UserKey importUserKeyPair(byte[] encode, int offset,
			int length) throws CryptoException {
		logger.info("Enter importUserKeyPair(byte[] data,int offset,int length),offset={},length={}", offset, length);
		long hSM9UserKey = importUserKeypair(encode, offset, length);
		// The native import reports a bad encoding by returning a zero handle.
		if (hSM9UserKey == 0) {
			logger.info("Leave importUserKeyPair(byte[] data,int offset ,int length)");
			throw new CryptoException("Bad SM9UserKey Encode");
		}
		else {
			try {
				SM9UserKey obj = new SM9UserKey(hSM9UserKey);
				logger.info("Leave importKeyPair(byte[] data,int offset ,int length),new hSM9UserKey={}", hSM9UserKey);
				return obj;
			} catch (CryptoException e) {
				logger.warn("importKeyPair(byte[] data,int offset ,int length) catch exception",e);
				// No object owns the handle yet, so it is freed here before rethrowing.
				freeSM9UserKey(hSM9UserKey);
				throw e;
			}
		}
	}


	public byte[] decrypt(int idCheckSumHashAlg, byte[] cipher, int preSharedKeyLen) {
		logger.info("Enter decrypt(int hashAlgo, byte[] cipher,int macKeyLen)");
		
		
		
		Hash hashObj = null;
		try {
		 hashObj = new Hash(idCheckSumHashAlg);
		byte[] plain = null;
		
		// Layout is c1 (65 bytes) || mac || c2, so c2 gets what is left; e.g. 200 bytes with SM3's
		// 32-byte digest gives 200-32-64-1 = 103 message bytes, and anything below zero returns
		// null.
		int messageLen = cipher.length - hashObj.getHashLength ()-64-1;
		//	eb=c1 ||mac|| c2
		if( messageLen < 0 )
		{
			return null;//长度不够
		}
		plain = new byte[messageLen];

		//计算密钥B
		byte idPlusCipher[]=new byte[65];
		
		//idPlusCipher,c1
		System.arraycopy(cipher, 0, idPlusCipher, 0, idPlusCipher.length);
		// Derives messageLen + preSharedKeyLen bytes from c1 via the SM3 overload: the first
		// messageLen bytes mask c2 and the remaining bytes key the MAC.
		byte[]B= decryptSessionKey(messageLen+preSharedKeyLen, idPlusCipher);
		
		byte[] tmpHash = B;
		
		
		// MAC input is c2 (the last messageLen bytes) followed by the key-material tail that
		// starts at index messageLen.
		hashObj.update(cipher, cipher.length - messageLen, messageLen);
		hashObj.update(B, messageLen, preSharedKeyLen);
		
		byte[] m = hashObj.doFinal();
		
		// The digest is compared with the bytes right after c1, starting at offset 65; any
		// mismatch throws, and the catch turns that into a null result.
		for (int i = 0; i < m.length; i++) {
			if (m[i] != cipher[i+1+64]) {
				throw new CryptoException("decrypt fail,mac mismatch");
			}
		}
		
		
		
		for (int i = 0; i < messageLen; i++) {
			// XOR of the key material with c2 recovers the plaintext one byte at a time.
			plain[i] = (byte) (tmpHash[i]^cipher[ cipher.length- messageLen + i]);
		}
		return plain;
		} catch (Exception e) {
			logger.error("decrypt(int hashAlgo, byte[] cipher,int macKeyLen)catch exception", e);
			logger.info("Leave decrypt(int hashAlgo, byte[] cipher,int macKeyLen)");
			return null;
		} finally {
			try {
				// The hash object is freed on every exit path, including the early null return for
				// short input.
				if ( hashObj != null ) {
					hashObj.free();
				}
			} catch (Exception e) {
				logger.error("decrypt(int hashAlgo, byte[] cipher,int macKeyLen)catch exception", e);
				logger.info("Leave decrypt(int hashAlgo, byte[] cipher,int macKeyLen)");
				return null;
			}
		}

	}
	/**
	 * 使用SM9算法解密数据
	 * @param cipher 密文
	 * @param preSharedKeyLen 预共享密钥的长度
	 * @return 原文
	 */
	public byte[] decrypt( byte[] cipher, int preSharedKeyLen )
	{
		logger.info("Enter decrypt(int hashAlgo, byte[] cipher,int macKeyLen)");
		// Delegates with SM3 as the hash for the ID checksum.
		return decrypt(Hash.SM3, cipher, preSharedKeyLen);
	}
	/**
	 * 使用SM9算法解密
	 * @param hashAlgo 杂凑算法
	 * @param keyLen 获得会话密钥的长度
	 * @param encKey B的密文
	 * @return 会话密钥B
	 */
	public byte[] decryptSessionKey(int hashAlgo, int keyLen,byte[] encKey) {
		logger.info("Enter decryptSessionKey(int hashAlgo, int keyLen,byte[] encKey)");
		// Uses this key's handle with the caller's algorithm; the two-argument overload below
		// fixes SM3.
		byte[] b = decryptSessionKey(hSM9UserKey, hashAlgo, keyLen, encKey);
		logger.info("Leave decryptSessionKey(byte[] id, int hashAlgo, int keyLen,byte[] encKey)");
		return b;
	}
	
	/**
	 * 使用SM9算法解密
	 * @param keyLen 获得会话密钥的长度
	 * @param encKey B的密文
	 * @return 会话密钥B
	 */
	public byte[] decryptSessionKey(int keyLen,byte[] encKey) {
		logger.info("Enter decryptSessionKey(int keyLen,byte[] encKey)");
		byte[] b = decryptSessionKey(hSM9UserKey, Hash.SM3, keyLen, encKey);
		logger.info("Leave decryptSessionKey(int keyLen,byte[] encKey)");
		return b;
	}
	
	/**
	 * 释放SM9UserKey对象
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try {
			// free runs under this object's lock, and super.finalize still runs if free throws.
			synchronized (this) {
				this.free();
			}
		} finally {
			super.finalize();
		}
	}
	
	
	/**
	 * 导出SM9密钥对
	 * @return SM9密钥对编码
	 * @exception CryptoException
	 */
	public byte[] export() {
		logger.info("Enter export()");
		byte[] b = export(hSM9UserKey);
		logger.info("Leave export()");
		return b;
	}

	@Override
	public void free() {
		logger.info("Enter free()");
		// The zero check and reset make free idempotent, so an explicit free followed by
		// finalization never frees the handle twice.
		if ( hSM9UserKey != 0 ) {
			logger.info("hSM9UserKey={}", hSM9UserKey);
			freeSM9UserKey(hSM9UserKey);
			hSM9UserKey = 0;
		}
		logger.info("Leave free()");
	}
	
	/**
	 * 获得SM9用户密钥所属Hid
	 * @return Hid
	 */
	public int getHid(){
		logger.info("Enter getHid(),hSM9UserKey={}", hSM9UserKey);
		// The native call yields a separate master key handle; zero means none and gives -1.
		long hSM9MasterKey = getMasterKey(hSM9UserKey);
		if ( hSM9MasterKey == 0 ) {
			logger.warn("Leave  getHid()");
			return -1;
		}
		try {
			SM9MasterKey mk = new SM9MasterKey(hSM9MasterKey);
			logger.info("Leave getHid(),new hSM9MasterKey={}", hSM9MasterKey);
			try {
				return mk.getHid();
			} finally {
				// The temporary master key is freed after the Hid is read, whether that read
				// returns or throws.
				mk.free();
			}
		}
		catch (CryptoException e) {
			logger.warn("getHid() catch exception", e);
			// The constructor failed, so the raw handle was never wrapped and is freed directly.
			SM9MasterKey.freeSM9MasterKey(hSM9MasterKey);
			return -1;
		}
	}
	
	/**
	 * 获得SM9用户密钥所属用户ID
	 * @return 用户ID
	 */
	public byte[] getId(){
		logger.info("Enter getId(),hSM9UserKey={}", hSM9UserKey);
		logger.info("Leave getId()");
		return this.id;
	}
	

	///////////////////////////////////////
	/*  	SM9用户公钥 密钥对扩展属性   */
	/////////////////////////////////////
	/**
	 * 获得SM9用户密钥所属SM9主密钥类型
	 * @return SM9主密钥类型
	 */
	public int getType(){
		logger.info("Enter getType(),hSM9UserKey={}", hSM9UserKey);
		// Same handle lifecycle as getHid: wrap, read, free, or free the raw handle on failure.
		long hSM9MasterKey = getMasterKey(hSM9UserKey);
		if ( hSM9MasterKey == 0 ) {
			logger.warn("Leave  getType()");
			return -1;
		}
		try {
			SM9MasterKey mk = new SM9MasterKey(hSM9MasterKey);
			logger.info("Leave getType(),new hSM9MasterKey={}", hSM9MasterKey);
			try {
				return mk.getType();
			} finally {
				mk.free();
			}
		}
		catch (CryptoException e) {
			logger.warn("getType() catch exception", e);
			SM9MasterKey.freeSM9MasterKey(hSM9MasterKey);
			return -1;
		}
	}
	
	
	////////////////////////////////////////////
	/*  	SM9签名私钥对数据进行签名          */
	////////////////////////////////////////////
	/**
	 * 使用用户私钥对数据签名
	 * @param alg 杂凑算法
	 * @param msgBuf 待签名数据
	 * @return 签名数据
	 */
	public byte[] sign( int alg, byte[] msgBuf ) {
		return sign( hSM9UserKey, alg, msgBuf, 0, msgBuf.length );
	}

	/**
	 * 使用用户私钥对数据签名
	 * @param alg 杂凑算法
	 * @param msgBuf 待签名数据
	 * @param offset 起点
	 * @param len 长度 
	 * @return 签名数据
	 */
	public byte[] sign(int alg, byte[] msgBuf, int offset, int len) {
		return sign( hSM9UserKey, alg, msgBuf, offset, len );
	}
	
	/**
	 * 使用用户私钥外签原文已经做过HASH运算的数据
	 * @param hash 已做过HASH运算的对象
	 * @return 签名数据
	 * @exception CryptoException
	 */
	public byte[] sign( Hash hash ) {
		// Passes the Hash's own native handle, so the signed digest includes everything fed to it,
		// such as the prefix from createHashObjectForSign.
		return signHash( hSM9UserKey, hash.hHash );
	}

	/**
	 * SM9签名原文
	 * @param in 需要签名的原文
	 * @return 签名值
	 * @exception CryptoException 失败
	 */
	public byte[] sign( byte[] in ){
		// Defaults to SM3 over the whole array; the overload below takes a slice.
		return sign( hSM9UserKey, Hash.SM3, in, 0, in.length);
	}
	
	public byte[] sign( byte[] in,int offset,int len ){
		return sign( hSM9UserKey, Hash.SM3, in, offset, len);
	}

}
