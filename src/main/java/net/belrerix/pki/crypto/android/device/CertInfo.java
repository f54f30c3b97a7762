/*
 * Parses a Certificate once, in the constructor, into fields ready for display: subject and issuer
 * names, serial, PEM text, a key description such as "RSA(2048)", a hex thumbprint, a usage class
 * and validity dates with expiry flags. parseCertificate reads the plain fields first and then
 * calls updateKeyUsage and updateValidity, which fill usageType, usageDescription and the date
 * fields. If the getter for an optional subject or issuer attribute throws, that field becomes an
 * empty string. A PkiException from any other getter stops parsing and leaves the later fields
 * null. isExpired checks expiry again against the current clock on each call.
 */
package net.belrerix.pki.crypto.android.device;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

/**
 * 一个证书的信息，从证书解析并获得它的信息
 *
 */

public class CertInfo {

    /**
     * 证书用途
     */
    public enum CertUsage {
        /**
         * Signature and Encrypt mean every set key-usage bit lies in only the signing group or
         * only the encryption group. Both is the fallback for any mix or an empty set, so
         * updateKeyUsage never stores Unknown.
         */
        Signature,
        Encrypt,
        Both,
        Unknown
    }

    private String commonName;
    private String organization;
    private String issuerName;
    private String country;
    private String serialNumber;
    private String state;                // 省，自治区，直辖市
    private String locality;
    private String email;
    private String publicKeyInfo;    // 公钥 + 大小
    private String thumbprint;            // 指纹信息
    private Date expiryDate;                // 过期时间
    private Date startDate;           // 起始时间
    /**
     * validityEnd and validityStart hold the dates formatted as yyyy-MM-dd HH:mm:ss in the
     * device's default time zone, while expiryDate and startDate keep the raw Date values.
     */
    private String validityEnd;
    private String validityStart;
    private CertUsage usageType;        // 证书用途
    private String usageDescription;        // 文字描述
    private String pem;
    /**
     * Both flags are set by updateValidity during construction. Only isExpired refreshes expired
     * later; expiringSoon keeps its value from construction time.
     */
    private boolean expired = false;
    private boolean expiringSoon = false;

    /**
     * A null certificate leaves every field null and both flags false.
     */
    public CertInfo(Certificate certificate) {
        parseCertificate(certificate);
    }


    private void updateValidity(Certificate cert) {
        try {
            Date expiry = cert.getValidityEnd();
            Date start = cert.getValidityStart();

            // 转换成标准的字符串
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            this.validityEnd = sdf.format(expiry);
            this.validityStart = sdf.format(start);

            // 记录证书的时间
            this.expiryDate = expiry;
            this.startDate = start;

            // 计算剩余有效期(分钟)
            long minutes = (expiry.getTime() - System.currentTimeMillis()) / (1000L * 60);
            expired = false;
            expiringSoon = false;

            // 已经过期了?
            if (minutes <= 0) {
                expired = true;
            } else if (minutes < 43200L) // 小于一个月,有效期不足
            {
                // 43200 minutes is 30 days. An expiry 10 days ahead gives 14400 minutes and sets
                // expiringSoon, while one 40 days ahead sets neither flag.
                expiringSoon = true;
            }

        } catch (PkiException e) {
            // On failure the date fields and flags stay unset, and isExpired then falls back to
            // the stored false.
            e.printStackTrace();
        }
    }

    private void updateKeyUsage(Certificate cert) {
        CertUsage result = CertUsage.Unknown;

        // Bits 2, 3, 4, 7 and 8 form the encryption group and bits 0, 1, 5 and 6 the signing
        // group. A class is chosen only when every set bit lies inside one group. For example, 8
        // (bit 3 only) gives Encrypt and 3 (bits 0 and 1) gives Signature. 5 (bits 0 and 2)
        // touches the encryption group but also has bit 0, so the signing test is skipped and
        // neither class is set.
        int keyUsage = cert.getKeyUsage();
        if (keyUsage == -1) {
            result = CertUsage.Unknown;
            usageDescription = "UnKnown Cert type";
        }

        // 加密
        if ((keyUsage & ((1 << 2) | (1 << 3) | (1 << 4) | (1 << 7) | (1 << 8))) != 0) {
            if ((keyUsage & (~((1 << 2) | (1 << 3) | (1 << 4) | (1 << 7) | (1 << 8)))) == 0) { // 没有加密以外的
                result = CertUsage.Encrypt;
                usageDescription = "Encrypt Cert";
            }
        }
        // 单纯的签名
        else if ((keyUsage & ((1 << 0) | (1 << 1) | (1 << 5) | (1 << 6))) != 0) {
            // 没有签名以外的
            if ((keyUsage & (~((1 << 0) | (1 << 1) | (1 << 5) | (1 << 6)))) == 0) {
                result = CertUsage.Signature;
                usageDescription = "Signature Cert";
            }
        }

        // both sign and encrypt
        if (result == CertUsage.Unknown) {
            // Reached for mixed values such as 5, and for 0, which matches neither group.
            result = CertUsage.Both;
            usageDescription = "Cert";
        }

        this.usageType = result;
    }

