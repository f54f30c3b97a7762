package net.belrerix.pki;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The Device class, render crypto devices, supports FIPS140-2 three 
 * tier architecture and Multi-Threads access. An instance of Device 
 * indicate a logical session, can hold crypto resource and 
 * authentication state.
 * <br/><br/>
 * Device 类，表示密码设备。一个Device的实例表示一个密码作用域(会话)，可以持有密码资源和鉴权状态。
 * 
 */

public final class Device extends GeneralDevice implements Cloneable, Freeable, CertStoreManager, DataDevice {

    /**
     * <p>Device type: Unknown</p>
     * <p>密码设备类型:未知</p>
     */
	public static final int DEVICE_CLASS_UNKNOWN=0;
	/**
	 * <p>Device type: USB</p>
	 * <p>密码设备类型:USB</p>
	 */
	public static final int DEVICE_CLASS_USB=1;
	/**
	 * <p>Device type: PCI</p>
	 * <p>密码设备类型:PCI</p>
	 */
	public static final int DEVICE_CLASS_PCI=2;
	/**
	 * <p>Device type: Netowrk</p>
	 * <p>密码设备类型:网络</p> 
	 */
	public static final int DEVICE_CLASS_NETWORK=3;
	/**
	 * <p>Device type: Serial Port</p>
	 * <p>密码设备类型:串口</p>
	 */
	public static final int DEVICE_CLASS_COM=4;    
	/**
	 * <p>Device type: Buildin</p>
	 * <p>密码设备类型:内置设备</p>
	 */
	public static final int DEVICE_CLASS_BUILDIN=5;
	/**
	 * <p>Device type: PCSC base Card Reader</p>
	 * <p>密码设备类型:带PCSC接口的读卡器</p> 
	 */
	public static final int DEVICE_CLASS_PCSC=6;
	/**
	 * <p>Device type: IC Card</p>
	 * <p>密码设备类型:接触式智能IC卡</p>
	 */
	public static final int DEVICE_CLASS_ICCARD=7;
	/**
	 * <p>Device type: Software Device</p>
	 * <p>密码设备类型:软设备</p>
	 */
	public static final int DEVICE_CLASS_SOFTWARE=8;
	
	/**
	 * <p>User Password</p>
	 * <p>密码类型：用户密码</p>
	 */
	public static final int USER_PWD=1;
	/**
	 * <p>SO Password, supervisor password</p>
	 * <p>密码类型：管理员密码</p>
	 */
	public static final int SO_PWD=2;

	/**
	 * <p>Pin may cached in process.</p>
	 * <p>密码可以缓存(进程级)</p>
	 */
	public static final int DEVICE_FLAG_CACHE_PIN_IN_PROCESS=0x0;
	/**
	 * <p>Prohibit user interface operation to use this device</p>
	 * <p>禁止弹出用户界面操作设备的标志</p>
	 */
	public static final int DEVICE_FLAG_SILENT=0x1;
	/**
	 * <p>Pin may cached in handle.</p>
	 * <p>密码可以缓存(句柄级)</p>
	 */
	public static final int DEVICE_FLAG_CACHE_PIN_IN_HANDLE=0x2;
	/**
	 * <p>Pin can't cached.</p>
	 * <p>密码不可缓存</p>
	 */
	public static final int DEVICE_FLAG_NOT_CACHE_PIN=0x4;
	/**
	 * <p>May install certificate in device.</p>
	 * <p>可以往设备中安装证书</p>
	 */
	public static final int DEVICE_FLAG_CAN_INSTALL_CERT=0x100;
	
	/**
	 * <p>Generate ECC KeyPair which curve is P192</p>
	 * <p>产生 P-192 椭圆曲线密钥对标志</p>
	 */
	public static final int ECC_CURVE_P192		=1;
	/**
	 * <p>Generate ECC KeyPair which curve is P224</p>
	 * <p>产生 P-224 椭圆曲线密钥对标志</p>
	 */
	public static final int ECC_CURVE_P224		=2;
	/**
	 * <p>Generate ECC KeyPair which curve is P256</p>
	 * <p>产生 P-256 椭圆曲线密钥对标志</p>
	 */
	public static final int ECC_CURVE_P256		=3;
	/**
	 * <p>Generate ECC KeyPair which curve is P384</p>
	 * <p>产生 P-384 椭圆曲线密钥对标志</p>
	 */
	public static final int ECC_CURVE_P384		=4;
	/**
	 * <p>Generate ECC KeyPair which curve is P521</p>
	 * <p>产生 P-521 椭圆曲线密钥对标志</p>
	 */
	public static final int ECC_CURVE_P521		=5;
	/**
	 * <p>Generate ECC KeyPair which curve is WAPI</p>
	 * <p>产生 WAPI 椭圆曲线密钥对标志</p> 
	 */
	public static final int ECC_CURVE_WAPI		=6;
	/**
	 * <p>Generate ECC KeyPair which curve is SM2</p>
	 * <p>产生 SM2 椭圆曲线密钥对标志</p>
	 */
	public static final int ECC_CURVE_SM2		=7;
	/**
	 * <p>Generate ECC KeyPair which curve is Brainpool P192</p>
	 * <p>产生 Brainpool P-192 椭圆曲线密钥对标志</p>
	 */
	public static final int ECC_CURVE_BRAINPOOL_P192=8;
	/**
	 * <p>Generate ECC KeyPair which curve is Brainpool P224</p>
	 * <p>产生 Brainpool P-224 椭圆曲线密钥对标志</p>
	 */
	public static final int ECC_CURVE_BRAINPOOL_P224=9;
	/**
	 * <p>Generate ECC KeyPair which curve is Brainpool P256</p>
	 * <p>产生 Brainpool P-256 椭圆曲线密钥对标志</p>
	 */
	public static final int ECC_CURVE_BRAINPOOL_P256=10;
	/**
	 * <p>Generate ECC KeyPair which curve is Brainpool P320</p>
	 * <p>产生 Brainpool P-320 椭圆曲线密钥对标志</p>
	 */
	public static final int ECC_CURVE_BRAINPOOL_P320=11;
	/**
	 * <p>Generate ECC KeyPair which curve is Brainpool P384</p>
	 * <p>产生 Brainpool P-384 椭圆曲线密钥对标志</p>
	 */
	public static final int ECC_CURVE_BRAINPOOL_P384=12;
	/**
	 * <p>Generate ECC KeyPair which curve is Brainpool P512</p>
	 * <p>产生 Brainpool P-512 椭圆曲线密钥对标志</p>
	 */
	public static final int ECC_CURVE_BRAINPOOL_P512=13;
	/**
	 * <p>ECC Curve is FRP256v1</p>
	 * <p>生成 FRP256v1 椭圆曲线密钥对标志</p>
	 */
	public static final int ECC_CURVE_FRP256V1		=14;
	/**
	 * <p>ECC Curve is SECP256k1</p>
	 * <p>生成 SECP256k1 椭圆曲线密钥对标志</p>
	 */
	public static final int ECC_CURVE_SECP256K1		=16;
	
	/**
	 * <p>CISIP ECC e-key device</p>
	 * <p>CISIP 密码设备标志</p>
	 */
	public static final int ECCEKEY_CISIP_DEVICE = 32;
	
	/**
	 * <p>HAIKEY device</p>
	 * <p>HAIKEY 密码设备标志</p>
	 */
	public static final int HAIKEY_DEVICE = 4;
	/**
	 * <p>HAIKEY SM2 device</p>
	 * <p>HAIKEY_SM2 密码设备标志</p>
	 */
	public static final int HAIKEY_SM2_DEVICE = 32;
	/**
	 * <p>EKPKXC V2 e-key device</p>
	 * <p>EKPKXC_V2密码设备标志</p>
	 */
	public static final int EKEY_EKPKXC_V2_DEVICE = 2;
	/**
	 * <p>EKPKXC V3 e-key device</p>
	 * <p>EKPKXC_V3密码设备标志</p> 
	 */
	public static final int EKEY_EKPKXC_V3_DEVICE = 6;
	/**
	 * <p>EKPK e-key device</p>
	 * <p>EKPK密码设备标志</p>
	 */
	public static final int EKEY_EKPK_DEVICE = 1;
	/**
	 * <p>EPASS3000 device</p>
	 * <p>EPASS3000密码设备标志</p>
	 */
	public static final int EPASS3000_DEVICE = 3;
	/**
	 * <p>EPASS3003 device</p>
	 * <p>EPASS3003密码设备标志</p>
	 */
	public static final int EPASS3003_DEVICE = 5;
	/**
	 * <p>MWESKEYE device</p>
	 * <p>MWESKEYE密码设备标志</p>
	 */
	public static final int MWESKEYE_DEVICE = 7;
	/**
	 * <p>FEITIAN SM2 device</p>
	 * <p>FEITIAN_SM2密码设备标志</p>
	 */
	public static final int FEITIAN_SM2_DEVICE = 10;
	
	/**
	 * <p>Can be any device</p>
	 * <p>任意密码设备标志</p>
	 */
	public static final int ANY_DEVICE = -1;
	public static final int GDCAWATCHKEY_DEVICE=403;
    public static final int EKEY_GDCAEKPKXC_V2_DEVICE=401;
    public static final int EKEY_GDCAEKPKXC_V3_DEVICE=402;
    public static final int SZCAEPASS3003_DEVICE=421;
    public static final int ETAX_DEVICE=30;
    public static final int HWETAX_DEVICE=31;
	
	/**
	 * <p>Vast Device</p>
	 */
	public static final int VAST_DEVICE = 99;
	/**
	 * <p>SJY05B Device</p>
	 */
	public static final int SJY05B_DEVICE = 100;
	/**
	 * <p>SJY03B Device</p>
	 */
	public static final int SJY03B_DEVICE = 101;
	/**
	 * <p>SJJ0929 Device</p>
	 */
	public static final int SJJ0929_DEVICE = 102;
	/**
	 * <p>SJJ1011 Device</p>
	 */
	public static final int SJJ1011_DEVICE = 103;
	/**
	 * <p>SJK0810 Device</p>
	 */
	public static final int SJK0810_DEVICE = 104;
	
	/**
	 * <p>Buildin software device</p>
	 *  <p>内置软设备标志</p>
	 */
	public static final int BUILDIN_SOFTWARE_DEVICE = 0;
	private static final int ENCKEYPAIR_TYPE_NONE=0;
	private static final int ENCKEYPAIR_TYPE_3=1;
	private static final int ENCKEYPAIR_TYPE_06=2;
	private static final int ENCKEYPAIR_TYPE_PUHUA=3;
	private static final int ENCKEYPAIR_TYPE_GDKM=4;
	
	static
	{
		// The native library must be loaded before any native method of this class runs, so
		// loading happens when the class initializes.
		Util.loadNativeLibrary();
	}
	
	/**
	 * 0 means there is no native device. free() and forceFree() set it; free(), forceFree(), log()
	 * and setVerifyPwdUIObject() check it.
	 */
	long hDevice=0;
	
	private int type;//密码设备类型
	
	private String sn;//密码设备序列号

	private String label;//密码设备标签
	
	private int deviceClass;//密码设备 类型
	
	private TaskQueue pool;////密码设备管理池对象
	
	private QueuedItem proxy;//入队队列
	
	/**
	 * -1 means the count has not been read from the device yet; see getPwdRetryNumber.
	 */
	private int retryNumber=-1;//指定PIN码验证错误剩余次数
	
	/**
	 * Set by updateTime only while pooled, and read by getTime.
	 */
	private AtomicLong time=new AtomicLong();
	/**
	 * Starts at 1 for the holder that created or received the device. It is used only while the
	 * device is in a pool.
	 */
	private AtomicInteger refCount=new AtomicInteger(1);
	private String typeName=null;//密码设备类型名称
	
	// for VERIFY_UI
	private boolean alwaysVerifyPwd=false;//是否总是需要验证密码标志
	private PwdVerifier verifyPwdObj=null;

	/**
	 * Certificate copies added by addCert. This device owns them and frees them in forceFree, or
	 * when deleteKeyPair or deleteCert removes them.
	 */
	ArrayList<Certificate> otherCerts=new ArrayList<Certificate>();
	
	
	/**
	 * The Device(long hDevice) constructor attempts to create a new 
	 * instance of Device class which wraps the native pointer 
	 * hDevice. Can't use this construct except you know how to 
	 * call native function.
	 * 
	 * <p>Device构造函数，使用底层已有Device结构指针构建Device对象</p>
	 * <p>注意：除非特殊必要，外部的开发中不要使用这个构造函数，本构造函数只是
	 * 设计为库内部调用使用。</p>
	 * 
	 * @param hDevice A valid pointer to native Device(从底层查询到的设备对象的指针)
	 * 
	 * @throws JniException An error has occurred on native layer.(与底层通信的过程中，出现的异常会抛出此异常)
	 */
	public Device(long hDevice) throws JniException
	{
		init(hDevice);
	}

