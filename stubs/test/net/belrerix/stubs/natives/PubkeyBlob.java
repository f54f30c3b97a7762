// Stand-in part (native library): the "_PUBKEY_" public key blob that device drivers build for Device.importPublicKey.
package net.belrerix.stubs.natives;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import net.belrerix.pki.PkiException;

/**
 * Big-endian: "_PUBKEY_", the key type (1 RSA, 4 ECC), the length of what follows it, then for RSA
 * the modulus length, the modulus, the exponent length and the exponent, for ECC the curve code and
 * the point 04 || x || y.
 */
final class PubkeyBlob {
    private PubkeyBlob() {
    }

    /** The SubjectPublicKeyInfo of a "_PUBKEY_" blob; any other key blob is returned as it is. */
    static byte[] toSpki(byte[] blob) throws PkiException {
        if (blob == null || blob.length < 20 || !new String(blob, 0, 8).equals("_PUBKEY_")) {
            return blob;
        }
        try {
            ByteBuffer in = ByteBuffer.wrap(blob, 8, blob.length - 8);
            int type = in.getInt();
            in.getInt();
            if (type != 1) {
                int curve = in.getInt();
                return Algs.ecSpki(curve, Arrays.copyOfRange(blob, in.position(), blob.length));
            }
            byte[] n = new byte[in.getInt()];
            in.get(n);
            byte[] e = new byte[in.getInt()];
            in.get(e);
            return KeyFactory.getInstance("RSA", NativeState.BC)
                    .generatePublic(new RSAPublicKeySpec(new BigInteger(1, n), new BigInteger(1, e))).getEncoded();
        } catch (PkiException e) {
            throw e;
        } catch (Exception e) {
            throw NativeState.fail(-1, "bad public key blob: " + e.getMessage());
        }
    }
}
