// Stand-in part: one key pair as the native library holds it (label, type, public key, sealed or clear private key, its certificates).
package net.belrerix.stubs.natives;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.belrerix.pki.PkiException;

/**
 * A key pair. Kept on a {@link SoftDevice} its private key is sealed with the device's master key;
 * a key pair of no device (from a PFX, a temporary one) holds it in clear.
 */
final class KeyEntry {
    /** KeyPair.ENCRYPT, SIGNATURE or KEYAGREEMENT */
    final int type;
    final String label;
    final byte[] spki;
    byte[] sealed;
    PrivateKey clear;
    final List<byte[]> certs = new ArrayList<byte[]>();
    private PublicKey pub;

    KeyEntry(int type, String label, byte[] spki) {
        this.type = type;
        this.label = label;
        this.spki = spki;
    }

    PublicKey pub() throws PkiException {
        if (pub == null) {
            pub = Algs.publicKey(spki);
        }
        return pub;
    }

    boolean hasCert(byte[] der) {
        for (byte[] c : certs) {
            if (Arrays.equals(c, der)) {
                return true;
            }
        }
        return false;
    }
}
