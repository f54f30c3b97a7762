package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * 证书状态未明异常
 *
 */
public class CertStatusUndeterminedException extends PkiException {
    /**
     * 版本标识
     */
	private static final long serialVersionUID = -3977951717383248623L;
	/**
	 * 生成一个异常
	 */
	public CertStatusUndeterminedException() {
	}
	/**
	 * 生成一个异常
	 * @param message 异常
	 */
	public CertStatusUndeterminedException(String message) {
		// Subclass of PkiException; catch it first to tell an undetermined status apart from other
		// failures.
		super(message);
	}
	/**
	 * 生成一个异常
	 * @param message 异常信息
	 * @param cause 原因
	 */
	public CertStatusUndeterminedException(String message, Throwable cause) {
		super(message, cause);
	}
	/**
	 * 生成一个异常
	 * @param cause 原因
	 */
	public CertStatusUndeterminedException(Throwable cause) {
		super(cause);
	}
}
