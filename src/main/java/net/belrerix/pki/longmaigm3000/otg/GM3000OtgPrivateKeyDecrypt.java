/*
 * Private-key decryptor bound to one device and one key-pair label. Each call copies the requested
 * slice of the caller's buffer and sends it to the device's Decrypt. For algorithm 64 the slice is
 * first passed through Util.sm2CipherToDer. An unknown label gives null, because Decrypt returns
 * null for it.
 */
package net.belrerix.pki.longmaigm3000.otg;

import net.belrerix.pki.Util;
import net.belrerix.pki.PrivateKeyDecryptObject;
import net.belrerix.pki.PkiException;

public class GM3000OtgPrivateKeyDecrypt implements PrivateKeyDecryptObject {

    private GM3000OtgDevice m_dev = null;
    private String m_keypairName = null;

    public GM3000OtgPrivateKeyDecrypt(GM3000OtgDevice dev, String keyPairName) {
        m_dev = dev;
        m_keypairName = keyPairName;
    }

    @Override
    public byte[] decrypt(int algorithmId, Object param, byte[] cipherText,
                          int offset, int cipherTextLen) throws PkiException {
        if (m_dev == null) {
            throw new PkiException("device is null.");
        }

        if (m_keypairName == null) {
            throw new PkiException("keypair name is null");
        }

        // Sends only the cipherTextLen bytes starting at offset. If offset + cipherTextLen runs
        // past the array, arraycopy throws IndexOutOfBoundsException.
        byte[] bs = new byte[cipherTextLen];
        System.arraycopy(cipherText, offset, bs, 0, cipherTextLen);
        // algorithm 64 needs its ciphertext converted before the device decrypts it
        if (algorithmId == 64) {
            byte[] newCipher = Util.sm2CipherToDer(bs) ;
            return m_dev.Decrypt(m_keypairName, newCipher);
        } else {
            return m_dev.Decrypt(m_keypairName, bs);
        }
    }
}