	private final Logger logger=LoggerFactory.getLogger(Device.class);
	
	/**
	 * 建立Device的抽象对象
	 * @param hDevice 底层已有Device设备对象指针的整型表示形式
	 * @throws JniException 与底层通信出现的JNI异常，如该指针不是底层已有的Device对象的指针。
	 */
	private void init(long hDevice) throws JniException
	{
		logger.debug("init(long hDevice),hDevice={}",hDevice);
		type=getDeviceType(hDevice);//得到设备类型
		sn=getDeviceSNString(hDevice);//得到设备序列号
		// getDeviceSNString turns both a null result and a decoding failure into "", so an
		// unreadable serial also fails construction here. Every Device therefore has a non-empty
		// serial, which getId() uses. The constructor does not free hDevice on failure;
		// findDevice, getPseudoDevice and clone free it themselves, so the handle is taken only
		// once every read has succeeded and a failed object's finalize() frees nothing.
		if(sn.length()==0)//验证设备S/N
			throw new JniException("Bad Device's SerialNumber");
		label=getDeviceLabelString(hDevice);//得到设备标签
		deviceClass=getDeviceClass(hDevice);//得到设备类型
		this.hDevice=hDevice;
	}
	/**
	 * 得到设备类型
	 * @param hDevice 底层已有Device设备对象指针的整型表示形式
	 * @return	int 设备类型
	 */
	private static native int getDeviceType(long hDevice);
	private static native byte[] getDeviceSN(long hDevice);
	private String getDeviceSNString(long hDevice)
	{
		byte [] sn=getDeviceSN(hDevice);
		if(sn==null)
			return "";
		try
		{
			// Serial numbers are decoded as ASCII, while labels below are decoded as UTF-8.
			return new String(sn,"ASCII");
		}
		catch(Exception x)
		{
			return "";
		}
	}
	private static native byte[] getDeviceLabel(long hDevice);
	private String getDeviceLabelString(long hDevice)
	{
		byte [] label=getDeviceLabel(hDevice);
		if(label==null)
			return "";
		try
		{
			return new String(label,"UTF-8");
		}
		catch(Exception x)
		{
			return "";
		}
	}

	private static native int getDeviceClass(long hDevice);
	
	/**
	 * This method attempts to finds the device which type and serial number 
	 * equal to specified value.
	 * <br/><br/>
	 * 本方法执行查找到匹配类型和序列号的密码设备。 
	 * 
	 * @param type Device type, see ANY_DEVICE constants (设备类型，可填Device.ANY_DEVICE)
	 * @param sn Device serial number (设备序列号)
	 * @param flag Device open flag, see DEVICE_FLAG_* constants 
	 * (指定代表设备打开标志的常量，如DEVICE_FLAG_*)
	 * @return return a valid Device or null if non-exist device. (返回所查到的Device对象中，不存在则返回空)
	 */
	public static Device findDevice(int type,String sn,int flag)
	{
		Logger log=LoggerFactory.getLogger(Device.class);
		log.debug("Enter findDevice(int type,String sn,int flag),type={},sn={},flag={}",type,sn,flag);
		long hDevice;
		try
		{
			// A null sn throws inside this try and ends as a null result, the same as a device
			// that was not found.
			hDevice=findDevice(type,sn.getBytes("ASCII"),flag);
			if(hDevice==0)
			{
				log.debug("Leave findDevice(int type,String sn,int flag),return null");
				return null;
			}
		}
		catch(Exception x)
		{
			log.error("findDevice(int type,String sn,int flag) catch exception",x);
			log.debug("Leave findDevice(int type,String sn,int flag),return null");
			return null;
		}
		try
		{
			Device device=new Device(hDevice);
			log.debug("Leave findDevice(int type,String sn,int flag),hDevice={}",hDevice);
			return device;
		}
		catch(Exception x)
		{
			log.error("findDevice(int type,String sn,int flag) catch exception",x);
			// This method owns the found native handle until a Device wraps it, so the handle is
			// released when construction fails.
			freeDevice(hDevice);
			log.debug("Leave findDevice(int type,String sn,int flag),return null");
			return null;
		}
	}
	private static native long findDevice(int type,byte []sn,int flag);
	
	static native void freeDevice(long hDevice);
	
	private static native long dupDeviceHandle(long hDevice);
	
	/**
	 * This method synchronously obtains the pseudo Device.
	 * 
	 * <br/><br/>
	 * 本方法可以 同步方式 获取实体密码设备的伪 Device。
	 * 
	 * @return if no pseudo Device, just return null. <br/><br/>
	 * 返回伪密码设备，如果未取得，则返回空。
	 */
	public static Device getPseudoDevice()
	{
		Logger log=LoggerFactory.getLogger(Device.class);
		log.debug("Enter getPseudoDevice()");
		long hDevice=getPseudoDeviceHandle();
		if(hDevice==0)
		{
			log.debug("Leave getPseudoDevice(),return null");
			return null;
		}
		try
		{
			Device device=new Device(hDevice);
			log.debug("Leave getPseudoDevice(),hDevice={}",hDevice);
			return device;
		}
		catch(Exception x)
		{
			log.error("catch getPseudoDevice() exception",x);
			log.debug("Leave getPseudoDevice(),return null");
			freeDevice(hDevice);
			return null;
		}
	}
	private static native long getPseudoDeviceHandle();

	/**
	 * This method only used in VERIFY_UI feature
	 * Once you call this method, if you need install a cert to a keypair, 
	 * will verify the password again.
	 * <br/><br/>
	 * 本方法用于在 VERIFY_UI 的机制下使用。设置是否总是需要验证密码的标志，
	 * 当设置了此标志后，就会总是强制重新验证一次密码。
	 * 
	 * @param alwaysVerifyPwd
	 */
	public void setAlwaysVerifyPassword(boolean alwaysVerifyPwd)
	{
		this.alwaysVerifyPwd=alwaysVerifyPwd;
	}
	void forceVerifyUserPwd(String title) throws Exception
	{
		// Does nothing unless setAlwaysVerifyPassword(true) was called and a verifier was
		// registered through setVerifyPwdUIObject.
		if(!alwaysVerifyPwd)
			return;
		if(verifyPwdObj==null)
			return;
		try
		{
			// Only a return value of exactly 1 counts as verified. Any other value, and any
			// PkiException from the verifier, becomes a plain Exception.
			if(verifyPwdObj.verifyPassword(this,USER_PWD,title)!=1)
			{
				throw new Exception("verify pwd fail");
			}
		}
		catch(PkiException x)
		{
			throw new Exception(x.getMessage());
		}
	}

	/**
	 * Get factory initialize string of specified device type. 
	 * 
	 * @param type
	 * @return
	 */
	public static native String getInitString(int type);
	
	/**
	 * This method returns the driver name of device.
	 * 
	 * <br/><br/>
	 * 本方法返回密码设备型号。
	 * 
	 * @return The driver name of the device.<br/>
	 * 返回密码设备型号。
	 */
	@Override
	public String getTypeName()
	{
		// Falls back to a fixed name until setTypeName is called. clone() and dup() copy any name
		// that has been set.
		if(typeName!=null)
			return typeName;
		return "BelrerixCryptoDevice"; //default value
	}

	@Override
	public void setTypeName(String typeName)
	{
		this.typeName=typeName;
	}

	/**
	 * Set factory initialize string, only for software driven device. 
	 * <br/><br/>
	 * 设置出厂时的初始化字串
	 * 
	 * @param strInit
	 * @throws PkiException
	 */
	public static void setInitString(int type,String strInit) throws PkiException
	{
		try
		{
			// A null init string is passed to the native side as null, not rejected.
			setInitString(type,strInit!=null?strInit.getBytes("UTF-8"):null);
		}
		catch(Exception x)
		{
			throw new PkiException("bad pwd format");
		}
	}
	private static native void setInitString(int type,byte []strInit);
	/**
	 * Reset factory initialize string, only for software driven device.
	 * 
	 */
	public static native void resetInitString(int type);
	/**
	 * Check Smart Key is inserted, only for software driven device.
	 * <br/><br/>
	 * 检查智能钥匙是否已插入
	 * 
	 * @return
	 * True for inserted.
	 */
	public static native boolean isKeyInserted();
	private static native boolean isMultiDevice(int type); 
	/**
	 * Given a specified device type,return the device is multi device support or not.
	 * <br/><br/>
	 * 判断指定的设备类型，是否支持多密码设备
	 * 
	 * @param type
	 * @return
	 * True for support.
	 */
	public static boolean isMultiDeviceType(int type)
	{
		return isMultiDevice(type);
	}
	
	/**
	 * This method format special device, all key resource and data will 
	 * be dropped, password will be reset.
	 * <br/><br/>
	 * 本方法可以格式化设备，会抹除设备所有上面的密码资源和存储数据，并重置密码，需要慎用。
	 * 
	 * @param adminPwd Supervisor password. (管理员密码)
	 * @param adminFlag Supervisor flag (管理员密码设置标志)
	 * @param userPwd User password. (用户密码)
	 * @param userFlag User flag (用户密码设置标志)
	 * @throws PkiException An error has occurred. (出现异常会抛此异常)
	 */
	public void format(String adminPwd,int adminFlag,String userPwd,int userFlag) throws PkiException
	{
		byte []ba,bu;
		try
		{
			// A null password throws inside this try as well, so null and unencodable passwords
			// both end as "bad pwd format" before the device is touched.
			ba=adminPwd.getBytes("ASCII");
			bu=userPwd.getBytes("ASCII");
		}
		catch(Exception x)
		{
			throw new PkiException("bad pwd format");
		}
		format(hDevice,ba,adminFlag,bu,userFlag);
	}
	private static native void format(long hDevice,byte [] adminPwd,int adminFlag,byte [] userPwd,int userFlag);
	/**
	 * If the device mustlogin
	 * <br/><br/>
	 * 判断对于本设备，是否必须要先验证用户密码
	 * 
	 * @return Boolean true/false
	 */
	
	public boolean mustLogin()
	{
		logger.debug("Enter mustLogin(),hDevice={}",hDevice);
		boolean flag=isDeviceMustLogin(hDevice);
		logger.debug("Leave mustLogin(),return {}",flag);
		return flag;
	}
	private static native boolean isDeviceMustLogin(long hDevice);
	/**
	 * this method only used in VERIFY_UI feature
	 * You can set to verify SO/User pwd by this interface
	 * 
	 * <br/><br/>
	 * 本方法用于 VERIFY_UI 机制下验证SO或用户密码
	 * 
	 * @param verifyPwdObj
	 * @throws PkiException
	 */
	@Override
	public void setVerifyPwdUIObject(PwdVerifier verifyPwdObj) throws PkiException
	{
		if(hDevice==0)
			throw new PkiException("device is freeed");
		// The verifier is registered natively first. The Java field, which forceVerifyUserPwd
		// reads, is set only if that call returns.
		setVerifyPwdUIObject(hDevice,verifyPwdObj);
		this.verifyPwdObj=verifyPwdObj;
	}
	private static native void setVerifyPwdUIObject(long hDevice,PwdVerifier verifyPwdObj);

