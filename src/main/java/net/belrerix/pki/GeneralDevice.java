package net.belrerix.pki;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备类的基类
 */
public abstract class GeneralDevice implements Freeable {

    /**
     * 未知密钥类型的KEYPAIR_TYPE_UNKNOWN(-1)
     */
    public static final int KEYPAIR_TYPE_UNKNOWN = -1;
    /**
     * RSA密钥的KEYPAIR_TYPE_RSA(1)
     */
    public static final int KEYPAIR_TYPE_RSA = 1;
    /**
     * DSA密钥的KEYPAIR_TYPE_DSA(2)
     */
    public static final int KEYPAIR_TYPE_DSA = 2;
    /**
     * DH密钥的KEYPAIR_TYPE_DH(3)
     */
    public static final int KEYPAIR_TYPE_DH = 3;
    /**
     * SM2密钥的KEYPAIR_TYPE_SM2(4)
     */
    public static final int KEYPAIR_TYPE_SM2 = 4;
    /**
     * P192密钥的KEYPAIR_TYPE_P192(5)
     */
    public static final int KEYPAIR_TYPE_P192 = 5;
    /**
     * P224密钥的KEYPAIR_TYPE_P224(6)
     */
    public static final int KEYPAIR_TYPE_P224 = 6;
    /**
     * P256密钥的KEYPAIR_TYPE_P256(7)
     */
    public static final int KEYPAIR_TYPE_P256 = 7;
    /**
     * P384密钥的KEYPAIR_TYPE_P384 (8)
     */
    public static final int KEYPAIR_TYPE_P384 = 8;
    /**
     * P521密钥的KEYPAIR_TYPE_P521(9)
     */
    public static final int KEYPAIR_TYPE_P521 = 9;
    /**
     * WAPI证书的KEYPAIR_TYPE_WAPI(10)
     */
    public static final int KEYPAIR_TYPE_WAPI = 10;

    /**
     * 获取标识
     * @return 返回标识
     */
    public abstract String getId();

    /**
     * 查询{@link DecryptKeyProvider}对象
     * @return 返回{@link DecryptKeyProvider}对象
     * @throws PkiException 错误
     */
    public abstract DecryptKeyProvider getEnvelopedDataDecryptKeyObject()
            throws PkiException;

    /**
     * 查询{@link SignHash}对象
     * @return 返回{@link SignHash}对象
     * @throws PkiException 查询失败
     */
    public abstract SignHash getSignHashObject() throws PkiException;

    /**
     * 查询用于签名的{@link Signature}对象
     * @param cert 签名证书
     * @param signAlg 签名算法
     * @return 返回创建的{@link Signature}对象
     * @throws PkiException 查询失败
     */
    public Signature getSignatureObjectForSign(Certificate cert, int signAlg)
            throws PkiException {
        // Passes null as the signature parameter, so the three-argument overload decides what "no
        // parameter" means.
        return getSignatureObjectForSign(cert, signAlg, null);
    }

    /**
     * 查询用于签名的{@link Signature}对象
     * @param cert 签名证书
     * @param signAlg 签名算法
     * @param param 签名参数
     * @return 返回创建的{@link Signature}对象
     * @throws PkiException 查询失败
     */
    public abstract Signature getSignatureObjectForSign(Certificate cert,
                                                        int signAlg, Object param) throws PkiException;

    /**
     * 查询{@link PrivateKeyDecryptObject}对象
     * @param CertPath 用于解密的密钥对对应的证书路径
     * @return 返回{@link PrivateKeyDecryptObject}对象
     * @throws NonExistentException 查询失败
     */
    public abstract PrivateKeyDecryptObject getPrivateKeyDecryptObject(
            String CertPath) throws NonExistentException;

    /**
     * 获取可用的证书
     * @param kid 证书的密钥标识
     * @return 返回获取到的证书列表
     * @throws PkiException 错误
     */
    public abstract List<Certificate> getCerts(String kid) throws PkiException;

    /**
     * 获取所有密钥对标识下可用的证书
     * @return 返回获取到的证书列表
     * @throws PkiException 错误
     */
    public List<Certificate> getCerts() throws PkiException {
        // Collects the certificates of every key pair in the order the names are returned. A
        // device with no key pairs gives an empty list. A certificate returned under two names
        // appears twice. An exception from any name discards the partial list.
        List<Certificate> certs = new ArrayList<Certificate>();
        for (String kid : getKeyPairNames()) {
            for (Certificate cert : getCerts(kid)) {
                certs.add(cert);
            }
        }
        return certs;
    }

    /**
     * 获取与指定的标识关联的密钥对的密钥类型对应的常量，对应为 {@link #KEYPAIR_TYPE_RSA}、
     * {@link #KEYPAIR_TYPE_DSA}、{@link #KEYPAIR_TYPE_DH}、 {@link #KEYPAIR_TYPE_SM2}、
     * {@link #KEYPAIR_TYPE_P192} 、{@link #KEYPAIR_TYPE_P224}、{@link #KEYPAIR_TYPE_P256}、
     * {@link #KEYPAIR_TYPE_P384}、{@link #KEYPAIR_TYPE_P521} 、{@link #KEYPAIR_TYPE_WAPI}
     * @param kid 标识
     * @return 标识所关联的证书的密钥类型
     * @throws PkiException 错误
     */
    public abstract int getKeyPairType(String kid) throws PkiException;

