/*
 * Installs a signing certificate under a given signature name.
 */
package net.belrerix.pki.crypto.android.api;

import net.belrerix.pki.Certificate;

public interface CertInstaller {
    void installCertificate(String signatureName, Certificate signCert);
}
