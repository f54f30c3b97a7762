/*
 * Gathers result, key-pair type, key-usage and algorithm codes, long layout values and an
 * identifier as static final constants for the OTG package, with no methods. Its names and values
 * match BELRERIX_FT3000GM_Const in the Bluetooth package. The two are independent declarations, so
 * a change must be made in both to keep them equal. As compile-time constants, the int and long
 * values are inlined into the code that reads them, and that code must be recompiled to see a new
 * value.
 */
package net.belrerix.pki.ft3000gm.otg;

/**
 * Result codes are 1 for success, 0 for failure and negative for errors.
 * BELRERIX_PKI_UNSUPPORTED_RETRY_NUMBER and BELRERIX_PKI_INVALIDARG are both -1, so -1 alone cannot tell
 * them apart. The algorithm and generate-key-pair codes overlap: RSA is 1 and ECC is 4 in both.
 */
public class BELRERIX_FT3000GM_OTG_Const {
    /*!
     * 操作失败
     */
    public static final int BELRERIX_PKI_FAIL                       =   0;

    /*!
     * 操作成功
     */
    public static final int BELRERIX_PKI_SUCCESS                    =   1;

    /*!
     * 不支持该重试次数
     */
    public static final int BELRERIX_PKI_UNSUPPORTED_RETRY_NUMBER   =  -1;


    /*!
     * 参数错误
     */
    public static final int BELRERIX_PKI_INVALIDARG                 =  -1;

    /*!
     * 非法句柄
     */
    public static final int BELRERIX_PKI_INVALIDHANDLE              =  -2;

    /*!
     * 密码错误
     */
    public static final int BELRERIX_PKI_PWD_ERROR                  = -5;

    /*!
     * 资源已经存在
     */
    public static final int BELRERIX_PKI_EXISIT                     = -6;

    /*!
     * 资源不存在
     */
    public static final int BELRERIX_PKI_NOTEXISIT                  = -7;

    /*!
     * 权限不足
     */
    public static final int BELRERIX_PKI_ACCESSDENIED               = -8;

    /*!
     * 数据超长
     */
    public static final int BELRERIX_PKI_DATATOOLONG                = -21;

    /*!
     * 签名密钥对
     */
    public static final int BELRERIX_PKI_KEYPAIRTYPE_SIGNATURE      =  2;

    /*!
     * 用于签名的密钥
     */
    public static final int BELRERIX_PKI_USAGE_SIGN                 =  5;

    /*!
     * 用于交换密钥的密钥
     */
    public static final int BELRERIX_PKI_USAGE_IMPORTKEY_FOR_DECRYPT = 10;

    /*!
     * RSA密钥
     */
    public static final int BELRERIX_PKI_ALGORITHM_RSA                  = 1;

    /*!
     * SM2签名算法
     */
    public static final int BELRERIX_PKI_ALGORITHM_SM2_SIGN            = 0x1000;

    /*!
     * SM3杂凑算法
     */
    public static final int BELRERIX_PKI_ALGORITHM_SM3                 = 0x7000;

    /*!
     * SM2椭圆曲线
     */
    public static final int BELRERIX_PKI_ECC_CURVE_SM2                 =   7;

    /*!
     * 椭圆曲线
     */
    public static final int BELRERIX_PKI_ALGORITHM_ECC                 =   4;

    /*!
     * RSA运算算法（支持多种签名padding方式）
     */
    public static final int BELRERIX_PKI_ALGORITHM_RSA_RAW_SIGN        = 0x0300;

    /*!
     * 产生RSA密钥对
     */
    public static final int BELRERIX_PKI_ALGORITHM_GENKEYPAIR_RSA      = 1;

    /*!
     * 产生DSA密钥对
     */
    public static final int BELRERIX_PKI_ALGORITHM_GENKEYPAIR_DSA      = 2;

    /*!
     * 产生DH密钥对
     */
    public static final int BELRERIX_PKI_ALGORITHM_GENKEYPAIR_DH       = 3;

    /*!
     * 产生椭圆曲线密钥对
     */
    public static final int BELRERIX_PKI_ALGORITHM_GENKEYPAIR_ECC      = 4;

    /*!
     * 用于加密的密钥
     */
    public static final int BELRERIX_PKI_USAGE_ENCRYPT             =  1;

    /*!
     * 用于解密的密钥
     */
    public static final int BELRERIX_PKI_USAGE_DECRYPT             =  2;

    /*!
     * 用于产生密钥对的密钥
     */
    public static final int BELRERIX_PKI_USAGE_GENKEYPAIR         =  7;

    /*!
     * 用于导入密钥对的密钥
     */
    public static final int BELRERIX_PKI_USAGE_IMPORTKEYPAIR         =  11;

    /*!
     * 用于保护加密密钥的密钥
     */
    public static final int BELRERIX_PKI_USAGE_IMPORTKEY_FOR_ENCRYPT    =  9;

    /**
     * These sizes and offsets are typed long, which keeps sums or products built from them in
     * 64-bit arithmetic.
     */
    public static final long MASTER_FILE_LEN                = 800;
    /**
     * 10*1024 is computed as the int 10240 and then widened; the product is far from int overflow.
     */
    public static final long CONTAINER_LENGTH_MAX           = (10*1024);  //容器长度 10K
    public static final long DATA_INDEX_START               = 32;
    /**
     * CERTIFICATE_INDEX_START is 12288 and CONTAINER_INDEX_START is 16384, so the two starts are
     * 4096 apart; DATA_INDEX_START, at 32, sits below both.
     */
    public static final long CERTIFICATE_INDEX_START      = (12*1024);
    public static final long CONTAINER_INDEX_START      = (16*1024);
    /**
     * MASTER_FILE_LEN (800) and CONTAINER_INFO_LENGTH (76) are written as literals and are not
     * computed from the other values.
     */
    public static final long CONTAINER_INFO_LENGTH          = 76;

    /**
     * 0xF0FF equals 61695; because it is stored as a long, it needs a cast before it can be
     * assigned to an int.
     */
    public static final long MASTER_FILE_ID                 = 0xF0FF;
}
