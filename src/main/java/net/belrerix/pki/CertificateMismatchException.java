/*
 * Exception type derived from `PkiException` for certificate mismatches. Each constructor hands
 * its message and/or cause to the matching `PkiException` constructor.
 */
package net.belrerix.pki;

/**
 * 证书不匹配异常
 */

public class CertificateMismatchException extends PkiException {

	private static final long serialVersionUID = -1798544291733626584L;

	public CertificateMismatchException() {
	}

	public CertificateMismatchException(String msg) {
		super(msg);
	}

	public CertificateMismatchException(String msg, Throwable ex) {
		super(msg, ex);
	}

	public CertificateMismatchException(Throwable ex) {
		super(ex);
	}
	
}
