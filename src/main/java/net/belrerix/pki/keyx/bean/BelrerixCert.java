/*
 * Wraps a Certificate by copying its subject, issuer, serial number, PEM text, key type,
 * thumbprint, key-usage class and validity dates into plain fields, so the bean holds no reference
 * to the certificate object afterwards. Both constructors go through update, which reads the text
 * fields and then calls initCertType and initCertDate. Expiry is tracked in two ways: initCertDate
 * stores flags at build time, and isExpired and isWillExpire recompute them from the current clock
 * and overwrite those flags. The owning GeneralDevice is set only through setGeneralDevice.
 */
package net.belrerix.pki.keyx.bean;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;
import net.belrerix.pki.keyx.error.FreeUtils;
import net.belrerix.pki.keyx.error.AppLog;

/**
 * 证书抽象封装
 */
public class BelrerixCert {
    private static final String TAG = "BelrerixCert";

    public String getAddress() {
        return address;
    }

    public String getCertCN() {
        return certCN;
    }

    public String getCertO() {
        return certO;
    }

    public String getCertSN() {
        return certSN;
    }

    /**
     *  证书用途
     */
    public CertTypeEnum getCertType() {
        return certType;
    }

    public String getCertTypeTip() {
        return certTypeTip;
    }

    public String getCountry() {
        return country;
    }

    public String getEmail() {
        return email;
    }

    public String getEndDate() {
        return endDate;
    }

    public GeneralDevice getGeneralDevice() {
        return generalDevice;
    }

    public String getIssuerCN() {
        return issuerCN;
    }

    public String getPemCode() {
        return pemCode;
    }

    public String getProvince() {
        return province;
    }

