/*
 * Implements SignHash by passing the certificate, hash algorithm, param and hash to the OTG
 * device's sign method.
 */
package net.belrerix.pki.ft3000gm.otg;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.SignHash;

//签名回调接口实现
public class FT3000GMSignHash implements SignHash {

    private Ft3000gmOtgDevice device;

    /**
     * The constructor is package-private, so only code in this package can create an instance.
     */
    FT3000GMSignHash(Ft3000gmOtgDevice device) {
        this.device = device;
    }

    @Override
    public byte[] sign(Certificate cert, int hashAlgOid, Object param, byte[] hash) throws PkiException {
        return device.sign(cert, hashAlgOid, param, hash);
    }
}
