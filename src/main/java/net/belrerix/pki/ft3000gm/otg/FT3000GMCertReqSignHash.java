/*
 * Forwards certificate-request signing callbacks to the OTG device, using the key pair name given
 * at construction.
 */
package net.belrerix.pki.ft3000gm.otg;

import net.belrerix.pki.CertReqSignHash;
import net.belrerix.pki.PkiException;

/**
 * 用于证书请求的签名回调接口实现
 */
public class FT3000GMCertReqSignHash implements CertReqSignHash {
    private Ft3000gmOtgDevice device = null;
    private String keypairName = null;

    public FT3000GMCertReqSignHash(Ft3000gmOtgDevice device, String keypairName) {
        this.device = device;
        this.keypairName = keypairName;
    }

    @Override
    public byte[] ComputeSM2Z(int hashAlgorithm) throws PkiException {
        // Both fields are checked on every call, so a null device or name fails with PkiException
        // rather than NullPointerException.
        if (device == null || keypairName == null) {
            throw new PkiException("device or keypairName is null");
        }
        // The result comes entirely from the device call for this key pair and hashAlgorithm.
        return device.ComputeSM2Z(keypairName, hashAlgorithm);
    }

    /**
     * param is not passed on. The named key pair signs data with signAlgorithm.
     */
    public byte[] sign(int signAlgorithm, Object param, byte[] data) throws PkiException {
        if (device == null || keypairName == null) {
            throw new PkiException("device or keypairName is null");
        }
        return device.keypairSign(keypairName, signAlgorithm, data);
    }
}
