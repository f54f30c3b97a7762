/*
 * PkiException that passes -18 to Util.setLastError while constructing; any exception from that
 * call is printed and swallowed.
 */
package net.belrerix.pki.crypto.android.exceptions;

import net.belrerix.pki.Util;
import net.belrerix.pki.PkiException;

public class UserCancelException extends PkiException {
    public UserCancelException(String s) {
        super(s);
        try {
            Util.setLastError(-18);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
