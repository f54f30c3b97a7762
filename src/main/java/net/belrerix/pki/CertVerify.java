/*
 * Drives a native certificate verifier held in `hCertVerify`. Root and CA certificates, CRLs, OCSP
 * responses and responder certificates, ignored extensions, option flags, a parameter string and a
 * verification time are all forwarded to that native object. `verify(cert)` runs the native check,
 * which also writes the `verifyreturn`, `revtimevalue` and `reason` fields, and `getCertStatus`
 * folds `verifyreturn` and the native status into one `STATUS_` constant. The revocation time is
 * parsed only for revoked outcomes, and `getRevokeInfo` reports the last stored time and reason.
 * Path, policy sets, public key and revocation sources are read back from the same handle. `free`,
 * also called from `finalize`, releases the native object and zeroes the handle.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * 证书验证<br>
 * <b>范例:</b><blockquote>
 * <pre>
 * //验证证书
 * Certificate cert=new Certificate(cerbuf);
 * CertVerify cv=new CertVerify();
 * cv.setOption(CertVerify.OPTION_VERIFYEEREVOKE);
 * CertStore store=new CertStore(CertStore.CURRENT_USER,CertStore.CA);
 * for (int i=0;i&lt;store.getCertificateCount();i++){
 * 	cv.addCACert(store.getCertificate(i));
 * }
 * store=new CertStore(CertStore.CURRENT_USER,CertStore.ROOT);
 * for (int i=0;i&lt;store.getCertificateCount();i++){
 * 	cv.addRootCert(store.getCertificate(i));
 * }
 * //执行验证过程
 * int ret=cv.verify(cert);
 * if (ret==CertVerify.STATUS_UNREVOKED){
 * 	System.out.println("证书合法");
 * }else if(ret==CertVerify.STATUS_REVOKED){
 * 	System.out.println("证书已注销");
 * }else if(ret==CertVerify.STATUS_NO_ROOTCERT){
 * 	System.out.println("没有合适的根证书，无法验证证书有效性");
 * 	//验证证书失败，未找到合适的根证书，表示CA不可信
 * }
 * else{
 * 	//执行其他错误的处理
 * 	System.out.println("证书验证返回值:"+ret);
 * }
 * 
 * </pre></blockquote>
 */
public final class CertVerify implements Freeable {
	// the certificate status
	/**
	 * 已撤销
	 */
	public static final int STATUS_REVOKED = 0;
	/**
	 * 证书有效
	 */
	public static final int STATUS_UNREVOKED = 1;
	/**
	 * 未确定
	 */
	public static final int STATUS_UNDETERMINED = -1;
	/**
	 * CA证书被撤销
	 */
	public static final int STATUS_CA_REVOKED = -2;
	/**
	 * 构建证书路径失败
	 */
	public static final int STATUS_BULID_CERTPATH_FAIL = -1001;
	/**
	 * 验证证书路径失败
	 */
	public static final int STATUS_VERIFY_CERTPATH_FAIL = -1002;
	/**
	 * 证书不在有效期
	 */
	public static final int STATUS_NOT_IN_VALIDITY = -1003;
	/**
	 * 没有合适的根证书
	 */
	public static final int STATUS_NO_ROOTCERT = -1004;
	/**
	 * 无法获取证书撤销状态
	 */
	public static final int STATUS_NO_REVOKE_INFO = -1005;
	/**
	 * 无法获取CA证书撤销状态
	 */
	public static final int STATUS_NO_CA_REVOKE_INFO = -1006;
	/**
	 * 其他错误
	 */
	public static final int STATUS_OTHER_ERROR = -1000;
	
	// the cert verify option
	/**
	 * 使用第一版证书
	 */
	public static final int OPTION_USEV1CERT = 0x1;
	/**
	 * 使用所有的CA证书
	 */
	public static final int OPTION_USEALLCACERT = 0x2;
	/**
	 * 忽略所有扩展项
	 */
	public static final int OPTION_IGNOREALLEXT = 0x4;
	/**
	 * 验证CA证书状态
	 */
	public static final int OPTION_VERIFYCAREVOKE = 0x10;
	/**
	 * 验证用户证书状态
	 */
	public static final int OPTION_VERIFYEEREVOKE = 0x8;
	/**
	 * 在线获取CA证书
	 */
	public static final int OPTION_ONLINE_GETCACERT = 0x20;

