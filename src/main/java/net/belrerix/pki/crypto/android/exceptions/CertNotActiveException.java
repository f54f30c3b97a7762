/*
 * PkiException built from a message that also passes -14 to Util.setLastError, printing and
 * swallowing any failure of that call.
 */
package net.belrerix.pki.crypto.android.exceptions;

import net.belrerix.pki.Util;
import net.belrerix.pki.PkiException;

public class CertNotActiveException extends PkiException {
    public CertNotActiveException(String s) {
        super(s);
        try {
            Util.setLastError(-14);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
