/*
 * Growable list of certificate records that FTNativeAPI.FT_EnumCertificate is given to fill; get
 * follows List indexing and throws for an index outside 0 to getCount minus one.
 */
package com.zenlevex.impl.utils;

import java.util.ArrayList;
import java.util.List;

public class FT_CERTINFO_LIST {
	List<FT_CERTINFO> mCertInfoList;

	public FT_CERTINFO_LIST() {
		mCertInfoList = new ArrayList<FT_CERTINFO>();
	}

	public FT_CERTINFO get(int index) {
		return mCertInfoList.get(index);
	}

	public int getCount() {
		return mCertInfoList.size();
	}

	public void add(int certType, byte[] sn, byte[] noBefore, byte[] noAfter, 
			byte[] issuerDN, byte[] subjectDN, long handler) {
		// Each string is decoded from bytes with the platform default charset; a null validity or
		// name array throws NullPointerException.
		FT_CERTINFO certInfo = new FT_CERTINFO(certType, 
				sn, 
				new String(noBefore), 
				new String(noAfter), 
				new String(issuerDN), 
				new String(subjectDN), 
				handler);
		
		mCertInfoList.add(certInfo);
	}
}
