/*
 * Takes a snapshot of a Certificate when constructed. It copies the subject and issuer name parts,
 * key usage, serial number, validity dates, one attribute, key and signature algorithm values, the
 * DER bytes and two hex thumbprints into plain fields. All reading happens in the constructor
 * through loadCertificate, so the getters only return stored values and never touch the
 * certificate again. A read that throws inside its own try block is printed and skipped, leaving
 * that field null or 0 while the remaining fields still load.
 */
package net.belrerix.pki.crypto.android.cert;

import java.util.Date;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.Hex;

public class CertificateInfo
{
    private String subject;
    private String subjectCN;
    private String subjectEmail;
    private String subjectOU;
    private String subjectO;
    private String subjectL;
    private String subjectST;
    private String subjectC;
    private String issuer;
    private String issuerCN;
    private String issuerEmail;
    private String issuerOU;
    private String issuerO;
    private String issuerL;
    private String issuerST;
    private String issuerC;
    /**
     * Bit mask tested by isDigitalSignatureUsage and isEncryptionUsage; only bits 0, 2 and 3 are
     * ever consulted.
     */
    private int keyUsage;
    private String serialNumber;
    private Date validityStart;
    private Date validityEnd;
    private String attribute;
    private int publicKeyBits;
    private int publicKeyAlgorithm;
    private int signAlgorithm;
    private String thumbprint;
    private String longThumbprint;
    private byte[] derEncoding;

    public CertificateInfo(Certificate certificate) {
        loadCertificate(certificate);
    }

    /**
     * Each guarded read has its own try block, so one failure does not stop the others. Reads
     * outside any try block, such as the name parts, keyUsage and derEncode, have no catch here,
     * so any exception they throw propagates out of the constructor.
     */
    private void loadCertificate(Certificate certificate)
    {
        try {
            subject = certificate.getSubject();
        } catch (PkiException e) {
            e.printStackTrace();
        }
        subjectCN = certificate.getSubjectCN();
        subjectEmail = certificate.getSubjectEmail();
        subjectOU = certificate.getSubjectOU();
        subjectO = certificate.getSubjectO();
        subjectL = certificate.getSubjectL();
        subjectST = certificate.getSubjectST();
        subjectC = certificate.getSubjectC();

        try {
            issuer = certificate.getIssuer();
        } catch (PkiException e) {
            e.printStackTrace();
        }
        issuerCN = certificate.getIssuerCN();
        issuerEmail = certificate.getIssuerEmail();
        issuerOU = certificate.getIssuerOU();
        issuerO = certificate.getIssuerO();
        issuerL = certificate.getIssuerL();
        issuerST = certificate.getIssuerST();
        issuerC = certificate.getIssuerC();

        keyUsage = certificate.getKeyUsage();

        try {
            signAlgorithm = certificate.getSignAlgorithm();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            serialNumber = certificate.getSerialNumber();
        } catch (PkiException e) {
            e.printStackTrace();
        }

        try {
            validityStart = certificate.getValidityStart();
        } catch (PkiException e) {
            e.printStackTrace();
        }

        try {
            validityEnd = certificate.getValidityEnd();
        } catch (PkiException e) {
            e.printStackTrace();
        }

        try {
            attribute = certificate.getAttribute(16);
        } catch (PkiException e) {
            e.printStackTrace();
        }

        derEncoding = certificate.derEncode();

        try {
            publicKeyBits = certificate.getPublicKeyBits();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            publicKeyAlgorithm = certificate.getPublicKeyAlgorithm();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Both thumbprints come from the same certificate with different arguments and are
            // hex-encoded the same way; either one can end up null on its own if its computation
            // throws.
            thumbprint = Hex.encode(false, certificate.computeThumbprint(8192));
        } catch (PkiException e) {
            e.printStackTrace();
        }

        try {
            longThumbprint = Hex.encode(false, certificate.computeThumbprint(16384));
        } catch (PkiException e) {
            e.printStackTrace();
        }
    }

    public boolean isDigitalSignatureUsage() {
        // True only when bit 0 is set: keyUsage 5 (binary 101) gives true, keyUsage 4 gives false.
        return (keyUsage & 1) !=0;
    }

    public boolean isEncryptionUsage() {
        // True if bit 3 or bit 2 is set: keyUsage 4, 8 or 12 give true, while 1 or 2 give false.
        return (keyUsage & (1 << 3)) !=0
                || (keyUsage & (1 << 2)) !=0;
    }

    public String getSubjectL() {
        return subjectL;
    }

    public String getSubjectST() {
        return subjectST;
    }

    public String getSubjectCN() {
        return subjectCN;
    }

    public String getSubjectC() {
        return subjectC;
    }

    public String getSubjectEmail() {
        return subjectEmail;
    }

    public String getSubjectO() {
        return subjectO;
    }

    public String getIssuerCN() {
        return issuerCN;
    }

    /**
     * Null if reading the serial number threw during loading.
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    public Date getValidityStart() {
        return validityStart;
    }

    public Date getValidityEnd() {
        return validityEnd;
    }

    public String getThumbprint() {
        return thumbprint;
    }

    /**
     * Returns 0 if reading the algorithm threw during loading.
     */
    public int getPublicKeyAlgorithm() {
        return publicKeyAlgorithm;
    }
}
