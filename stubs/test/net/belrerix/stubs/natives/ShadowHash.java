// Stand-in (Robolectric shadow) for the natives of net.belrerix.pki.Hash: message digests through JCA/BouncyCastle (MD5, SHA-1/2/3, SM3).
package net.belrerix.stubs.natives;

import java.security.MessageDigest;

import net.belrerix.pki.Hash;
import net.belrerix.pki.PkiException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Hash.class, isInAndroidSdk = false)
public class ShadowHash {
    /** 0 for an unknown algorithm, as the native constructor signals failure. */
    @Implementation
    protected static long newHash(int algo) {
        try {
            return NativeState.put(Algs.digest(algo));
        } catch (PkiException e) {
            return 0;
        }
    }

    @Implementation
    protected static long dupHash(long handle) throws PkiException {
        try {
            return NativeState.put(NativeState.get(handle, MessageDigest.class).clone());
        } catch (CloneNotSupportedException e) {
            return 0;
        }
    }

    @Implementation
    protected static void freeHash(long handle) {
        NativeState.free(handle);
    }

    @Implementation
    protected static void update(long handle, byte[] buf, int offset, int len) throws PkiException {
        NativeState.get(handle, MessageDigest.class).update(buf, offset, len);
    }

    @Implementation
    protected static byte[] digest(long handle) throws PkiException {
        return NativeState.get(handle, MessageDigest.class).digest();
    }

    @Implementation
    protected static int getHashLen(long handle) throws PkiException {
        return NativeState.get(handle, MessageDigest.class).getDigestLength();
    }
}
