package net.belrerix.pki.crypto.android.api;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;

/**
 * Decrypts length bytes of enveloped data from offset with the devices' keys, opened with a
 * password; getCertificate gives the certificate that decrypted it.
 */
public interface CertEncryptor {
    Certificate getCertificate();

    byte[] decrypt(String pwd, byte[] data, int offset, int length) throws PkiException;
}
