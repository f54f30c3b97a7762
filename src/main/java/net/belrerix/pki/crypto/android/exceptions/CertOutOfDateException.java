/*
 * PkiException that passes -14, the same code CertNotActiveException uses, to Util.setLastError; a
 * failure there is printed, never thrown.
 */
package net.belrerix.pki.crypto.android.exceptions;

import net.belrerix.pki.Util;
import net.belrerix.pki.PkiException;

public class CertOutOfDateException extends PkiException {
    public CertOutOfDateException(String s) {
        super(s);
        try {
            Util.setLastError(-14);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