	/**
	 * 在线获取证书撤销状态信息 
	 * 
	 */
	public static final int OPTION_ONLINE_GETREVOKEINFO = 0x40;

	/**
	 * 不验证证书合法期
	 */
	public static final int OPTION_NOT_VERIFY_TIME=0x80;

	/**
	 * 启用AKID
	 */
	public static final int OPTION_CHECK_AKID=0x100;

	/**
	 * 使用GSMA的名字约束规则
	 */
	public static final int OPTION_USE_GSMA_NAMECONSTRAINTS = 0x200;

	/**
	 * 使用系统的证书存储
	 */
	public static final int OPTION_USE_SYSTEM_CERT_STORE = 0x800;


	private static native long newCertVerify();
	static native void freeCertVerify(long hCertVerify);
	private static native void setOption(long hcertverify,int option);
	private static native void setParam(long hcertverify, byte[] param);
	private static native void addRootCert(long hCertVerify,long hCert);
	private static native void addCACert(long hCertVerify,long hCert);
	// 本地方法同时填充verifyreturn、revtimevalue和reason字段
	private native int verify(long hCertVerify,long hCert);
	private static native void addCRL(long hCertVerify,long hCrl);
	private static native void addCRL(long hCertVerify, byte[] crlBuf, int offset, int length);
	private static native void addOCSP(long hCertVerify, byte[] ocspBuf, int offset, int length, long hCert);
	private static native void addOCSPCert(long hCertVerify,long hIssCert,long hOcspCert);
	private static native void addIgnoreExtension(long hCertVerify, byte[] oidbuf);
	private static native void setVerifyTime(long hCertVerify,byte[] time);
	/**
	 * Returns an array of native certificate handles, which `getCertPath` wraps one by one into
	 * `Certificate` objects.
	 */
	private static native long getCertPath(long hCertVerify)[];

		/**
		 * Public helpers that create and release a native CRL handle. The handle from `newCRL` is
		 * what `addCRL(long)` expects.
		 */
		public static native long newCRL(byte[] crlBuf, int offset, int length);
		public static native void freeCRL(long hCRL);

	private static native byte[][] getAuthPolicySet(long hCertVerify);
	private static native byte[][] getUserPolicySet(long hCertVerify);
	private static native long getPublicKey(long hCertVerify,int keyusage);
	private static native RevokeInfoSource[] getRevokeInfoSource(long hCertVerify,int keyusage);
	/**
	 * Zero means no native verifier exists or it has been freed. `free` checks for zero before
	 * releasing.
	 */
	private long hCertVerify = 0;
	private final Logger logger = LoggerFactory.getLogger(CertVerify.class);
	/**
	 * Raw revocation time written by the native `verify`. It is converted to `revtime` only when
	 * the outcome is `STATUS_REVOKED` or `STATUS_CA_REVOKED`.
	 */
	private byte[] revtimevalue; 
	/**
	 * Overall result code written by the native `verify`. Only the value 1 makes the native status
	 * count; other values are mapped to error constants by `getCertStatus`.
	 */
	private int verifyreturn;
	private int reason;
	/**
	 * Keeps its previous value (null, a parsed time from an earlier revoked result, or the value
	 * given to the package constructor) whenever the last `verify` did not report a revocation.
	 */
	private Date revtime;
	
	
	static {
		// Binds the native library when the class is initialised, before any native call below can
		// run.
		Util.loadNativeLibrary();
	}
	
