package net.belrerix.pki.crypto.android.api;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;

/**
 * Support queries plus random, digest, encryption and key-reading helpers. Algorithms are given as
 * integer ids.
 */
public interface CryptoHelper {
    boolean isAlgorithmSupported(int algId);

    boolean isModeSupported(int algId, int mode);

    boolean isValidCertificate(Certificate cert);

    boolean isEnabled(boolean enabled);

    byte[] generateRandom() throws PkiException;

    byte[] readCertData(String certContent) throws PkiException;

    byte[] encryptData(String password, byte[] data, int offset, int length) throws PkiException;

    byte[] digestData(byte[] data, int offset, int length);

    byte[] readKey(String base64Key) throws PkiException;
}
