// Stand-in (Robolectric shadow) for the natives of net.belrerix.pki.Configure: the library-wide settings (password cache, certificates a SignedData includes, sign algorithm by key type) that signing reads.
package net.belrerix.stubs.natives;

import java.security.PublicKey;
import java.security.interfaces.RSAKey;

import net.belrerix.pki.Configure;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Configure.class, isInAndroidSdk = false)
public class ShadowConfigure {
    private static final String[] CURVE_NAMES = {null, "P-192", "P-224", "P-256", "P-384", "P-521", "WAPI", "SM2"};

    @Implementation
    protected static void reset() {
        NativeState.resetConfigure();
    }

    @Implementation
    protected static int getPwdCacheOption() {
        return NativeState.pwdCacheOption;
    }

    @Implementation
    protected static void setPwdCacheOption(int value) {
        NativeState.pwdCacheOption = value;
    }

    @Implementation
    protected static int getSignedDataIncludeCertOption() {
        return NativeState.includeCertOption;
    }

    @Implementation
    protected static void setSignedDataIncludeCertOption(int value) {
        NativeState.includeCertOption = value;
    }

    /** type: the key type BelrerixPki names (RSA, DSA, DH, SM2, P-256, ...), algo: a signature algorithm code. */
    @Implementation
    protected static void setSignAlgorithm(byte[] type, int algo) {
        NativeState.SIGN_ALGOS.put(NativeState.utf8(type), algo);
    }

    /** The sign algorithm for a key: the one Configure set for its type, else the library's default. */
    static int signFor(PublicKey pub) {
        String type = pub instanceof RSAKey ? "RSA" : null;
        int curve = Algs.curveOf(pub);
        if (curve > 0 && curve < CURVE_NAMES.length) {
            type = CURVE_NAMES[curve];
        }
        Integer a = type == null ? null : NativeState.SIGN_ALGOS.get(type);
        return a != null ? a : Algs.defaultSign(pub);
    }
}
