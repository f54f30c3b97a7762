/*
 * Operations on one device addressed by a string id: read stored data, manage key pairs,
 * certificates and seals, generate a CSR, decrypt with a private key, and verify or change the
 * PIN. In DeviceImpl, each call resolves the device again by id, and most methods that take a PIN
 * verify it before acting.
 */
package net.belrerix.pki.crypto.android.api;

import java.util.List;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.crypto.android.exceptions.DeviceNotFoundException;
import net.belrerix.pki.PkiException;

public interface Device2 {
    int getDataLength(int dataType) throws PkiException;

    int readData(int dataType, int pos, byte[] buffer, int offset, int length) throws PkiException;

    String getId();

    String generateCsr(String pin, String subjectDn, int signUsage, int publicKeyAlgorithm) throws PkiException;

    String getKeyPairName(Certificate cert) throws PkiException;

    List<Certificate> getCerts(String keyPairName) throws PkiException;

    void importKeyPair(String pin, int keyPairType, String keyPairName,  Certificate cert,  byte[] keyPairData) throws PkiException;

    void setSeal(String pin, int index, String sealName, byte[] sealData) throws PkiException;

    void installCert(String pin, Certificate cert) throws PkiException;

    /**
     * Declares no checked exception, yet DeviceImpl passes PkiException and its subtypes through
     * it undeclared, so callers should still catch PkiException here.
     */
    void importCertChain(String pin, Certificate signCert, Certificate encryptCert, int algorithmId, String base64Key);

    boolean changePin(String oldPin, String newPin) throws PkiException;

    byte[] decrypt(String pin, String keyPairName, int algorithm, byte[] data) throws PkiException;

    String getSealName(int index) throws PkiException;

    List<Certificate> getAllCerts() throws PkiException;

    /**
     * Returns false for a wrong PIN; the PIN-taking methods above throw PinErrorException instead.
     */
    boolean verifyPin(String pin) throws PkiException;

    String getTypeName() throws DeviceNotFoundException;

    byte[] getSealData(int index) throws PkiException;

    int getDeviceIndex() throws DeviceNotFoundException;

    List<String> getKeyPairNames() throws PkiException;

    int getPinRetryNumber() throws PkiException;

    int getSealCount() throws PkiException;
}
