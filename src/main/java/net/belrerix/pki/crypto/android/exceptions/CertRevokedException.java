/*
 * PkiException carrying only a message; unlike its siblings, it sets no last-error code.
 */
package net.belrerix.pki.crypto.android.exceptions;

import net.belrerix.pki.PkiException;

public class CertRevokedException extends PkiException {
    public CertRevokedException(String s) {
        super(s);
    }
}
