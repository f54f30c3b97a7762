/*
 * Maps numeric result codes from the native crypto module and from a server to Chinese messages,
 * and carries one such code in an unchecked exception. The constructor stores the code through
 * setCode. getMessage then looks the code up in a per-instance table; for success and generic
 * failure it passes through the constructor message, and for codes the table lacks it builds a
 * fallback text. The codes fall into three separate numeric ranges: local results at 0x01000000
 * plus an offset, server codes as three- or six-digit decimals, and self-test codes at 0x10000
 * plus an offset.
 */
package net.belrerix.pki.mkey;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

/**
 * Carries a numeric code beside the message. For most codes getMessage returns the text mapped to
 * the code and ignores the message given to the constructor; only RESULT_SUCCESS and RESULT_FAIL
 * use that message. Unchecked: the native methods throw it without declaring it.
 */
public class MKeyException extends RuntimeException {
	/**
	 * RESULT_SUCCESS (0) is the only code for which getMessage returns the constructor message
	 * untouched and writes no log line.
	 */
	public static final int RESULT_SUCCESS = 0;
	/**
	 * Base of the local range: 0x01000000 is 16777216, so RESULT_PIN_ERROR is 16777216 + 11 =
	 * 16777227. Offsets 0 to 59 are used. RESULT_FAIL itself has no table entry, because
	 * getMessage handles it before the lookup.
	 */
	public static final int RESULT_FAIL = 0x01000000;
	public static final int RESULT_OUT_OF_MEMORY = (0x01000000+1);
	public static final int RESULT_ALREADY_INITIALIZED = (0x01000000+2);//系统已经初始化过
	public static final int RESULT_NOT_INITIALIZED = (0x01000000+3);//系统没初始化
	public static final int RESULT_IN_SELFTEST_STATUS = (0x01000000+4);//系统处于自测试状态
	public static final int RESULT_SELF_TEST_FAIL = (0x01000000+5);//自测试失败
	public static final int RESULT_INVALID_HANDLE = (0x01000000+6);//无效的句柄
	public static final int RESULT_INVALID_ARG = (0x01000000+7);//无效的参数
	public static final int RESULT_DEVICE_ALREADY_INITIALIZED = (0x01000000+8);//设备已经初始化
	public static final int RESULT_DEVICE_NOT_INITIALIZED = (0x01000000+9);//设备未初始化
	public static final int RESULT_BAD_PIN_FORMAT = (0x01000000+10);//密码格式不正确
	public static final int RESULT_PIN_ERROR = (0x01000000+11);//密码错误
	public static final int RESULT_PIN_LOCKED = (0x01000000+12);//密码锁定
	public static final int RESULT_KEYPAIR_EXIST = (0x01000000+13);//密钥对已经存在
	public static final int RESULT_KEYPAIR_NOT_EXIST = (0x01000000+14);//密钥对不存在
	public static final int RESULT_UNSUPPORT_ALG = (0x01000000+15);//不支持的算法
	public static final int RESULT_BUFFER_TOO_SMALL = (0x01000000+16);//缓冲区太小，需要传入更大的缓冲区
	public static final int RESULT_ACCESS_DENIED = (0x01000000+17);//没有权限，需要先验证密码
	public static final int RESULT_MISMATCH_KEYPAIR_ALGO = (0x01000000+18);//使用错误算法的密钥对进行操作
	public static final int RESULT_NOT_SM2_PUBLICKEY = (0x01000000+19);//不是SM2公钥
	public static final int RESULT_BAD_SIGNATURE_FORMAT = (0x01000000+20);
	public static final int RESULT_VERIFY_SIGNATURE_FAIL = (0x01000000+21);
	public static final int RESULT_IN_ERROR_STATUS = (0x01000000+22);//密码模块处于错误状态中
	public static final int RESULT_BAD_SM2CIPHER_FORMAT = (0x01000000+23);
	public static final int RESULT_BAD_ALG_PARAM = (0x01000000+24);
	public static final int RESULT_BAD_KEY_LENGTH = (0x01000000+25);
	public static final int RESULT_MISMATCH_SESSIONKEY_ALGO = (0x01000000+26);//使用错误算法的会话密钥进行操作。
	public static final int RESULT_OPERATION_BAD_ORDER = (0x01000000+27);	//调用顺序有问题

