/*
 * Read-only record of one certificate's type, serial number, validity strings, issuer and subject
 * names and native handle. FT_CERTINFO_LIST.add builds it, and it is passed back into
 * FTNativeAPI's certificate, signing and encryption calls. getSN returns the stored array itself,
 * so changing that array changes the record.
 */
package com.zenlevex.impl.utils;

public class FT_CERTINFO {
	private int mCertType;
	private byte[] mSN;
	private String mNoBefore;
	private String mNoAfter;
	private String mIssuerDN;
	private String mSubjectDN;
	private long mHandler;

	public FT_CERTINFO(int certType, byte[] sn, String noBefore, String noAfter, 
			String issuerDN, String subjectDN, long handler) {
		mCertType = certType;
		mSN = sn;
		mNoBefore = noBefore;
		mNoAfter = noAfter;
		mIssuerDN = issuerDN;
		mSubjectDN = subjectDN;
		mHandler = handler;		
	}
	public int getCertType() {
		return mCertType;
	}
	public long getHandler() {
		return mHandler;
	}
	public String getIssuerDN() {
		return mIssuerDN;
	}
	public String getNoAfter() {
		return mNoAfter;
	}
	public String getNoBefore() {
		return mNoBefore;
	}
	public byte[] getSN() {
		return mSN;
	}
	public String getSubjectDN() {
		return mSubjectDN;
	}
	
}
