package net.belrerix.pki.global;

import net.belrerix.pki.PkiException;

/**
 * 生成随机数
 * 
 */
public interface IGenerateRandom
{

  /**
   * 安全随机数生成器，确保生成的数据不可预测，该方法在普通设备（无源设备或PKCS#11规范中换不支持的设备）上是由JNL随机数生成算法生成，在USB
   * KEY中是由USB KEY中的随机数发生器生成，在SJL06硬件加密仪上是使用硬件加密仪中的RNG部件生成
   * 
   * @param len
   *            随机数字节长度
   * @return 随机数
   */
  byte[] generateRandom(int len) throws PkiException;
}
