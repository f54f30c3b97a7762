package net.belrerix.pki.global;

import net.belrerix.pki.PkiException;

/**
 * 使用私钥解密数据
 * 
 */
public interface IPrivateKeyDecrypt
{

  /**
   * 使用私钥解密数据
   * 
   * @param encryptedData
   *            欲解密的数据
   * @return 解密结果
   */
  byte[] decrypt(byte[] encryptedData) throws PkiException;
}
