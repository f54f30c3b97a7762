/*
 * Wraps a JCA MessageDigest chosen by translating a digest OID into its standard algorithm name;
 * callers feed data through update and read the digest with doFinal.
 */
package net.belrerix.pki.impl.jce;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.belrerix.pki.global.IHash;

public final class JCEHash implements IHash {

    private MessageDigest md;

    JCEHash(String algoOid) throws NoSuchAlgorithmException {
        md = MessageDigest.getInstance(getHashAlgorithmName(algoOid));
    }

    /**
     * OIDs that match none of the entries are returned unchanged. The lookup then succeeds only if
     * a provider registers that OID string as an alias; otherwise the constructor throws
     * NoSuchAlgorithmException.
     */
    private String getHashAlgorithmName(String oid) {
        /*常用算法*/
        if (oid.equals("1.3.14.3.2.26")) {
            return "SHA-1";          // SHA-1
        }

        // Found only when an installed provider offers a digest under the name SM3.
        if (oid.equals("1.2.156.10197.1.401")) {
            return "SM3";         // SM3
        }

        if (oid.equals("1.2.840.113549.2.5")) {
            return "MD5";          // MD5
        }

        if (oid.equals("2.16.840.1.101.3.4.2.4")) {
            return "SHA-224";        // SHA-2 224位
        }

        if (oid.equals("2.16.840.1.101.3.4.2.1")) {
            return "SHA-256";        // SHA-2 256位
        }

        if (oid.equals("2.16.840.1.101.3.4.2.2")) {
            return "SHA-384";        // SHA-2 384位
        }

        if (oid.equals("2.16.840.1.101.3.4.2.3")) {
            return "SHA-512";         // SHA-2 512位
        }

        if (oid.equals("1.2.840.113549.2.2")) {
            return "MD2";          // MD2
        }

        /*扩展算法*/
        if (oid.equals("2.16.840.1.101.3.4.2.5")) {
            return "SHA-512/224";         // SHA-512/224
        }

        if (oid.equals("2.16.840.1.101.3.4.2.6")) {
            return "SHA-512/256";         // SHA-512/256
        }

        if (oid.equals("2.16.840.1.101.3.4.2.7")) {
            return "SHA3-224";         // SHA-3 224位
        }

        if (oid.equals("2.16.840.1.101.3.4.2.8")) {
            return "SHA3-256";         // SHA-3 256位
        }

        if (oid.equals("2.16.840.1.101.3.4.2.9")) {
            return "SHA3-384";         // SHA-3 384位
        }

        if (oid.equals("2.16.840.1.101.3.4.2.10")) {
            return "SHA3-512";         // SHA-3 512位
        }

        return oid;
    }

    /**
     * MessageDigest.digest resets the state, so the same object can hash new data after this call.
     */
    @Override
    public byte[] doFinal() {
        return md.digest();
    }

    @Override
    public void update(byte[] data, int start, int length) {
        md.update(data, start, length);
    }
}
