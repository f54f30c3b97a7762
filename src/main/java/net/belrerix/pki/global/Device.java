package net.belrerix.pki.global;

import java.util.List;

import net.belrerix.pki.PkiException;

/**
 * 用于获取设备中的对象
 * 
 */
public abstract class Device {

	/**
	 * 获取设备的标识号
	 * 
	 * @return 设备的标识号
	 */
	public abstract String getId();

	/**
	 * 创建证书申请
	 * 
	 * @param signKeyLen 签名/加密密钥长度
	 * @param signUsage 签名/加密密钥用法
	 * @param subjectDn 证书使用者可识别名
	 * @return 证书申请（pem格式）
	 * @throws PkiException 操作失败
	 */
	public abstract String createCertificationRequest(int signKeyLen,
			int signUsage, String subjectDn) throws PkiException;

	/**
	 * 安装证书（非国密证书）
	 * 
	 * @param cert 要安装的证书
	 * @throws PkiException 操作失败
	 */
	public abstract void installCert(X509Certificate cert) throws PkiException;

	/**
	 * 安装证书（国密证书）
	 * 
	 * @param signCert 签名证书
	 * @param encCert 加密证书，可以为空，为空时，签名证书当做加密证书安装
	 * @param password 设备密码，无密码时可以是null
	 * @param encKeyData 加密私钥（数字信封格式），可以为空，为空时，不安装加密私钥
	 * @throws PkiException 操作失败
	 */
	public abstract void installCert(X509Certificate signCert,
			X509Certificate encCert, String password, byte[] encKeyData)
			throws PkiException;

	/**
	 * 归档时安装加密证书（国密证书）
	 * 
	 * @param encCert 加密证书
	 * @param password 设备密码，无密码时可以是null
	 * @param encKeyData 加密私钥（数字信封格式）
	 * @throws PkiException 操作失败
	 */
	public abstract void installEncCert(X509Certificate encCert,
			String password, byte[] encKeyData) throws PkiException;

	/**
	 * 获取设备中的所有证书
	 * 
	 * @return 证书列表
	 * @throws PkiException
	 */
	public abstract List<X509Certificate> getAllCertificates()
			throws PkiException;

	/**
	 * 删除设备中的指定证书
	 * 
	 * @param cert 要删除的证书
	 * @throws PkiException 操作失败
	 */
	public abstract void deleteCert(X509Certificate cert) throws PkiException;

	/**
	 * 验证设备口令
	 * 
	 * @param password 设备口令
	 * @return true成功，false失败
	 */
	public abstract boolean verifyPwd(String password) throws PkiException;

	/**
	 * 获取设备口令剩余次数
	 * 
	 * @return 口令重试次数
	 */
	public abstract int getPwdRetryNumber();

	/**
	 * 修改设备口令
	 * 
	 * @param oldPwd 设备原口令
	 * @param newPwd 设备新口令
	 * @return true成功，false失败
	 * @throws PkiException 操作失败
	 */
	public abstract boolean changePwd(String oldPwd, String newPwd)
			throws PkiException;

	/**
	 * 解锁设备口令
	 * 
	 * @param resetPwd 重置密码
	 * @param newPwd 设备新口令
	 * @return true成功，false失败
	 * @throws PkiException 操作失败
	 */
	public abstract boolean unlockPwd(String resetPwd, String newPwd)
			throws PkiException;
}