	/**
	 * The network, TLS, certificate, JWS, Base64 and JSON codes continue the same local range at
	 * offsets 28 to 45. A new code needs an unused value, because the map is keyed by the int
	 * value and a repeated key would let the later put overwrite the earlier text.
	 */
	public static final int RESULT_SOCKET_CONNET_FAIL   				= (0x01000000+28);	//服务器连接失败
	public static final int RESULT_SSL_CONNET_FAIL   					= (0x01000000+29);	//ssl连接失败
	public static final int RESULT_SSL_WRITE_FAIL   					= (0x01000000+30);	//ssl写数据失败
	public static final int RESULT_SSL_READ_FAIL   						= (0x01000000+31);	//ssl读数据失败
	public static final int RESULT_HTTP_HEADER_ERROR   					= (0x01000000+32);	//HTTP读头部失败
	public static final int RESULT_SSL_GET_PEER_CERT_FAIL   			= (0x01000000+33);	//ssl获取对方的证书失败
	public static final int RESULT_NOT_IN_VALIDITY   					= (0x01000000+34);	//证书不在有效期
	public static final int RESULT_NO_ROOTCERT   						= (0x01000000+35);	//证书没有根证书
	public static final int RESULT_CERT_KEUSAGE_ERROR   				= (0x01000000+36);	//证书的密钥用法错误
	public static final int RESULT_CERT_EXTKEYUSAGE_ERROR				= (0x01000000+37);	//证书的扩展密钥用法错误
	public static final int RESULT_JWS_BAD_DATA							= (0x01000000+38);	//JWS数据错误
	public static final int RESULT_JWS_NO_SIGN_CERT						= (0x01000000+39);	//JWS没带签名证书
	public static final int RESULT_JWS_SIGN_CERT_NOT_SM2				= (0x01000000+40);	//JWS带签名证书不是SM2
	public static final int RESULT_JWS_SIGN_CERT_NOT_RSA				= (0x01000000+41);	//JWS带签名证书不是RSA
	public static final int RESULT_BASE64_ENCODE_ERROR					= (0x01000000+42);	//base64编码失败
	public static final int RESULT_BASE64_DECODE_ERROR					= (0x01000000+43);	//base64解码失败
	public static final int RESULT_JSON_ENCODE_ERROR					= (0x01000000+44);	//json编码失败
	public static final int RESULT_JSON_DECODE_ERROR					= (0x01000000+45);	//json解码失败


