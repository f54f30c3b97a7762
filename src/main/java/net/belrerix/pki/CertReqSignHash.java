package net.belrerix.pki;

/**
 * 为创建PKCS10证书请求做准备
 */
public interface CertReqSignHash {

    /**
     * 为创建 SM2 PKCS10 证书请求计算 Z 值
     * 
     * @param signAlgorithm
     *            [输入] 签名算法
     */
    public byte[] ComputeSM2Z(int signAlgorithm) throws PkiException;

    /**
     * 对 PKCS10 证书请求的哈希值签名
     * 
     * @param signAlgorithm
     *            [输入] 签名算法
     * @param param
     *            [输入] 签名参数（RSA-PSS 时为 RsaPssParam）
     * @param hash
     *            [输入] 哈希值
     * @return 签名值
     */
    public byte[] sign(int signAlgorithm, Object param, byte[] hash) throws PkiException;

}
