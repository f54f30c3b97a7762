package net.belrerix.pki.crypto.android.api;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;

/**
 * Signed-form flow: init with a BelrerixSignedForm:// url, request the content to sign (with an
 * auth code when one is required), then sign it with a certificate and submit the result.
 */
public interface PinVerifier {
    int signContent(Certificate cert, String pin) throws PkiException;

    void init(String url) throws PkiException;

    boolean isAuthRequired() throws PkiException;

    String requestSignContent(String auth) throws PkiException;
}
