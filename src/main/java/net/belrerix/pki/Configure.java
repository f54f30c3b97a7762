/*
 * Exposes SDK-wide settings as static calls onto native configuration functions. The native
 * library is bound in the static initializer, and the private constructor means the class is never
 * instantiated. String-valued settings cross to the native side as UTF-8 byte arrays through
 * private natives. `setSignAlgorithm` is the public wrapper that does this encoding for the
 * signing algorithm type.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;

/**
 * 配置相关类
 * 用于对SDK进行一些参数配置
 */
public final class Configure {
	static {
		Util.loadNativeLibrary();
	}
	/**
	 * Private and empty, so all access goes through the static methods.
	 */
	private Configure() {
	}
	private static native byte[] getConfigureByteArray();
	private static native void setConfigure(byte[] utf8string);
	private static native byte[] getFilterCertConditionByteArray();
	private static native void setFilterCertCondition(byte[] utf8string);
	private static native byte[] getSelectCertPolicyByteArray();
	private static native void setSelectCertPolicy(byte[] utf8string);
	private static native void setSignAlgorithm(byte[] algo_utf8string, int paddingMode);
	private static native void setPublicKeyEncryptAlgorithm(byte[] algo_utf8string, int paddingMode);
	
	
	/**
	 * 重置配置
	 */
	public static native void reset();

	/**
	 * 获取口令缓存选项
	 * @return 口令缓存选项
	 */
	public static native int getPwdCacheOption();

	/**
	 * 设置口令缓存选项
	 * @param value 口令缓存选项
	 */
	public static native void setPwdCacheOption(int value);

	/**
	 * 获取签名中是否包含证书的配置
	 * @return 配置值
	 */
	public static native int getSignedDataIncludeCertOption();

	/**
	 * 设置签名中是否包含证书的配置
	 * @param value 配置值
	 */
	public static native void setSignedDataIncludeCertOption(int value);
	
	/**
	 * 设置签名算法
	 * @param type 类型
	 * @param algo 算法
	 * @throws PkiException 类型无法编码为UTF-8时
	 */
	public static void setSignAlgorithm(String type, int algo) throws PkiException {
		Logger logger=LoggerFactory.getLogger(Configure.class);
		logger.debug("Enter setSignAlgorithm(String type,int algo),type={},algo={}",type,new Integer(algo));
		try {
			// `type` is encoded as UTF-8, and `algo` becomes the native call's int argument. A
			// null `type` throws `NullPointerException`, which this catch does not handle.
			setSignAlgorithm(type.getBytes("UTF-8"), algo);
		} catch (UnsupportedEncodingException e) {
			logger.debug("Leave setSignAlgorithm(String type,int algo) throw exception",e);			
			throw new PkiException("type not utf-8");
		}
		logger.debug("Leave setSignAlgorithm(String type,int algo) success");		
	}
}
