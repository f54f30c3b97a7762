/*
 * Certificate operations: list or interactively select signing and encryption certificates, parse
 * one from a string, test for SM2, check revocation through OCSP or a CRL, and convert to
 * CertificateInfo. CertificateServiceImpl implements it over the certificates found on the
 * registered devices.
 */
package net.belrerix.pki.crypto.android.api;

import java.util.List;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.crypto.android.cert.CertificateInfo;

public interface CertificateService {
    List<Certificate> getSignCertificates() throws PkiException;

    Certificate parseCertificate(String data) throws PkiException;

    boolean isSm2(Certificate cert) throws PkiException;

    byte[] getVerifiedData(Certificate cert, String url) throws PkiException;

    Certificate selectSignCertificate() throws PkiException;

    CertificateInfo toCertificateInfo(Certificate cert);

    byte[] getCrlVerifiedData(Certificate cert, String url) throws PkiException;

    List<Certificate> getEncryptCertificates() throws PkiException;

    Certificate selectEncryptCertificate() throws PkiException;
}
