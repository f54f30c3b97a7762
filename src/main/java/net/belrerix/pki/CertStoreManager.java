package net.belrerix.pki;

/**
 * 提供管理证书容器方法
 * 
 * <p>
 * 在一定权限支持下，可以对智能密码设备中的证书进行管理（写入证书，删除证书，生成密钥对，生成PKCS10证书请求，创建待签名对象，删除密钥对）。
 */
public interface CertStoreManager {

    /**
     * 在具有相应权限的智能密码设备中创建密钥对
     * 
     * @param algorithm
     *            [输入] 密钥对算法标识
     * @return [输出] 密钥容器名称
     */
    public String generateKeyPair(int algorithm) throws PkiException;

    /**
     * 删除指定密钥容器名称所对应的密钥对
     */
    public void deleteKeyPair(String container) throws PkiException;

    /**
     * 写入证书
     */
    public void installCert(Certificate cert) throws PkiException;

    /**
     * 写入加密证书和加密密钥
     * 
     * @param key
     *            [输入] 加密密钥
     */
    public void installEncCert(byte[] encryptCert, int algorithm, byte[] key) throws PkiException;

    /**
     * 写入证书及其扩展属性
     * 
     * @param extAlgorithm
     *            [输入] 对preKey的加密算法
     */
    public void installCert(Certificate cert, Certificate kek, int extAlgorithm, byte[] preKey) throws PkiException;

    /**
     * 删除指定证书
     */
    public void deleteCert(Certificate cert) throws PkiException;

    /**
     * 生成指定密钥容器名称所对应的PKCS10证书请求
     * 
     * @return PKCS10
     */
    public byte[] generatePKCS10CertReq(String dn, String name, int algorithm, Object param) throws PkiException;

    /**
     * 获得 CertReqSignHash 对象
     * 
     * <p>
     * 返回一个CertReqSignHash对象为创建PKCS10证书请求做准备工作
     * </p>
     */
    public CertReqSignHash getCertReqSignHashObject(String name) throws PkiException;

}
