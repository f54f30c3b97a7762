package net.belrerix.pki.crypto.android.api;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;

/**
 * Streaming signer: set the certificate, feed data through update, then read getSignature.
 */
public interface SignOperator {
    void setCertificate(int keyAlgId, Certificate cert, String pin);

    void update(byte[] data, int offset, int length) throws PkiException;

    byte[] getSignature() throws PkiException;

    byte[] signData(byte[] data) throws PkiException;
}
