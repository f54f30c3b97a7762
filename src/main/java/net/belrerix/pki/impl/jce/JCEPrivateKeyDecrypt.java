/*
 * Decrypts data with a private key through a JCA Cipher that the constructor creates and
 * initializes in decrypt mode once.
 */
package net.belrerix.pki.impl.jce;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.global.IPrivateKeyDecrypt;

public final class JCEPrivateKeyDecrypt implements IPrivateKeyDecrypt {

    private Cipher cipher;

    /**
     * The string is passed to Cipher.getInstance as the transformation name; lookup, key and
     * padding failures become PkiException with the cause attached.
     */
    JCEPrivateKeyDecrypt(String algoOid, PrivateKey privateKey) throws PkiException {

        try {
            cipher = Cipher.getInstance(algoOid);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
        } catch (NoSuchAlgorithmException ex) {
            throw new PkiException("unsupport algo " + algoOid, ex);
        } catch (InvalidKeyException ex) {
            throw new PkiException("bad private key", ex);
        } catch (NoSuchPaddingException ex) {
            throw new PkiException("bad padding", ex);
        }

    }

    /**
     * Each call decrypts one complete message, and doFinal returns the cipher to its initialized
     * state for the next call.
     */
    @Override
    public byte[] decrypt(byte[] data) throws PkiException {
        try {
            return cipher.doFinal(data);
        } catch (Exception ex) {
            throw new PkiException("decrypt fail", ex);
        }
    }
}
