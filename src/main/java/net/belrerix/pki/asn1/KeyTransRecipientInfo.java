/*
 * Holds one key-transport recipient: version, recipient identifier, key-encryption algorithm and
 * encrypted key. It is built from Java values, or from a native handle whose init fills the fields
 * and two sub-handles that are wrapped straight away. Both toHandle and encode first DER-encode
 * the identifier and the algorithm, then pass everything to native code. A handle from toHandle
 * must be released with freeHandle, as EnvelopedData.addKeyTransRecipientInfo does.
 */
package net.belrerix.pki.asn1;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

/**
 * KeyTransRecipientInfo
 */
@Deprecated
public class KeyTransRecipientInfo {

	// 对象构造
	public KeyTransRecipientInfo( int version, RecipientIdentifier rid, AlgorithmIdentifier keyEncAlg, byte[] encryptedKey ) {
		this.version = version;
		this.rid = rid;
		this.keyEncryptionAlgorithm = keyEncAlg;
		this.encryptedKey = encryptedKey;
	}
	
	// 句柄处理
	KeyTransRecipientInfo( long hKeyTransRecipientInfo ) {
		// The two sub-handle fields read next start at 0 and no Java code here sets them, so init
		// must run first; afterwards they are reset to 0 because the wrappers now hold the data.
		init(hKeyTransRecipientInfo);
		this.keyEncryptionAlgorithm = new AlgorithmIdentifier(this.keyEncryptionAlgorithmHandle);
		this.rid = new RecipientIdentifier(this.ridHandle);
		keyEncryptionAlgorithmHandle = 0;
		ridHandle = 0;
	}
	
	/**
	 * 返回加密的对称加密密钥
     */
	public byte[] getEncryptedKey() {
		return encryptedKey;
	}
        
	/**
     * 返回接受者信息的密钥加密算法，（例如，RSA）
     */
    @Deprecated
	public AlgorithmIdentifier getKeyEncryptionAlgorithm() {
		return keyEncryptionAlgorithm;
	}
    
    /**
     * 返回接受者信息的接受者标识
     */
    @Deprecated
    public RecipientIdentifier getRecipientIdentifier() {
    	return rid;
    }
    
    /**
     * 返回接受者信息的版本号
     */
    public int getVersion() {
    	return version;
    }
	
	// 将对象转为句柄
	long toHandle() throws PkiException {
		// Package-private; the caller owns the returned native handle and must pass it to
		// freeHandle, and a PkiException from encoding the algorithm propagates.
		return toHandle(version, rid.encode(), keyEncryptionAlgorithm.encode(), encryptedKey);
	}


	/**
	 * 返回密钥传递类型的信息域 DER 编码
     */
    public byte[]  encode() throws PkiException {
		return encode(version, rid.encode(), keyEncryptionAlgorithm.encode(), encryptedKey);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// implement details
	static native void freeHandle(long handle);
	private static native long toHandle(int version, byte[] encodedRid, byte[] encodedKeyEncAlg, byte[] encryptedKey);

	private static native byte[] encode(int version, byte[] encodedRid, byte[] encodedKeyEncAlg, byte[] encryptedKey);
	private native void init(long handle);


	private int version;
	private RecipientIdentifier rid;
	private AlgorithmIdentifier keyEncryptionAlgorithm;
	private byte[] encryptedKey;
    /**
     * Only used while building from a handle, and zero at all other times.
     */
    private long ridHandle = 0;
    private long keyEncryptionAlgorithmHandle = 0;

	static {
		Util.loadNativeLibrary();
	}
}
