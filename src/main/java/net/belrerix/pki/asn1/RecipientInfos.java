/*
 * Parses an encoded RecipientInfos value in native code into KeyTransRecipientInfo objects, one
 * per returned handle, and keeps the input bytes. All work happens in the constructor, and the
 * getter only returns the stored array.
 */
package net.belrerix.pki.asn1;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

/** RecipientInfos */

@Deprecated
public class RecipientInfos {
	@Deprecated
	public RecipientInfos(byte[] encodedRecipientInfos) throws PkiException{
		init(encodedRecipientInfos);
	}

	private static native long[] getKeyTransRecipientInfo(byte[] recipientInfos);

	private void init(byte[] encodedRecipientInfos)throws PkiException {
		long lktris[] = null;
			
		// A null result means the native parse failed, and nothing is allocated in that case.
		lktris = getKeyTransRecipientInfo(encodedRecipientInfos);

		if( lktris == null )
			throw new PkiException("getKeyTransRecipientInfo fail");

		try {
			ktris = new KeyTransRecipientInfo[lktris.length];
	
			for( int i=0; i<lktris.length; i++ ) {
				ktris[i] = new KeyTransRecipientInfo(lktris[i]);
			}
			// data is assigned only after every handle has been wrapped.
			this.data = encodedRecipientInfos;
		}
		finally {
			// Each handle is freed here after wrapping, and also when wrapping throws partway; the
			// wrappers keep no reference to the handle, so this is safe to do.
			for( int i=0; i<lktris.length; i++ ) {
				KeyTransRecipientInfo.freeHandle(lktris[i]);
			}
		}
	}


	/** 返回所有对称加密密钥接受者信息（当前仅支持密钥传递类型的接受者信息（KeyTransRecipientInfo））*/
	@Deprecated
	public KeyTransRecipientInfo[] getKeyTransRecipientInfo() {
		return ktris;
	}

	//实现细节
	private byte[] data;
	private KeyTransRecipientInfo[] ktris;

	static {
		Util.loadNativeLibrary();
	}
}