    /**
     * Reset user password.
     * <br/><br/>
     * 本方法可以重置用户密码。
     * 
     * @param type				The verifying password type.
     * 							验证密码类型，SO_PWD或USER_PWD
     * @param soPwd				The verifying SO password.  
     * 							待验证的SO密码
     * @param newPwd			The new password to be set.
     * 							要设置的新密码
     *                          
     * @return                  True for set successfully, otherwise return false.
     * 							是否重置密码成功
     * 
     * @throws PkiException     Others error occurs.
     * 							其他异常情况
     * @see PkiException
     * @see Device#SO_PWD
     * @see Device#USER_PWD
     */
	@Override
    public boolean unlockPwd(int type, String soPwd, String newPwd) throws PkiException
    {
    	logger.debug("Enter unlockPwd(int type,String soPwd,String newPwd),hDevice={},type={}",hDevice,type);
		byte soPwdBytes[],newPwdBytes[];
		try
		{
			// As in format, a null or non-ASCII password ends as "bad pwd format" before the
			// native call.
			soPwdBytes=soPwd.getBytes("ASCII");
			newPwdBytes=newPwd.getBytes("ASCII");
		}
		catch(Exception x)
		{
			logger.warn("unlockPwd(int type,String soPwd,String newPwd) throw exception",x);
			logger.debug("Leave unlockPwd(int type,String soPwd,String newPwd)");
			throw new PkiException("bad pwd format");
		}
		boolean flag=unlockPwd(type, soPwdBytes, newPwdBytes);
		logger.debug("Leave unlockPwd(int type,String soPwd,String newPwd),return {}",flag);
		return flag;
    }
	private native boolean unlockPwd(int type, byte[] soPwd, byte[] newPwd);
	/**
	 * Change password.
     * <br/><br/>
     * 本方法可以修改密码，需要知道原来的密码。
     * 
	 * @param type				The verifying password type.
	 * 							验证密码类型，SO_PWD或USER_PWD
	 * @param oldPwd			The old password. (旧密码)
	 * @param newPwd			The new password to be set. (新密码)
	 * 
	 * @return
	 * True for success, otherwise return false.
	 * 
	 * @throws PkiException
	 * 
	 * @see PkiException
	 * @see Device#SO_PWD
	 * @see Device#USER_PWD
	 */
	@Override
	public boolean changePwd(int type, String oldPwd, String newPwd) throws PkiException
    {
    	logger.debug("Enter changePwd(int type,String oldPwd,String newPwd),hDevice={},type={}",hDevice,type);
		byte oldPwdBytes[],newPwdBytes[];
		try
		{
			// A null old or new password is rejected here as "bad pwd format", not passed down.
			oldPwdBytes=oldPwd.getBytes("ASCII");
			newPwdBytes=newPwd.getBytes("ASCII");
		}
		catch(Exception x)
		{
			logger.warn("changePwd(int type,String oldPwd,String newPwd) throw exception",x);
			logger.debug("Leave changePwd(int type,String oldPwd,String newPwd)");
			throw new PkiException("bad pwd format");
		}
		boolean flag=changePwd(type, oldPwdBytes, newPwdBytes);
		logger.debug("Leave changePwd(int type,String oldPwd,String newPwd),return {}",flag);
		return flag;
    }
	private native boolean changePwd(int type, byte[] oldPwd, byte[] newPwd);

	/**
	 * Verify password.
     * <br/><br/>
     * 本方法用于对密码设备的密码进行验证，不提供界面，验证密码失败后直接返回false。
     * 
	 * @param type 				The verifying password type. (验证密码类型)
	 * @param password			The verifying password. (待验证的密码)
	 * 
	 * @return 
	 * return true for right password, otherwise will return false.
	 * 
	 * @throws PkiException
	 * 
	 * @see PkiException
	 * @see Device#SO_PWD
	 * @see Device#USER_PWD
	 */
	@Override
	public boolean verifyPwd(int type, String password) throws PkiException
	{
		logger.debug("Enter verifyPwd(int type,String pwd),hDevice={},type={}",hDevice,type);
		byte b[];
		try
		{
			// A null password is reported as "bad pwd format" instead of returning false.
			b=password.getBytes("ASCII");
		}
		catch(Exception x)
		{
			logger.warn("verifyPwd(int type,String pwd) throw exception",x);
			logger.debug("Leave verifyPwd(int type,String pwd)");
			throw new PkiException("bad pwd format");
		}
		boolean flag=verifyPwd(type,b);
		logger.debug("Leave verifyPwd(int type,String pwd),return {}",flag);
		return flag;
	}
	private native boolean verifyPwd(int type, byte[] password);
	
	/**
	 * This method finds a keypair with certain label, and returns it. 
	 * 
	 * <br/><br/>
	 * 本方法根据密钥对类型和标签查找相应对象。
	 * 
	 * @param algorithm Keypair type (密钥对类型)
	 * @param label Keypair label (密钥对标签)
	 * @return A valid keypair, otherwise null. (返回一个有效的keypair)
	 */
	public KeyPair findKeyPair(int algorithm,String label)
	{
		logger.debug("Enter findKeyPair(int type,String label),hDevice={},type={},label={}",hDevice,algorithm,label);
		byte[] b;
		try
		{
			// A null label ends here with null, the same result as a keypair that is not found.
			b = label.getBytes("UTF-8");
		}
		catch(Exception x)
		{
			logger.error("findKeyPair(int type,String label) catch exception",x);
			logger.debug("Leave findKeyPair(int type,String label),retrun null");
			return null;
		}
		long hKeyPair=findKeyPair(hDevice,algorithm,b);
		if(hKeyPair==0)
		{
			logger.debug("Leave findKeyPair(int type,String label),retrun null");
			return null;
		}
		try
		{
			KeyPair keypair=new KeyPair(hKeyPair);
			logger.debug("Leave findKeyPair(int type,String label),hKeyPair={}",hKeyPair);
			keypair.log(logger);
			return keypair;
		}
		catch(Exception x)
		{
			logger.error("findKeyPair(int type,String label) catch exception",x);
			logger.debug("Leave findKeyPair(int type,String label),retrun null");
			KeyPair.freeKeyPair(hKeyPair);
			return null;			
		}
	}
	private static native long findKeyPair(long hDevice,int algorithm,byte[] label);

    /**
     * Get device type.
     * 
     * <br/><br/>
     * 返回密码设备类型。
     * 
     * @return device type
     */
    public int getType()
    {
    	logger.debug("Enter getType(),hDevice={}",hDevice);
    	logger.debug("Leave getType(),return {}",type);
    	return type;
    }
    /**
     * Get device serial number.
     * 
     * <br/><br/>
     * 返回密码设备序列号。
     * 
     * @return device serial number
     */
    public String getSerialNumber()
    {
    	logger.debug("Enter getSerialNumber(),hDevice={}",hDevice);
    	logger.debug("Leave getSerialNumber(),return {}",sn);
    	return sn;
    }
    
    /**
     * Get the identifier of the device, formed as "type#serialNumber".
     * 
     * <br/><br/>
     * 返回设备标识，格式为"类型#序列号"。
     */
    @Override
    public String getId()
    {
    	// For type 3 and serial "A1" this gives "3#A1".
    	return type+"#"+sn;
    }
    
    /**
     * <p>Unlock a busy device.</p>
     * <p>解锁一个给调用程序使用的密码设备，同于lock方式获得的实例不使用时的对应调用 </p>
     */
    public void unlock()
    {	
    	logger.debug("Enter unlock(),hDevice={}",hDevice);
    	unlockDevice(hDevice);
    	logger.debug("Leave unlock()");
    }
    private static native void unlockDevice(long hDevice);
    /**
     * <p>Lock a device for exclusive access. please remember unlock the device when stop using them.</p>
     * <p>获取一个密码设备给调用程序使用 </p>
     * 
     */
    public void lock()
    {	
    	logger.debug("Enter lock(),hDevice={}",hDevice);
    	lockDevice(hDevice);
    	logger.debug("Leave lock()");
    }
    private static native void lockDevice(long hDevice);
    
    /**
     * <p>Free device resource.</p>
     * <p>释放密码设备内存 </p>
     */
    @Override
    public void free()
    {
    	logger.debug("Enter free()");
    	if(hDevice!=0)
    	{
    		logger.debug("hDevice={}",hDevice);
    		// Pooled devices are never freed here. The native handle stays open, and the device
    		// goes back to its TaskQueue once every reference taken through clone() or dup() has
    		// been released.
    		if(pool==null)//not in taskqueue
    		{
    			// After this the handle is 0 and the getters report type -1, an empty serial and
    			// label, and class -1. otherCerts is left as is; only forceFree() frees those
    			// copies.
    			freeDevice(hDevice);
    			hDevice=0;
    			type=-1;
    			sn="";
    			label="";
    			deviceClass=-1;
    		}
    		else
    		{
    			// Each clone() or dup() on a pooled device increments refCount and returns this,
    			// so each must be matched by one free(). All calls before the last one only
    			// decrement.
    			int refCount2=refCount.decrementAndGet();
    			logger.debug("refCount={}",refCount2);
    			if(refCount2==0)
	    		{
	    			// Resetting to 1 before enqueue puts the device back in the queue with the
	    			// count it had at construction, so the next holder's single free() returns it
	    			// again.
	    			refCount.set(1);
		    		pool.enqueue(proxy);
	    		}
    		}
    	}
    	logger.debug("Leave free()");
    }
    
    /**
     * Free the native device regardless of the pool and reference count,
     * and release the added certificates.
     */
    void forceFree()
    {
    	// Ignores the pool and the reference count. refCount is set to 0 and pool to null, so a
    	// later free(), clone() or dup() on this object treats it as a freed, unpooled device.
    	if(hDevice!=0)
    	{
    		freeDevice(hDevice);
    		hDevice=0;
    		pool=null;
    		refCount.set(0);
    		// The stored certificate copies belong to this device, so they are freed together with
    		// the native handle.
    		for(Certificate cert:otherCerts)
    			cert.free();
    		otherCerts.clear();
    	}
    }
    
    /**
     * Duplicate the device. A device in pool returns itself with an increased
     * reference count.
     * 
     * @throws CloneNotSupportedException duplicating the native handle failed
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
    	logger.debug("Enter clone(),hDevice={}",hDevice);
    	// A pooled device is shared rather than copied: the caller gets the same object and owes
    	// one extra free().
    	if(pool!=null)
    	{
    		int count=refCount.incrementAndGet();
    		logger.debug("Leave clone(),refCount={}",count);
    		return this;
    	}
    	long hNewDevice=dupDeviceHandle(hDevice);
    	if(hNewDevice==0)
    	{
    		logger.warn("Leave clone(),dupDeviceHandle return null");
    		throw new CloneNotSupportedException("dupDeviceHandle fail");
    	}
    	try
    	{
    		Device device=new Device(hNewDevice);
    		logger.debug("Leave clone(),new hDevice={}",hNewDevice);
    		// clone() carries over only typeName. The VERIFY_UI settings alwaysVerifyPwd and
    		// verifyPwdObj start at their defaults on the new object, unlike in dup().
    		device.typeName=typeName;
    		return device;
    	}
    	catch(Exception x)
    	{
    		logger.warn("Leave clone(),new Device fail",x);
    		// Once the constructor fails, nobody owns the duplicated native handle. It is freed
    		// here before the failure becomes CloneNotSupportedException.
    		freeDevice(hNewDevice);
    		throw new CloneNotSupportedException("new Device fail");
    	}
    }
    
    /**
     * Duplicate the device. A device in pool returns itself with an increased
     * reference count.
     * 
     * <br/><br/>
     * 复制设备对象。
     * 
     * @throws PkiException duplicating the native handle failed
     */
    public Device dup() throws PkiException
    {
    	logger.debug("Enter dup(),hDevice={}",hDevice);
    	if(pool!=null)
    	{
    		int count=refCount.incrementAndGet();
    		logger.debug("Leave dup(),refCount={}",count);
    		return this;
    	}
    	long hNewDevice=dupDeviceHandle(hDevice);
    	if(hNewDevice==0)
    	{
    		logger.warn("Leave dup(),dupDeviceHandle return null");
    		throw new PkiException("dupDeviceHandle fail");
    	}
    	try
    	{
    		Device device=new Device(hNewDevice);
    		logger.debug("Leave dup(),new hDevice={}",hNewDevice);
    		device.typeName=typeName;
    		// dup() also copies the VERIFY_UI state, so forced re-verification keeps working on
    		// the copy. The copy has its own native handle and an empty otherCerts.
    		device.alwaysVerifyPwd=alwaysVerifyPwd;
    		device.verifyPwdObj=verifyPwdObj;
    		return device;
    	}
    	catch(PkiException x)
    	{
    		logger.warn("Leave dup(),new Device fail",x);
    		freeDevice(hNewDevice);
    		throw x;
    	}
    }
    
    /**
     * Get device class.
     * 
     * <br/><br/>
     * 返回密码设备类类型。
     * 
     * @return Device class.
     * 
     * @see Device#DEVICE_CLASS_BUILDIN
     * @see Device#DEVICE_CLASS_COM
     * @see Device#DEVICE_CLASS_ICCARD
     * @see Device#DEVICE_CLASS_NETWORK
     * @see Device#DEVICE_CLASS_PCI
     * @see Device#DEVICE_CLASS_PCSC
     * @see Device#DEVICE_CLASS_SOFTWARE
     * @see Device#DEVICE_CLASS_UNKNOWN
     * @see Device#DEVICE_CLASS_USB
     */
    public int getDeviceClass()
    {
    	logger.debug("Enter getDeviceClass(),hDevice={}",hDevice);
    	logger.debug("Leave getDeviceClass(),return {}",deviceClass);
    	return deviceClass;
    }
    /**
     * Delete the device on native layer.
     * 
     * <br/><br/>
     * 本方法在底层删除设备
     * 
     */
    public void delete()
    {
    	delete(hDevice);
    }
    private static native void delete(long hDevice);

