/*
 * Recovers an envelope's symmetric key through the device and remembers the certificate the device
 * names. decrypt reorders the DER-decoded SM2 ciphertext, has the device decrypt it and, on
 * success, stores the certificate text it returned. getDecryptCertificate returns null until a
 * decrypt succeeds, and a later failure leaves the previous certificate in place.
 */
package net.belrerix.pki.mkey;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.Util;
import net.belrerix.pki.DecryptKeyProvider;
import net.belrerix.pki.PkiException;

/**
 * 通过移动key解密envelopeddata中对称密钥
 */
public class MKEnvelopedDataDecryptKey implements DecryptKeyProvider {

    private MKGeneralDevice m_dev;
    private Certificate m_cert;// 解密证书

    public MKEnvelopedDataDecryptKey(MKGeneralDevice dev) {
        m_dev = dev;
    }

    @Override
    public byte[] decrypt(int encalg, byte[] encparameter, int encparameter_size, Object enc_args, byte[] cyphertext) {
        try {
            if (m_dev == null) {
                return null;
            }

            byte[] realCipherText = Util.sm2CipherFromDer(cyphertext);// sm2标准密文
            // Input is 0x04, x and y (64 bytes), the key ciphertext, then a 32-byte hash; output
            // drops the 0x04 and moves the hash ahead of the ciphertext. For a 16-byte key, 113
            // bytes become 112: x,y at 0-63, hash at 64-95, ciphertext at 96-111, since 113 - 97 =
            // 16.
            byte[] ciferText = new byte[realCipherText.length - 1];// 第一个字节0x04
            System.arraycopy(realCipherText, 1, ciferText, 0, 64);// x,y
            System.arraycopy(realCipherText, realCipherText.length - 32, ciferText, 64, 32);// 杂凑
            System.arraycopy(realCipherText, 65, ciferText, 96, realCipherText.length - 97);// 对称密钥密文

            StringBuffer sb = new StringBuffer();
            // The device writes the matching certificate text into sb; a null or empty key counts
            // as failure.
            byte[] domkey = m_dev.DecryptKey(encalg, encparameter, encparameter_size, ciferText, sb);
            if (null == domkey || 0 == domkey.length) {
                return null;
            }
            m_cert = new Certificate(sb.toString());
            return domkey;
        } catch (PkiException e) {
            // Device errors are recorded on the device and reported as null instead of thrown.
            m_dev.setErrorInfo(e.getMessage());
            return null;
        }
    }

    @Override
    public Certificate getDecryptCertificate() {
        // 返回解密证书
        return m_cert;
    }

}
