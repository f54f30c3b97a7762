/*
 * Adapts the Bluetooth device's decryption to DecryptKeyProvider and remembers the certificate
 * reported by the latest decrypt, so getDecryptCertificate can return it.
 */
package net.belrerix.pki.ft3000gm.bluetoothkey;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.DecryptKeyProvider;
import net.belrerix.pki.Util;

public class FT3000GMBleEnvelopedDataDecryptKey implements DecryptKeyProvider {

    private FT3000GMBleDevice m_device = null;
    private Certificate       m_cert   = null;

    public FT3000GMBleEnvelopedDataDecryptKey(FT3000GMBleDevice device) {
        m_device = device;
    }

    @Override
    public byte[] decrypt(int idType, byte[] id, int algorithm, Object param, byte[] encKey) {
        try {
            if (m_device == null) {
                return null;
            }

            // m_device.decrypt fills buf as an out-parameter; its text, if there is any, becomes
            // the certificate below.
            StringBuffer buf = new StringBuffer();
            byte[] result;

            // For algorithm 64 the encKey is first passed through Util.sm2CipherFromDer; every other
            // type goes to the device unchanged.
            if (algorithm == 64) {
                byte[] newCipher = Util.sm2CipherFromDer(encKey);
                result =  m_device.decrypt(idType, id, algorithm, param, newCipher, buf);
            } else {
                result = m_device.decrypt(idType, id, algorithm, param, encKey, buf);
            }

            // the previously found certificate is kept when no certificate is reported
            if (buf.length() != 0) {
                m_cert = new Certificate(buf.toString());
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Certificate getDecryptCertificate() {
        // Null until some decrypt call has reported a non-empty certificate string.
        return m_cert;
    }
}
