package net.belrerix.loginsdk.login;

/**
 * 签名与解密接口，由调用方实现
 */
public interface CryptoService {

    interface SignCallback {

        /**
         * Called when sign complete.
         *
         * @param resultCode 签名结果 0=失败 1=成功
         * @param msg 失败原因
         * @param encUserCert 用户证书
         * @param signValue 签名值
         */
        void onSigned(Integer resultCode, String msg, String encUserCert, String signValue);
    }

    interface DecryptCallback {

        /**
         * Called when decrypt complete.
         *
         * @param resultCode 解密结果 0=失败 1=成功
         * @param msg  失败原因
         * @param plainText 明文数据
         */
        void onDecrypted(Integer resultCode, String msg, String plainText);
    }

    void sign(String content, SignCallback callback);

    void decrypt(String encryptedData, String encryptedKey, String encCertSN, DecryptCallback callback);

}