    /**
     * Get Device's label, be only for friendly
     * 
     * <br/><br/>
     * 本方法用于获取Device的一个名字标签
     * 
     * @return String	Identify of device.
     * 					设备的标识
     */
    public String getLabel()
    {
    	logger.debug("Enter getLabel(),hDevice={}",hDevice);
    	logger.debug("Leave getLabel(),return {}",label);
    	return label;
    }
    
    /**
     * Get the state of the device.
     * 
     * <br/><br/>
     * 返回设备状态。
     */
    public int getState()
    {
    	return getState(hDevice);
    }
    private static native int getState(long hDevice);
    
    /**
     * Enumerate KeyPair in the Device
     * 
     * <br/><br/>
     * 本方法返回列举设备中的某一项密钥对对象
     * 
     * @param index	The index of KeyPair in the specific Device.
     * 				从0至KeyPairCount-1设备中密钥的序号
     *                          
     * @return		The KeyPair object in the specific index 
     * 				列举序号域设备中对应的密钥对对象KeyPair。
     */
    public KeyPair getKeyPair(int index)
    {
    	logger.debug("Enter getKeyPair(int index),hDevice={},index={}",hDevice,index);
    	long keyPair=getKeyPair(hDevice,index);
    	// index must lie between 0 and getKeyPairCount()-1. A 0 handle from the native side gives
    	// null.
    	if(keyPair==0)
    	{
    		logger.debug("Leave getKeyPair(int index),retrun null");
    		return null;
    	}
    	try
    	{
    		KeyPair keyPair2=new KeyPair(keyPair);
			logger.debug("Leave getKeyPair(int index),hKeyPair={}",keyPair);
			keyPair2.log(logger);
    		return keyPair2;
    	}
    	catch(Exception x)
    	{
    		logger.error("getKeyPair(int index) catch exception",x);
			logger.debug("Leave getKeyPair(int index),retrun null");
    		// The native keypair is released if wrapping fails, so no handle is left without an
    		// owner.
    		KeyPair.freeKeyPair(keyPair);
    		return null;
    	}
    }
    
    private static native long getKeyPair(long hDevice, int index);
    
    /**
     * Find a keypair by its name.
     * 
     * <br/><br/>
     * 按名称查找密钥对。
     * 
     * @param keyPairName Name of keypair
     * @return The keypair, or null if not found.
     */
    public KeyPair getKeyPair(String keyPairName)
    {
    	// The whole index scan runs between lock() and unlock(). The unlock in finally also runs
    	// on the early return of a match.
    	lock();
    	try
    	{
    		int count=getKeyPairCount();
    		for(int i=0;i<count;i++)
    		{
    			KeyPair kp=getKeyPair(i);
    			if(kp==null)
    				continue;
    			try
    			{
    				// A match is returned still holding its native reference, so the caller must
    				// free it. Every other keypair, including one whose getName throws, is freed
    				// before the loop moves on.
    				if(kp.getName().equals(keyPairName))
    					return kp;
    			}
    			catch(Exception x)
    			{
    			}
    			kp.free();
    		}
    		return null;
    	}
    	finally
    	{
    		unlock();
    	}
    }
    
    KeyPair getKeyPair(Certificate cert)
    {
    	// Returns the first keypair whose public key matches cert, or null when the certificate's
    	// key identifier cannot be read or nothing matches. This method does not call lock();
    	// getKeyPairName and getSignatureObjectForSign call it while holding the lock.
    	int keypairCount = getKeyPairCount();
    	byte[] certkeyid;
		try {
			// SHA-256 key identifier of the certificate's public key
			certkeyid = cert.getHashAttribute(Certificate.ATTRIBUTE_HASH_SUBJECT_PUBKEY_INFO, Hash.SHA256);
		} catch (PkiException e) {
			return null;
		}
		KeyPair kp;
    	for(int i = 0; i < keypairCount; i++)
    	{
    		kp = getKeyPair(i);
    		if(kp == null)
    			continue;
    		PublicKey pk = kp.getPublicKey();
    		if(pk == null)
        	{
        		kp.free();
        		continue;
        	}
			try {
				// The encoded public key is hashed with the same algorithm code used for the
				// certificate attribute above, so equal digests mean the certificate was issued
				// for this keypair.
				if(Arrays.equals(Hash.computeHash(Hash.SHA256, pk.encode()), certkeyid))
	    		{
	    			// Only the public key is freed on a match. The keypair is handed to the
	    			// caller, who must free it.
	    			pk.free();
					return kp;
				}
			} catch (PkiException e) {
			}
	    	// Reached on a mismatch and also when hashing throws. Both objects are released and
	    	// the search moves to the next index.
	    	pk.free();
	    	kp.free();
    	}
    	return null;
    }
    
    /**
     * Enumerate the number of KeyPair in the Device
     * 
     * <br/><br/>
     * 本方法返回设备中密钥的数量
     * 
     * @return		The number of KeyPair in the specific Device.
     * 				设备中密钥的数量
     */
    public int getKeyPairCount()
    {
    	logger.debug("Enter getKeyPairCount(),hDevice={}",hDevice);
    	int count=getKeyPairCount(hDevice);
    	logger.debug("Leave getKeyPairCount(),return {}",count);
    	return count;
    }
    
    private static native int getKeyPairCount(long hDevice);
    
    /**
     * Get the bits of the named keypair.
     * 
     * @throws NonExistentException no such keypair
     */
    @Override
    public int getKeyPairBits(String keyPairName) throws NonExistentException
    {
    	KeyPair kp=getKeyPair(keyPairName);
    	if(kp==null)
    		throw new NonExistentException("no such keypair");
    	try
    	{
    		return kp.getBits();
    	}
    	finally
    	{
    		kp.free();
    	}
    }
    
    /**
     * Get the names of all keypairs in the device.
     * 
     * <br/><br/>
     * 返回设备中所有密钥对的名称。
     */
    @Override
    public List<String> getKeyPairNames()
    {
    	lock();
    	try
    	{
    		ArrayList<String> names=new ArrayList<String>();
    		int count=getKeyPairCount();
    		for(int i=0;i<count;i++)
    		{
    			KeyPair kp=getKeyPair(i);
    			if(kp==null)
    				continue;
    			try
    			{
    				// Keypairs whose name cannot be read are left out of the list; every keypair
    				// is freed either way.
    				names.add(kp.getName());
    			}
    			catch(Exception x)
    			{
    			}
    			finally
    			{
    				kp.free();
    			}
    		}
    		return names;
    	}
    	finally
    	{
    		unlock();
    	}
    }
    
    /**
     * Get the type of the named keypair, in the codes used by generateKeyPair(int).
     * 
     * @return 1, 2 or 3 for the RSA algorithms, 4 for SM2, 5 to 9 for P-192 to P-521,
     * 10 for WAPI, -1 otherwise.
     * @throws NonExistentException no such keypair
     */
    @Override
    public int getKeyPairType(String keyPairName) throws NonExistentException
    {
    	KeyPair kp=getKeyPair(keyPairName);
    	if(kp==null)
    		throw new NonExistentException("no such keypair");
    	try
    	{
    		int algorithm=kp.getAlgorithm();
    		// Algorithm codes 1 to 3 map to themselves; only algorithm 4 is examined further by
    		// curve. Curves not listed, such as Brainpool, give -1.
    		if(algorithm==1)
    			return 1;
    		if(algorithm==2)
    			return 2;
    		if(algorithm==3)
    			return 3;
    		if(algorithm!=4)
    			return -1;
    		int curve=kp.getECCCurve();
    		if(curve==ECC_CURVE_P192)
    			return 5;
    		if(curve==ECC_CURVE_P224)
    			return 6;
    		if(curve==ECC_CURVE_P256)
    			return 7;
    		if(curve==ECC_CURVE_P384)
    			return 8;
    		if(curve==ECC_CURVE_P521)
    			return 9;
    		// SM2 maps to 4 even though its curve constant is 7, matching the code that
    		// generateKeyPair(4) takes.
    		if(curve==ECC_CURVE_SM2)
    			return 4;
    		if(curve==ECC_CURVE_WAPI)
    			return 10;
    		return -1;
    	}
    	finally
    	{
    		kp.free();
    	}
    }
	
	@Override
	protected void finalize() throws Throwable
	{
		try {
			// Finalization goes through free(), so a pooled device whose count reaches zero here
			// is put back in its queue, not freed.
			synchronized(this)
			{
				free();
			}
		} finally {
			super.finalize();
		}
	}

    /**
     * Get all certificates from device
     * 
     * <br/><br/>
     * 本方法从设备中读取所有的证书
     * 
     *                          
     * @return  The list of the certificates which in the specific Device.
     * 			返回设备中所有的证书列表
     */
	@Override
    public List<Certificate> getCerts()
    {
    	// Every certificate in the returned list belongs to the caller. If a keypair's enumeration
    	// throws part way, the certificates added before the throw stay in the list.
    	ArrayList<Certificate> certs=new ArrayList<Certificate>();
    	Certificate c;
    	KeyPair keyPair;
    	lock();
    	try
    	{
	    	int count=getKeyPairCount(),ccount;
	    	for(int i=0;i<count;i++)
	    	{
	    		keyPair=getKeyPair(i);
	    		if(keyPair==null)
	    			continue;
	    		try
	    		{
					ccount = keyPair.getCertificateCount();
			    	for(int j=0;j<ccount;j++)
			    	{
			    		c=keyPair.getCertificate(j);
			    		if(c==null)
			    			continue;
			    		try
			    		{
				    		certs.add(c);
			    		}
			    		catch(Exception x)
			    		{
			    			c.free();
			    		}
			    	}
				} 
	    		catch (Exception e) 
				{
				
				}
	    		finally
	    		{
	    			keyPair.free();
	    		}
	    	}
	    	// Stored copies are returned as fresh dups, so freeing the returned list leaves
	    	// otherCerts intact. A copy whose dup fails is left out.
	    	int size=otherCerts.size();
	    	for(int i=0;i<size;i++)
	    	{
	    		Certificate cert=null;
	    		try
	    		{
		    		cert=otherCerts.get(i).dup();
		    		if(cert!=null)
		    			certs.add(cert);
	    		}
	    		catch(Exception x)
	    		{
	    			if(cert!=null)
		    			certs.add(cert);
	    		}
	    	}
	    	
    	}
    	finally
    	{
    		unlock();
    	}
		return certs;
    }
    /**
     * Get all certificates which contains in the specific keypair
     * 
     * <br/><br/>
     * 本方法从设备中读取指定密钥含有的所有证书
     * 
     * @param keyPairName	The name of KeyPair. (密钥对的名称)
     *                          
     * @return  			The list of the certificates which in the specific Keypair.
     * 						返回某密钥中的证书列表。
     * 
     * @throws NonExistentException Indicate the KeyPair with specific name doesn't exist.(不存在的密钥对)
     */
	@Override
    public List<Certificate> getCerts(String keyPairName) throws NonExistentException
    {
    	ArrayList<Certificate> certs=new ArrayList<Certificate>();
    	Certificate cert;
    	KeyPair kp;
    	int count;
    	lock();
    	try
    	{
		    kp=getKeyPair(keyPairName);
		    // Thrown inside the locked block, so unlock() in the outer finally still runs.
		    if(kp==null)
		    	throw new NonExistentException("no such keypair");
	    	try
	    	{
		    	count=kp.getCertificateCount();
		    	for(int i=0;i<count;i++)
		    	{
		    		cert=kp.getCertificate(i);
		    		if(cert==null)
		    			continue;
		    		try
		    		{
			    		certs.add(cert);
		    		}
		    		catch(Exception x)
		    		{
		    			cert.free();
		    		}
		    	} 
	    	}
	    	finally
	    	{
	    		kp.free();
	    	}
    	}
    	finally
    	{
    		unlock();
    	}
    	return certs;
    }

