/*
 * Lists, selects and checks certificates held on the devices in the device-layer DeviceManager2.
 * getCertsByUsage pulls every certificate from every device through loadDeviceCerts, drops expired
 * ones and filters by usage. The two select methods pass that list to selectCertificate, which
 * asks the user only when more than one certificate qualifies. The OCSP and CRL checks map status
 * codes 0, -1 and -2 to exceptions and otherwise return the raw response or CRL bytes.
 */
package net.belrerix.pki.crypto.android.signing;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.crypto.android.api.CertificateService;
import net.belrerix.pki.crypto.android.app.ContextHolder;
import net.belrerix.pki.crypto.android.device.CertCacheProxyDevice;
import net.belrerix.pki.crypto.android.device.CertInfo;
import net.belrerix.pki.crypto.android.device.DeviceManager2;
import net.belrerix.pki.crypto.android.exceptions.CertRevokedException;
import net.belrerix.pki.crypto.android.exceptions.UserCancelException;
import net.belrerix.pki.crypto.android.cert.CertificateInfo;
import net.belrerix.pki.crypto.android.util.CertificateChooser;
import net.belrerix.pki.crypto.android.util.CertificateUtil;
import net.belrerix.pki.crypto.android.util.LogUtil2;
import net.belrerix.pki.crypto.android.util.ObjectFreeUtils;

public class CertificateServiceImpl implements CertificateService {
    /**
     * Empty list gives null and a single item is returned without any UI. With two or more,
     * CertificateChooser is shown, and a null choice counts as a cancel and throws
     * UserCancelException.
     */
    private Certificate selectCertificate(List<Certificate> items, Context context) throws PkiException {
        if (items.isEmpty()) {
            return null;
        } else if (items.size() == 1) {
            return items.get(0);
        } else {
            Certificate cert = new CertificateChooser(context, items).selectCertificate();
            if (cert == null) {
                throw new UserCancelException("用户取消");
            }
            return cert;
        }
    }

    /**
     * A null usage or "BothEncSign" (any case) keeps every unexpired certificate. "Signature"
     * keeps Signature and Both, and "Encrypt" keeps Encrypt and Both. Any other string yields an
     * empty list. Each kept certificate is built afresh from the CertInfo PEM.
     */
    private ArrayList<Certificate> getCertsByUsage(String usage) throws PkiException {
        ArrayList<Certificate> allItems = new ArrayList<>();
        ArrayList<CertInfo> list = loadDeviceCerts();
        for (int i = 0; i < list.size(); i++) {
            CertInfo certInfo = list.get(i);
            // Expiry is checked before usage, so an expired certificate is left out for every
            // usage value, including null.
            if (certInfo.isExpired()) continue;

            if (usage == null || usage.equalsIgnoreCase("BothEncSign")) {
                allItems.add(new Certificate(certInfo.getPem()));
            } else if (usage.equalsIgnoreCase("Signature")) {
                if (certInfo.getUsageType() == CertInfo.CertUsage.Signature || certInfo.getUsageType() == CertInfo.CertUsage.Both) {
                    allItems.add(new Certificate(certInfo.getPem()));
                }
            } else if (usage.equalsIgnoreCase("Encrypt")) {
                if (certInfo.getUsageType() == CertInfo.CertUsage.Encrypt || certInfo.getUsageType() == CertInfo.CertUsage.Both) {
                    allItems.add(new Certificate(certInfo.getPem()));
                }
            }
        }
        return allItems;
    }

    /**
     * A null device is skipped. A device whose getCerts throws is logged and skipped, so the other
     * devices are still read and the result may hold only some devices' certificates.
     */
    private ArrayList<CertInfo> loadDeviceCerts() {
        ArrayList<CertInfo> result = new ArrayList<>();
        List<CertCacheProxyDevice> devices = DeviceManager2.getInstance().getDevices();
        for (CertCacheProxyDevice device : devices) {
            if (device == null) continue;
            try {
                List<Certificate> certs = device.getCerts();
                for (Certificate cert : certs) {
                    result.add(new CertInfo(cert));
                }
                // The device's certificate list is freed once every entry has been wrapped in a
                // CertInfo.
                ObjectFreeUtils.freeAll(certs);
            } catch (Exception e) {
                LogUtil2.logError("CertImpl", e.getMessage());
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public List<Certificate> getSignCertificates() throws PkiException {
        return getCertsByUsage("Signature");
    }

    @Override
    public Certificate parseCertificate(String data) throws PkiException {
        return new Certificate(data);
    }

    @Override
    public boolean isSm2(Certificate cert) throws PkiException {
        // Tests the certificate with a match expression on its Algorithm attribute, for example
        // Algorithm='SM2'.
        return cert.match("Algorithm=" + "'SM2'");
    }

    @Override
    public byte[] getVerifiedData(Certificate cert, String url) throws PkiException {
        String ocspUrl = url;
        // A null or empty url falls back to the value of certificate attribute 58.
        if (TextUtils.isEmpty(ocspUrl)) ocspUrl = cert.getAttribute(58);
        byte[] response = CertificateUtil.checkOcsp(ocspUrl, cert);
        // 0 throws CertRevokedException, -1 throws PkiException and -2 throws CertRevokedException
        // for the CA. Any other value counts as good, so a status of 1 returns the OCSP response
        // bytes to the caller.
        int status = CertificateUtil.parseOcspStatus(response);
        switch (status) {
            case 0:
                throw new CertRevokedException("证书已吊销");
            case -1:
                throw new PkiException("证书状态未知");
            case -2:
                throw new CertRevokedException("CA证书已吊销");
            default:
                return response;
        }
    }

    @Override
    public synchronized Certificate selectSignCertificate() throws PkiException {
        Context context = ContextHolder.getInstance().getContext();
        List<Certificate> items = getCertsByUsage("Signature");
        return selectCertificate(items, context);
    }

    @Override
    public CertificateInfo toCertificateInfo(Certificate cert) {
        return new CertificateInfo(cert);
    }

    @Override
    public byte[] getCrlVerifiedData(Certificate cert, String url) throws PkiException {
        String crlUrl = url;
        // A null or empty url falls back to certificate attribute 56.
        if (TextUtils.isEmpty(crlUrl)) crlUrl = cert.getAttribute(56);
        byte[] crl = CertificateUtil.fetchCrl(crlUrl, cert);
        // Same status mapping as the OCSP check, but the status comes from verifying the
        // certificate against the fetched CRL, and the CRL bytes are returned.
        int status = cert.verifyWithCrl(crl);
        switch (status) {
            case 0:
                throw new CertRevokedException("证书已吊销");
            case -1:
                throw new PkiException("证书状态未知");
            case -2:
                throw new CertRevokedException("CA证书已吊销");
            default:
                return crl;
        }
    }

    @Override
    public List<Certificate> getEncryptCertificates() throws PkiException {
        return getCertsByUsage("Encrypt");
    }

    @Override
    public synchronized Certificate selectEncryptCertificate() throws PkiException {
        Context context = ContextHolder.getInstance().getContext();
        List<Certificate> items = getCertsByUsage("Encrypt");
        return selectCertificate(items, context);
    }
}
