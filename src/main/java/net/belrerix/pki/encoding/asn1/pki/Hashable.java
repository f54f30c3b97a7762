package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * Streaming use is init, then update any number of times, then digest. hash does all of this in
 * one call.
 */
public interface Hashable
{
	/**
	 * 初始化hash运算
	 * @param pai Hash算法标识
	 * @throws PkiException 
	 */
	public void init(AlgorithmIdentifier pai) throws PkiException;
	
	/**
	 * 添加运算数据，可多次调用update，最终结果是将多次调用的结果相加作hash运算
	 * @param data 被添加数据
	 * @param off 起始位置
	 * @param length data字节数
	 */
	public void update(byte[] data, int off, int length) throws PkiException;
	
	/**
	 * 结束Hash运算
	 * @return HASH值
	 */
	public byte[] digest() throws PkiException;
	
	/**
	 * 执行Hash运算
	 * @param pai Hash算法标识
	 * @param data 被hash的数据
	 * @param off 起始位置
	 * @param length data字节数
	 * @return HASH值
	 */
	public byte[] hash(AlgorithmIdentifier pai, byte[] data, int off, int length) throws PkiException;
}
