package net.belrerix.pki.global;

import java.util.Date;

import net.belrerix.pki.PkiException;

/**
 * 生成分离式签名
 * 
 */
public interface ISignedDataDetachedSign
{
  /**
   * 向签名中添加一块数据，欲签名的数据可以是一整块，也可以一小部分一小部分的添加
   * 
   * @param data
   *            签名数据
   * @param off
   *            偏移
   * @param len
   *            长度
   */
  void detachedSignUpdate(byte[] data, int off, int len) throws PkiException;

  /**
   * 签名结束
   * 
   * @return 签名结果
   */
  byte[] detachedSignFinal() throws PkiException;

  /**
   * 给签名添加时间戳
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
}
