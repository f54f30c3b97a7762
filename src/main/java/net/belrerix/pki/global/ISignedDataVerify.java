package net.belrerix.pki.global;

import java.util.Date;

import net.belrerix.pki.PkiException;

/**
 * 验证附加式签名和数字信封
 * 
 */
public interface ISignedDataVerify
{

  /**
   * 向验证环境中添加用于验签的证书。 不用外加其它证书，此时签名中必须包含签名证书。
   * 
   * @param cert
   *            证书
   */
  void addCert(X509Certificate cert) throws PkiException;

  /**
   * 验证附件式签名
   * 
   * @param signature
   *            附件式签名
   * @return 原始数据
   */
  byte[] verify(byte[] signature, int off, int len) throws PkiException;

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
