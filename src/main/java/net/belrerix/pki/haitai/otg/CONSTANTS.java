/*
 * Holds the integer codes this OTG package uses for results, errors, password types, key usages,
 * key pair types and algorithms. Success is 1, failure is 0 and errors are negative. Values are
 * unique only within a group: 1 means success, user password, encrypt usage, encrypt key pair type
 * and RSA, so a code must be read against the call that returns or takes it.
 */
package net.belrerix.pki.haitai.otg;

public class CONSTANTS {
	public static final int BELRERIX_PKI_FAIL = 0;
	
	public static final int BELRERIX_PKI_SUCCESS = 1;
	
	/* 错误码 */
	public static final int BELRERIX_PKI_INVALIDARG = -1;
	
	public static final int BELRERIX_PKI_INVALIDHANDLE = -2;
	
	public static final int BELRERIX_PKI_ACCESSDENIED = -8;  
	
	/* 密码类型 */
	public static final int BELRERIX_PKI_SO_PWD = 2;   //管理员密码
	
	public static final int BELRERIX_PKI_USER_PWD = 1;   //用户密码
	
	/**
	 * Password error -5 sits with the other negative codes, next to -6 for key exists and -7 for
	 * key missing.
	 */
	public static final int BELRERIX_PKI_PWD_ERROR = -5;    //密码错误
	
	/* 重试次数 */
	public static final int BELRERIX_PKI_UNSUPPORTED_RETRY_NUMBER = -1;   //不支持显示此参数
	
	/* 密钥用法 */
	public static final int BELRERIX_PKI_USAGE_GENKEYPAIR = 7;   //密钥对用法
	
	public static final int BELRERIX_PKI_USAGE_ENCRYPT = 1;
	
	public static final int BELRERIX_PKI_USAGE_DECRYPT = 2;
	
	public static final int BELRERIX_PKI_USAGE_SIGN = 5;
	
	public static final int BELRERIX_PKI_KEYPAIRTYPE_ENCRYPT = 1;
	
	public static final int BELRERIX_PKI_KEYPAIRTYPE_SIGNATURE = 2;
	
	public static final int BELRERIX_PKI_KEYPAIRTYPE_KEYAGREEMENT = 3;  //密钥协商
	
	/* 密钥算法 */
	public static final int BELRERIX_PKI_ALGORITHM_RSA = 1;
	
	/**
	 * Key-generation codes match the plain algorithm codes where both exist, so RSA is 1 and ECC
	 * is 4 in either set.
	 */
	public static final int BELRERIX_PKI_ALGORITHM_GENKEYPAIR_RSA = 1;
	
	public static final int BELRERIX_PKI_ALGORITHM_GENKEYPAIR_DSA = 2;
	
	public static final int BELRERIX_PKI_ALGORITHM_GENKEYPAIR_ECC = 4;
	
	public static final int BELRERIX_PKI_ALGORITHM_ECC = 4;
	
	public static final int BELRERIX_PKI_ALGORITHM_GENKEYPAIR_DH = 3;   //密钥协商
	
	public static final int BELRERIX_PKI_ALGORITHM_RSA_RAW_SIGN = 0x300;    //RSA签名
	
	/**
	 * Works out to 14 * 2048 = 28672 (0x7000), and SM2_SIGN is 2 * 2048 = 4096 (0x1000).
	 */
	public static final int BELRERIX_PKI_ALGORITHM_SM3 = (14 * 0x800);     //SM3摘要算法
	
	public static final int BELRERIX_PKI_ALGORITHM_SM2_SIGN = (2 * 0x800);    //SM2签名
	
	public static final int BELRERIX_PKI_ECC_CURVE_SM2 = 7;   //SM2算法的曲线参数
	
	public static final int BELRERIX_PKI_EXISIT = -6;   //密钥已存在
	
	public static final int BELRERIX_PKI_NOTEXISIT = -7;    //密钥不存在

	public static final int BELRERIX_PKI_USAGE_IMPORTKEY_FOR_ENCRYPT = 9;   //导入密钥为了加密

	public static final int BELRERIX_PKI_USAGE_IMPORTKEY_FOR_DECRYPT = 10;    //导入密钥为了解密

	public static final int BELRERIX_PKI_USAGE_IMPORTKEYPAIR = 11;    //导入密钥

	public static final int BELRERIX_PKI_DATATOOLONG = -21;  //待签名数据过长
}
