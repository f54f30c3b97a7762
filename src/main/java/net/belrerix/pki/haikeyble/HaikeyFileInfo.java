package net.belrerix.pki.haikeyble;

/**
 * 文件信息
 * @hide
 */
public class HaikeyFileInfo{
	//文件ID
	int dwFileID;   
	//文件长度
	int dwFileSize; 
	//文件读权限
	int dwReadRight; 
	//文件写权限
	int dwWriteRight;
	//文件删除权限
	int dwDeleteRight;
}
