/*
 * Decrypts a slice of ciphertext with a private key under an algorithm id.
 */
package net.belrerix.pki;

public interface PrivateKeyDecryptObject {

    public byte[] decrypt(int algorithm, Object param, byte[] ciphertext, int offset, int length) throws PkiException;

}
