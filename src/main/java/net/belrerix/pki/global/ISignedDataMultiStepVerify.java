package net.belrerix.pki.global;

import java.util.Date;

import net.belrerix.pki.PkiException;

/**
 * 验证附加式签名和信封的签名
 * 
 */
public interface ISignedDataMultiStepVerify
{

  /**
   * 向验证环境中添加用于验签的证书。 不用外加其它证书，此时签名中必须包含签名证书。
   * 
   * @param cert
   *            证书
   */
  void addCert(X509Certificate cert) throws PkiException;

  /**
   * 验签，将签名的结果保存到内部缓冲区，当签名内容较大时，需要分次调用此函数
   * 
   * @param signature
   *            签名的一部分
   * @return 签名的一部分
   */
  byte[] verifyUpdate(byte[] signature, int off, int len);

  /**
   * 验证签名完成，释放验证签名的资源
   */
  void verifyFinal();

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