	//服务器返回的错误码段
	public static final int SERVER_REQUEST_ARG_ERROR					= 400;				//请求参数有误
	/**
	 * Each six-digit server code begins with a three-digit prefix, such as 403001 after 403. None
	 * of them, nor 400, 403 or 410, equals a self-test code (65537 to 65543) or a local code, so
	 * all three ranges can share one map. Their declaration order does not matter.
	 */
	public static final int SERVER_REQUEST_USER_FREEZED					= 400001;			//终端用户已冻结
	public static final int SERVER_REQUEST_NO_PERMISSION				= 403;				//没有权限
	public static final int SERVER_REQUEST_APP_FREEZED					= 403001;			//APP已冻结
	public static final int SERVER_REQUEST_SHARE_INFO_TIMEOUT			= 403002;			//共享信息已过期
	public static final int SERVER_REQUEST_INVALID_LICENSE				= 403003;			//无效License
	public static final int SERVER_REQUEST_KEYPAIR_FREEZED				= 403004;			//密钥已冻结
	public static final int SERVER_REQUEST_MASTER_KEYPAIR_NOT_EXIST	= 404002;			//主密钥对不存在
	public static final int SERVER_REQUEST_USER_NOT_EXIST				= 404003;			//终端用户不存在
	public static final int SERVER_REQUEST_KEYPAIR_NOT_EXIST			= 404004;			//密钥对不存在
	public static final int SERVER_REQUEST_APP_NOT_EXIST				= 404005;			//APP不存在
	public static final int SERVER_REQUEST_SHAREINFO_NOT_EXIST			= 404006;			//共享信息不存在
	public static final int SERVER_REQUEST_QR_CODE_EXPIRE				= 404001;			//二维码已过期
	public static final int SERVER_REQUEST_VERIFY_SIGN_FAIL				= 410004;			//验证签名失败
	public static final int SERVER_REQUEST_PRIVKEY_DECRYPT_FAIL			= 410003;			//密钥解密失败
	public static final int SERVER_REQUEST_TIME_ERR						= 410002;			//请求时间异常
	public static final int SERVER_REQUEST_VERIFY_MAC_FAIL				= 410001;			//MAC验证失败
	public static final int SERVER_REQUEST_GENERTATE_SHAREINFO_ERR		= 500006;			//生成共享信息失败
	public static final int SERVER_REQUEST_DECRYPT_FAIL					= 500005;			//协作解码失败
	public static final int SERVER_REQUEST_SIGN_FAIL					= 500004;			//协作签名失败
	public static final int SERVER_REQUEST_CRYPTO_INNER_ERROR			= 500003;			//中间件错误
	public static final int SERVER_REQUEST_GEN_RAND_FAIL				= 500002;			//产生随机数失败
	public static final int SERVER_REQUEST_GEN_KEYPAIR_FAIL				= 500001;			//产生密钥对失败
	public static final int SERVER_REQUEST_KEYPAIR_OPERATION_OUT_OF_COUNT	= 429001;		//密钥对请求次数超过限额
	public static final int SERVER_REQUEST_VERIFY_FAIL					= 410;				//验证失败
	public static final int SERVER_REQUEST_MASTER_PUBKEY_ERR			= 500008;			//主公钥错误
	public static final int SERVER_REQUEST_SIGN_CERT_ERR				= 500007;			//协作系统身份证书错误
	//随机数自测试
	public static final int RESULT_RAND_TEST_BAD_ARG          			=  (0x01000000+46);	//无效的随机数参数

	/**
	 * The local range resumes here at offset 47, right after RESULT_RAND_TEST_BAD_ARG at offset
	 * 46. RESULT_DATA_TOO_LOOG at offset 59 is the highest local code.
	 */
	public static final int RESULT_CERT_DATA_BAD 						= (0x01000000+47);	//非证书数据
	public static final int RESULT_PUBLIKEY_MISMATCH  					= (0x01000000+48);	//公钥不匹配
	public static final int RESULT_CERT_NOT_EXIST						= (0x01000000+49);	//证书不存在
	public static final int RESULT_CERT_TOO_LONG						= (0x01000000+50);	//证书数据太长
	public static final int RESULT_SHARE_PWD_ERROR						= (0x01000000+51);	//初始化密码错误
	public static final int RESULT_SM2_CIPHER_ERROR						= (0x01000000+52);	//解密失败，密文数据不正确
	public static final int RESULT_CERT_NO_SUBJECTALTNAME				= (0x01000000+53);	//证书没有使用者可选名称
	public static final int RESULT_CERT_DNS_MISMATCH					= (0x01000000+54);	//服务器证书可选名称DNS不匹配
	public static final int RESULT_NETWORK_ERROR						= (0x01000000+55);	//网络错误
	public static final int RESULT_SERVER_ERROR							= (0x01000000+56);	//协作系统异常
	public static final int RESULT_FILE_NOT_EXIST						= (0x01000000+57);	//文件不存在
	public static final int RESULT_FILE_ALREADY_EXIST					= (0x01000000+58);	//文件已存在
	public static final int RESULT_DATA_TOO_LOOG						= (0x01000000+59);  //数据太长

