package net.belrerix.pki.ft3000gm.bluetoothkey;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.PrivateKeyDecryptObject;

public class FT3000GMBlePrivateKeyDecrypt implements PrivateKeyDecryptObject {

    private FT3000GMBleDevice m_device = null;
    private String            m_keypairName = "";

    public FT3000GMBlePrivateKeyDecrypt(FT3000GMBleDevice device, String keypairName) {
        this.m_device = device;
        this.m_keypairName = keypairName;
    }

    /**
     * Copies len bytes starting at offset into a new array, so the device always sees offset 0. If
     * offset+len runs past ciphertext, System.arraycopy throws.
     */
    @Override
    public byte[] decrypt(int algOid, Object param, byte[] ciphertext, int offset, int len) throws PkiException {
        if (m_device == null) {
            throw new PkiException("device is null.");
        }
        byte[] p = new byte[len];
        System.arraycopy(ciphertext, offset, p, 0, len);
        return m_device.decrypt(m_keypairName, algOid, param, p, 0, len);
    }
}
