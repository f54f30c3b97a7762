package net.belrerix.pki.crypto.android.api;

import java.util.List;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;

public interface KeyInstaller {
    /**
     * Installs a named key pair with its signing certificate and encryption key material.
     */
    void installKeyPair(String keyPairName, byte[] publicKeyData, String publicKeyId, Certificate signCert, String password,  List<byte[]> encPublicKeys,  List<byte[]> encPrivateKeys, String keyInfo, int sm2, String signPrivateKey, int signAlgorithm,  int encAlgorithm,  int encMode,  int signUsage) throws PkiException;

    boolean isValid(String keyPairName, int algorithm) throws PkiException;
}
