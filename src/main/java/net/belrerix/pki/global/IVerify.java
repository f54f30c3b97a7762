package net.belrerix.pki.global;

import net.belrerix.pki.PkiException;

/**
 * 验证签名
 * 
 */
public interface IVerify
{

  /**
   * 更新待验证的数据
   * 
   * @param data
   *            待验证的数据
   */
  void verifyUpdate(byte[] data, int off, int len) throws PkiException;

  /**
   * 验证签名
   * 
   * @param signature
   *            待验证的签名结果
   * @return 验证结果
   */
  boolean verifyFinal(byte[] signature) throws PkiException;
}
