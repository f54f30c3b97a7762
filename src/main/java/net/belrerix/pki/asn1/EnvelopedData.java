/*
 * Wraps a native enveloped-data structure held through the handle hEnvelopedData, which is nonzero
 * after a successful constructor and set to 0 by free, which finalize also calls. Input is decoded
 * from a stream, a whole array or an array range. A KeyTransRecipientInfo is added by turning it
 * into a temporary native handle that is freed after the call, and read back as handles that are
 * each wrapped in a KeyTransRecipientInfo. The stream outputs build a MemoryInputStream from a
 * native buffer and then free that buffer; isContentInfo is passed to both encode paths.
 */
package net.belrerix.pki.asn1;

import java.io.IOException;
import java.io.InputStream;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.MemoryInputStream;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

/**
 * 信封数据
 */
@Deprecated
public class EnvelopedData implements Freeable {

	/**
	 * 创建一个信封数据对象
	 *
	 * @throw PkiException 无效的输入流
	 * @throw IOException I/O异常
	 */
	@Deprecated
	public EnvelopedData(InputStream input) throws IOException,PkiException {
		// The stream is read by MemoryInputStream into a native-side buffer whose address goes to
		// the decoder; the stream is closed whether or not decoding succeeds, and close errors are
		// ignored.
		long inputBuf = 0;

		MemoryInputStream mis = new MemoryInputStream(input);
		try {
			inputBuf = mis.buffer();

			hEnvelopedData = decodeEnvelopedDataFromBuffer(inputBuf);
			// A zero handle means the native decoder rejected the input.
			if( hEnvelopedData == 0 )
				throw new PkiException("bad EnvelopedData");
		}
		finally{
			try{ mis.close(); }
			catch( Exception x){}
		}
	}
	
	/**
	 * 创建一个信封数据对象
	 *
	 * @param buffer 包括DER编码的信封数据的缓冲区
	 * @throw PkiException 无效的DER编码
	 */
	public EnvelopedData(byte[] buffer) throws PkiException {
		this(buffer, 0, buffer.length);
	}
	public EnvelopedData(byte[] buffer, int offset, int length) throws PkiException {
        hEnvelopedData = decodeEnvelopedData(buffer,offset,length);
        if( hEnvelopedData == 0 )
            throw new PkiException("bad EnvelopedData");
    }

	/** 添加密钥传输接受者信息 */
	public void addKeyTransRecipientInfo(KeyTransRecipientInfo ktri) throws PkiException {
		// hHandle stays 0 if toHandle throws, so nothing is freed then; otherwise the temporary
		// handle is released in finally whether the add succeeds or fails.
		long hHandle = 0;

		try {
			hHandle = ktri.toHandle();
			if( !addKeyTransRecipientInfo(hEnvelopedData,hHandle) )
				throw new PkiException("addKeyTransRecipientInfo fail");
		}
		finally {
			if( hHandle != 0 )
				KeyTransRecipientInfo.freeHandle(hHandle);
		}
	}

	public native boolean addKeyTransRecipientInfo(long hEnvelopedData, long hKeyTransRecipientInfo);
    public native boolean deleteKeyTransRecipientInfo(long hEnvelopedData, byte[] encodededKeyTransRecipientInfo);

	/** 从信封数据中删除一个密钥传输接受者信息 */
	public boolean deleteKeyTransRecipientInfo(RecipientIdentifier rid) {
		// The recipient to remove is identified by its DER-encoded RecipientIdentifier.
		return deleteKeyTransRecipientInfo(hEnvelopedData, rid.encode());
	}
    
	/**
     * 返回编码后的信封数据
     */
    public byte[] encode() {
		return encode(hEnvelopedData,isContentInfo);
    }

	/**
     * 返回编码后的信封数据
     */
	public InputStream encodeToStream() throws PkiException {
		// A zero buffer means native encoding failed; once it is nonzero, the buffer is freed in
		// finally whether or not the stream was built.
		long partlenBuffer = encodeToBuffer(hEnvelopedData,isContentInfo);
		if( partlenBuffer == 0 )
			throw new PkiException("encodeToBuffer fail");

		try {
			return new MemoryInputStream(partlenBuffer);
		}
		catch (Exception x) {
			throw new PkiException("encodeToStream fail");
		}
		finally {
			Util.freeBuffer(partlenBuffer);
		}
	}

