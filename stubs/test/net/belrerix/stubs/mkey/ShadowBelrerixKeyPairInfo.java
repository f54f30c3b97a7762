// Stand-in for the mobile key's native module: the BelrerixKeyPairInfo natives (id and type of a key pair behind a handle).
package net.belrerix.stubs.mkey;

import net.belrerix.pki.mkey.BelrerixKeyPairInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = BelrerixKeyPairInfo.class, isInAndroidSdk = false)
public class ShadowBelrerixKeyPairInfo {

    @Implementation
    protected static void nativeFree(long handle) {
        ShadowMKeyDevice.free(handle);
    }

    @Implementation
    protected static int nativeGetType(long handle) {
        return ShadowMKeyDevice.get(handle, ShadowMKeyDevice.KeyPairRef.class).type;
    }

    @Implementation
    protected static String nativeGetKeyPairID(long handle) {
        return ShadowMKeyDevice.get(handle, ShadowMKeyDevice.KeyPairRef.class).id;
    }
}
