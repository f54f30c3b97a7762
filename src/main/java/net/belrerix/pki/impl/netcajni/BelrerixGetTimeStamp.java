/*
 * Requests a timestamp token for a document and then exposes fields of the last token obtained.
 * getToken must succeed before any getter is called; otherwise each getter throws PkiException.
 * The token is held in one field, replaced on each successful getToken and released by free.
 */
package net.belrerix.pki.impl.netcajni;

import java.util.Date;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.TimeStamp;
import net.belrerix.pki.global.IGetTimeStamp;
import net.belrerix.pki.global.X509Certificate;

public class BelrerixGetTimeStamp implements Freeable, IGetTimeStamp {

	/**
	 * Null until the first successful getToken; afterwards it holds only the most recent token.
	 */
	private TimeStamp timeStamp;
	
	@Override
	public void free() {
		if (timeStamp != null) {
			timeStamp.free();
		}
	}

	@Override
	public int getAccuracyMicros() throws PkiException {
		if (timeStamp == null) {
			throw new PkiException("not getToken");
		}
		return timeStamp.getAccuracyMicros();
	}

	@Override
	public int getAccuracyMillis() throws PkiException {
		if (timeStamp == null) {
			throw new PkiException("not getToken");
		}
		return timeStamp.getAccuracyMillis();
	}

	@Override
	public int getAccuracySeconds() throws PkiException {
		if (timeStamp == null) {
			throw new PkiException("not getToken");
		}
		return timeStamp.getAccuracySeconds();
	}

	@Override
	public String getPolicy() throws PkiException {
		if (timeStamp == null) {
			throw new PkiException("not getToken");
		}
		return timeStamp.getPolicy();
	}

	@Override
	public String getSerialNumber() throws PkiException {
		if (timeStamp == null) {
			throw new PkiException("not getToken");
		}
		return timeStamp.getSerialNumber();
	}

	@Override
	public Date getTime() throws PkiException {
		if (timeStamp == null) {
			throw new PkiException("not getToken");
		}
		return timeStamp.getTime();
	}

	@Override
	public byte[] getToken(byte[] document, int offset, int len)
			throws PkiException {
		TimeStamp tstoken = TimeStamp.getTimeStamp(document, offset, len);
		if (tstoken == null) {
			throw new PkiException("TimeStamp.getTimeStamp fail");
		}
		// The previous token is freed only after the new request has succeeded, so a failed
		// getToken leaves the old token readable.
		if (timeStamp != null) {
			timeStamp.free();
		}
		timeStamp = tstoken;
		return timeStamp.getToken();
	}

	@Override
	public X509Certificate getTsaCert() throws PkiException {
		if (timeStamp == null) {
			throw new PkiException("not getToken");
		}
		net.belrerix.pki.Certificate tsaCert = timeStamp.getTsaCertificate();
		// A token without a TSA certificate yields null rather than an exception.
		if (tsaCert == null) {
			return null;
		}
		try {
			// The native certificate is freed after the wrapper is built, even if building it
			// throws.
			return new BelrerixX509Certificate(tsaCert);
		} finally {
			tsaCert.free();
		}
	}
}
