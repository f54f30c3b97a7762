package net.belrerix.pki.global;

import java.util.Date;

import net.belrerix.pki.PkiException;

/**
 * 验证时间戳
 * 
 */
public interface IVerifyTimeStamp
{

  /**
   * 验证时间戳token的合法性
   * 
   * @param timeStampToken
   *            时间戳token
   * @param origData
   *            原始数据
   */
  void verifyTimeToken(byte[] timeStampToken, int tokenOff, int tokenLen,
      byte[] origData, int dataOff, int dataLen) throws PkiException;

  /**
   * 获取时间戳中的签名时间
   * 
   * @return 时间戳中的签名时间
   */
  Date getTime() throws PkiException;

  /**
   * 获取时间戳中的签名时间精度，秒
   * 
   * @return 时间戳中的签名时间精度
   */
  int getAccuracySeconds() throws PkiException;

  /**
   * 获取时间戳中的签名时间精度，毫秒
   * 
   * @return 时间戳中的签名时间精度
   */
  int getAccuracyMillis() throws PkiException;

  /**
   * 获取时间戳中的签名时间精度，微秒
   * 
   * @return 时间戳中的签名时间精度
   */
  int getAccuracyMicros() throws PkiException;

  /**
   * 获取时间戳中的证书策略OID
   * 
   * @return 时间戳中的证书策略OID
   */
  String getPolicy() throws PkiException;

  /**
   * 获取时间戳的序列号
   * 
   * @return 时间戳的序列号
   */
  String getSerialNumber() throws PkiException;

  /**
   * 获取时间戳签名证书
   * 
   * @return 时间戳签名证书
   */
  X509Certificate getTsaCert() throws PkiException;
}
