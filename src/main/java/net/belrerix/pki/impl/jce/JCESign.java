/*
 * Produces signatures through a JCA Signature initialized with a private key in the constructor;
 * data goes in through one or more signUpdate calls, and signFinal returns the signature.
 */
package net.belrerix.pki.impl.jce;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.global.ISign;

public final class JCESign implements ISign {

    private Signature signature;

    JCESign(String algoOid, PrivateKey privateKey) throws PkiException {

        try {
            // The string is used as the JCA algorithm name; unknown names and unusable keys become
            // PkiException.
            signature = Signature.getInstance(algoOid);
            signature.initSign(privateKey);
        } catch (NoSuchAlgorithmException ex) {
            throw new PkiException("unsupport algo " + algoOid, ex);
        } catch (InvalidKeyException ex) {
            throw new PkiException("bad private key", ex);
        }

    }

    /**
     * Signature.sign resets the object, so the next signUpdate starts a new signature with the
     * same key.
     */
    @Override
    public byte[] signFinal() throws PkiException {
        try {
            return signature.sign();
        } catch (SignatureException ex) {
            throw new PkiException("sign fail fail", ex);
        }
    }

    @Override
    public void signUpdate(byte[] toBeSign, int offset, int length) throws PkiException {
        try {
            signature.update(toBeSign, offset, length);
        } catch (SignatureException ex) {
            throw new PkiException("sign update fail", ex);
        }

    }

}
