/*
 * Maps the integer status codes of key-device and Bluetooth operations to named constants, each
 * carrying its numeric code and a fixed Chinese message from getInfo. The constructor stores the
 * code and getValue hands it back, while the static valueOf(int) goes the other way through an
 * explicit switch, so a raw int can become a constant and then text. FTCallback.result delivers
 * these constants to callers. Any int with no case of its own, 0xffffffff included, falls to
 * FTR_OTHER_ERR, so valueOf never returns null.
 */
package com.ft.keyinterface;

public enum FTErrCode
{
    /**
     * Zero is the success code, and valueOf maps only 0 to FTR_OK.
     */
    FTR_OK(0)
            {
                @Override
                public String getInfo()
                {
                    return "成功";
                }
            },
    /**
     * Codes written with a leading 0x8 have the sign bit set, so as Java ints they are negative:
     * 0x80000001 is stored as -2147483647, and getValue returns that negative number.
     */
    FTR_FUNCTION_FAILED(0x80000001)
            {
                @Override
                public String getInfo()
                {
                    return "无此方法(该款设备不支持)";
                }
            },
    FTR_ARGUMENTS_BAD(0x80000002)
            {
                @Override
                public String getInfo()
                {
                    return "参数错误";
                }
            },
    FTR_BUFFER_TOO_SMALL(0x80000003)
            {
                @Override
                public String getInfo()
                {
                    return "空间太小";
                }
            },
    /**
     * Its message tells the caller to run init first, so it reports a call-order error rather than
     * a device fault.
     */
    FTR_NOT_INITIALIZED(0x80000004)
            {
                @Override
                public String getInfo() {
                    return "接口未初始化，需要先执行init";
                }
            },
    /**
     * 0x80000005 has no constant, so valueOf(0x80000005) yields FTR_OTHER_ERR.
     */
    FTR_INBUF_OVERSIZE(0x80000007)
            {
                @Override
                public String getInfo()
                {
                    // The message text cites 0x190 (400) as the SM2 encryption input limit;
                    // nothing in this enum checks sizes.
                    return "传入buf过大，不支持（SM2加密只支持0x190）";
                }
            },
    FTR_POWER_BAD(0x80000008)
            {
                @Override
                public String getInfo() {
                    return "设备电量不足";
                }
            },
    FTR_CERT_NOPLAIN_ERR(0x80000009)
            {
                @Override
                public String getInfo()
                {
                    return "证书不支持加解密";
                }
            },
    FTR_CERT_NOREEXAMINE_ERR(0x8000000a)
            {
                @Override
                public String getInfo()
                {
                    return "证书不支持签名/验签";
                }
            },
    FTR_TOKEN_NOTPRESENT(0x80000011)
            {
                @Override
                public String getInfo() {
                    return "设备不存在";
                }
            },
    FTR_TOKEN_PID_VID_ERR(0x80000012)
            {
                @Override
                public String getInfo() {
                    return "PID,VID不正确";
                }
            },
    FTR_TOKEN_OEMID_ERR(0x80000013)
            {
                @Override
                public String getInfo() {
                    return "设备OEMID不正确";
                }
            },
    FTR_VERIFY_BAD_PADDING(0x80000014)
            {
                @Override
                public String getInfo()
                {
                    return "签名数据PADDING不正确";
                }
            },
    FTR_CERT_SIGN_ERR(0x80000015)
            {
                @Override
                public String getInfo() {
                    return "证书或者签名数据不正确";
                }
            },
    FTR_VERIFY_ERR(0x80000016)
            {
                @Override
                public String getInfo()
                {
                    return "验证签名失败";
                }
            },
    /**
     * The PIN codes 0x10000003, 0x10000004, 0x10000006 and 0x10000007 are positive ints;
     * 0x10000005 has no constant and maps to FTR_OTHER_ERR.
     */
    FTR_PIN_LOCKED(0x10000003)
            {
                @Override
                public String getInfo() {
                    return "PIN码已锁死";
                }
            },
    FTR_PIN_INCORRECT(0x10000004)
            {
                @Override
                public String getInfo()
                {
                    return "密码错误";
                }
            },
    FTR_OLDPIN_LEN_ERR(0x10000006)
            {
                @Override
                public String getInfo() {
                    return "原密码长度错误";
                }
            },
    FTR_NEWPIN_LEN_ERR(0x10000007)
            {
                @Override
                public String getInfo() {
                    return "新密码长度错误";
                }
            },
    FTR_FILESYSTEM_ERR(0x30000001)
            {
                @Override
                public String getInfo() {
                    return "结构错误";
                }
            },
    FTR_CERTVALUE_ERR(0x30000002)
            {
                @Override
                public String getInfo() {
                    return "证书数据错误";
                }
            },
    FTR_TOKENWITHOUT_CERT(0x60000001)
            {
                @Override
                public String getInfo()
                {
                    return "此设备不存在该证书/没有证书";
                }
            },
    FTR_CERT_NULL(0x60000002)
            {
                @Override
                public String getInfo()
                {
                    return "证书结构体不正确/没有证书";
                }
            },
    FTR_DEVICE_TIMEOUT(0xa0000001)
            {
                @Override
                public String getInfo()
                {
                    return "通讯超时";
                }
            },
    /**
     * 0xa1000001 differs from FTR_DEVICE_TIMEOUT's 0xa0000001 only in its second hex digit, so a
     * code must keep all eight digits to map to the right constant.
     */
    FTR_DEVICE_MEM_TOO_SMALL(0xa1000001)
            {
                @Override
                public String getInfo()
                {
                    return "设置空间/权限不满足";
                }
            },
    FTR_DEVICE_ERROR(0xa0000009)
            {
                @Override
                public String getInfo()
                {
                    return "设备通讯异常";
                }
            },
    /**
     * The file codes run without gaps from 0x81000001 to 0x81000007.
     */
    FTR_FILE_EXIST(0x81000001)
            {
                @Override
                public String getInfo()
                {
                    return "文件已存在";
                }
            },
    FTR_FILE_ABSENT(0x81000002)
            {
                @Override
                public String getInfo()
                {
                    return "文件不存在";
                }
            },
    FTR_FILE_READERR(0x81000003)
            {
                @Override
                public String getInfo()
                {
                    return "读文件权限错误";
                }
            },
    FTR_FILEWRITEERR(0x81000004)
            {
                @Override
                public String getInfo()
                {
                    return "写文件权限错误";
                }
            },
    FTR_FILE_WRITTE_TOO_MUCH(0x81000005)
            {
                @Override
                public String getInfo()
                {
                    return "写文件数据过多";
                }
            },
    FTR_FILE_FULL(0x81000006)
            {
                @Override
                public String getInfo()
                {
                    return "文件数已满";
                }
            },
    FTR_BASE64_ERR(0x81000007)
            {
                @Override
                public String getInfo()
                {
                    return "BASE64失败";
                }
            },
    /**
     * The algorithm codes run without gaps from 0x40000001 to 0x40000005.
     */
    FTR_SIGNALG_NOREEXAMINE_ERR(0x40000001)
            {
                @Override
                public String getInfo()
                {
                    return "该算法不支持复核签名/验签";
                }
            },
    FTR_SIGNALG_NOPLAIN_ERR(0x40000002)
            {
                @Override
                public String getInfo()
                {
                    return "该算法不支持普通签名/验签";
                }
            },
    FTR_SIGNALG_CERT_ERR(0x40000003)
            {
                @Override
                public String getInfo()
                {
                    return "该证书不支持该算法签名";
                }
            },
    FTR_DECENCALG_CERT_ERR(0x40000004)
            {
                @Override
                public String getInfo()
                {
                    return "该证书不支持该算法加解密";
                }
            },
    FTR_ALG_ERR(0x40000005)
            {
                @Override
                public String getInfo()
                {
                    return "不支持的签名/验签算法";
                }
            },
    /**
     * In the 0x01001xxx codes the trailing digits are hex, so 0x01001010 follows 0x01001009 in
     * this list but is seven values above it; 0x0100100a through 0x0100100f have no constant.
     */
    FTR_ERR_BT_BYTE(0x01001004)
            {
                @Override
                public String getInfo() {
                    return "蓝牙类型错误";
                }
            },
    FTR_ERR_SCAN_INIT(0x01001005)
            {
                @Override
                public String getInfo() {
                    return "扫描初始化失败";
                }
            },
    FTR_ERR_START_SCAN(0x01001006)
            {
                @Override
                public String getInfo() {
                    return "开启扫描失败";
                }
            },
    FTR_ERR_CONNECT_INIT(0x01001007)
            {
                @Override
                public String getInfo() {
                    return "连接初始化失败";
                }
            },
    FTR_ERR_START_CONNECT(0x01001008)
            {
                @Override
                public String getInfo() {
                    return "开启连接失败";
                }
            },
    FTR_ERR_INVALID_BT_ADDR(0x01001009)
            {
                @Override
                public String getInfo() {
                    return "传进来的蓝牙MAC地址不合法";
                }
            },
    FTR_ERR_DIS_CONNECTED(0x01001010)
            {
                @Override
                public String getInfo() {
                    return "断开连接失败";
                }
            },
    FTR_EXC_UN_CONNECTED(0x01001011)
            {
                @Override
                public String getInfo() {
                    return "未与任何设备连接";
                }
            },
    FTR_EXC_UN_CONNECT_IT(0x01001012)
            {
                @Override
                public String getInfo() {
                    return "未与该设备连接";
                }
            },
    FTR_ERR_CONNECT_FAIL(0x01001013)
            {
                @Override
                public String getInfo() {
                    return "连接失败";
                }
            },
    FTR_ERR_BT_SDK_BUF_SMALL(0x01001014)
            {
                @Override
                public String getInfo() {
                    return "缓存区溢出";
                }
            },
    FTR_ERR_BT_SDK_RECV_DATA_ERR(0x01001015)
            {
                @Override
                public String getInfo() {
                    return "接收到的数据不正确";
                }
            },
    FTR_ERR_BT_SDK_SEND_ERR(0x01001016)
            {
                @Override
                public String getInfo() {
                    return "发送失败";
                }
            },
    FTR_ERR_BT_SDK_RECV_DATA_TIMEOUT(0x01001017)
            {
                @Override
                public String getInfo() {
                    return "接收超时（在一定时间内收到的数据不完整）";
                }
            },
    /**
     * 0X with a capital X is the same hex prefix, so 0X01001018 equals 0x01001018.
     */
    FTR_ERR_NO_BLE(0X01001018)
            {
                @Override
                public String getInfo() {
                    return "不支持BLE";
                }
            },
    FTR_ERR_NO_BLU(0X01001019)
            {
                @Override
                public String getInfo() {
                    return "不支持蓝牙";
                }
            },
    FTR_ERR_BLU_UNENABLE(0x01001020)
            {
                @Override
                public String getInfo() {
                    return "蓝牙未打开";
                }
            },
    /**
     * 0X1001021 drops the leading zero but is the same int as 0x01001021, which is the value the
     * matching case in valueOf tests.
     */
    FTR_ERR_NOT_FT(0X1001021)
            {
                @Override
                public String getInfo() {
                    return "不是飞天一代蓝牙Key设备";
                }
            },
    FTR_ERR_PARAM_INVALID(0x01002001)
            {
                @Override
                public String getInfo() {
                    return "参数无效";
                }
            },
    FTR_ERR_BT_SDK_LOW_POWER(0x01002002)
            {
                @Override
                public String getInfo() {
                    return "蓝牙低电";
                }
            },
    FTR_ERR_BT_SDK_HANDSHAKE(0x01002003)
            {
                @Override
                public String getInfo() {
                    return "握手失败";
                }
            },
    /**
     * This and FTR_TOKEN_ISCONNECT (0x80000006) both describe an existing connection but are
     * separate codes; a check against one does not match the other.
     */
    FTR_ALREADY_CONNECT(0x01000001)
            {
                @Override
                public String getInfo() {
                    return "已经连接上";
                }
            },
    /**
     * Declared out of numeric order; nothing in the enum relies on declaration order, so ordinal()
     * is not the code and getValue must be used instead.
     */
    FTR_TOKEN_ISCONNECT(0x80000006)
            {
                @Override
                public String getInfo() {
                    return "已有连接设备，请先断开再连接新设备";
                }
			},
	/**
	 * 0x6A84 is a 16-bit value, unlike the 32-bit codes around it; valueOf matches exactly 0x6A84
	 * (27268), so the same bits arriving with extra high bits set fall through to FTR_OTHER_ERR.
	 */
	FTR_BUFFER_NOT_ENOUGH(0x6A84)
			{				
					@Override
					public String getInfo() {
						return "设备空间不足";
					}
			},
	/**
	 * 0xffffffff is -1 as an int; it has no case of its own in valueOf and is reached only through
	 * the default branch, together with every unknown code.
	 */
	FTR_OTHER_ERR(0xffffffff)
	{
		@Override
		public String getInfo() {
			return "其他错误";
		}
	};
	