    /**
     * 获取与指定的标识关联的密钥对的密钥比特数
     * @param kid 标识
     * @return 标识所关联的证书的密钥比特数
     * @throws PkiException 错误
     */
    public abstract int getKeyPairBits(String kid) throws PkiException;

    /**
     * 获取设备中所有密钥对的标识
     * @return 返回所有密钥对的标识组成的列表
     * @throws PkiException 错误
     */
    public abstract List<String> getKeyPairNames() throws PkiException;

    /**
     * 查询与证书关联的密钥对的标识
     * @param cert 证书
     * @return 返回与证书关联的密钥对的标识
     * @throws PkiException 找不到密钥对标识
     */
    public abstract String getKeyPairName(Certificate cert)
            throws PkiException;

    /**
     * 设置密码验证的接口
     * @param pwdVerifier 密码验证的接口
     * @throws PkiException 错误
     */
    public abstract void setVerifyPwdUIObject(PwdVerifier pwdVerifier)
            throws PkiException;

    /**
     * 获取设备密码的重试次数
     * @param pwdFlag 查询密码
     * @return 密码的重试次数
     * @throws PkiException 错误
     */
    public abstract int getPwdRetryNumber(int pwdFlag) throws PkiException;

    /**
     * 修改密码
     * @param pwdFlag 修改密码
     * @param oldPwdValue 旧密码的值
     * @param newPwdValue 新密码的值
     * @return 修改结果
     * @throws PkiException 错误
     */
    public abstract boolean changePwd(int pwdFlag, String oldPwdValue,
                                      String newPwdValue) throws PkiException;

    /**
     * 解锁密码
     * @param pwdFlag 标志
     * @param unlockCodeValue 解锁码
     * @param newPwdValue 新的密码值
     * @return 解锁结果
     * @throws PkiException 错误
     */
    public abstract boolean unlockPwd(int pwdFlag, String unlockCodeValue,
                                      String newPwdValue) throws PkiException;

    /**
     * 验证密码
     * @param pwdFlag 密码标识
     * @param pwdValue 密码的值
     * @return 验证结果
     * @throws PkiException 错误
     */
    public abstract boolean verifyPwd(int pwdFlag, String pwdValue)
            throws PkiException;

    /**
     * 获取当前设备类型的名字
     * @return 返回当前设备类型的名字
     */
    public abstract String getTypeName();

    /**
     * 对设备封装的密钥对类型进行设备选择
     * @param TypeName 设备封装的密钥对类型名称
     * @throws PkiException 错误
     */
    public abstract void setTypeName(String TypeName) throws PkiException;

    /**
     * 用设备内的私钥执行解密运算
     * @param CertPath 用于解密的密钥对对应的证书路径
     * @param op 填充方式
     * @param opt 可选的附加信息
     * @param input 输入待解密的数据
     * @param offset 从 offset 位置处开始进行解密
     * @param length 读取 length 个字节进行解密
     * @return 返回解密得到的明文
     * @throws PkiException 错误
     */
    public byte[] privateKeyDecrypt(String CertPath, int op, Object opt,
                                    byte[] input, int offset, int length) throws PkiException {
        // Stays null if the lookup throws, so the instanceof check in finally is false and nothing
        // is freed.
        PrivateKeyDecryptObject decrypt = null;
        try {
            decrypt = getPrivateKeyDecryptObject(CertPath);
            // The plaintext is produced before the finally block frees the decrypt object, so
            // freeing cannot affect it.
            return decrypt.decrypt(op, opt, input, offset, length);
        } finally {
            // The decrypt object is freed on both success and failure, but only when it implements
            // Freeable; other objects are left to their own lifecycle.
            if (decrypt instanceof Freeable) {
                ((Freeable) decrypt).free();
            }
        }
    }

    /**
     * 用设备内的私钥执行解密运算
     * @param CertPath 用于解密的密钥对对应的证书路径
     * @param op 填充方式
     * @param opt 可选的附加信息
     * @param input 输入待解密的数据
     * @return 返回解密得到的明文
     * @throws PkiException 错误
     */
    public byte[] privateKeyDecrypt(String CertPath, int op, Object opt,
                                    byte[] input) throws PkiException {

        // Decrypts the whole array; a null input throws NullPointerException before any private
        // key lookup.
        return privateKeyDecrypt(CertPath, op, opt, input, 0, input.length);
    }

    /**
     * 用设备内的私钥执行解密运算
     * @param CertPath 用于解密的密钥对对应的证书路径
     * @param op 填充方式
     * @param input 输入待解密的数据
     * @param offset 从 offset 位置处开始进行解密
     * @param length 读取 length 个字节进行解密
     * @return 返回解密得到的明文
     * @throws PkiException 错误
     */
    public byte[] privateKeyDecrypt(String CertPath, int op, byte[] input,
                                    int offset, int length) throws PkiException {
        // Uses no optional information (opt is null).
        return privateKeyDecrypt(CertPath, op, null, input, offset, length);
    }

    /**
     * 用设备内的私钥执行解密运算
     * @param CertPath 用于解密的密钥对对应的证书路径
     * @param op 填充方式
     * @param input 输入待解密的数据
     * @return 返回解密得到的明文
     * @throws PkiException 错误
     */
    public byte[] privateKeyDecrypt(String CertPath, int op, byte[] input)
            throws PkiException {
        // Whole array with no optional information; a null input fails before the lookup.
        return privateKeyDecrypt(CertPath, op, null, input, 0, input.length);
    }
}
