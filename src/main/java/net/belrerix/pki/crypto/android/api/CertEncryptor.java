package net.belrerix.pki.crypto.android.api;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;

/**
 * Pairs a certificate with a data transform chosen by algorithm, mode and padding.
 */
public interface CertEncryptor {
    Certificate getCertificate();

    byte[] transformData(String algorithm, byte[] data, int mode, int padding) throws PkiException;
}
