/*
 * Signals a distinct PkiException condition; it adds no state, and its four constructors only
 * forward the message and cause to PkiException.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

public class NoRevokeInfoException extends PkiException {

    private static final long serialVersionUID = -1283735066909307629L;

    public NoRevokeInfoException() {
	super();
    }

    public NoRevokeInfoException(String message, Throwable cause) {
	super(message, cause);
    }

    public NoRevokeInfoException(String message) {
	super(message);
    }

    public NoRevokeInfoException(Throwable cause) {
	super(cause);
    }

}
