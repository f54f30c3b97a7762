package net.belrerix.pki.global;

import net.belrerix.pki.PkiException;

/**
 * 生成附加式签名和信封的签名
 * 
 */
public interface ISignedDataMultiStepSign
{

  /**
   * 开始生成签名
   * 
   * @return 要签名的数据的第一部分
   */
  byte[] signInit();

  /**
   * 生成签名，要签名的内容存入内部BUFFER中，当需要签名内容较大时，需要分次调用此函数
   * 
   * @param data
   *            要签名的数据的一部分
   * @return 要签名的数据的一部分
   */
  byte[] signUpdate(byte[] data, int off, int len);

  /**
   * 生成签名尾部
   * 
   * @return 要签名的数据的最后一部分
   */
  byte[] signFinal() throws PkiException;
}
