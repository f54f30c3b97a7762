package net.belrerix.pki.crypto.android.api;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;

/**
 * Streaming signer: set the certificate, feed data through update, then read getSignature; or
 * sign an already computed hash with signHash.
 */
public interface SignOperator {
    void setCertificate(int algorithm, Certificate cert, String pin);

    void update(byte[] data, int offset, int length) throws PkiException;

    byte[] getSignature() throws PkiException;

    byte[] signHash(byte[] hash) throws PkiException;
}
