// Stand-in for the mobile key's native module: the BelrerixSM2EnvelopedKeyBlob natives (an enveloped SM2 key pair behind a handle).
package net.belrerix.stubs.mkey;

import net.belrerix.pki.mkey.BelrerixSM2EnvelopedKeyBlob;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The version is not kept: nothing reads it. */
@Implements(value = BelrerixSM2EnvelopedKeyBlob.class, isInAndroidSdk = false)
public class ShadowBelrerixSM2EnvelopedKeyBlob {

    private static ShadowMKeyDevice.Blob blob(long handle) {
        return ShadowMKeyDevice.get(handle, ShadowMKeyDevice.Blob.class);
    }

    @Implementation
    protected static long nativeNewInstance() {
        return ShadowMKeyDevice.put(new ShadowMKeyDevice.Blob());
    }

    @Implementation
    protected static void nativeFree(long handle) {
        ShadowMKeyDevice.free(handle);
    }

    @Implementation
    protected static void nativeSetBelrerixSM2PublicKey(long handle, long publicKey) {
        blob(handle).publicKey = publicKey == 0 ? null : ShadowMKeyDevice.get(publicKey, ShadowMKeyDevice.Sm2Key.class);
    }

    @Implementation
    protected static void nativeSetEncAlgo(long handle, int algo) {
        blob(handle).algo = algo;
    }

    @Implementation
    protected static void nativeSetEncryptedPrivateKey(long handle, byte[] key) {
        blob(handle).privateKey = key.clone();
    }

    @Implementation
    protected static void nativeSetEncryptedSessionKey(long handle, byte[] key) {
        blob(handle).sessionKey = key.clone();
    }
}
