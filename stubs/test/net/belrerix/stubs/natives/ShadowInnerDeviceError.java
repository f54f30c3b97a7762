// Stand-in (Robolectric shadow) for the BelrerixJDeviceInnerError library behind InnerDeviceError: the last inner error code of each soft device type.
package net.belrerix.stubs.natives;

import net.belrerix.pki.crypto.android.err.InnerDeviceError;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Codes are InnerDeviceError's (21 PIN not verified, 22 wrong PIN, 7 device file damaged...); 0 is none. */
@Implements(value = InnerDeviceError.class, isInAndroidSdk = false)
public class ShadowInnerDeviceError {
    @Implementation
    protected static int getErrorCode(int x) {
        Integer c = NativeState.INNER_ERRORS.get(x);
        return c == null ? 0 : c;
    }

    @Implementation
    protected static void clear(int x) {
        NativeState.INNER_ERRORS.remove(x);
    }
}