	/** 释放信封数据以及相关的资源 */
	@Override
	protected void finalize() throws Throwable {
		// free zeroes the handle, so an explicit free before finalization does not lead to a
		// second native release here.
		try{
			synchronized(this){
				free();
			}
		}
		finally {
			super.finalize();
		}
	}

	/** 释放信封数据以及相关的资源 */
	@Override
	public void free() {
		// Zeroing the handle after release makes repeated calls do nothing.
		if( hEnvelopedData != 0 ) {
			freeEnvelopedData(hEnvelopedData);
			hEnvelopedData = 0;
		}
	}

	/** 获取内容加密算法标识 */
	@Deprecated
	public AlgorithmIdentifier getContentEncryptionAlgorithmIdentifier() {
		// The native call returns a handle that the package-private AlgorithmIdentifier(long)
		// constructor wraps.
		return new AlgorithmIdentifier(getContentEncryptionAlgorithmIdentifier(hEnvelopedData));
	}

	/** 返回加密内容 */
	public byte[] getEncryptedContent() {
		return getEncryptedContent(hEnvelopedData);
	}

	/** 以流的形式返回加密内容 */
	public InputStream getEncryptedContentToStream() throws PkiException {
		// Same pattern as encodeToStream: zero means failure, and a nonzero buffer is freed once
		// the stream has been built or has failed.
		long partlenBuffer = getEncryptedContentToBuffer(hEnvelopedData);
		if( partlenBuffer == 0 )
			throw new PkiException("getEncryptedContentToBuffer fail");

		try {
			return new MemoryInputStream(partlenBuffer);
		}
		catch (Exception x) {
			throw new PkiException("getEncryptedContentToBuffer fail");
		}
		finally {
			Util.freeBuffer(partlenBuffer);
		}
	}

	/** 加密内容的内容类型 OID */
	public String getEncryptedContentType() {
		return getEncryptedContentType(hEnvelopedData);
	}
    
    /** 获取版本号 */
    public int getVersion() {
    	return getVersion(hEnvelopedData);
    }
    
	/** 获取 KeyTransRecipientInfo */
	@Deprecated
	public KeyTransRecipientInfo[] getKeyTransRecipientInfo() throws PkiException {
		// A null array from native code is reported as failure; an empty array gives an empty
		// result, one wrapper per handle otherwise.
		long[] lktris = getKeyTransRecipientInfo(hEnvelopedData);
		if( lktris == null )
			throw new PkiException("getKeyTransRecipientInfo fail");

		KeyTransRecipientInfo[] ktris = new KeyTransRecipientInfo[lktris.length];

		for( int i=0; i<lktris.length; i++ ) {
			ktris[i] = new KeyTransRecipientInfo(lktris[i]);
		}
		return ktris;
	}

	// 实现细节
    private long hEnvelopedData = 0;
	/**
	 * Nothing in this class changes it, so both encode methods always receive true.
	 */
	private boolean isContentInfo = true;

	private native long decodeEnvelopedData(byte[] buffer, int offset, int length);
	// 返回句柄
	private native long decodeEnvelopedDataFromBuffer(long buffer);
    private static native byte[] encode(long hEnvelopedData, boolean isContentInfo);
	private static native long encodeToBuffer(long hEnvelopedData, boolean isContentInfo);
    private static native void freeEnvelopedData(long hEnvelopedData);
	private static native long getContentEncryptionAlgorithmIdentifier(long hEnvelopedData);
    private static native byte[] getEncryptedContent(long hEnvelopedData);
	private static native long getEncryptedContentToBuffer(long hEnvelopedData);
    private static native String getEncryptedContentType(long hEnvelopedData);
    private static native int getVersion(long hEnvelopedData);
    
	// 得到密钥传输接受者信息的句柄数组
	public static native long[] getKeyTransRecipientInfo(long hEnvelopedData);

	static {
		Util.loadNativeLibrary();
	}
}
