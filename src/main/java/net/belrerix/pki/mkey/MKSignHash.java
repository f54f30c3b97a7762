/*
 * Signs a precomputed hash for a given certificate through an MKGeneralDevice and ignores args; a
 * device failure is recorded with setErrorInfo and returns a null signature.
 */
package net.belrerix.pki.mkey;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.SignHash;
import net.belrerix.pki.PkiException;

public class MKSignHash implements SignHash {

    private MKGeneralDevice m_dev = null;

    public MKSignHash(MKGeneralDevice dev) {
        this.m_dev = dev;
    }

    @Override
    public byte[] sign(Certificate cert, int algo, Object args, byte[] bHash) {
        try {
            return m_dev.SignHash(cert, algo, bHash);
        } catch (PkiException e) {
            m_dev.setErrorInfo(e.getMessage());
            return null;
        }
    }

}
