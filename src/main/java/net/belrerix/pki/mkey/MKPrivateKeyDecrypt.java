/*
 * Decrypts SM2 ciphertext with a named key pair on an MKGeneralDevice. Only algorithm 64 is
 * accepted, the ciphertext is reordered for the device first, and device errors are recorded and
 * come back as null.
 */
package net.belrerix.pki.mkey;

import net.belrerix.pki.PrivateKeyDecryptObject;
import net.belrerix.pki.PkiException;

public class MKPrivateKeyDecrypt implements PrivateKeyDecryptObject {

    private MKGeneralDevice m_dev;
    private String m_keyPairName;

    public MKPrivateKeyDecrypt(MKGeneralDevice dev, String keyPairName) {
        this.m_dev = dev;
        this.m_keyPairName = keyPairName;
    }

    @Override
    public byte[] decrypt(int alg, Object args, byte[] cyphertext, int offset, int cyphertext_len)
            throws PkiException {
        if (alg != 64) {
            throw new PkiException("unsupported algorithm");
        }
        // 获取原始数据(sm2标准密文)
        byte[] bSignedData = new byte[cyphertext_len];
        // Takes only the cyphertext_len bytes starting at offset and ignores the rest of the
        // caller's array.
        System.arraycopy(cyphertext, offset, bSignedData, 0, cyphertext_len);

        // Drops the leading 0x04, keeps x,y, moves the last 32 hash bytes to offset 64 and puts
        // the rest after them. For example, 1+64+n+32 bytes in give 64+32+n bytes out.
        byte[] ciferText = new byte[bSignedData.length - 1];// 第一个字节0x04
        System.arraycopy(bSignedData, 1, ciferText, 0, 64);// x,y
        System.arraycopy(bSignedData, bSignedData.length - 32, ciferText, 64, 32);// 杂凑
        System.arraycopy(bSignedData, 65, ciferText, 96, bSignedData.length - 97);// 对称密钥密文
        try {
            return m_dev.privateKeyDecrypt(this.m_keyPairName, ciferText);
        } catch (PkiException e) {
            m_dev.setErrorInfo(e.getMessage());
            return null;
        }
    }

}