    public String getPublicKeyType() {
        return publicKeyType;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getThrumbSha1() {
        return thrumbSha1;
    }

    /**
     * Compares the current time with certStartDate, which initCertDate sets; a start time exactly
     * equal to now still counts as not active.
     */
    public boolean isActive() {
        return System.currentTimeMillis() - certStartDate.getTime() > 0;
    }

    /**
     * Reads from a Certificate the caller owns and, unlike the PEM constructor, does not free it;
     * a null cert leaves every field unset.
     */
    public BelrerixCert(Certificate cert) {
        update(cert);
    }

    /**
     * Parses the PEM text into a temporary Certificate, copies its fields, then frees it in
     * finally so it is released whether or not anything threw. On a PkiException the error is
     * logged and the bean keeps only the fields set before the failure.
     */
    public BelrerixCert(String pem) {
        Certificate cert = null;
        try {
            cert = new Certificate(pem);
            update(cert);
        } catch (PkiException e) {
            e.printStackTrace();
            AppLog.logError(TAG, e.getMessage());
        } finally {
            FreeUtils.free(cert);
        }
    }

    /**
     * Minutes left are truncated toward zero, so anything under a full minute counts as expired:
     * 59 s left gives 59000 / 60000 = 0, which is <= 0.
     */
    public boolean isExpired() {
        long leftTime = (certExpiredDate.getTime() - System.currentTimeMillis()) / 60000;
        isExpired = leftTime <= 0;
        return isExpired;
    }

    /**
     * 判断当前时间点 距离30内 就认为是即将过期
     */
    public boolean isWillExpire() {
        // The window is getWillExpireDay() × 24 × 60 = 43200 minutes, exclusive at both ends: 10
        // days left is 14400 minutes and gives true, exactly 30 days is 43200 and gives false, and
        // an expired cert is never also willExpire.
        long leftTime = (certExpiredDate.getTime() - System.currentTimeMillis()) / 60000;
        willExpire = 0 < leftTime && leftTime < (getWillExpireDay() * 24 * 60);
        return willExpire;
    }

    public static int getWillExpireDay() {
        return willExpireDay;
    }

    public void setGeneralDevice(GeneralDevice generalDevice) {
        this.generalDevice = generalDevice;
    }

    public enum CertTypeEnum {
        Signature, //签名证书
        Encrypt, //加密证书
        Both, //两者都是
        Unknown, //未知
    }

    /**
     * Package-private, so same-package code can refresh a bean from another certificate; it
     * overwrites fields but does not clear any that the new certificate fails to supply.
     */
    void update(Certificate cert) {
        if (cert == null) {
            return;
        }
        // A PkiException from any call not wrapped on its own ends the field reads early. Fields
        // after that call stay null; the type and dates are still read below.
        try {
            certCN = cert.getSubjectCN();
            if (TextUtils.isEmpty(certCN)) {
                // Falls back to attribute 16 only when the subject CN is null or empty.
                certCN = cert.getAttribute(16);
            }
            pemCode = cert.pemEncode();
            certSN = cert.getSerialNumber();
            // Missing optional subject parts become empty strings rather than null, and these
            // inner catches take any Exception, not just PkiException.
            try {
                certO = cert.getSubjectO();
            } catch (Exception e) {
                certO = "";
            }
            try {
                issuerCN = cert.getIssuerCN();
            } catch (Exception e) {
                e.printStackTrace();
                issuerCN = "";
            }
            try {
                country = cert.getSubjectC();
            } catch (Exception e) {
                e.printStackTrace();
                country = "";
            }
            try {
                province = cert.getSubjectST();
            } catch (Exception e) {
                e.printStackTrace();
                province = "";
            }
            try {
                address = cert.getSubjectL();
            } catch (Exception e) {
                e.printStackTrace();
                address = "";
            }
            try {
                email = cert.getSubjectEmail();
            } catch (Exception e) {
                email = "";
            }

            // Builds text such as "RSA(2048)" from the algorithm code and key size; any code other
            // than 1 to 4 gives "Unknown(n)".
            int pubKeyLen = cert.getPublicKeyBits();
            String pubKeyType;
            switch (cert.getPublicKeyAlgorithm()) {
                case 1:
                    pubKeyType = String.format("%s(%d)", "RSA", pubKeyLen);
                    break;
                case 2:
                    pubKeyType = String.format("%s(%d)", "DSA", pubKeyLen);
                    break;
                case 3:
                    pubKeyType = String.format("%s(%d)", "DH", pubKeyLen);
                    break;
                case 4:
                    pubKeyType = String.format("%s(%d)", "ECC", pubKeyLen);
                    break;
                default:
                    pubKeyType = String.format("%s(%d)", "Unknown", pubKeyLen);
                    break;
            }
            publicKeyType = pubKeyType;

            // The digest is kept only as hex text in thrumbSha1.
            byte[] digest = cert.computeThumbprint(8192);
            thrumbSha1 = Util.toHex(false, digest);

        } catch (PkiException e) {
            e.printStackTrace();
        }
        initCertType(cert);
        initCertDate(cert);
    }


    private void initCertType(Certificate cert) {
        int keyUsage = cert.getKeyUsage();
        CertTypeEnum type;
        // A keyUsage of -1 goes straight to Unknown before any mask test.
        if (keyUsage == -1) {
            certType = CertTypeEnum.Unknown;
            certTypeTip = "UnKnown Cert type";
            return;
        }

        int ENCRYPT_CERT_MASK = 0x19C; // 4 | 8 | 16 | 128 | 256
        int SIGN_CERT_MASK = 0x63; // 1 | 2 | 32 | 64

        // A cert is Encrypt or Signature only when every set bit lies inside that one mask: 0x80
        // gives Encrypt, 0x03 gives Signature, and 0x81 has bits in both masks, so it falls
        // through to Both.
        if ((keyUsage & ENCRYPT_CERT_MASK) != 0 && (keyUsage & (~ENCRYPT_CERT_MASK)) == 0) {
            type = CertTypeEnum.Encrypt;
            certTypeTip = "Encrypt Cert";
        } else if ((keyUsage & SIGN_CERT_MASK) != 0 && (keyUsage & (~SIGN_CERT_MASK)) == 0) {
            type = CertTypeEnum.Signature;
            certTypeTip = "Signature Cert";
        } else {
            // A keyUsage of 0, or one with bits outside both masks such as 0x200, also lands here
            // because neither mask test passes.
            type = CertTypeEnum.Both;
            certTypeTip = "Cert";
        }
        certType = type;
    }

    /**
     * 始发日期
     */
    private Date certStartDate;
    private Date certExpiredDate;
    private void initCertDate(Certificate cert) {
        try {
            Date expiredDate = cert.getValidityEnd();
            Date startDate = cert.getValidityStart();

            // Both dates are formatted in the device's default time zone; the Date objects are
            // also kept for the live checks.
            SimpleDateFormat sft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            endDate = sft.format(expiredDate);
            this.startDate = sft.format(startDate);
            this.certExpiredDate = expiredDate;
            this.certStartDate = startDate;

            // These flags are a snapshot taken at build time and use the same minute arithmetic as
            // isExpired and isWillExpire.
            long leftTime = (certExpiredDate.getTime() - System.currentTimeMillis()) / 60000;
            //默认切换为false
            isExpired = false;
            willExpire = false;
            if (leftTime <= 0) {
                isExpired = true;
            } else if (0 < leftTime && leftTime < (getWillExpireDay() * 24 * 60)) {
                willExpire = true;
            }

        } catch (PkiException e) {
            e.printStackTrace();
        }
    }

    private String address;
    private String certCN;
    private String certO;
    private String certSN;
    private CertTypeEnum certType; //签名加密/签名/加密证书
    private String certTypeTip;  //证书类型描述
    private String country;
    private String email;
    private String endDate;  //过期时间
    private String startDate; //生效日期
    private GeneralDevice generalDevice; //需业务中实现证书归属设备变化
    private String issuerCN;
    private boolean isExpired = false; //判断当前证书是否过期
    private boolean willExpire = false; //判断当前证书是否即将过期
    private String pemCode;
    private String province;
    private String publicKeyType;
    private String thrumbSha1;
    /**
     * Read through getWillExpireDay by both the live check and initCertDate.
     */
    private static final int willExpireDay = 30;//30天内属于即将过期
}
