/*
 * Wraps one native certificate store handle. The public constructor opens a store by storage level
 * and UTF-8 name, `createMemoryStore` opens one with type 2, and `loadP7c`/`loadPfx` build a store
 * from PKCS#7 or PFX bytes. Every instance method passes the same `hStore` handle to a native
 * function to add, delete, fetch, count or export certificates. Certificates are passed to and
 * from the native side only as `hCert` handles. `close`, `free` and `finalize` share one release
 * path that zeroes the handle, so a later release call does nothing.
 */
package net.belrerix.pki;

/**
 * 证书存储库
 */
public final class CertStore implements Freeable {
	static {
		// Runs once when the class is initialised, so the native library is bound before any of
		// the native store functions can be called.
		Util.loadNativeLibrary();
	}

	/**
	 * `CA`, `DEVICE`, `MY`, `OTHERS` and `ROOT` are values for the `name` argument of the public
	 * constructor, which encodes the name as UTF-8 before passing it to `openStore`.
	 */
	public static final String CA = "ca";
	
	/**
	 * 当前用户
	 */
	public static final int CURRENT_USER = 0;
	/**
	 * 机器级别
	 */
	public static final int LOCAL_MACHINE = 1;

	//------------------------------------------------------------------------------------------------------
	//with store type
	//------------------------------------------------------------------------------------------------------
	private static native long openStore(int type, byte[] name);
	private static native void closeStore(long hStore);
	private static native void addStoreCert(long hStore,long hCert);
	private static native void deleteStoreCert(long hStore,long hCert);
	private static native long getStoreCert(long hStore,int nIndex);
	private static native int getStoreCertCount(long hStore);
	private static native long loadPfx(byte[] pfx,byte[] password);
	private static native long loadP7cStroe(byte[] p7c);
	private static native byte[] exportP7c(long hStore);

	public static final String DEVICE = "device";

	public static final String MY = "my";
	
	public static final String OTHERS = "others";

	public static final String ROOT = "root"; 
	
	
	/**
	 * Native store handle shared by every instance method. Zero means no store is open or the
	 * store has been closed. It is package-private, so it can also be read from within this
	 * package.
	 */
	long hStore = 0;
	
	private final Logger logger = LoggerFactory.getLogger(CertStore.class);
	
	/**
	 * Wraps a handle that a native loader has already opened. It opens nothing itself, and it is
	 * used only by `loadP7c` and `loadPfx`.
	 */
	private CertStore(long hStore){
		init(hStore);
	}
	
	/**
	 * 打开指定类型的证书库
	 * 
	 * @param type
	 * 				证书库存储级别 <li>{@link #CURRENT_USER}-当前用户级</li> <li>{@link #LOCAL_MACHINE}-机器级</li> 
	 * @param name
	 * 				证书库名称，请参考 <li>{@link #DEVICE}-硬件证书库</li> <li>{@link #CA}-CA证书库</li> <li>{@link #MY}-本地证书库</li> <li>{@link #OTHERS}-其他证书库</li> <li>{@link #ROOT}-根证书库</li> 
	 * <b>范例:</b><blockquote>
	 * <pre>
	 * CertStore store=new CertStore(CURRENT_USER,MY);
	 * </pre></blockquote>
	 * 		
	 * @throws PkiException
	 * 				发生异常时
	 */
	public CertStore(int type,String name) throws PkiException {
		logger.debug("Enter CertStore(int type,String name),type={},name={}",new Integer(type),name);
		byte[] bname=null;
		try {
			// The catch takes any `Exception`, so a null `name` fails here with a
			// `NullPointerException` and is rethrown as `PkiException` "Bad name Encode" before
			// `openStore` is ever called.
			bname = name.getBytes("UTF-8");
		} catch (Exception e) {
			logger.error("CertStore(int type,String name) throw exception",e);
			logger.debug("Leave CertStore(int type,String name)");
			throw new PkiException("Bad name Encode");		
		}
		long hstore=openStore(type,bname);
		// A zero handle means the native open failed. Throwing here means a constructed
		// `CertStore` never starts out with `hStore` equal to 0.
		if(hstore==0){
			logger.debug("Leave CertStore(int type,String name),openStore return null");
			throw new JniException("Open Store Fail");
		}
		else{
			init(hstore);
			logger.debug("Leave CertStore(int type,String name),hStore={}",new Long(hstore));
		}
	}	
	
