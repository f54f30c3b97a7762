/*
 * Subclass of PkiException with no state of its own. Each constructor passes message and cause
 * straight to the parent, so code catching PkiException also catches this one.
 */
package net.belrerix.pki;

/**
 * 当在获取的结果为空时抛出该异常
 */
public class NonExistentException extends PkiException {

	private static final long serialVersionUID = -3448795234771970157L;

	public NonExistentException() {
	}

	public NonExistentException(String message) {
		super(message);
	}

	public NonExistentException(String message, Throwable cause) {
		super(message, cause);
	}

	public NonExistentException(Throwable cause) {
		super(cause);
	}

}
