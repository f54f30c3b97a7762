package net.belrerix.pki.mkey;

/**
 * MKEY 模块管理类
 */
public class MKeyModule {
	public final static int STATUS_NOT_RUN              = 1;    //!< 模块未运行
	public final static int STATUS_INITIALIZING         = 2;    //!< 模块初始化中
	public final static int STATUS_SELFTEST             = 3;    //!< 模块自检中
	public final static int STATUS_READY                = 4;    //!< 模块已初始化，可提供服务
	public final static int STATUS_DEVICE_UNINITIALIZED = 5;    //!< 设备未初始化
	public final static int STATUS_APPROVAL             = 6;    //!<审批状态中
	public final static int STATUS_SUPERVISOR           = 7;    //!<模块处于监督员初始化状态中
	public final static int STATUS_CSP_INPUTTING        = 8;    //!<模块处于CSP输入口令状态中
	public final static int STATUS_ERROR                = 9;    //!<模块处于错误状态

	private static MKeyModule instance;

	static {
		System.loadLibrary("MKeyTransfer");
		System.loadLibrary("BelrerixMobileCryptoModule");
		System.loadLibrary("BelrerixJMKeyModule");
	}
	private static native void nativeInitialize();
	private static native void nativeFinalize();
	private static native int nativeGetState();
	private static native String nativeGetVersion();
	/**
	 * 同步获取MKeyModule实例
	 * @return MKeyModule实例
	 */
	synchronized public static MKeyModule getInstance()
	{
		// Creating the instance runs nativeInitialize, so the native module is initialized only on
		// the first call after start or after freeInstance.
		if (instance == null) {
			instance = new MKeyModule();
		}
		return instance;
	}

	/**
	 * 销毁MKeyModule实例
	 */
	synchronized public static void freeInstance()
	{
		// Cleared before nativeFinalize, so the next getInstance builds a new instance and
		// initializes the native module again. Like getInstance, this method is
		// synchronized.
		instance = null;
		nativeFinalize();
	}
	private MKeyModule()
	{
		nativeInitialize();
	}

	/**
	 * 获得MKEY 模块的状态，详见 STATUS_XXX 定义
	 * @return 模块的状态，详见 STATUS_XXX 定义
	 */
	public int getStatus()
	{
		// Read from native code on every call; compare it with the STATUS_ constants.
		return nativeGetState();
	}
	public String getVersion()
	{
		return nativeGetVersion();
	}
}