	/**
	 * 创建证书验证对象，对证书进行验证
	 * <b>范例:</b><blockquote>
	 * <pre>
	 * //验证证书
	 * Certificate cert=new Certificate(cerbuf);
	 * CertVerify cv=new CertVerify();
	 * cv.setOption(CertVerify.OPTION_VERIFYEEREVOKE);
	 * CertStore store=new CertStore(CertStore.CURRENT_USER,CertStore.CA);
	 * for (int i=0;i&lt;store.getCertificateCount();i++){
	 * 	cv.addCACert(store.getCertificate(i));
	 * }
	 * store=new CertStore(CertStore.CURRENT_USER,CertStore.ROOT);
	 * for (int i=0;i&lt;store.getCertificateCount();i++){
	 * 	cv.addRootCert(store.getCertificate(i));
	 * }
	 * //执行验证过程
	 * int ret=cv.verify(cert);
	 * if (ret==CertVerify.STATUS_UNREVOKED){
	 * 	System.out.println("证书合法");
	 * }else if(ret==CertVerify.STATUS_REVOKED){
	 * 	System.out.println("证书已注销");
	 * }else if(ret==CertVerify.STATUS_NO_ROOTCERT){
	 * 	System.out.println("没有合适的根证书，无法验证证书有效性");
	 * 	//验证证书失败，未找到合适的根证书，表示CA不可信
	 * }
	 * else{
	 * 	//执行其他错误的处理
	 * 	System.out.println("证书验证返回值:"+ret);
	 * }
	 * 
	 * </pre></blockquote>
	 * @throws PkiException 发生异常时
	 */
	public CertVerify() throws PkiException {
		logger.debug("Enter CertVerify()");
		// A zero handle means native allocation failed, so the constructor throws rather than
		// leave an object with no verifier.
		hCertVerify=newCertVerify();
		if (hCertVerify==0){
			logger.error("Leave CertVerify() fail,newCertVerify return 0");
			throw new PkiException("newCertVerify fail");
		}
		else{
			logger.debug("Leave CertVerify(),hCertVerify={}",new Long(hCertVerify));
		}
	}
	
	/**
	 * Adopts an existing native verifier and preset revocation data without allocating anything.
	 * The adopted handle is released by `free` like one created by the public constructor.
	 */
	CertVerify(long hCertVerify,int nRevokeReason,Date dRevokeTime) {
		this.hCertVerify=hCertVerify;
		this.revtime=dRevokeTime;
		this.reason=nRevokeReason;
	}
	
	/**
	 * 添加CA证书，用于构造证书路径
	 * @param cert 证书
	 * @throws PkiException 发生异常时
	 */
	public void addCACert(Certificate cert) throws PkiException {
		logger.debug("Enter addCACert(Certificate cert),hCertVerify={}",new Long(hCertVerify));
		// A null certificate is rejected with `PkiException` before its handle is read, unlike the
		// `addCRL` and `addOCSP` paths.
		if(cert==null){
			logger.error("Leave addCACert(Certificate cert) fail,cert is null");
			throw new PkiException("addCACert fail,cert is null");
		}
		if (logger.isDebugEnabled()){
			cert.log(logger);
		}
		addCACert(hCertVerify,cert.hCert);
		logger.debug("Leave addCACert(Certificate cert),hCert={}",new Long(cert.hCert));
	}
	
	/**
	 * 添加证书撤销列表
	 * 
	 * @param crl 证书撤销列表(由newCRL方法得到)
	 */
	public void addCRL(long crl) {
		// `crl` is a native CRL handle, such as one returned by `newCRL`. It is passed through
		// unchecked.
		logger.debug("Enter addCRL(long crlHandle),hCertVerify={},crlHandle={}",new Object[]{new Long(this.hCertVerify),new Long(crl)});
		addCRL(hCertVerify,crl);		
		logger.debug("Leave addCRL(long crlHandle)");
	}
	
	/**
	 * 添加证书撤销列表信息
	 * 
	 * @param crl
	 *            证书撤销列表信息
	 */
	public void addCRL(byte[] crl) {
		// Uses the whole array, for example offset 0 and length 512 for a 512-byte CRL. A null
		// array throws `NullPointerException` on `crl.length`.
		addCRL(crl,0,crl.length);
	}
	
	/**
	 * 添加证书撤销列表信息
	 * @param crl 缓冲区
	 * @param offset 起始位置
	 * @param length	长度
	 */
	public void addCRL(byte[] crl,int offset,int length) {
		logger.debug("Enter addCRL(byte[] crl,int offset,int len),hCertVerify={},offset={},len={}",new Object[]{new Long(this.hCertVerify),new Integer(offset),new Integer(length)});
		addCRL(hCertVerify,crl,offset,length);
		logger.debug("Leave addCRL(byte[] crl,int offset,int len)");
	}
	
	/**
	 * 添加不被处理的扩展项
	 * 
	 * @param oid  扩展项的字符串形式OID
	 * <B>范例:</B><BLOCKQUOTE>
	 * <PRE>
     * CertVerify cv = new CertVerify();
     * cv.addIgnoreExtension("1.3.6.1.5.5.7.1.2");
     * </pre>
	 * @throws PkiException 发生异常时
	 */
	