    /**
     * Generate rsa keypair in physical device. 
     * <br/><br/>
     * 本方法产生一个RSA密钥对 
     * 
     * @param bits				bits of the RSA.
     * 							待生成的密钥对的位长
     * @param type				The keypair type.
     * 							密钥对类型
     * @param label             The label of the RSA.
     *                          待生成的密钥对的标签
     *                          
     * @return                  The keypair generated.
     * 							新产生的密钥对KeyPair类型
     * @see KeyPair
     * @see Device#generateKeyPair(int)
     */
    public KeyPair generateRSAKeyPair(int bits, int type, String label)
    {
    	logger.debug("Enter generateRSAKeyPair(int keyBits,int type,String label),hDevice={},keyBits={},type={},label={}",hDevice,bits,type,label);
    	long hKeyPair;
		byte[] b;
		try
		{
			b = label.getBytes("UTF-8");
		}
		catch(Exception x)
		{
			logger.error("generateRSAKeyPair(int keyBits,int type,String label) catch exception",x);
			logger.debug("Leave generateRSAKeyPair(int keyBits,int type,String label),retrun null");
			return null;
		}
		hKeyPair=generateRSAKeyPair(hDevice,bits,type,b);
		if(hKeyPair==0)
		{
			logger.debug("Leave generateRSAKeyPair(int keyBits,int type,String label),retrun null");
			return null;
		}
		try
		{
			KeyPair keyPair=new KeyPair(hKeyPair);
			logger.debug("Leave generateRSAKeyPair(int keyBits,int type,String label),hKeyPair={}",hKeyPair);
			keyPair.log(logger);
			return keyPair;
		}
		catch(Exception x)
		{
			logger.error("generateRSAKeyPair(int keyBits,int type,String label) catch exception",x);
			logger.debug("Leave generateRSAKeyPair(int keyBits,int type,String label),retrun null");
			KeyPair.freeKeyPair(hKeyPair);
			return null;
		}
	}

    private static native long generateRSAKeyPair(long hDevice,int bits,int type,byte[] label);
    
    private static native boolean isSupportGenerateRSAKeyPair(long hDevice,int bits);

	/**
	 * Delete one KeyPair and the relevant certificate.
	 * <br/><br/>
	 * 本方法可以删除密码设备中的一对密钥对以及其下面可能存在的所有证书。
	 * 
	 * @param keyPairName Name of keypair
	 * @throws PkiException Operation resulting in an unspecified error.
	 */
	@Override
	public void deleteKeyPair(String keyPairName) throws PkiException {
		lock();
		try 
		{
			KeyPair keypair;
			keypair = getKeyPair(keyPairName);
	    	if(keypair==null)
	    	{
				throw new NonExistentException("no such keypair");
	    	}
	    	Certificate certs;
			// Walks backwards so that remove(j) does not shift the entries still to be visited.
			for(int j=otherCerts.size()-1;j>=0;j--)
			{
				certs = otherCerts.get(j);
				// Stored copies are linked to a keypair only through their public key. They are
				// therefore matched and dropped here, while the keypair still exists, before
				// keypair.delete() runs.
				KeyPair certkp = getKeyPair(certs);
				if(certkp == null)
					continue;
				try
				{
				// A copy whose keypair name cannot be read stays in otherCerts; the exception is
				// swallowed.
				if(keyPairName.equals(certkp.getName()))
				{
					otherCerts.remove(j);
					certs.free();
				}
				}
				catch(Exception x)
				{
				}
				finally
				{
					certkp.free();
				}
			}
	    	
			try 
			{
				// The keypair object is freed even when delete() throws, and unlock() runs last in
				// every case.
				keypair.delete();
			} finally {
				keypair.free();
			}
		} finally {
			unlock();
		}		
	}	
	
	/**
	 * Delete a certificate.
	 * <br/><br/>
	 * 本方法可以删除某个密钥对下的某个证书。
	 * 
	 * @param cert Certificate to be deleted.
	 * @throws NonExistentException Wrong parameter specify a certificaste which doesn't exists in the Device.
	 */
	@Override
	public void deleteCert(Certificate cert) throws NonExistentException
	{
		lock();
		try 
		{
			byte[] derencode = cert.derEncode();
			Certificate certs;
			// Stored copies are searched first, comparing DER encodings. Only the first equal copy
			// is removed, and in that case the device itself is not touched.
			for(int j=otherCerts.size()-1;j>=0;j--)
			{
				certs = otherCerts.get(j);
				if(Arrays.equals(certs.derEncode(), derencode))
				{
					otherCerts.remove(j);
					certs.free();
					return;
				}
			}
			KeyPair keypair;
			Certificate certt;
			int count=getKeyPairCount();
			for(int i=0;i<count;i++)
			{
				keypair=getKeyPair(i);
				if(keypair==null)
					continue;
				try{
					int j=keypair.getCertificateCount();
					for(int k=0;k<j;k++){
						certt = keypair.getCertificate(k);
						if(certt == null)
							continue;
						try{
							if(Arrays.equals(certt.derEncode(), derencode))
							{
								// Deletes by index within this keypair and returns at once. The
								// finally blocks still free certt and keypair and unlock the
								// device.
								keypair.deleteCertificate(k);
								return;
							}
						}
						finally
						{
							certt.free();
						}
					}
				}
				finally
				{
					keypair.free();
				}
			}
			// Reached only when neither the stored copies nor any keypair on the device holds an
			// equal DER encoding.
			throw new NonExistentException("no such cert");
		} finally {
			unlock();
		}	
	}
	
	/**
	 * Generate one temporary rsa keypair in physical device. 
	 * <br/><br/>
	 * 本方法产生一个RSA临时密钥对 
	 * 
	 * @param bits				bits of the RSA.
	 * 							待生成的密钥对的位长
	 *                          
	 * @return                  The keypair generated.
	 * 							新产生的密钥对KeyPair类型
	 * @see KeyPair
	 */
	public KeyPair generateTempRSAKeyPair(int bits)
	{
		logger.debug("Enter generateTempRSAKeyPair(int keyBits),hDevice={},keyBits={}",hDevice,bits);
		// The last argument is fixed at 1 for temporary RSA keypairs.
		long hKeyPair=generateTempRSAKeyPair(hDevice,bits,1);
		if(hKeyPair==0)
		{
			logger.debug("Leave generateTempRSAKeyPair(int keyBits),return null");
			return null;
		}
		try
		{
			KeyPair keyPair=new KeyPair(hKeyPair);
			logger.debug("Leave generateTempRSAKeyPair(int keyBits),hKeyPair={}",hKeyPair);
			return keyPair;
		}
		catch(Exception x)
		{
			logger.error("generateTempRSAKeyPair(int keyBits) catch exception",x);
			logger.debug("Leave generateTempRSAKeyPair(int keyBits),return null");
			KeyPair.freeKeyPair(hKeyPair);
			return null;
		}
	}
	private native static long generateTempRSAKeyPair(long hDevice,int bits,int exc);
	
	/**
	 * Generate one temporary ecc keypair in physical device. 
	 *   
	 * <br/><br/>
	 * 本方法产生一个ECC临时密钥对 
	 *                          
	 * @return                  The keypair generated.
	 * 							新产生的密钥对KeyPair类型
	 * @see KeyPair
	 */
	public KeyPair generateTempECCKeyPair(int curve)
	{
		// Temporary keypairs always get type 1 and an empty label. The label is ignored because
		// istemp is true.
		return generateECCKeyPair(curve,true,1,"");
	}
	
	/**
	 * Generate one permanent ecc keypair in physical device. 
	 * <br/><br/>
	 * 本方法产生指定曲线的ecc密钥对 
	 *  
	 * @param curve				curve
	 * 							待生成的密钥对的椭圆曲线类型，见ECC_CURVE_*常量。  
	 * @param type			    type 
	 * 							ECC密钥对类型
	 * @param label				label
	 * 							ECC密钥对的标签 
	 *                          
	 * @return                  The keypair generated.
	 * 							新产生的密钥对KeyPair类型
	 * @see KeyPair
	 */
	public KeyPair generateECCKeyPair(int curve, int type, String label)
	{
		 return generateECCKeyPair(curve,false,type,label);
	}
	
	/**
	 * Generate one permanent or temporary ecc keypair in physical device. 
	 * <br/><br/>
	 * 本方法产生指定曲线的ecc密钥对 
	 *                          
	 * @return                  The keypair generated.
	 * 							新产生的密钥对KeyPair类型
	 * @see KeyPair
	 */
	public KeyPair generateECCKeyPair(int curve, boolean istemp, int type, String label)
	{
		logger.debug("Enter generateECCKeyPair(int curve,boolean temp,int type,String label),hDevice={},curve={},temp={},type={},label={}",
				   hDevice,		 curve,            istemp,       type,         label);
    	long hKeyPair;
		byte[] b=null;
		// Temporary keypairs take no label: b stays null and the label argument is never read, so
		// it may be null.
		if(!istemp)
		try
		{
			b = label.getBytes("UTF-8");
		}
		catch(Exception x)
		{
			logger.error("generateECCKeyPair(int curve,boolean temp,int type,String label) catch exception",x);
			logger.debug("Leave generateECCKeyPair(int curve,boolean temp,int type,String label),return null");
			return null;
		}
		hKeyPair=generateECCKeyPair(hDevice,curve,istemp,type,b);
		if(hKeyPair==0)
		{
			logger.debug("Leave generateECCKeyPair(int curve,boolean temp,int type,String label),return null");
			return null;
		}
		try
		{
			KeyPair keyPair=new KeyPair(hKeyPair);
			logger.debug("Leave generateECCKeyPair(int curve,boolean temp,int type,String label),hKeyPair={}",hKeyPair);
			// Only permanent keypairs are written to the log.
			if(!istemp)
				keyPair.log(logger);
			return keyPair;
		}
		catch(Exception x)
		{
			logger.error("generateECCKeyPair(int curve,boolean temp,int type,String label) catch exception",x);
			logger.debug("Leave generateECCKeyPair(int curve,boolean temp,int type,String label),return null");
			KeyPair.freeKeyPair(hKeyPair);
			return null;
		}
	}
		
	private static native long generateECCKeyPair(long hDevice,int curve, boolean istemp, int type, byte [] label);

	public KeyPair importKeyPair(int type, String label, byte[] keyblob)
	{
		logger.debug("Enter importKeyPair(int type,String label,byte[] keyBolb),hDevice={},type={},label={}",hDevice,type,label);
		long hKeyPair;
		byte[] b;
		try
		{
			b = label.getBytes("UTF-8");
		}
		catch(Exception x)
		{
			logger.error("importKeyPair(int type,String label,byte[] keyBolb) catch exception",x);
			logger.debug("Leave importKeyPair(int type,String label,byte[] keyBolb),return null");
			return null;
		}
		hKeyPair=importKeyPair(hDevice,type,b,keyblob);
		if(hKeyPair==0)
		{
			logger.debug("Leave importKeyPair(int type,String label,byte[] keyBolb),return null");
			return null;
		}
		try
		{
			KeyPair keyPair=new KeyPair(hKeyPair);
			logger.debug("Leave importKeyPair(int type,String label,byte[] keyBolb),hKeyPair={}",hKeyPair);
			keyPair.log(logger);
			return keyPair;
		}
		catch(Exception x)
		{
			logger.error("importKeyPair(int type,String label,byte[] keyBolb) catch exception",x);
			logger.debug("Leave importKeyPair(int type,String label,byte[] keyBolb),return null");
			KeyPair.freeKeyPair(hKeyPair);
			return null;
		}
	}

	private static native long importKeyPair(long hDevice,int type,byte[] label,byte[] keyblob);
	public PublicKey importPublicKey(byte[] keyblob)
	{
		logger.debug("Enter importPublicKey (byte[] keyBolb),hDevice={}",hDevice);
		long hPublicKey;
		hPublicKey=importPublicKey(hDevice,keyblob);
		if(hPublicKey==0)
		{
			logger.debug("Leave importPublicKey (byte[] keyBolb),return null");
			return null;
		}
		try
		{
			PublicKey publicKey=new PublicKey(hPublicKey);
			logger.debug("Leave importPublicKey (byte[] keyBolb),hPublicKey={}",hPublicKey);
			return publicKey;
		}
		catch(Exception x)
		{
			logger.error("importPublicKey (byte[] keyBolb) catch exception",x);
			logger.debug("Leave importPublicKey (byte[] keyBolb),return null");
			PublicKey.freePublicKey(hPublicKey);
			return null;
		}
	}

	private static native long importPublicKey(long hDevice,byte[] keyblob);

