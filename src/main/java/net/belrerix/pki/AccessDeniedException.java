package net.belrerix.pki;

/**
 * 应用允许失败异常
 * 
 * @see PkiException
 */
public class AccessDeniedException extends PkiException {

    /**
     * Keep this value fixed; changing it breaks deserialization of instances serialized with the
     * current value.
     */
    private static final long serialVersionUID = -7641282024951462776L;

    /**
     * 无参构造函数，构造一个空异常对象
     */
    public AccessDeniedException() {
        super();
    }

    /**
     * 构造函数
     * @param errMsg 错误信息
     */
    public AccessDeniedException(String errMsg) {
        super(errMsg);
    }
    
    /**
     * 构造函数
     * @param errMsg 错误信息
     * @param cause 导致当前异常的异常对象
     */
    public AccessDeniedException(String errMsg, Throwable cause) {
        super(errMsg, cause);
    }

    /**
     * 构造函数
     * @param cause 导致当前异常的异常对象
     */
    public AccessDeniedException(Throwable cause) {
        super(cause);
    }

}
