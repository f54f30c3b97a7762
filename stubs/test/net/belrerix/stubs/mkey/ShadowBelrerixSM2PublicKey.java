// Stand-in for the mobile key's native module: the BelrerixSM2PublicKey natives (an SM2 public key's x and y behind a handle).
package net.belrerix.stubs.mkey;

import net.belrerix.pki.mkey.BelrerixSM2PublicKey;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = BelrerixSM2PublicKey.class, isInAndroidSdk = false)
public class ShadowBelrerixSM2PublicKey {

    @Implementation
    protected static long nativeNewInstance() {
        return ShadowMKeyDevice.put(new ShadowMKeyDevice.Sm2Key());
    }

    @Implementation
    protected static void nativeFree(long handle) {
        ShadowMKeyDevice.free(handle);
    }

    @Implementation
    protected static void nativeSetX(long handle, byte[] x) {
        ShadowMKeyDevice.get(handle, ShadowMKeyDevice.Sm2Key.class).x = x.clone();
    }

    @Implementation
    protected static void nativeSetY(long handle, byte[] y) {
        ShadowMKeyDevice.get(handle, ShadowMKeyDevice.Sm2Key.class).y = y.clone();
    }
}