	/**
	 * 创建一个内存证书库
	 * 
	 * @throws PkiException
	 *             发生异常时
	 */
	public static CertStore createMemoryStore() throws PkiException {
		// Goes through the public constructor with type 2, which is neither `CURRENT_USER` nor
		// `LOCAL_MACHINE`, so a failed open raises the same exceptions as a named store.
		return new CertStore(2, "");
	}
	
	private void init(long hstore) {
		this.hStore = hstore;
	}
	
	/**
	 * 导入PKCS#7证书链
	 * 
	 * @param p7c
	 *            PKCS#7证书链
	 * @return 若导入成功，返回新创建的证书库对象
	 */
	public static CertStore loadP7c(byte[] p7c) {
		Logger logger = LoggerFactory.getLogger(CertStore.class);
		logger.debug("Enter loadP7c(byte[]data),data length={}",new Integer(p7c.length));
		// A zero handle from the native parser gives null rather than an exception, so callers
		// must check the result for null.
		long hstore=loadP7cStroe(p7c);
		if (hstore==0){
			logger.debug("Leave loadP7c(byte[]data),return null");
			return null;
		}
		else{
			try{
				CertStore cs=new CertStore(hstore);
				logger.debug("Leave loadP7c(byte[]data),hStore={}",new Long(hstore));
				return cs;
			}
			catch (Exception e) {
				logger.error("loadP7c(byte[]data) throw exception",e);
				logger.debug("Leave loadP7c(byte[]data),return null");
				// If wrapping throws, the native store is closed here, because no Java object owns
				// the handle to release it later.
				CertStore.closeStore(hstore);				
				return null;
			}
			
			
		}
	}

	/**
	 * 导入PFX证书
	 * 
	 * @param pfx
	 *            PFX证书
	 * @param pwd
	 *            PFX证书口令
	 * @return 返回创建的证书库对象，若错误返回null
	 */
	public static CertStore loadPfx(byte[] pfx,String pwd) {
		Logger logger = LoggerFactory.getLogger(CertStore.class);
		// The debug message records only whether the password is null, empty or present, and never
		// its characters.
		if (logger.isDebugEnabled()) {
			logger.debug(pwd == null ? "Enter loadPfx(byte[]data,String pwd),no pwd"
					: (pwd.length() == 0 ? "Enter loadPfx(byte[]data,String pwd),pwd is empty"
							: "Enter loadPfx(byte[]data,String pwd),has pwd"));
		}
		byte[] bpwd=null;
		try {
			// A null password is passed on as a null array, while an empty password becomes a
			// zero-length array, so the two cases reach `loadPfx` as different arguments.
			bpwd=(pwd==null ? null :pwd.getBytes("UTF-8"));
		} catch (Exception e) {
			logger.error("loadPfx(byte[]data,String pwd) throw exception",e);
			logger.debug("Leave loadPfx(byte[]data,String pwd),return null");
			return null;			
		}
		long hstore=loadPfx(pfx,bpwd);
		if (hstore==0){
			logger.debug("Leave loadPfx(byte[]data,String pwd),return null");
			return null;
		}
		else{
			try {
				CertStore cs=new CertStore(hstore);
				logger.debug("Leave loadPfx(byte[]data,String pwd),hStore={}",new Long(hstore));				
				return cs;
			} catch (Exception e) {
				logger.error("loadPfx(byte[]data,String pwd) throw exception",e);
				logger.debug("Leave loadPfx(byte[]data,String pwd),return null");
				// Same cleanup as in `loadP7c`: the native handle is closed when no `CertStore`
				// was built to own it.
				CertStore.closeStore(hstore);
				return null;
			}
			
		}
	}
	
