/*
 * Thrown when a timestamp reply's message imprint differs from the requested hash algorithm and
 * value; its constructors pass straight to PkiException.
 */
package net.belrerix.pki.encoding.asn1.pki.tsp;

import net.belrerix.pki.PkiException;

/**
 * MessageImprint不匹配异常
 */
public class MessageImprintMisMatchException extends PkiException {

	private static final long serialVersionUID = 627222104797894564L;

	public MessageImprintMisMatchException() {
		super();
	}

	public MessageImprintMisMatchException(String message, Throwable cause) {
		super(message, cause);
	}

	public MessageImprintMisMatchException(String message) {
		super(message);
	}

	public MessageImprintMisMatchException(Throwable cause) {
		super(cause);
	}

}
