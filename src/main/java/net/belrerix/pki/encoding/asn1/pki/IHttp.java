package net.belrerix.pki.encoding.asn1.pki;

import java.io.IOException;

import net.belrerix.pki.PkiException;

/**
 * 利用Http协议通讯
 *
 */
public interface IHttp
{
	/**
	 * 以POST方式发送数据
	 * @param url 目标url地址
	 * @param ct 发送内容的MIME
	 * @param req 发送的数据
	 * @param off req的起始偏移量
	 * @param reqLen 发送数据的长度
	 * @return 返回的数据
	 */
	byte[] postData(String url, String ct, byte[] req, int off, int reqLen) throws IOException,PkiException;
	
	/**
	 * 以GET方式请求
	 * @param url 目标url地址
	 * @return 返回的数据
	 */
	byte[] getData(String url) throws IOException,PkiException;
    
    /**
     * 获取最后一次通讯返回的内容类型
     * @return 返回内容类型
     */
    String getRespContentType() throws PkiException;
}
