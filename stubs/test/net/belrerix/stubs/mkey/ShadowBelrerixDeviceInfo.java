// Stand-in for the mobile key's native module: the BelrerixDeviceInfo natives (status and serial of the device behind a handle).
package net.belrerix.stubs.mkey;

import net.belrerix.pki.mkey.BelrerixDeviceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = BelrerixDeviceInfo.class, isInAndroidSdk = false)
public class ShadowBelrerixDeviceInfo {

    @Implementation
    protected static void nativeFree(long handle) {
        ShadowMKeyDevice.free(handle);
    }

    @Implementation
    protected static int nativeGetStatus(long handle) {
        return ShadowMKeyDevice.get(handle, ShadowMKeyDevice.Info.class).status;
    }

    @Implementation
    protected static String nativeGetSN(long handle) {
        return ShadowMKeyDevice.get(handle, ShadowMKeyDevice.Info.class).sn;
    }
}
