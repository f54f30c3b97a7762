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

}