	/**
	 * The initializer 0 is always overwritten, because each constant passes its own code to the
	 * constructor.
	 */
	private int value = 0;

	private FTErrCode(int value)
	{
		this.value = value;
	}

	/**
	 * Overloads the compiler-generated valueOf(String), so valueOf(0) and valueOf("FTR_OK") both
	 * return FTR_OK, but only the int form translates codes. For every constant e,
	 * valueOf(e.getValue()) returns e: each code has exactly one case, and FTR_OTHER_ERR's -1
	 * reaches the default.
	 */
	public static FTErrCode valueOf(int value)
	{
		// Case labels must be distinct constants, so a new constant whose code repeats an existing
		// one fails to compile here; a new constant also needs its own case, or valueOf maps its
		// code to FTR_OTHER_ERR.
		switch(value) {
			case 0:
				return FTR_OK;
			case 0x80000001:
				return FTR_FUNCTION_FAILED;
			case 0x80000002:
				return FTR_ARGUMENTS_BAD;
			case 0x80000003:
				return FTR_BUFFER_TOO_SMALL;
			case 0x80000004:
				return FTR_NOT_INITIALIZED;
			case 0x80000006:
				return FTR_TOKEN_ISCONNECT;
			case 0x80000007:
				return FTR_INBUF_OVERSIZE;
			case 0x80000008:
				return FTR_POWER_BAD;
			case 0x80000009:
				return FTR_CERT_NOPLAIN_ERR;
			case 0x8000000a:
				return FTR_CERT_NOREEXAMINE_ERR;
			case 0x80000011:
				return FTR_TOKEN_NOTPRESENT;
			case 0x80000012:
				return FTR_TOKEN_PID_VID_ERR;
			case 0x80000013:
				return FTR_TOKEN_OEMID_ERR;
			case 0x80000014:
				return FTR_VERIFY_BAD_PADDING;
			case 0x80000015:
				return FTR_CERT_SIGN_ERR;
			case 0x80000016:
				return FTR_VERIFY_ERR;
			// Case order has no effect on the result; 0x81000002 is listed before 0x81000001 and
			// both still map correctly.
			case 0x81000002:
				return FTR_FILE_ABSENT;
			case 0x81000001:
				return FTR_FILE_EXIST;
			case 0x81000003:
				return FTR_FILE_READERR;
			case 0x81000004:
				return FTR_FILEWRITEERR;
			case 0x81000005:
				return FTR_FILE_WRITTE_TOO_MUCH;
			case 0x81000006:
				return FTR_FILE_FULL;
			case 0x81000007:
				return FTR_BASE64_ERR;
			case 0x01001004:
				return FTR_ERR_BT_BYTE;
			case 0x01001005:
				return FTR_ERR_SCAN_INIT;
			case 0x01001006:
				return FTR_ERR_START_SCAN;
			case 0x01001007:
				return FTR_ERR_CONNECT_INIT;
			case 0x01001008:
				return FTR_ERR_START_CONNECT;
			case 0x01001009:
				return FTR_ERR_INVALID_BT_ADDR;
			case 0x01001010:
				return FTR_ERR_DIS_CONNECTED;
			case 0x01001011:
				return FTR_EXC_UN_CONNECTED;
			case 0x01001012:
				return FTR_EXC_UN_CONNECT_IT;
			case 0x01001013:
				return FTR_ERR_CONNECT_FAIL;
			case 0x01001014:
				return FTR_ERR_BT_SDK_BUF_SMALL;
			case 0x01001015:
				return FTR_ERR_BT_SDK_RECV_DATA_ERR;
			case 0x01001016:
				return FTR_ERR_BT_SDK_SEND_ERR;
			case 0x01001017:
				return FTR_ERR_BT_SDK_RECV_DATA_TIMEOUT;
			case 0x01001018:
				return FTR_ERR_NO_BLE;
			case 0x01001019:
				return FTR_ERR_NO_BLU;
			case 0x01001020:
				return FTR_ERR_BLU_UNENABLE;
			case 0x1001021:
				return FTR_ERR_NOT_FT;
			case 0x01002001:
				return FTR_ERR_PARAM_INVALID;
			case 0x01002002:
				return FTR_ERR_BT_SDK_LOW_POWER;
			case 0x01002003:
				return FTR_ERR_BT_SDK_HANDSHAKE;
			case 0x01000001:
				return FTR_ALREADY_CONNECT;
			case 0x10000003:
				return FTR_PIN_LOCKED;
			case 0x10000004:
				return FTR_PIN_INCORRECT;
			case 0x10000006:
				return FTR_OLDPIN_LEN_ERR;
			case 0x10000007:
				return FTR_NEWPIN_LEN_ERR;
			case 0x30000001:
				return FTR_FILESYSTEM_ERR;
			case 0x30000002:
				return FTR_CERTVALUE_ERR;
			case 0x40000001:
				return FTR_SIGNALG_NOREEXAMINE_ERR;
			case 0x40000002:
				return FTR_SIGNALG_NOPLAIN_ERR;
			case 0x40000003:
				return FTR_SIGNALG_CERT_ERR;
			case 0x40000004:
				return FTR_DECENCALG_CERT_ERR;
			case 0x40000005:
				return FTR_ALG_ERR;
			case 0x60000001:
				return FTR_TOKENWITHOUT_CERT;
			case 0x60000002:
				return FTR_CERT_NULL;
			// Hex labels above 0x7fffffff are negative ints, so valueOf(-1610612735) also returns
			// FTR_DEVICE_TIMEOUT.
			case 0xa0000001:
				return FTR_DEVICE_TIMEOUT;
			case 0xa0000009:
				return FTR_DEVICE_ERROR;
			case 0xa1000001:
				return FTR_DEVICE_MEM_TOO_SMALL;
				case 0x6A84:
					return FTR_BUFFER_NOT_ENOUGH;
			// Unknown codes become FTR_OTHER_ERR rather than null, unlike FTCertType.valueOf and
			// FTEncDecAlg.valueOf; the incoming int cannot be recovered from the result, so keep
			// it separately if it is needed.
			default:
				return FTR_OTHER_ERR;
		}
	}

	/**
	 * Returns the signed int code; Integer.toHexString(getValue()) gives the hex form used in the
	 * declarations, for example 80000001 rather than -2147483647.
	 */
	public int getValue()
	{
		return value;
	}

	/**
	 * Each constant supplies its own body, so a new constant without one fails to compile; the
	 * result is a fixed Chinese description of the code.
	 */
	public abstract String getInfo();
}
