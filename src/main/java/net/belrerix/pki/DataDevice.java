package net.belrerix.pki;

/**
 * 提供基于公共数据文件的自有数据管理接口
 */
public interface DataDevice {

	/**
	 * 创建公共数据文件的自有数据。
	 * 
	 * @param dataType
	 *            [输入] 公共数据类型ID
	 * @param mode
	 *            [输入] 数据文件的访问模式
	 * @param dataLength
	 *            [输入] 公共数据长度
	 */
	public void createData(int dataType, String mode, int dataLength)
			throws PkiException;

	/**
	 * 销毁公共数据文件的自有数据。
	 * 
	 * @param dataType
	 *            [输入] 公共数据类型ID
	 */
	public void deleteData(int dataType) throws PkiException;

	/**
	 * 获取设备指定数据类型ID对应的公共数据文件数据的长度
	 * 
	 * @param dataType
	 *            [输入] 公共数据类型ID
	 * @return 设备指定数据类型ID对应的公共数据文件数据的长度
	 */
	public int getDataLength(int dataType) throws PkiException;

	/**
	 * 读取设备指定公共数据类型ID对应的公共数据文件自有数据
	 * 
	 * @param dataType
	 *            [输入] 公共数据类型ID
	 * @param pos
	 *            [输入] 读取的起始位置
	 * @param buffer
	 *            [输出] 数据缓冲区，用于输出数据。
	 * @param length
	 *            [输入] 缓冲区长度
	 */
	public int readData(int dataType, int pos, byte[] buffer, int offset,
			int length) throws PkiException;

	/**
	 * 写入设备指定公共数据类型ID对应的公共数据文件自有数据
	 * 
	 * @param dataType
	 *            [输入] 公共数据类型ID
	 * @param pos
	 *            [输入] 写入的起始位置
	 * @param data
	 *            [输入] 写入的公共数据的数据内容
	 */
	public void writeData(int dataType, int pos, byte[] data)
			throws PkiException;

}
