/*
 * Forwards each signing request to the device's Sign2, which checks the certificate's validity and
 * finds its key pair. mechanismParam is ignored, and a null device raises PkiException.
 */
package net.belrerix.pki.longmaigm3000.otg;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.SignHash;
import net.belrerix.pki.PkiException;

public class GM3000OtgSignHash implements SignHash {
    private GM3000OtgDevice m_dev = null;

    public GM3000OtgSignHash(GM3000OtgDevice dev) {
        m_dev = dev;
    }

    @Override
    public byte[] sign(Certificate certificate, int hashAlgorithmId,
                       Object mechanismParam, byte[] hash) throws PkiException {
        if (m_dev == null) {
            throw new PkiException("device is null.");
        }
        return m_dev.Sign2(certificate, hashAlgorithmId, hash);
    }

}
