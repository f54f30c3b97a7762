package net.belrerix.pki.crypto.android.api;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;

/**
 * Pairs a certificate with a transform of length bytes of data from offset, opened with a password.
 */
public interface CertEncryptor {
    Certificate getCertificate();

    byte[] transformData(String pwd, byte[] data, int offset, int length) throws PkiException;
}
