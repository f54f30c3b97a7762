/*
 * Decryption-key provider for enveloped data that delegates to the device's Decrypt2 and remembers
 * which certificate decrypted. Every failure gives null instead of an exception: a null device, no
 * matching key pair, a PIN rejection or an empty result.
 */
package net.belrerix.pki.longmaigm3000.otg;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.DecryptKeyProvider;

public class GM3000OtgEnvelopedDataDecryptKey implements DecryptKeyProvider {

    private GM3000OtgDevice m_dev = null;
    private Certificate m_cert = null;

    public GM3000OtgEnvelopedDataDecryptKey(GM3000OtgDevice dev) {
        m_dev = dev;
    }

    @Override
    public byte[] decrypt(int matchType, byte[] matchValue,
                          int decryptAlgorithmId, Object param, byte[] cipherText) {
        try {
            if (m_dev == null)
                return null;
            StringBuffer cert = new StringBuffer();
            byte[] r = m_dev.Decrypt2(matchType, matchValue, decryptAlgorithmId, cipherText, cert);
            if (r == null || r.length == 0) {
                return null;
            } else {
                // The certificate is rebuilt from the PEM that Decrypt2 appended and stored only
                // after a non-empty result. getDecryptCertificate therefore reports the last
                // successful decryption.
                m_cert = new Certificate(cert.toString());
                return r;
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Certificate getDecryptCertificate() {
        return m_cert;
    }
}