	public PublicKey importSubjectPublicKeyInfo(byte[] keyblob)
	{
		logger.debug("Enter importSubjectPublicKeyInfo (byte[] keyBolb),hDevice={}",hDevice);
		long hPublicKey;
		hPublicKey=importSubjectPublicKeyInfo(hDevice,keyblob);
		if(hPublicKey==0)
		{
			logger.debug("Leave importSubjectPublicKeyInfo (byte[] keyBolb),return null");
			return null;
		}
		try
		{
			PublicKey publicKey=new PublicKey(hPublicKey);
			logger.debug("Leave importSubjectPublicKeyInfo (byte[] keyBolb),hPublicKey={}",hPublicKey);
			return publicKey;
		}
		catch(Exception x)
		{
			logger.error("importSubjectPublicKeyInfo (byte[] keyBolb) catch exception",x);
			logger.debug("Leave importSubjectPublicKeyInfo (byte[] keyBolb),return null");
			PublicKey.freePublicKey(hPublicKey);
			return null;
		}
	}

	private static native long importSubjectPublicKeyInfo(long hDevice,byte[] keyblob);

	/**
	 * Encode an encrypted keypair with the given public key.
	 */
	public byte[] encodeEncryptKeyPair(int algo, PublicKey pubKey, KeyPair keypair)
	{
		logger.debug("Enter encodeEncryptKeyPair(int algo,PublicKey pubKey,KeyPair keypair),hDevice={},algo={}",hDevice,algo);
		byte[] b=encodeEncryptKeyPair(hDevice,algo,pubKey.hPublicKey,keypair.hKeyPair);
		logger.debug("Leave encodeEncryptKeyPair(int algo,PublicKey pubKey,KeyPair keypair)");
		return b;
	}

	public byte[] encodeEncryptKeyPair(int algo, PublicKey pubKey, byte[] keypair)
	{
		logger.debug("Enter encodeEncryptKeyPair(int algo,PublicKey pubKey,byte[] keypair),hDevice={},algo={}",hDevice,algo);
		byte[] b=encodeEncryptKeyPair(hDevice,algo,pubKey.hPublicKey,keypair);
		logger.debug("Leave encodeEncryptKeyPair(int algo,PublicKey pubKey,byte[] keypair)");
		return b;
	}

	/**
	 * Encode an encrypted keypair in GB format with the given public key.
	 */
	public byte[] encodeGBEncryptKeyPair(int algo, PublicKey pubKey, KeyPair keypair)
	{
		logger.debug("Enter encodeGBEncryptKeyPair(int algo,PublicKey pubKey,KeyPair keypair),hDevice={},algo={}",hDevice,algo);
		byte[] b=encodeGBEncryptKeyPair(hDevice,algo,pubKey.hPublicKey,keypair.hKeyPair);
		logger.debug("Leave encodeGBEncryptKeyPair(int algo,PublicKey pubKey,KeyPair keypair)");
		return b;
	}

	public byte[] encodeGBEncryptKeyPair(int algo, PublicKey pubKey, byte[] keypair)
	{
		logger.debug("Enter encodeGBEncryptKeyPair(int algo,PublicKey pubKey,byte[] keypair),hDevice={},algo={}",hDevice,algo);
		byte[] b=encodeGBEncryptKeyPair(hDevice,algo,pubKey.hPublicKey,keypair);
		logger.debug("Leave encodeGBEncryptKeyPair(int algo,PublicKey pubKey,byte[] keypair)");
		return b;
	}

	private static native byte[] encodeEncryptKeyPair(long hDevice,int algo,long hPublicKey,long hKeyPair);
	private static native byte[] encodeEncryptKeyPair(long hDevice,int algo,long hPublicKey,byte[] keypair);
	private static native byte[] encodeGBEncryptKeyPair(long hDevice,int algo,long hPublicKey,long hKeyPair);
	private static native byte[] encodeGBEncryptKeyPair(long hDevice,int algo,long hPublicKey,byte[] keypair);

	/**
	 * This method generateKeyPair and returns the name of it. 
	 * <br/><br/>
	 * 本方法根据公钥算法，当前实际设备能力，自适应选择合适位长公钥算法的密钥对。
	 * 
	 * @param algorithm 1 for RSA, 4 for SM2, 5 to 9 for P-192 to P-521, 10 for WAPI
	 * @return A valid KeyPair name. (返回密钥对的名称)
	 */
	@Override
	public String generateKeyPair(int algorithm) throws PkiException
    {
		KeyPair keyPair=null;
		String kpname = createKeyPairLabel();
		try
		{
	    	// Tries 2048, then 1024, then 4096 bits, taking the first size the device reports as
	    	// supported. Type 2 is passed for every keypair this method generates.
	    	if(algorithm==1)
	    	{
	    		if(isSupportGenerateRSAKeyPair(hDevice,2048))
	    		{
	    			keyPair=generateRSAKeyPair(2048,2,kpname);
	    			if(keyPair==null)
	    				throw new PkiException("generate RSA2048 KeyPair fail");
	    			// The returned name is the random label followed by "#S". A 32-character hex
	    			// label gives a 34-character name.
	    			return kpname+"#S";
	    		}
	    		else if(isSupportGenerateRSAKeyPair(hDevice,1024))
	    		{
	    			keyPair=generateRSAKeyPair(1024,2,kpname);
	    			if(keyPair==null)
	    				throw new PkiException("generate RSA1024 KeyPair fail");
	    			return kpname+"#S";
	    		}
	    		else if(isSupportGenerateRSAKeyPair(hDevice,4096))
        		{
        			keyPair=generateRSAKeyPair(4096,2,kpname);
	    			if(keyPair==null)
	    				throw new PkiException("generate RSA4096 KeyPair fail");
	    			return kpname+"#S";
	    		}
	    		else
	    		{
					// Reached only when none of the three RSA sizes is supported.
					throw new UnsupportedException("unsupport generate RSA KeyPair");
				}
			}
	    	else if(algorithm==4)
	    	{		
	    		keyPair=generateECCKeyPair(ECC_CURVE_SM2,2,kpname);
				if(keyPair!=null)
				{ 
					return kpname+"#S";
				}
				else if(Util.getLastError() == -9)
				{
					throw new UnsupportedException("unsupport generate SM2 KeyPair");
				}
				else
				{
					throw new PkiException("generate SM2 KeyPair fail");
				}
			}
	    	else if(algorithm==10)
	    	{
        		keyPair=generateECCKeyPair(ECC_CURVE_WAPI,2,kpname);
				if(keyPair!=null)
				{
					return kpname+"#S";
				}
				else if(Util.getLastError() == -9)
				{
					throw new UnsupportedException("unsupport generate WAPI KeyPair");
				}
				else //generate key fail   
				{
					throw new PkiException("generate WAPI KeyPair fail");
				}					
	    	}
	    	else if(algorithm==5)
	    	{
	    		keyPair=generateECCKeyPair(ECC_CURVE_P192,2,kpname);
				if(keyPair!=null)
				{
					return kpname+"#S";
				}
				else if(Util.getLastError() == -9)
				{
					throw new UnsupportedException("unsupport generate P-192 KeyPair");
				}
				else //generate key fail   
				{
					throw new PkiException("generate P-192 KeyPair fail");
				}	
	    	}
	    	else if(algorithm==6)
	    	{
	    		keyPair=generateECCKeyPair(ECC_CURVE_P224,2,kpname);
				if(keyPair!=null)
				{
					return kpname+"#S";
				}
				else if(Util.getLastError() == -9)
				{
					throw new UnsupportedException("unsupport generate P-224 KeyPair");
				}
				else //generate key fail   
				{
					throw new PkiException("generate P-224 KeyPair fail");
				}	
	    	}
	    	else if(algorithm==7)
	    	{
	    		keyPair=generateECCKeyPair(ECC_CURVE_P256,2,kpname);
				if(keyPair!=null)
				{
					return kpname+"#S";
				}
				else if(Util.getLastError() == -9)
				{
					throw new UnsupportedException("unsupport generate P-256 KeyPair");
				}
				else //generate key fail   
				{
					throw new PkiException("generate P-256 KeyPair fail");
				}	
	    	}
	    	else if(algorithm==8)
	    	{
	    		keyPair=generateECCKeyPair(ECC_CURVE_P384,2,kpname);
				if(keyPair!=null)
				{
					return kpname+"#S";
				}
				else if(Util.getLastError() == -9)
				{
					throw new UnsupportedException("unsupport generate P-384 KeyPair");
				}
				else //generate key fail   
				{
					throw new PkiException("generate P-384 KeyPair fail");
				}	
	    	}
	    	else if(algorithm==9)
	    	{
	    		keyPair=generateECCKeyPair(ECC_CURVE_P521,2,kpname);
				if(keyPair!=null)
				{
					return kpname+"#S";
				}
				else if(Util.getLastError() == -9)
				{
					throw new UnsupportedException("unsupport generate P-521 KeyPair");
				}
				else //generate key fail   
				{
					throw new PkiException("generate P-521 KeyPair fail");
				}	
	    	}
	    	else
	    	{
	    		// Only codes 1 and 4 to 10 are generated. Every other code, including 2 and 3,
	    		// ends here.
	    		throw new UnsupportedException("unsupport KeyPair type");
	    	}
		}
		finally
		{
			// The keypair stays on the device and only the Java wrapper is released, so callers
			// look it up again by the returned name.
			if(keyPair!=null)
	    		keyPair.free();
		}
    }
    private String createKeyPairLabel() throws PkiException {
    	// 16 random bytes from this device become a 32-character hex label, so each generated
    	// keypair gets a fresh name.
    	byte [] temp=generateRandom(16);
    	return Util.toHex(true, temp);
	}
    
	/**
	 * This method creates a new device in the Device
	 * <br/><br/>
	 * 本方法创建一个新的 设备对象
	 *  
	 *                          
	 * @return the new Device.<br/>
	 * 返回新创建的设备
	 */
    public Device newDevice(int deviceType,String label,String adminPwd,int adminFlag,String userPwd,int userFlag)
    	throws PkiException
    {
		long h;
		byte[] userPwdBytes;
		byte[] adminPwdBytes;
		byte[] name;

    	try
		{
			// The native call takes the admin bytes before the user bytes.
			adminPwdBytes=adminPwd.getBytes("ASCII");
	    	userPwdBytes=userPwd.getBytes("ASCII");
	    	// Passwords are sent as ASCII and the label as UTF-8. A null in any of the three ends
	    	// as "bad pwd format".
	    	name=label.getBytes("UTF-8");
		}
		catch(Exception x)
		{
			throw new PkiException("bad pwd format");
		}
		h=newDevice(hDevice,deviceType,name,adminPwdBytes,adminFlag,userPwdBytes,userFlag);
    	if(h==0)
    	{
    		throw new PkiException("newDevice fail");
    	}
    	try
		{
    		// The result is a separate Device with its own handle, which the caller must free. If
    		// wrapping fails, the handle is freed here.
    		return new Device(h);
		}
		catch(PkiException x)
		{
			freeDevice(h);
			throw x;
		}

    }
    private static native long newDevice(long hDevice,int deviceType,byte[] label,byte[] adminPwd,int adminFlag,byte[] userPwd,int userFlag);
    
    
    /**
     * This method attempts to return a new Hash object. The num parameter indicates 
     * which hash algorithm will be used. 
     * <br/><br/>
     * 本方法尝试返回一个新的杂凑(Hash)对象，num指示了杂凑算法。
     * 
     * @param num
     *             			Message hash algorithm. (杂凑摘要算法)
     *                     	
     * @return 
     * 				A new Hash object, see Hash.
     * 				新创建的杂凑对象，请参见Hash类。
     * @see Hash
     */
    public Hash newHash(int num)
    {
    	logger.debug("Enter newHash(int algo),hDevice={},algo={}",hDevice,num);
        long hHash=newHash(hDevice,num);
        if(hHash==0)
        {
			logger.debug("Leave newHash(int algo),return null");
        	return null;
        }
        try
        {
        	Hash hash=new Hash(hHash,num);
			logger.debug("Leave newHash(int algo),hHash={}",hHash);
        	return hash;
        }
        catch(Exception x)
        {
			logger.error("newHash(int algo) catch exception",x);
			logger.debug("Leave newHash(int algo),return null");
        	Hash.freeHash(hHash);
        	return null;
        }
    }
    private static native long newHash(long hDevice,int num);

    
    /**
     * This method attempts to return a new Cipher object.
     * <br/><br/>
     * 本方法尝试返回一个新的对称加密(Cipher)对象，num指示了加密算法。
     * 
     * @param num				cipher algorithm type.(对称加密算法类型)
     *                     
     * @return 
     * 				A new Cipher object, or null on failure.
     * 				新创建的Cipher对象，请参见Cipher类。
     * 
     * @see Cipher
     */
    public Cipher newCipher(int num)
    {
    	logger.debug("Enter newCipher(int algo),hDevice={},algo={}",hDevice,num);
        try
        {
     	   Cipher c=new Cipher(this,num);
			logger.debug("Leave newCipher(int algo)");
     	   return c;
        }
        catch(Exception x)
        {
			logger.error("newCipher(int algo) catch exception",x);
			logger.debug("Leave newCipher(int algo),return null");
        	return null;
        }
    }
    
