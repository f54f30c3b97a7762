package net.belrerix.pki.crypto.android.api;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;

/**
 * PIN management and PIN-related checks against a certificate.
 */
public interface PinVerifier {
    int checkCertificate(Certificate cert, String spec) throws PkiException;

    void changePin(String pin) throws PkiException;

    boolean isLocked() throws PkiException;

    String getPinInfo(String action) throws PkiException;
}
