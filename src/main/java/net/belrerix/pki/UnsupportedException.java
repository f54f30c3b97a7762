package net.belrerix.pki;

/**
 * 得到的对象或数据不支持时分发生此异常
 * 
 */
public class UnsupportedException extends PkiException
{

	/**
	 * This value fixes the serialized form. Changing it breaks deserialization of instances
	 * serialized earlier.
	 */
	private static final long serialVersionUID = 8926501493456669523L;

	/**
	 * 默认构造函数，建立一个不带任何信息的UnsupportedException
	 * 
	 */
	public UnsupportedException()
	{
	}

	/**
	 * 带信息的构造函数
	 * 
	 * @param message
	 *            错误发生时的信息
	 */
	public UnsupportedException(String message)
	{
		super(message);
	}

	/**
	 * 带信息和异常的构造函数
	 * 
	 * @param message
	 *            错误发生时的信息
	 * @param cause
	 *            原始异常
	 */
	public UnsupportedException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * 带异常的构造函数,信息会继承自cause
	 * 
	 * @param cause
	 *            原始异常
	 */
	public UnsupportedException(Throwable cause)
	{
		super(cause);
	}

}