	//自测试结果码
	public static final int SELFTEST_OS_ERROR		= (1+0x10000);	//运行环境检测异常
	/**
	 * Self-test codes are 0x10000 (65536) plus 1 to 7; for example, SELFTEST_SM2_ERROR is 65541.
	 * This range lies far below the local codes, which start at 16777216.
	 */
	public static final int SELFTEST_SM3_ERROR		= (2+0x10000);	//散列算法自测试失败
	public static final int SELFTEST_HMACSM3_ERROR	= (3+0x10000);	//HMAC-SM3自测试失败
	public static final int SELFTEST_SM4_ERROR		= (4+0x10000);	//加密解密自测试失败
	public static final int SELFTEST_SM2_ERROR		= (5+0x10000);	//非对称算法自测试失败
	public static final int SELFTEST_INTEGRITY_ERROR= (6+0x10000);	//完整性自测试失败
	public static final int SELFTEST_RAND_ERROR		= (7+0x10000);	//随机数自测试失败

	/**
	 * The map is an anonymous HashMap subclass whose instance initializer runs every put. As a
	 * result, each MKeyException builds its own full table when it is created, after super(msg)
	 * returns and before the constructor body calls setCode. Every code constant except
	 * RESULT_SUCCESS and RESULT_FAIL has an entry.
	 */
	private  HashMap<Integer, String> mErrorMap = new HashMap<Integer, String>(){
		{
			put(RESULT_OUT_OF_MEMORY, "内存分配失败");
			put(RESULT_ALREADY_INITIALIZED, "软件已经初始化");
			put(RESULT_NOT_INITIALIZED, "软件还没初始化");
			put(RESULT_IN_SELFTEST_STATUS, "模块处于自测试状态");
			put(RESULT_SELF_TEST_FAIL, "自测试失败");
			put(RESULT_INVALID_HANDLE, "无效句柄");
			put(RESULT_INVALID_ARG, "无效参数，比如输出参数，传入NULL");
			put(RESULT_DEVICE_ALREADY_INITIALIZED, "设备已经初始化，存在主密钥对");
			put(RESULT_DEVICE_NOT_INITIALIZED, "设备还没初始化，不存在主密钥对");
			put(RESULT_BAD_PIN_FORMAT, "口令格式不符合要求,不能有特殊字符，不能为空");
			put(RESULT_PIN_ERROR, "口令错误");
			put(RESULT_PIN_LOCKED, "口令锁死");
			put(RESULT_KEYPAIR_EXIST, "密钥对已存在");
			put(RESULT_KEYPAIR_NOT_EXIST, "密钥对不存在");
			put(RESULT_UNSUPPORT_ALG, "不支持的算法");
			put(RESULT_BUFFER_TOO_SMALL, "缓冲区太小，需要传入更大的缓冲区");
			put(RESULT_ACCESS_DENIED, "没有权限，需要先验证口令");
			put(RESULT_MISMATCH_KEYPAIR_ALGO, "使用错误算法的密钥对进行操作");
			put(RESULT_NOT_SM2_PUBLICKEY, "不是SM2公钥");
			put(RESULT_BAD_SIGNATURE_FORMAT, "签名值格式错误");
			put(RESULT_VERIFY_SIGNATURE_FAIL, "验证签名失败");
			put(RESULT_IN_ERROR_STATUS, "密码模块处于错误状态中");
			put(RESULT_BAD_SM2CIPHER_FORMAT, "SM2密文格式错误");
			put(RESULT_BAD_ALG_PARAM, "算法参数错误");
			put(RESULT_BAD_KEY_LENGTH, "密钥长度错误");
			put(RESULT_MISMATCH_SESSIONKEY_ALGO, "使用错误算法的会话密钥进行操作。");
			put(RESULT_OPERATION_BAD_ORDER, "调用顺序有问题");

			put(RESULT_SOCKET_CONNET_FAIL, "网络异常,socket连接失败");
			put(RESULT_SSL_CONNET_FAIL, "网络异常,ssl连接失败");
			put(RESULT_SSL_WRITE_FAIL, "网络异常,ssl写数据失败");
			put(RESULT_SSL_READ_FAIL, "网络异常,ssl读数据失败");
			put(RESULT_HTTP_HEADER_ERROR, "HTTP头部错误");
			put(RESULT_SSL_GET_PEER_CERT_FAIL, "ssl获取对方的证书失败");
			put(RESULT_NOT_IN_VALIDITY, "证书不在有效期");
			put(RESULT_NO_ROOTCERT, "证书没有根证书");
			put(RESULT_CERT_KEUSAGE_ERROR, "证书的密钥用法错误");
			put(RESULT_CERT_EXTKEYUSAGE_ERROR, "证书的扩展密钥用法错误");
			put(RESULT_JWS_BAD_DATA, "JWS数据错误");
			put(RESULT_JWS_NO_SIGN_CERT, "JWS没带签名证书");
			put(RESULT_JWS_SIGN_CERT_NOT_SM2, "JWS带签名证书不是SM2");
			put(RESULT_JWS_SIGN_CERT_NOT_RSA, "JWS带签名证书不是RSA");
			put(RESULT_BASE64_ENCODE_ERROR, "BASE64编码失败");
			put(RESULT_BASE64_DECODE_ERROR, "BASE64解码失败");
			put(RESULT_JSON_ENCODE_ERROR, "JSON编码失败");
			put(RESULT_JSON_DECODE_ERROR, "JSON解码失败");

			// Most server entries start with 服务-. The entry for SERVER_REQUEST_VERIFY_FAIL is
			// placed among the later local codes and has no such prefix.
			put(SERVER_REQUEST_ARG_ERROR, "服务-请求参数错误");
			put(SERVER_REQUEST_MASTER_KEYPAIR_NOT_EXIST, "服务-主密钥对不存在");
			put(SERVER_REQUEST_USER_NOT_EXIST, "服务-终端用户不存在");
			put(SERVER_REQUEST_KEYPAIR_NOT_EXIST, "服务-密钥对不存在");
			put(SERVER_REQUEST_APP_NOT_EXIST, "服务-APP不存在");
			put(SERVER_REQUEST_SHAREINFO_NOT_EXIST, "服务-共享信息不存在");
			put(SERVER_REQUEST_VERIFY_MAC_FAIL, "服务-MAC验证失败");
			put(SERVER_REQUEST_TIME_ERR, "服务-请求时间异常");
			put(SERVER_REQUEST_PRIVKEY_DECRYPT_FAIL, "服务-钥解密失败");
			put(SERVER_REQUEST_VERIFY_SIGN_FAIL, "服务-签名验证失败");
			put(SERVER_REQUEST_KEYPAIR_OPERATION_OUT_OF_COUNT, "服务-密钥对请求次数超过限额");
			put(SERVER_REQUEST_GEN_KEYPAIR_FAIL, "服务-产生密钥对失败");
			put(SERVER_REQUEST_GEN_RAND_FAIL, "服务-产生随机数失败");
			put(SERVER_REQUEST_CRYPTO_INNER_ERROR, "服务-中间件错误");
			put(SERVER_REQUEST_QR_CODE_EXPIRE, "服务-二维码已过期");
			put(SERVER_REQUEST_SIGN_FAIL, "服务-协作签名失败");
			put(SERVER_REQUEST_DECRYPT_FAIL, "服务-协作解码失败");
			put(SERVER_REQUEST_GENERTATE_SHAREINFO_ERR, "服务-生共享信息错误");
			put(SERVER_REQUEST_SIGN_CERT_ERR, "服务-协作系统身份证书错误");
			put(SERVER_REQUEST_MASTER_PUBKEY_ERR, "服务-主公钥错误");
			put(SERVER_REQUEST_NO_PERMISSION, "服务-没有权限");
			put(SERVER_REQUEST_APP_FREEZED, "服务-APP已冻结");
			put(SERVER_REQUEST_SHARE_INFO_TIMEOUT, "服务-共享信息已过期");
			put(SERVER_REQUEST_INVALID_LICENSE, "服务-无效License");
			put(SERVER_REQUEST_KEYPAIR_FREEZED, "服务-密钥已冻结");
			put(SERVER_REQUEST_USER_FREEZED, "服务-终端用户已冻结");

			put(RESULT_RAND_TEST_BAD_ARG, "无效的随机数参数");
			put(RESULT_CERT_DATA_BAD, "非证书数据");
			put(RESULT_PUBLIKEY_MISMATCH, "公钥不匹配");
			put(RESULT_CERT_NOT_EXIST, "证书不存在");
			put(RESULT_CERT_TOO_LONG, "证书数据太长");
			put(RESULT_SHARE_PWD_ERROR, "初始化密码错误");
			put(RESULT_SM2_CIPHER_ERROR, "解密失败，密文数据不正确");
			put(SERVER_REQUEST_VERIFY_FAIL, "验证失败");
			put(RESULT_CERT_NO_SUBJECTALTNAME, "证书没有使用者可选名称");
			put(RESULT_CERT_DNS_MISMATCH, "服务器证书可选名称DNS不匹配");
			put(RESULT_NETWORK_ERROR, "网络错误");
			put(RESULT_SERVER_ERROR, "协作系统异常");
			put(RESULT_FILE_NOT_EXIST, "文件不存在");
			put(RESULT_FILE_ALREADY_EXIST, "文件已存在");
			put(RESULT_DATA_TOO_LOOG, "数据太长");

			put(SELFTEST_OS_ERROR, "运行环境检测异常，操作系统被rooted");
			put(SELFTEST_SM3_ERROR, "SM3自测试失败");
			put(SELFTEST_HMACSM3_ERROR, "HMAC-SM3自测试失败");
			put(SELFTEST_SM4_ERROR, "SM4自测试失败");
			put(SELFTEST_SM2_ERROR, "SM2自测试失败");
			put(SELFTEST_INTEGRITY_ERROR, "完整性自测试失败");
			put(SELFTEST_RAND_ERROR, "随机数自测试失败");
		}};
	/**
	 * The field starts at 0, which equals RESULT_SUCCESS, but the only constructor overwrites it.
	 * It is package-private, so other classes in this package can also write it directly.
	 */
	int mCode=0;
	/**
	 * Any int is accepted as the code. An unknown code only changes the text that getMessage
	 * builds; it is never rejected.
	 */
	public MKeyException(String msg, int code) {
		super(msg);
		setCode(code);
	}