    public String getPem() {
        return this.pem;
    }

    /**
     * 解析证书并保存数据
     *
     * @param cert 证书内容
     */
    void parseCertificate(Certificate cert) {
        if (cert == null) {
            return;
        }

        try {
            this.commonName = cert.getSubjectCN();
            if (TextUtils.isEmpty(this.commonName))
                this.commonName = cert.getAttribute(16);

            // pem, serialNumber, the key description and the thumbprint have no fallback. A
            // PkiException from any of them ends parsing, and every later field, including usage
            // and validity, stays null.
            this.pem = cert.pemEncode();
            this.serialNumber = cert.getSerialNumber();
            // Each optional attribute is read in its own try, so one failure only blanks that
            // single field to an empty string.
            try {
                this.organization = cert.getSubjectO();
            } catch (Exception ex) {
                this.organization = "";
            }

            try {
                this.issuerName = cert.getIssuerCN();
            } catch (Exception ex) {
                ex.printStackTrace();
                this.issuerName = "";
            }

            try {
                this.country = cert.getSubjectC();
            } catch (Exception ex) {
                ex.printStackTrace();
                this.country = "";
            }

            try {
                this.state = cert.getSubjectST();
            } catch (Exception ex) {
                ex.printStackTrace();
                this.state = "";
            }

            try {
                this.locality = cert.getSubjectL();
            } catch (Exception ex) {
                ex.printStackTrace();
                this.locality = "";
            }

            try {
                this.email = cert.getSubjectEmail();
            } catch (Exception ex) {
                this.email = "";
            }

            int keyBits = cert.getPublicKeyBits();
            String algo = "Unknown";
            int algoTag = cert.getPublicKeyAlgorithm();
            // Tags 1 to 4 map to RSA, DSA, DH and ECC. Any other tag keeps the "Unknown" prefix,
            // so tag 9 with 256 bits gives "Unknown(256)".
            switch (algoTag) {
                case 1:
                    algo = String.format("%s(%d)", "RSA", keyBits);
                    break;
                case 2:
                    algo = String.format("%s(%d)", "DSA", keyBits);
                    break;
                case 3:
                    algo = String.format("%s(%d)", "DH", keyBits);
                    break;
                case 4:
                    algo = String.format("%s(%d)", "ECC", keyBits);
                    break;
                default:
                    algo = String.format("%s(%d)", algo, keyBits);
                    break;
            }

            this.publicKeyInfo = algo;

            byte[] hash = cert.computeThumbprint(8192);

            // 指纹
            this.thumbprint = Util.toHex(false, hash);

            // 从证书中，逐一提取信息
            updateKeyUsage(cert);            // 证书用途
            updateValidity(cert);

        } catch (PkiException e) {
            e.printStackTrace();
        }
    }

    public String getValidityEnd() {
        return this.validityEnd;
    }

    public String getCommonName() {
        return this.commonName;
    }

    public String getOrganization() {
        return this.organization;
    }

    public String getUsageDescription() {
        return this.usageDescription;
    }

    /**
     * Expiry is worked out again from the stored date on each call, so a certificate that was
     * valid at parse time reports true once its end time passes. With no stored date, the flag
     * from construction time is returned.
     */
    public boolean isExpired() {
        // 已经过期了?
        if (expiryDate == null) {
            return this.expired;
        }
        long minutes = (expiryDate.getTime() - System.currentTimeMillis()) / (1000L * 60);

        this.expired = (minutes <= 0);

        return this.expired;
    }

    public CertUsage getUsageType() {
        return this.usageType;
    }
}
