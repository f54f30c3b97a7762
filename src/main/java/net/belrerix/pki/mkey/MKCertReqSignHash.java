/*
 * Lets a named key pair on an MKGeneralDevice serve certificate-request signing. ComputeSM2Z
 * imports the pair's exported public key blob into a temporary pseudo device and derives Z from
 * it, while sign passes an already computed hash to the device.
 */
package net.belrerix.pki.mkey;

import net.belrerix.pki.Device;
import net.belrerix.pki.PublicKey;
import net.belrerix.pki.CertReqSignHash;
import net.belrerix.pki.PkiException;

public class MKCertReqSignHash implements CertReqSignHash {

    private MKGeneralDevice m_dev;
    private String m_keyPairName;

    public MKCertReqSignHash(MKGeneralDevice dev, String keyPairName) {
        this.m_dev = dev;
        this.m_keyPairName = keyPairName;
    }

    @Override
    public byte[] ComputeSM2Z(int halg) throws PkiException {
        // Only hash algorithm 28672 is accepted; any other value fails before the device is used.
        if(halg != 28672) {
            throw new PkiException("hash algorithm error.");
        }

        byte[] sm2PubKeyBlob =  m_dev.getPublicKeyBlob(m_keyPairName);
        Device dev = Device.getPseudoDevice();
        PublicKey pubKey;
        // Both native objects are freed in finally blocks, so the pseudo device and the key are
        // released even when import or Z computation throws.
        try {
            pubKey = dev.importPublicKey(sm2PubKeyBlob);
        } finally {
            dev.free();
        }
        byte[] sm2Z;
        try {
            sm2Z = pubKey.ComputeSM2Z(halg);
        } finally {
            pubKey.free();
        }
        return sm2Z;
    }

    public byte[] sign(int sig_alg, Object hash_args, byte[] bHash) throws PkiException {
        // 25 equals MKeyDevice.ALGO_SM3WITHSM2 (0x19); other signature algorithms are rejected.
        if (sig_alg != 25) {
            throw new PkiException("signatrue algorithm error.");
        } else {
            return m_dev.SignHash2(this.m_keyPairName, sig_alg, bHash);
        }
    }

}
