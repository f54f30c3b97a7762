package net.belrerix.pki.crypto.android.api;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;

/**
 * Signed-data (PKCS#7) signing with the device that holds the signing certificate: set the options,
 * then sign in one call or through signInit, signUpdate and signFinal. Algorithms are given as
 * integer ids.
 */
public interface CryptoHelper {
    boolean setIncludeCertOption(int includeCertOption);

    boolean setSignAlgorithm(int index, int algorithm);

    boolean setSignCertificate(Certificate cert);

    boolean setDetached(boolean detached);

    byte[] signFinal() throws PkiException;

    byte[] signInit(String password) throws PkiException;

    byte[] sign(String password, byte[] data, int offset, int length) throws PkiException;

    byte[] signUpdate(byte[] data, int offset, int length);

    byte[] addTimeStamp(String timeStampServer) throws PkiException;
}
