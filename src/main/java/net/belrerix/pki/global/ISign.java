package net.belrerix.pki.global;

import net.belrerix.pki.PkiException;

/**
 * 使用私钥对数据签名
 * 
 */
public interface ISign
{

  /**
   * 欲签名的数据增加一块
   * 
   * @param data
   *            欲签名的数据
   */
  void signUpdate(byte[] data, int off, int len) throws PkiException;

  /**
   * 获取签名结果
   * 
   * @return 签名
   */
  byte[] signFinal() throws PkiException;
}