    /**
     * Create a Mac object with the given algorithm and key.
     *  
     * <br/><br/>
     * 创建Mac对象
     *                          
     * @param type           	The mac algorithm.
     * @param key           	The mac key.
     * 
     * @return
     * 				A new Mac object, or null on failure.
     * 
     * @see Mac
     */
    public Mac newMac(int type,byte []key)
    {
    	logger.debug("Enter newMac(int algo,byte[] key),hDevice={},algo={},keyLen={}",hDevice,type,key.length);
        long hMac=newMac(hDevice,type,key);
        if(hMac==0)
        {
			logger.debug("Leave newMac(int algo,byte[] key),return null");
        	return null;
        }
        try
        {
        	Mac mac=new Mac(hMac,type);
			logger.debug("Leave newMac(int algo,byte[] key),hMac={}",hMac);
        	return mac;
        }
        catch(Exception x)
        {
			logger.error("newMac(int algo,byte[] key) catch exception",x);
			logger.debug("Leave newMac(int algo,byte[] key),return null");
        	Mac.freeMac(hMac);
        	return null;
        }
    }
    private static native long newMac(long hDevice, int type,byte []key);

    
    /**
     * Create a GMAC object.
     *  
     * <br/><br/>
     * 创建GMAC对象
     *                          
     * @param algorithm     gmac algorithm
     * @param key           gmac key
     * @param tlen          tag length
     * @param iv            iv
     * @param aad           additional authenticated data
     *
     * @return
     *              The Mac object, or null on failure.
     * @see Mac
     */
	public Mac newGmac(int algorithm, byte[] key, int tlen, byte[] iv, byte[] aad)
	{
		logger.debug("Enter newGmac(int algo,byte[] key,int tLen,byte[] iv,byte[] aad),hDevice={},algo={},tLen={}",hDevice,algorithm,tlen);
		long hMac = newGmac(hDevice, algorithm, key, tlen, iv, aad);
		if(hMac == 0){
			logger.debug("Leave newGmac(int algo,byte[] key,int tLen,byte[] iv,byte[] aad),return null");
			return null;
		}
		try{
			Mac gmac = new Mac(hMac, algorithm);
			logger.debug("Leave newGmac(int algo,byte[] key,int tLen,byte[] iv,byte[] aad),hMac={}",hMac);
			return gmac;
		} catch(Exception x) {
			logger.error("newGmac(int algo,byte[] key,int tLen,byte[] iv,byte[] aad) catch exception",x);
			logger.debug("Leave newGmac(int algo,byte[] key,int tLen,byte[] iv,byte[] aad),return null");
        	Mac.freeMac(hMac);
        	return null;
		}
	}
	private native static long newGmac(long hDevice, int type, byte[] key, int tlen, byte[] iv, byte[] aad);
	
    /**
     * Generate a zuc mac object
     *  
     * <br/><br/>
     * 本方法产生一个 ZUC Mac对象
     * 
     * @param key           zuc mac key               
     * @param count         Count			Top 32 bits of input bitstring
     * @param bearer        Bearer			Bearer identity input bitstring
     * @param direction     Type			Direction input bitstring
     * @param unusedbits    Unusedbits		Value of 0 in lowest bit positions of last word in the input bitstring
     *
     * @return
     *              The Mac object.
     * @see Mac
     */
	public Mac newZUCMac(byte[] key, int count, int bearer, int direction, int unusedbits)
	{
		logger.debug("Enter newZUCMac(byte[] key,int count,int bearer,int direction,int unusedBits),hDevice={},count={},bearer={},direction={},unusedbits={}",hDevice,count,bearer,direction,unusedbits);
		long hMac= newZUCMac(hDevice, key, count, bearer, direction, unusedbits);
		if(hMac==0)
        {
			logger.debug("Leave newZUCMac(byte[] key,int count,int bearer,int direction,int unusedBits),return null");
        	return null;
        }
        try
        {
        	// The Mac wrapper is tagged with this fixed algorithm code; the caller cannot choose
        	// it.
        	Mac mac=new Mac(hMac,1703936);
			logger.debug("Leave newZUCMac(byte[] key,int count,int bearer,int direction,int unusedBits),hMac={}",hMac);
        	return mac;
        }
        catch(Exception x)
        {
			logger.error("newZUCMac(byte[] key,int count,int bearer,int direction,int unusedBits) catch exception",x);
			logger.debug("Leave newZUCMac(byte[] key,int count,int bearer,int direction,int unusedBits),return null");
        	Mac.freeMac(hMac);
        	return null;
        }
	}
	private native static long newZUCMac(long hDevice, byte [] key, int count, int bearer, int direction, int unusedbits);
	
	/** 
	 * This method generates a random byte array of the given length by the device.
	 * 
	 * <br/><br/>
	 * 使用硬件设备产生length长度的随机数。
	 * 
	 * @param num
	 *              The length of random number.
	 * 				生成随机数的长度。
	 * @return
	 * 				The random bytes.
	 * 				硬件产生的随机数。
	 */
    public byte[] generateRandom(int num) throws PkiException
    {
    	logger.debug("Enter generateRandom(int length),hDevice={},length={}",hDevice,num);
       if (num < 0) 
       {
    	   logger.debug("Leave generateRandom(int length),length<0");
           throw new PkiException("length为负数");
       }
       // Zero returns an empty array without calling the device. Negative lengths are rejected
       // before any native call.
       if (num == 0) 
       {
			logger.debug("Leave generateRandom(int length)");
           return new byte[0];
       }
       byte []b=generateRandom(hDevice,num);
		logger.debug("Leave generateRandom(int length)");
       return b;
    }
    private static native  byte[] generateRandom(long hDevice,int num);

    
    /** 
     * Encrypt data as PKCS#5 encrypted data.
     * 
     * @param keyType
     * @param keyLen
     * @param keyBlobIndex
     * @param iterationCount
     * @param hashAlgo
     * @param salt
     * @param plaintext
     * @return the encrypted data
     */
    public byte[] pkcs5EncryptedDataEncrypt(int keyType,int keyLen,int keyBlobIndex,int iterationCount,int hashAlgo,byte[] salt,byte[] plaintext)
    {
    	// The whole plaintext array is encrypted; a null plaintext throws NullPointerException
    	// here.
    	return Util.pkcs5EncryptedDataEncrypt(hDevice,keyType,keyLen,keyBlobIndex,iterationCount,hashAlgo,salt,plaintext,0,plaintext.length);
    }
    /** 
     * Encrypt part of the data as PKCS#5 encrypted data.
     * 
     * @param keyType
     * @param keyLen
     * @param keyBlobIndex
     * @param iterationCount
     * @param hashAlgo
     * @param salt
     * @param plaintext
     * @param offset
     * @param length
     * @return the encrypted data
     */
    public byte[] pkcs5EncryptedDataEncrypt(int keyType,int keyLen,int keyBlobIndex,int iterationCount,int hashAlgo,byte[] salt,byte[] plaintext,int offset,int length)
    {
    	return Util.pkcs5EncryptedDataEncrypt(hDevice,keyType,keyLen,keyBlobIndex,iterationCount,hashAlgo,salt,plaintext,offset,length);
    }
    /** 
     * Decrypt encrypted data by password.
     * 
     * @param encblob the encrypted data
     * @param pw the password
     * @return the decrypted data
     */
    public byte[] encryptedDataDecryptByPwd(byte[] encblob,byte[] pw)
    {
    	// The whole pw array is used; a null pw throws NullPointerException here.
    	return Util.encryptedDataDecryptByPwd(hDevice,encblob,pw,0,pw.length);
    }
    /** 
     * Decrypt encrypted data by part of the password array.
     * 
     * @param encblob the encrypted data
     * @param pw the password
     * @param offset
     * @param length
     * @return the decrypted data
     */
    public byte[] encryptedDataDecryptByPwd(byte[] encblob,byte[] pw,int offset,int length)
    {
    	return Util.encryptedDataDecryptByPwd(hDevice,encblob,pw,offset,length);
    }
    
    /**
     * Get the remaining password retry number, read from the device for the given type.
     * 
     * <br/><br/>
     * 返回密码剩余重试次数。
     * 
     * @param type				The password type.
     * 							密码类型
     */
    @Override
    public int getPwdRetryNumber(int type)
    {
    	// Read each time: a cached count may belong to another password type or predate a
    	// verifyPwd or changePwd.
    	return getPwdRetryNumber(type,false);
    }
    
    /**
     * Get the remaining password retry number; when immediate is false the
     * value is read from the device, otherwise the cached value is returned.
     */
    public int getPwdRetryNumber(int type, boolean immediate)
    {
    	logger.debug("Enter getPwdRetryNumber(int type,boolean immediate),hDevice={},type={},immediate={}",hDevice,type,immediate);
    	// With immediate set there is no device access and the stored value is returned. That
    	// value is -1 if nothing has been read yet.
    	if(!immediate)
    		retryNumber = getPwdRetryNumber(hDevice, type);
		logger.debug("Leave getPwdRetryNumber(int type,boolean immediate),return {}",retryNumber);
    	return retryNumber;
    }
    
    
    private static native int getPwdRetryNumber(long hDevice,int type);
    
    /**
     * This method return if the Device is still in the TaskQueue.
     * 
     * <br/><br/>
     * 本方法返回设备当前是否在队列中。
     * 
     *                          
     * @return
     * Whether to the device still in the TaskQueue.
     * 返回设备当前是否在队列中。
     * 
     * @see TaskQueue
     */
     public boolean isInPool() {
    	
    	return pool != null;
	}
	
     /**
      * This method return the pool the device belongs to.
      * 
      * <br/><br/>
      * 本方法返回设备属于的管理队列。
      * 
      *                          
      * @return
      * the pool the device belongs to.
      * 返回所属的管理队列。
      * 
      * @see TaskQueue
      */
	public TaskQueue getPool() {
		return pool;
	}

	
	void setPool(TaskQueue pool,QueuedItem proxy) {
		// Setting a pool switches free(), clone() and dup() to reference counting. proxy is what
		// free() enqueues when the count reaches zero.
		this.pool = pool;
		this.proxy=proxy;
	}
	

	/**
	 * This method returns an timestamp when yielded to a user from the task queue.
	 * 
	 * <br/><br/>
	 * 本方法返回一个时间戳，表示设备交给使用者的时间。
	 * 
	 *                          
	 * @return
	 * timestamp for yielded device.
	 * 返回设备被交出的时间戳。
	 * 
	 * @see TaskQueue
	 */
	long getTime() {
		return time.get();
	}

	void updateTime()
	{
		// Only pooled devices get a timestamp; an unpooled device keeps 0.
		if(isInPool())
			time.set(System.currentTimeMillis());
	}

	void log(Logger log, boolean withTitle)
	{
		// Nothing is logged unless debug is enabled, and only the type and serial are written.
		if(!log.isDebugEnabled())
			return;
		if(withTitle)
			log.debug("Device Info:");
		if(hDevice==0)
		{
			log.debug("Empty Device");
			return;
		}
		log.debug("Device Type:{}",type);
		log.debug("Device SerialNumber:{}",sn);
	}

	/**
	 * This method keeps a copy of a certificate whose keypair is in the device.
	 * 
	 * <br/><br/>
	 * 保存与设备中密钥对匹配的证书副本。
	 * 
	 *                          
	 * @param cert 待保存证书。
	 * 
	 * @throws NonExistentException 无匹配的密钥对。
	 * @throws PkiException 保存失败。
	 * 
	 * @see Certificate
	 */    
    public void addCert(Certificate cert) throws PkiException
    {
    	// The certificate is accepted only if a keypair on the device matches its public key. A
    	// copy is stored, so the caller keeps and frees its own certificate.
    	KeyPair kp=getKeyPair(cert);
    	if(kp==null)
    		throw new NonExistentException("no match keypair");
    	try
    	{
    	Certificate newcert;
    	newcert = cert.dup();	//save a cert copy
    	if(newcert == null)
		{
    		throw new PkiException("dup cert fail");
		}
    	otherCerts.add(newcert);
    	}
    	finally
    	{
    		// The matched keypair serves only as a check and is freed whether or not dup succeeds.
    		kp.free();
    	}
    }	

