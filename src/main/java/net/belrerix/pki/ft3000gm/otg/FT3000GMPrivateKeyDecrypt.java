/*
 * Decrypts a slice of ciphertext with a named key pair on the OTG device.
 */
package net.belrerix.pki.ft3000gm.otg;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.PrivateKeyDecryptObject;
import net.belrerix.pki.Util;

public class FT3000GMPrivateKeyDecrypt implements PrivateKeyDecryptObject {
    private Ft3000gmOtgDevice device = null;
    private String keypairName = null;

    public FT3000GMPrivateKeyDecrypt(Ft3000gmOtgDevice device, String keypairName) {
        this.device = device;
        this.keypairName = keypairName;
    }

    @Override
    public byte[] decrypt(int algOid, Object param, byte[] ciphertext, int offset, int len) throws PkiException {
        if (device == null) {
            throw new PkiException("device is null.");
        }

        // Copying into p puts the slice at offset 0; an offset and len that reach past the end of
        // ciphertext make System.arraycopy throw.
        byte[] p = new byte[len];
        byte[] pRet;

        System.arraycopy(ciphertext, offset, p, 0, len);

        // For algorithm 64 the slice is converted by Util.sm2CipherToDer and the converted length
        // is sent; for every other algorithm the copied slice is sent as it is.
        if (algOid == 64) {
            byte[] newg = Util.sm2CipherToDer(p);
            pRet = device.decrypt(keypairName, algOid, param, newg, 0, newg.length);
        } else {
            pRet = device.decrypt(keypairName, algOid, param, p, 0, len);
        }

        return pRet;
    }
}
