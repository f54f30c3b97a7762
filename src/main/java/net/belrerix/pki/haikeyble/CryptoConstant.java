package net.belrerix.pki.haikeyble;

/**
 * Algorithm, curve and return-code constants shared with HaikeyDevice.
 */
public class CryptoConstant
{
	/*算法索引*/
	public static final int BELRERIX_PKI_ALGORITHM_RSA =1;
	/**
	 * getKeyPairType returns RSA or ECC, or -1 for a name it cannot classify.
	 */
	public static final int BELRERIX_PKI_ALGORITHM_ECC =4;
	
	/*ECC密钥曲线索引*/
	public static final int BELRERIX_PKI_ECC_CURVE_SM2 =7;
	
	/*错误代码*/
	static final int BELRERIX_PKI_SUCCESS = 1;
	/**
	 * Every device call is checked against BELRERIX_PKI_SUCCESS, and any other value is a failure.
	 * sign treats BELRERIX_PKI_ACCESSDENIED separately and throws AccessDeniedException for it.
	 */
	static final int BELRERIX_PKI_FAIL= 0;
	static final int BELRERIX_PKI_INVALIDARG=-1;		//参数不合法
	static final int BELRERIX_PKI_INVALIDHANDLE=-2;	//句柄不合法
	static final int BELRERIX_PKI_OUTOFMEMORY=-3;		//内存耗尽
	static final int BELRERIX_PKI_MOREDATA=-4;			//没有足够的数据
	static final int BELRERIX_PKI_PWD_ERROR=-5;		//口令错误
	static final int BELRERIX_PKI_EXISIT=-6;			//存在
	static final int BELRERIX_PKI_NOTEXISIT=-7;		//不存在
	static final int BELRERIX_PKI_ACCESSDENIED=-8;		//访问被拒绝
	static final int BELRERIX_PKI_UNSUPPORTED=-9;		//不支持
	static final int BELRERIX_PKI_NOTIMPLEMENT=-10;	//没有实现
	
	/*口令类型*/
	static final int BELRERIX_PKI_USER_PWD = 1;
	/**
	 * Only BELRERIX_PKI_USER_PWD changes the verified-PIN state of HTBleDevice.
	 */
	static final int BELRERIX_PKI_SO_PWD = 2;
	
	/*P15文件索引*/
	static final int CSP_ID = 0x7f02,DF_ID = 0x6f04, MF_ID = 0x3f00;
	static final int CSP_BASE_CONTAINER = 0x7f20, CSP_BASE_PRI_S = 0x7f30, CSP_BASE_PUB_S = 0x7f40, CSP_BASE_CERT_S = 0x7f50, CSP_BASE_PRI_E = 0x7f60, CSP_BASE_PUB_E = 0x7f70, CSP_BASE_CERT_E = 0x7f80;
	static final int CSP_FILE_LEN = 40;

	/* 密钥口令类型 */
	static final byte HT_NEEDNT_PIN = 0x00, HT_SO_PIN = 0x01, HT_USER_PIN = 0x02;
	
	/* 数据文件索引 */
	static final int INDEXDATAFILE = 3960, INDEXDATAFILESIZE = 1280, FILE_BASE_ID = 0xf80;
	
}
