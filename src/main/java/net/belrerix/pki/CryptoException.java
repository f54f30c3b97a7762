package net.belrerix.pki;

/**
 * A failure of a cryptographic operation or of the data it was given.
 */
public class CryptoException extends PkiException {

	private static final long serialVersionUID = -2316434860364307862L;

	public CryptoException() {
		super();
	}

	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}

	public CryptoException(Throwable cause) {
		super(cause);
	}
}