	/**
	 * 向证书库中添加证书
	 * 
	 * @param cert 证书
	 */
	public void addCertificate(Certificate cert) {	
		// `cert` must not be null: `cert.hCert` is read for the debug arguments, so a null
		// certificate throws `NullPointerException` before the native call.
		logger.debug("Enter addCertificate(Certificate cert),hStore={},hCert={}",new Long(hStore),new Long(cert.hCert));
		addStoreCert(hStore,cert.hCert);
		logger.debug("Leave addCertificate(Certificate cert)");
	}
	
	/**
	 * 关闭证书库
	 */
	public void close() {
		logger.debug("Enter close()");
		// Resetting the handle to 0 after `closeStore` makes repeated `close`, `free` or
		// `finalize` calls skip the native close.
		if (hStore!=0){
			logger.debug("hStore={}",new Long(hStore));
			closeStore(hStore);
			hStore=0;
		}
		logger.debug("Leave close()");
	}
	
	/**
	 * 从证书库中删除证书
	 * 
	 * @param cert
	 *            证书对象
	 * 
	 */
	public void deleteCertificate(Certificate cert) {	
		logger.debug("Enter deleteCertificate(Certificate cert),hStore={},hCert={}",new Long(hStore),new Long(cert.hCert));
		deleteStoreCert(hStore,cert.hCert);
		logger.debug("Leave deleteCertificate(Certificate cert)");
	}
	/**
	 * 导出为PKCS#7证书链
	 * 
	 * @return 证书链
	 */
	public byte[] exportP7c() {
		logger.debug("Enter exportP7c(),hStore={}",new Long(hStore));
		byte[] p7c = exportP7c(hStore);
		logger.debug("Leave exportP7c()");
		return p7c;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// `free` runs under this object's monitor. The `finally` block ensures
			// `super.finalize` still runs if `free` throws.
			synchronized(this) {
				this.free();
			}
		} finally {
			super.finalize();
		}
	}

	/**
	 * 释放证书库对象
	 *  	<p>默认情况下，可以由GC根据内存使用情况自动释放，也可以由程序释放。
	 * 		<p>由程序显式调用该函数释放对象的内存资源，请在不再使用这个对象后释放，否则可能使程序出现异常退出或数据错误。
	 * 		<p>当您需要一过性的使用一个包含资源的对象后，请立即调用该函数释放。
	 */
	@Override
	public void free() {
		close();
	}
	/**
	 * 获取证书库中指定索引的证书
	 * 
	 * @param nIndex 索引
	 * @return 证书，失败时返回null
	 */
	public Certificate getCertificate(int nIndex) {	
		logger.debug("Enter getCertificate(int index),hStore={},index={}",new Long(hStore),new Integer(nIndex));
		long hcert = getStoreCert(hStore,nIndex);
		try {
			// A zero handle from `getStoreCert`, such as for an index with no certificate, falls
			// through to return null. An exception from the `Certificate` constructor is logged at
			// debug level and also yields null.
			if (hcert!=0){
				Certificate cert=new Certificate(hcert);
				logger.debug("Leave getCertificate(int index),hCert={}",new Long(hcert));
				return cert;
			}
		} catch (Exception e) {
			logger.debug("getCertificate(int index) catch exception",e);
		}
		logger.debug("Leave getCertificate(int index),return null");
		return null;
	}

	/**
	 * 获得证书库中包含的证书个数
	 * @return 证书个数
	 */
	
	public int getCertificateCount() {		
		int ret=getStoreCertCount(hStore);
		logger.debug("Enter getCertificateCount(),hStore={}",new Long(hStore));
		logger.debug("Leave getCertificateCount(),return {}",new Integer(ret));
		return ret;
	}

}
