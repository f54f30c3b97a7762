/*
 * Signs a hash for the SignHash interface by handing every argument straight to the Bluetooth
 * device's sign method.
 */
package net.belrerix.pki.ft3000gm.bluetoothkey;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.SignHash;

public class FT3000GMBleSignHash implements SignHash {

    private FT3000GMBleDevice m_device = null;

    public FT3000GMBleSignHash(FT3000GMBleDevice device) {
        this.m_device = device;
    }

    @Override
    public byte[] sign(Certificate cert, int hashAlgOid, Object param, byte[] hash) throws PkiException {
        // There is no null check here, so a null m_device raises NullPointerException.
        return m_device.sign(cert, hashAlgOid, param, hash);
    }
}
