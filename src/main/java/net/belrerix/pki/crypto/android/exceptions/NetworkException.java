/*
 * PkiException that passes -75 to Util.setLastError while constructing; any exception from that
 * call is printed and swallowed.
 */
package net.belrerix.pki.crypto.android.exceptions;

import net.belrerix.pki.Util;
import net.belrerix.pki.PkiException;

public class NetworkException extends PkiException {
    public NetworkException(String s) {
        super(s);
        try {
            Util.setLastError(-75);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
