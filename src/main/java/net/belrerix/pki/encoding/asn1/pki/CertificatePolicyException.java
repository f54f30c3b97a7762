package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * 证书策略异常
 *
 */
public class CertificatePolicyException extends PkiException {
    /**
     * 版本标识
     */
	private static final long serialVersionUID = 3303903479832193713L;
	/**
	 * 生成一个异常
	 */
	public CertificatePolicyException() {
	}
	/**
	 * 生成一个异常
	 * @param message 异常信息
	 */
	public CertificatePolicyException(String message) {
		// Subclass of PkiException; catch it first to tell policy failures apart from other
		// failures.
		super(message);
	}
	/**
	 * 生成一个异常
	 * @param message 异常信息
	 * @param cause 原因
	 */
	public CertificatePolicyException(String message, Throwable cause) {
		super(message, cause);
	}
	/**
	 * 生成一个异常
	 * @param cause 异常原因
	 */
	public CertificatePolicyException(Throwable cause) {
		super(cause);
	}
}