	/**
	 * 获取错误码
	 * @return 错误码
	 */
	public int getCode(){
		return mCode;
	}
	/**
	 * 获取错误信息
	 * @return 错误信息
	 */
	@Override
	public String getMessage() {
		// The checks run in this order: success returns the stored message, RESULT_FAIL prefixes
		// it, and every other code goes through the table.
		if (getCode() != RESULT_SUCCESS) {
			String errMsg;

			if (getCode() == RESULT_FAIL) {
				// For example, new MKeyException("bad input", RESULT_FAIL).getMessage() returns
				// "失败，bad input". A null message gives "失败，null", because string concatenation
				// turns null into the text "null".
				return "失败，" + super.getMessage();
			}
			// HashMap.get returns null for a code that is not in the table. TextUtils.isEmpty
			// treats null and "" alike, so code 12345 yields "失败，未知错误码:12345".
			errMsg = mErrorMap.get(getCode());
			if(TextUtils.isEmpty(errMsg)) {
				errMsg = "失败，未知错误码:"+getCode();
			}
			// This logs on every call, not once per exception. Throwable.toString goes through
			// getLocalizedMessage to getMessage, so printing the exception also writes a line,
			// such as "16777227, 口令错误" for RESULT_PIN_ERROR.
			Log.e("MKeyException", String.format("%d, %s", getCode(), errMsg));
			return errMsg;
		}
		else {
			// Reached only for RESULT_SUCCESS; the message is returned exactly as given and may be
			// null.
			return super.getMessage();
		}
	}
	/**
	 * 设置错误码
	 * @param code 错误码
	 */
	void setCode(int code){
		// Package-private, so only classes in net.belrerix.pki.mkey can change the code after
		// construction.
		mCode=code;
	}
}
