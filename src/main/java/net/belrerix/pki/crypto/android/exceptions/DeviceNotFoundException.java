/*
 * PkiException that passes -25 to Util.setLastError while constructing; any exception from that
 * call is printed and swallowed.
 */
package net.belrerix.pki.crypto.android.exceptions;

import net.belrerix.pki.Util;
import net.belrerix.pki.PkiException;

public class DeviceNotFoundException extends PkiException {
    public DeviceNotFoundException(String s) {
        super(s);
        try {
            Util.setLastError(-25);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
