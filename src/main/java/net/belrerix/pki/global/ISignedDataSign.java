package net.belrerix.pki.global;

import java.util.Date;

import net.belrerix.pki.PkiException;

/**
 * 生成附加式签名和数字信封
 * 
 */
public interface ISignedDataSign {

	/**
	 * 对原文进行签名，并生成附加式签名
	 * 
	 * @param origData
	 *            欲签名的数据
	 * @param off
	 *            开始位置
	 * @param len
	 *            长度
	 * @return 附加式签名
	 */
	byte[] sign(byte[] origData, int off, int len) throws PkiException;

	/**
	 * 给签名添加时间戳（加盖时间戳）。 只有验签成功后才能加盖时间戳，因为在未验签的情况下，时间戳中的数字摘要写入内容无法计算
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
