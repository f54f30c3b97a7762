package net.belrerix.pki.global;

import net.belrerix.pki.PkiException;

/**
 * 使用公钥加密数据
 * 
 */
public interface IPublicKeyEncrypt
{

  /**
   * 使用公钥加密数据
   * 
   * @param data
   *            欲加密的数据
   * @return 加密结果
   */
  byte[] encrypt(byte[] data) throws PkiException;
}
