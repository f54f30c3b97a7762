/*
 * PkiException that passes -5 to Util.setLastError while constructing; any exception from that
 * call is printed and swallowed.
 */
package net.belrerix.pki.crypto.android.exceptions;

import net.belrerix.pki.Util;
import net.belrerix.pki.PkiException;

public class PinErrorException extends PkiException {
    public PinErrorException(String s) {
        super(s);
        try {
            Util.setLastError(-5);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