	public void addIgnoreExtension(String oid) throws PkiException {
		logger.debug("Enter addIgnoreExtension(String oid),hCertVerify={},oid={}",new Long(hCertVerify),oid);
		byte[] oidbuf=null;
		try {
			// The OID text is encoded as ASCII, for example "1.3.6.1.5.5.7.1.2", before it reaches
			// the native side.
			oidbuf = oid.getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			logger.debug("Leave addIgnoreExtension(String oid) fail,bad oid");
			throw new PkiException("oid encode ascii fail");
		}
		addIgnoreExtension(hCertVerify,oidbuf);
		logger.debug("Leave addIgnoreExtension(String oid)");
		
	}

	/**
	 * 添加OCSP响应数据
	 * 
	 * @param ocsp
	 *            OCSP响应数据	
	 */
	public void addOCSP(byte[] ocsp){
		// The three shorter `addOCSP` overloads all delegate to the four-argument form, defaulting
		// to the whole array and no responder certificate.
		addOCSP(ocsp,0,ocsp.length,null);
	}

	/**
	 * 添加OCSP响应数据
	 * @param ocsp
	 *            OCSP响应数据
	 * @param offset 起始位置
	 * @param length	长度
	 */
	public void addOCSP(byte[] ocsp,int offset,int length){
		addOCSP(ocsp,offset,length,null);
	}
	
	/**
	 * 添加OCSP响应数据	
	 * @param ocsp	OCSP响应数据	
	 * @param ocspCert OCSP服务证书，可以为null
	 */
	public void addOCSP(byte[] ocsp,Certificate ocspCert){
		addOCSP(ocsp,0,ocsp.length,ocspCert);
	}

	/**
	 * 添加OCSP响应数据
	 * @param ocsp	OCSP响应数据
	 * @param offset 起始位置
	 * @param length	长度
	 * @param ocspCert OCSP服务证书，可以为null
	 */
	public void addOCSP(byte[] ocsp,int offset,int length,Certificate ocspCert){
		logger.debug("addOCSP(byte[] ocsp,int offset,int len,Certificate ocspCert),hCertVerify={},offset={},len={}",new Object[]{new Long(this.hCertVerify),new Integer(offset),new Integer(length)});
		long hCert=0;
		// With no responder certificate, handle 0 is passed to the native call.
		if(ocspCert==null) {
			hCert=0;
		}
		else{
			hCert=ocspCert.hCert;
			if (logger.isDebugEnabled()){
				ocspCert.log(logger);
			}
			logger.debug("ocspCert hCert={}",new Long(ocspCert.hCert));
		}
		addOCSP(hCertVerify,ocsp,offset,length,hCert);
		logger.debug("addOCSP(byte[] ocsp,int offset,int len,Certificate ocspCert)");
		
	}

	/**
	 * 添加OCSP服务证书
	 * 
	 * @param issuerCert	OCSP服务证书的签发者证书
	 * @param ocspCert	OCSP服务者所使用的证书
	 * @throws PkiException 发生异常时
	 */
	public void addOCSPCert(Certificate issuerCert,Certificate ocspCert) throws PkiException {
		logger.debug("Enter addOCSPCert(Certificate issuerCert,Certificate ocspCert),hCertVerify={}",new Long(hCertVerify));
		// Both certificates are checked for null, issuer first, so a call where both are null
		// reports "issuerCert is null".
		if(issuerCert==null){
			logger.error("Leave addOCSPCert(Certificate issuerCert,Certificate ocspCert) fail,issuerCert is null");
			throw new PkiException("issuerCert is null");
		}
		if (logger.isDebugEnabled()){
			issuerCert.log(logger);
		}
		if (ocspCert==null){
			logger.error("Leave addOCSPCert(Certificate issuerCert,Certificate ocspCert) fail,ocspCert is null");
			throw new PkiException("ocspCert is null");
		}
		if (logger.isDebugEnabled()){
			ocspCert.log(logger);
		}
		addOCSPCert(hCertVerify,issuerCert.hCert,ocspCert.hCert);
		logger.debug("Leave addOCSPCert(Certificate issuerCert,Certificate ocspCert)");
	}

