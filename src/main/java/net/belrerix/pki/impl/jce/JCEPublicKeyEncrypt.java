/*
 * Encrypts one complete message per call with a Cipher supplied by the caller, wrapping any
 * failure in PkiException.
 */
package net.belrerix.pki.impl.jce;

import javax.crypto.Cipher;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.global.IPublicKeyEncrypt;

public final class JCEPublicKeyEncrypt implements IPublicKeyEncrypt {

    private Cipher cipherObj;

    /**
     * The cipher is used as given; this class never initializes it.
     */
    JCEPublicKeyEncrypt(Cipher cipherObj) {
        this.cipherObj = cipherObj;
    }

    @Override
    public byte[] encrypt(byte[] plainText) throws PkiException {
        try {
            return cipherObj.doFinal(plainText);
        } catch (Exception ex) {
            throw new PkiException("encrypt fail", ex);
        }
    }

}
