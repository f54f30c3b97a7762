package net.belrerix.pki.global;

import java.util.Date;

import net.belrerix.pki.PkiException;

/**
 * 验证分离式签名
 * 
 */
public interface ISignedDataDetachedVerify {

	/**
	 * 向验证环境中添加用于验签的证书。 不用外加其它证书，此时签名中必须包含签名证书。
	 * 
	 * @param cert
	 *            证书
	 */
	void addCert(X509Certificate cert) throws PkiException;

	/**
	 * 分离式签名验证初始化
	 * 
	 * @param data
	 *            签名数据
	 * @param off
	 *            偏移
	 * @param len
	 *            长度
	 */
	void detachedVerifyInit(byte[] data, int off, int len) throws PkiException;

	/**
	 * 当被签名数据较大时，分多次更新被签名数据到内部缓冲区
	 * 
	 * @param data
	 *            分离式签名的原始数据
	 * @param off
	 *            偏移
	 * @param len
	 *            长度
	 */
	void detachedVerifyUpdate(byte[] data, int off, int len) throws PkiException;

	/**
	 * 验证分离式签名，原始数据可以一次性传入也可以通过多次调用detachedVerifyUpdate传入接口传入。
	 */
	void detachedVerifyFinal() throws PkiException;

	/**
	 * 给签名添加时间戳（加盖时间戳）。 只有验签成功后才能加盖时间戳，因为在未验签的情况下，时间戳中的数字摘要写入内容无法计算
	 * 
	 * @return 时间戳请求
	 */
	byte[] attachSignatureTimeStamp() throws PkiException;

	/**
	 * 获取时间戳中的签名时间
	 * 
	 * @return 时间戳中的签名时间
	 */
	Date getSignatureTimeStampTime() throws PkiException;

	/**
	 * 获取签名中的数字证书。只有验签成功后才能获得签名证书。
	 * 
	 * @return 签名证书
	 */
	X509Certificate getSignCert() throws PkiException;
}