	/**
	 * 添加受信任的根证书
	 * @param cert 证书
	 * @throws PkiException 发生异常时
	 */
	public void addRootCert(Certificate cert) throws PkiException {
		logger.debug("Enter addRootCert(Certificate cert),hCertVerify={}",new Long(hCertVerify));
		if(cert==null){
			logger.error("Leave addRootCert(Certificate cert) fail,cert is null");
			throw new PkiException("addRootCert fail,cert is null");
		}
		if (logger.isDebugEnabled()){
			cert.log(logger);
		}		
		addRootCert(hCertVerify,cert.hCert);
		logger.debug("Leave addRootCert(Certificate cert),hCert={}",new Long(cert.hCert));
	}
	
	/**
	 * 回收时释放本地资源
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			synchronized(this) {
				this.free();
			}
		} finally {
			super.finalize();
		}
	}

	/**
	 * 释放证书验证对象
	 * 	<p>默认情况下，可以由GC根据内存使用情况自动释放，也可以由程序释放。
	 * 		<p>由程序显式调用该函数释放对象的内存资源，请在不再使用这个对象后释放，否则可能使程序出现异常退出或数据错误。
	 * 		<p>当您需要一过性的使用一个包含资源的对象后，请立即调用该函数释放。
	 */
	@Override
	public void free() {
		logger.debug("Enter free()");
		// The zero check plus the reset after `freeCertVerify` means explicit `free` followed by
		// `finalize` releases the native verifier only once.
		if (hCertVerify!=0){
			logger.debug("hCertVerify={}",new Long(hCertVerify));
			freeCertVerify(hCertVerify);
			hCertVerify=0;
		}
		logger.debug("Leave free()");
	}
	
	/**
	 * 获取签名证书的证书策略集合
	 * @return 证书策略集合
	 * @throws PkiException 发生异常时
	 */
	public String[] getAuthPolicySet() throws PkiException {
		logger.debug("Enter getAuthPolicySet(),hCertVerify={}",new Long(hCertVerify));
		byte[][] oidset=getAuthPolicySet(hCertVerify);
		// A null native result is returned as null and never becomes an empty array.
		// `getUserPolicySet` follows the same rule.
		if (oidset==null){
			logger.debug("Leave getAuthPolicySet(),return null");
			return null;
		}		
		String[] oidstr=getPolicySet(oidset);
		logger.debug("Leave getAuthPolicySet()");
		return oidstr;
	}

	/**
	 * 获取验证过程生成的证书路径
	 * @return 证书路径
	 */
	public Certificate[] getCertPath() {
		logger.debug("Enter getCertPath(),hCertVerify={}",new Long(hCertVerify));
		long[] phCerts=getCertPath(hCertVerify);
		Certificate cert[]=null;
		if (phCerts==null){
			logger.debug("Leave getCertPath(),return null");
			return null;
		}
		else{
			// Each handle is wrapped in order, so `cert[i]` matches `phCerts[i]`.
			cert=new Certificate[phCerts.length];
			try {
				int i=0;
				for(i=0; i<phCerts.length; i++){
					try{
						cert[i]=new Certificate(phCerts[i]);
					}
					catch (Exception ex) {
						// If wrapping fails at index i, the wrappers already built for indexes 0
						// to i-1 are freed through their objects. The handles after i are freed
						// raw, because they were never wrapped. For example, with 3 handles and a
						// failure at i=1, `cert[0]` is freed and `phCerts[2]` goes to `freeCert`.
						for (int j=0;j<i;j++){
							cert[j].free();
						}
						for (int j=i+1;j<phCerts.length;j++)
						{
							Certificate.freeCert(phCerts[j]);
						}
						// The rethrow reaches the outer catch, which logs a warning and makes the
						// method return null instead of a partial array.
						throw ex;						
					}
					cert[i].log(logger);
				}
				logger.debug("Leave getCertPath()");
				return cert;
			} catch (Exception e) {
				logger.warn("getCertPath() catch exception",e);
			}			
		}
		logger.debug("Leave getCertPath(),return null");
		return null;
	}