    /**
     * Install a certificate to smart device。
     * <br/><br/>
     * 安装证书 
     * 
     * @param certificate              certificate     
     * @throws PkiException 证书为空或其他异常
     */
    @Override
    public void installCert(Certificate certificate) throws PkiException
    {
    	logger.debug("Enter installCert(Certificate cert),hDevice={},cert={}",hDevice,certificate);
    	if(certificate==null)
    		throw new PkiException("cert is null");
    	certificate.log(logger);
    	// Format 0 with no encryption keypair and no encryption certificate, so only the signing
    	// certificate is installed.
    	installCert(hDevice,0,null,0,certificate.hCert);
    	logger.debug("Leave installCert(Certificate cert)");
    }
    private static native void installCert(long hDevice,int type,byte [] encKeypair,long hEncCert,long hSignCert);
    
    @Override
    public void installCert(Certificate certEnc, Certificate certSign, int encKeyPairFormat, byte[] encKeypair)
    { 
    	logger.debug("Enter installCert(Certificate encCert,Certificate signCert,int type,byte[] encKeypair),hDevice={},encCert={},signCert={},type={}",hDevice,certEnc,certSign,encKeyPairFormat);
    	if(certEnc!=null)
    		certEnc.log(logger);
    	if(certSign!=null)
    		certSign.log(logger);
    	// Either certificate may be null and is then passed as handle 0.
    	installCert(hDevice,encKeyPairFormat,encKeypair,certEnc==null?0:certEnc.hCert,certSign==null?0:certSign.hCert);
    	logger.debug("Leave installCert(Certificate encCert,Certificate signCert,int type,byte[] encKeypair)");
    }
    
    public void installCert(byte[] certEnc, byte[] certSign, int encKeyPairFormat, byte[] encKeypair) throws PkiException
    { 
    	Certificate cpd=null,csd=null;
    	try
    	{
	    	if(certEnc!=null)
	    		cpd=new Certificate(certEnc);
	    	if(certSign!=null)
	    		csd=new Certificate(certSign);
	    	installCert(cpd,csd,encKeyPairFormat,encKeypair);
    	}
    	finally
    	{
    		// The temporary Certificate objects are freed after installation whether it succeeds
    		// or throws.
    		if(cpd!=null)
    			cpd.free();
    		if(csd!=null)
    			csd.free();
    	}
    }
    public void installCert(byte[] certData) throws PkiException
    { 
    	Certificate cpd=null;
    	try
    	{
	    	cpd=new Certificate(certData);
	    	installCert(cpd);
    	}
    	finally
    	{
    		if(cpd!=null)
    			cpd.free();
    	}
    }
    
    public void installEncCert(Certificate certEnc, int encKeyPairFormat, byte[] encKeypair) throws PkiException
    {
    	logger.debug("Enter installEncCert(Certificate encCert,int type,byte[] encKeypair),hDevice={},encCert={},type={}",hDevice,certEnc,encKeyPairFormat);
    	if(certEnc==null)
    		throw new PkiException("encCert is null");
    	certEnc.log(logger);
    	if(encKeypair==null)
    		throw new PkiException("encKeypair is null");
    	installCert(hDevice,encKeyPairFormat,encKeypair,certEnc.hCert,0);
    	logger.debug("Leave installEncCert(Certificate encCert,int type,byte[] encKeypair)");
    }

    /**
     * This method will install encryption cert.
     *  
     * <br/><br/>
     * 安装加密证书及其加密密钥对。
     * 
     *                          
     * @param certEncData	加密证书编码。
     * The cert installed.
     * 
     * @param encKeyPairFormat	加密密钥对格式。
     * The entryption keypair format.
     * 
     * @param encKeypair	加密形式的密钥内容。
     * The entryption keypair content.
     * 
     * @throws PkiException 保存失败。
     * If unspecified error occurs.
     * 
     */    
	@Override
	public void installEncCert(byte[] certEncData, int encKeyPairFormat, byte[] encKeypair) throws PkiException
	{
		Certificate cpd=null;
		try
		{
	    	// A null certEncData reaches installEncCert(Certificate,...) as null and is rejected
	    	// there with "encCert is null".
	    	if(certEncData!=null)
	    		cpd=new Certificate(certEncData);
	    	installEncCert(cpd, encKeyPairFormat, encKeypair);
		}
		finally
		{
			if(cpd!=null)
				cpd.free();
		}
	}
	/**
	 * Given sign cert of keypair,get the name of it.
	 * <br/><br/>
	 * 本方法可以通过签名证书，找到其在设备中的对应的密钥对名称。
	 * 
	 * @param signCert 待获取密钥名称对应的证书
	 * 
	 * @return Return the name of the first matched keypair.
	 * <br/><br/>
	 * 返回第一个匹配的密钥对的名称。
	 * 
	 * @throws PkiException
	 */
	@Override
	public String getKeyPairName(Certificate signCert) throws PkiException
	{
		lock();
		try
		{
			KeyPair kp=getKeyPair(signCert);
			if(kp==null)
				throw new NonExistentException("no match keypair");
			try
			{
				return kp.getName();
			}
			finally
			{
				kp.free();
			}
		}
		finally
		{
			unlock();
		}
	}
	/**
	 * This method creates a Signature object for signing with the keypair of the certificate.
	 * 
	 * <br/><br/>
	 * 本方法返回证书对应密钥对的签名对象。
	 * 
	 *                          
	 * @param cert 签名证书。
	 * @param signAlg 签名算法，22时param为RSA-PSS参数。
	 * @param param 签名参数。
	 * 
	 * @return a Signature object
	 * 
	 * @throws PkiException 对象生成失败。
	 * If unspecified error occurs.
	 */    
	@Override
    public Signature getSignatureObjectForSign(Certificate cert, int signAlg,Object param) throws PkiException
    {
    	lock();
    	try
    	{
			// A certificate outside its validity period is refused before any keypair lookup.
			if(!cert.isInValidity())
				throw new PkiException("cert not in validity");
	    	KeyPair kp=getKeyPair(cert);
	    	if(kp==null)
	    		throw new NonExistentException("no match keypair");
	    	try
	    	{
	    		// For algorithm 22, param must be an RsaPssParam or the cast throws
	    		// ClassCastException. For other values param is not used.
	    		if(signAlg == Signature.RSA_PSS){
					return new Signature((RsaPssParam)param, kp);
	    		}else {
					return new Signature(signAlg, kp);
	    		}
	    	}
	    	finally
	    	{
	    		// The keypair wrapper is freed as soon as the Signature has been built, and also
	    		// when building it throws.
	    		kp.free();
	    	}
    	}
    	finally
    	{
    		unlock();
    	}
    }
    
   //获取证书签名杂凑算法对象
	@Override
	public CertReqSignHash getCertReqSignHashObject(String keypairname)
			throws NonExistentException {
		KeyPair kp = getKeyPair(keypairname);
		if(kp == null){
			throw new NonExistentException("no such keypair");
		}
		// The keypair is returned unfreed; the caller owns it and must free it.
		return kp;
	}
     
	@Override
    public PrivateKeyDecryptObject getPrivateKeyDecryptObject(String name)
			throws NonExistentException {
		KeyPair kp = getKeyPair(name);
		if(kp == null){
			throw new NonExistentException("no such keypair");
		}
		// The keypair is returned unfreed; the caller owns it and must free it.
		return kp;
	}
    
    /**
	 * This method generate a PKCS10 certificate request.
	 * <br/><br/>
	 * 本方法实现了证书申请请求的生成。
	 * 
	 * @param subject 证书请求主题
	 * @param keyPairName    待签名密钥对名称
	 * @param type    签名算法
	 *
	 * @return 证书请求编码
	 * 
	 * @throws PkiException
	 */
	@Override
	public byte[] generatePKCS10CertReq(String subject,String keyPairName,int type, Object param) throws PkiException 
	{
		KeyPair kp=getKeyPair(keyPairName);
		if(kp==null)
    		throw new NonExistentException("no such keypair");
		CertReq req=null;
		try 
		{
			req=new CertReq();
			req.setSubject(true,subject);
			// Both the keypair and the request are freed after signing, whether sign succeeds or
			// throws.
			return req.sign(kp,type);
		}
		finally
		{
			kp.free();
			if(req!=null)
				req.free();
		}
	}
    
	/**
     * Get the object that signs hashes with this device.
     */
	@Override
	public SignHash getSignHashObject() throws PkiException {
		return new SignFromDevice(this);
	}
    
    /**
     * Get the object that provides enveloped data decrypt keys from this device.
     */
	@Override
	public DecryptKeyProvider getEnvelopedDataDecryptKeyObject() throws PkiException
    {
    	return new DecryptKeyFromDevice(this);
    }
	
	/**
	 * Create a data file on device
	 * <br/><br/>
	 * 在设备中创建一个数据文件。 
	 * 
	 * @param n - file index on device(文件索引)
	 *
	 * @param mode - file attribute as hex string(文件属性，十六进制串)
	 *
	 * @param size - file size(字节单位的大小)
	 */	
	@Override
	public void createData(int n,String mode,int size) throws PkiException
	{
		byte []b = null;
    	logger.debug("Enter createData(int id,String mode,int length),hDevice={},id={},mode={},length={}",
    			hDevice,n,mode,size);
		// mode arrives as a hex string and is converted to bytes before it reaches the device.
		b=Util.fromHex(mode);
		createData(hDevice,n,b,size);
    	logger.debug("Leave createData(int id,String mode,int length)");
	}
	private static native void createData(long hDevice,int n,byte [] mode,int size);
	
	/**
	 * Delete a data file on device
	 * <br/><br/>
	 * 从设备中删除一个数据文件。 
	 * 
	 * @param n - the data file index(数据文件索引)
	 */	
	@Override
	public void deleteData(int n)
	{
    	logger.debug("Enter deleteData(int id),hDevice={},id={}",
    			hDevice,n);
    	deleteData(hDevice,n);
    	logger.debug("Leave deleteData(int id)");
	}
	private static native void deleteData(long hDevice,int n);
	
	/**
	 * Get file length from device
	 * <br/><br/>
	 * 从设备中获取指定数据文件的大小。 
	 * 
	 * @param n - the data file index(数据文件索引)
	 *
	 * @return the size of file 
	 */	
	@Override
	public int getDataLength(int n)
	{
		return getDataLength(hDevice,n);
	}
	private static native int getDataLength(long hDevice,int n);
	
	/**
	 * Read data from device
	 * <br/><br/>
	 * 从设备中读取数据。 
	 * 
	 * @param n - the data file index(数据文件索引)
	 * 
	 * @param buf = the content of file (数据文件内容)
	 *
	 * @param offset(偏移量)
	 *
	 * @param bytes(需要调用者计算读取的字节数)
	 *
	 * @return the bytes really read
	 * 
	 */	
	public int readData(int n,byte []buf,int offset,int bytes)
	{
    	logger.debug("Enter readData(int id,byte[] buf,int offset,int length),hDevice={},id={},offset={},length={}",
    			hDevice,n,offset,bytes);
		int count=readData(hDevice,n,buf,offset,bytes);
    	logger.debug("Leave readData(int id,byte[] buf,int offset,int length),return {}",count);
		return count;
	}	
	@Override
	public int readData(int n,int addr,byte []buf,int offset,int bytes)
	{
		return readData(hDevice,n,addr,buf,offset,bytes);
	}	
	private static native int readData(long hDevice,int n,byte []buf,int offset,int bytes);
	private static native int readData(long hDevice,int n,int addr,byte []buf,int offset,int bytes);

	/**
	 * Write data to Device
	 * <br/><br/>
	 * 向设备中写入数据。 
	 * 
	 * @param n - the data file index(数据文件索引)
	 * 
	 * @param buf = the content of file (数据文件内容)
	 */	
	public void writeData(int n, byte []buf)
	{
    	logger.debug("Enter writeData(int id),hDevice={},id={}",	hDevice,n);
    	writeData(hDevice,n,buf);
    	logger.debug("Leave writeData(int id)");
	}
	@Override
	public void writeData(int n,int offset,byte []buf)
	{
		writeData(hDevice,n,offset,buf);
	}	
	private static native void writeData(long hDevice,int n,byte []buf);
	private static native void writeData(long hDevice,int n,int offset,byte []buf);

}
