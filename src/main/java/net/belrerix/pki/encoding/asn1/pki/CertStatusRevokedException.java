package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * 证书状态已被吊销异常
 *
 */
public class CertStatusRevokedException extends PkiException {
    /**
     * 版本标识
     */
	private static final long serialVersionUID = 3041330592860205477L;
	/**
	 * 生成一个异常
	 */
	public CertStatusRevokedException() {
	}
	/**
	 * 生成一个异常
	 * @param message 异常
	 */
	public CertStatusRevokedException(String message) {
		// Subclass of PkiException, so catch this type before PkiException to tell revocation
		// apart.
		super(message);
	}
	/**
	 * 生成一个异常
	 * @param message 异常信息
	 * @param cause 原因
	 */
	public CertStatusRevokedException(String message, Throwable cause) {
		super(message, cause);
	}
	/**
	 * 生成一个异常
	 * @param cause 原因
	 */
	public CertStatusRevokedException(Throwable cause) {
		super(cause);
	}
}