	/**
	 * 获取用途为该用途的公钥对象
	 * @param usage 公钥用途
	 * @return 公钥对象
	 */
	public PublicKey getPublicKey(int usage) {
		logger.debug("Enter getPublicKey(int purpose),hCertVerify={},purpose={}",new Long(hCertVerify),new Integer(usage));
		// A zero handle, meaning no key for that usage, gives null.
		long hPub=getPublicKey(hCertVerify,usage);
		if (hPub==0){
			logger.debug("Leave getPublicKey(int purpose),return null");
			return null;
		}
		else{
			PublicKey pub = null;			
			try {
				pub = new PublicKey(hPub);
				logger.debug("Leave getPublicKey(int purpose),hPublicKey={}",new Long(hPub));
				return pub;
			} catch (Exception e) {
				logger.warn("getPublicKey(int purpose) catch exception",e);
				logger.debug("Leave getPublicKey(int purpose),return null");
				// If the `PublicKey` wrapper cannot be built, the native key is released here,
				// since no object owns it.
				PublicKey.freePublicKey(hPub);
				return null;
			}			
			
		}
	}

	/**
	 * 获取证书撤销信息（仅在验证返回码为0或-2时可以取到撤销时间）
	 * @see #getRevokeInfoSource(int)
	 * @see CertVerify#verify(Certificate)
	 * @return 证书撤销信息
	 */
	public RevokeInfo getRevokeInfo() {
		logger.debug("Enter getRevokeInfo(),hCertVerify={}",new Long(hCertVerify));
		// Built from the fields stored by the last `verify` or given to the package constructor.
		// The time is only refreshed for revoked outcomes, as the Javadoc notes.
		RevokeInfo retinfo=new RevokeInfo(revtime, reason);
		logger.debug("Leave getRevokeInfo()");
		return retinfo;
	}
	
	/**
	 * 获取证书撤销信息的来源
	 * 
	 * @see #getRevokeInfo()
	 * @see CertVerify#verify(Certificate)
	 * @param usage 类型
	 * @return 证书撤销信息的来源
	 */
	public RevokeInfoSource[] getRevokeInfoSource(int usage) {
		return getRevokeInfoSource(hCertVerify,usage);
	}
	
	/**
	 * 获取注册用户证书的证书策略集合
	 * 
	 * @return 证书策略集合
	 * @throws PkiException 发生异常时
	 */

	public String[] getUserPolicySet() throws PkiException {
		logger.debug("Enter getUserPolicySet(),hCertVerify={}",new Long(hCertVerify));
		byte[][] oidset=getUserPolicySet(hCertVerify);
		if (oidset==null){
			logger.debug("Leave getUserPolicySet(),return null");
			return null;
		}		
		String[] oidstr=getPolicySet(oidset);
		logger.debug("Leave getUserPolicySet()");
		return oidstr;
	}
	
	private String[] getPolicySet(byte[][] oidset) throws PkiException
	{
		// The result has the same length and order as the native OID list. Each entry is decoded
		// from UTF-8.
		String [] oidstr=new String[oidset.length];
		for (int i=0;i<oidset.length;i++){
			try {
				oidstr[i]=new String(oidset[i],"UTF-8");
			} catch (UnsupportedEncodingException e) {
				logger.error("PolictSet {i} oid bad encode",new Integer(i),e);
				throw new PkiException("bad policy set oid");
			}
		}
		return oidstr;
	}
	
	/**
	 * 设置验证选项
	 * <li>{@link #OPTION_USEALLCACERT}:使用所有的CA证书</li>
	 * <li>{@link #OPTION_USEV1CERT}:使用第一版的证书</li>
	 * <li>{@link #OPTION_IGNOREALLEXT}:忽略所有扩展项</li>
	 * <li>{@link #OPTION_VERIFYCAREVOKE}:验证CA证书撤销状态</li>
	 * <li>{@link #OPTION_VERIFYEEREVOKE}:验证用户证书撤销状态</li>
	 * <li>{@link #OPTION_NOT_VERIFY_TIME}:不验证证书合法期</li>
	 * <li>{@link #OPTION_USE_SYSTEM_CERT_STORE}:使用系统的证书存储</li>
	 * 以上选项可以相互"或"结合在一起
	 * @param option 设置的选项
	 */
	public void setOption(int option) {
		logger.debug("Enter setOption(int option),hCertVerify={},option={}",new Long(hCertVerify),new Integer(option));
		// The options are bit flags. For example, `OPTION_VERIFYEEREVOKE | OPTION_VERIFYCAREVOKE`
		// is 0x8 | 0x10 = 0x18, and that combined int is what reaches the native object.
		setOption(hCertVerify,option);
		logger.debug("Leave setOption(int option)");
	}
	
