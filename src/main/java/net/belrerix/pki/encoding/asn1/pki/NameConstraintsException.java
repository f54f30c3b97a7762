package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * 权限子树约束异常
 * @see NameConstraintsChecker
 * @see NameConstraintListChecker
 */
public class NameConstraintsException extends PkiException {
	/**
	 * Keep unchanged so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 4985869069132546653L;
	/**
	 * 构造函数
	 */
	public NameConstraintsException()
	{
		super();
	}
	/**
	 * 构造函数
	 * @param message 异常消息
	 */
	public NameConstraintsException(final String message)
	{
		super(message);
	}
	
	/**
	 * 构造函数
	 * @param message 异常消息
	 * @param cause 底层异常因素
	 */
	public NameConstraintsException(final String message,
			final Throwable cause)
	{
		super(message,cause);
	} 
	
	/**
	 * 构造函数
	 * @param cause 底层异常因素
	 */
	public NameConstraintsException(final Throwable cause)
	{
		super(cause);
	}	 
}
