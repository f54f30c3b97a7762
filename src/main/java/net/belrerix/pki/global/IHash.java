package net.belrerix.pki.global;

/**
 * 计算摘要值
 * 
 */
public interface IHash
{

  /**
   * 更新数据
   * 
   * @param data
   *            欲加入摘要计算的数据
   */
  void update(byte[] data, int off, int len);

  /**
   * 摘要计算完成
   * 
   * @return 摘要值
   */
  byte[] doFinal();
}
