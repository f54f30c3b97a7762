package net.belrerix.pki;

/**
 * Subclass of PkiException, so handlers for PkiException also catch it.
 */
public class JniException extends PkiException {

	/**
	 * Kept fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 2056421837398134367L;

	/**
	 * Constructs a JniException with no detail message.
	 */
	public JniException() {
		super();
	}

	/**
	 * Constructs a JniException with the specified detail message.
	 *
	 * @param message
	 *        The detail message
	 */
	public JniException(String message) {
		super(message);
	}

	/**
	 * Constructs a JniException with the specified detail message
	 * and cause.
	 *
	 * @param  message
	 *         The detail message
	 *
	 * @param  cause
	 *         The cause
	 */
	public JniException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructs a JniException with the specified cause.
	 *
	 * @param  cause
	 *         The cause
	 */
	public JniException(Throwable cause) {
		super(cause);
	}
}