	/**
	 * 设置验证参数
	 * @param param	参数 
	 * @throws PkiException 发生异常时
	 */
	public void setParam(String param) throws PkiException {
		logger.debug("Enter setParam(String param),hCertVerify={},param={}",new Long(hCertVerify),param);
		byte[] paramUtf8=null;
		try {
			paramUtf8=param.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.debug("Leave setParam(String param) fail");
			throw new PkiException("param encode utf-8 fail");
		}
		setParam(hCertVerify,paramUtf8);
		logger.debug("Leave setParam(String param)");
	}

	/**
	 * 设置验证证书的当前时间
	 * @param time 设置时间
	 * @throws PkiException	发生异常时
	 */
	public void setVerifyTime(Date time) throws PkiException {
		logger.debug("Enter setVerifyTime(Date time),hCertVerify={},time={}",new Long(hCertVerify),time);
		// The `Date` is converted by `Util.toGeneralizedTime` into the byte form the native setter
		// takes.
		byte[] oemTime=Util.toGeneralizedTime(time);
		setVerifyTime(hCertVerify,oemTime);
		logger.debug("Leave setVerifyTime(Date time)");
	}
	
	/**
	 * 验证证书有效性
	 * <p> 验证状态:
	 * <li>{@link #STATUS_UNREVOKED} 证书有效</li>
	 * <li>{@link #STATUS_REVOKED} 证书被撤销</li>
	 * <li>{@link #STATUS_CA_REVOKED} CA证书被撤销</li>
	 * @param cert 需要验证的证书
	 * @return 验证状态
	 * @throws PkiException
	 */
	public int verify(Certificate cert) throws PkiException {
		logger.debug("Enter verify(Certificate cert),hCertVerify={}",new Long(hCertVerify));
		// The reset keeps a result from an earlier `verify` out of this one. -1 matches no case in
		// `getCertStatus`, so it maps to `STATUS_OTHER_ERROR` unless the native call overwrites
		// it.
		verifyreturn=-1;
		if(cert==null){
			logger.error("Leave verify(Certificate cert) fail,cert is null");
			throw new PkiException("verify fail,cert is null");
		}
		if (logger.isDebugEnabled()){
			cert.log(logger);
		}
		int status=verify(hCertVerify,cert.hCert);
		logger.debug("verify finish,return value={},status={}",new Integer(verifyreturn),new Integer(status));
		// Combines the native result code with the status the native call returned. Only a result
		// code of 1 lets that status through unchanged.
		int ret=getCertStatus(verifyreturn,status);
		// Only these two outcomes carry a revocation time, so `revtimevalue` is parsed only here.
		// `reason` is logged as the native call left it.
		if(ret==STATUS_REVOKED || ret==STATUS_CA_REVOKED){
			revtime=Util.parseGeneralizedTime(revtimevalue);
			logger.debug("Revoked Time: {},Reason: {}",revtime,new Integer(reason));
		}
		logger.debug("Leave verify(Certificate cert),hCert={},return {}",new Long(cert.hCert),new Integer(ret));
		return ret;
	}

	private int getCertStatus(int verifyreturn, int status) {
		// With `verifyreturn` 1, the native status is returned as is: 0 gives `STATUS_REVOKED`, 1
		// gives `STATUS_UNREVOKED`, and -1 or -2 give `STATUS_UNDETERMINED` or
		// `STATUS_CA_REVOKED`. Other codes ignore the status, so -28 yields `STATUS_NO_ROOTCERT`
		// (-1004), and an unlisted code such as -5 yields `STATUS_OTHER_ERROR` (-1000).
		if (verifyreturn==1){
			return status;
		}
		else if (verifyreturn==-12){
			return STATUS_BULID_CERTPATH_FAIL;
		}
		else if (verifyreturn==-13){
			return STATUS_VERIFY_CERTPATH_FAIL;
		}
		else if (verifyreturn==-14){
			return STATUS_NOT_IN_VALIDITY;
		}
		else if (verifyreturn==-28){
			return STATUS_NO_ROOTCERT;
		}
		else if (verifyreturn==-29){
			return STATUS_NO_REVOKE_INFO;
		}
		else if (verifyreturn==-30){
			return STATUS_NO_CA_REVOKE_INFO;
		}		
		else {
			return STATUS_OTHER_ERROR;
		}		
	}


}
