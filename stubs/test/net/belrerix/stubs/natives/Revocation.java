// Stand-in part: certificate revocation status from CRLs and OCSP responses (given, or fetched from the certificate's CRL distribution points and OCSP URLs), through BouncyCastle.
package net.belrerix.stubs.natives;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.belrerix.pki.PkiException;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CRLEntryHolder;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/** Status 0 revoked, 1 good, -1 undetermined; the CRL (source 1) or OCSP response (source 2) that told it. */
final class Revocation {
    static final int REVOKED = 0;
    static final int GOOD = 1;
    static final int UNKNOWN = -1;

    int status = UNKNOWN;
    Date revocationTime;
    int reason;
    int sourceType;
    byte[] source;

    private Revocation() {
    }

    private static Revocation of(int status, Date time, int reason, int sourceType, byte[] source) {
        Revocation r = new Revocation();
        r.status = status;
        r.revocationTime = time;
        r.reason = reason;
        r.sourceType = sourceType;
        r.source = source;
        return r;
    }

    static Revocation unknown() {
        return new Revocation();
    }

    private static DigestCalculatorProvider digests() throws Exception {
        return new JcaDigestCalculatorProviderBuilder().setProvider(NativeState.BC).build();
    }

    /** A CRL of the issuer signed by it: the certificate's status at when; null when the CRL is not the issuer's. */
    static Revocation byCrl(CertObj c, CertObj issuer, X509CRLHolder crl, Date when) {
        try {
            if (!crl.getIssuer().equals(c.holder.getIssuer())
                    || !crl.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(NativeState.BC).build(issuer.x))) {
                return null;
            }
            byte[] der = crl.getEncoded();
            X509CRLEntryHolder e = crl.getRevokedCertificate(c.x.getSerialNumber());
            if (e == null || e.getRevocationDate().after(when)) {
                return of(GOOD, null, 0, 1, der);
            }
            Extension r = e.getExtensions() == null ? null : e.getExtensions().getExtension(Extension.reasonCode);
            return of(REVOKED, e.getRevocationDate(), r == null ? 0 : CRLReason.getInstance(r.getParsedValue()).getValue()
                    .intValue(), 1, der);
        } catch (Exception e) {
            return null;
        }
    }

    static CertificateID certId(CertObj c, CertObj issuer) throws PkiException {
        try {
            return new CertificateID(digests().get(CertificateID.HASH_SHA1), issuer.holder, c.x.getSerialNumber());
        } catch (Exception e) {
            throw NativeState.fail(-1, "ocsp cert id fail: " + e.getMessage());
        }
    }

    static byte[] ocspRequest(CertObj c, CertObj issuer) throws PkiException {
        try {
            return new OCSPReqBuilder().addRequest(certId(c, issuer)).build().getEncoded();
        } catch (PkiException e) {
            throw e;
        } catch (Exception e) {
            throw NativeState.fail(-1, "ocsp request fail: " + e.getMessage());
        }
    }

    /**
     * An OCSP response about the certificate, signed by its issuer, by a responder certificate given,
     * or by one the response carries that the issuer issued for OCSP signing; null when it says nothing
     * about the certificate or its signature does not verify.
     */
    static Revocation byOcsp(CertObj c, CertObj issuer, byte[] response, List<CertObj> responders) {
        try {
            OCSPResp resp = new OCSPResp(response);
            if (resp.getStatus() != OCSPResp.SUCCESSFUL) {
                return null;
            }
            BasicOCSPResp b = (BasicOCSPResp) resp.getResponseObject();
            List<X509CertificateHolder> signers = new ArrayList<X509CertificateHolder>();
            signers.add(issuer.holder);
            for (CertObj r : responders) {
                signers.add(r.holder);
            }
            for (X509CertificateHolder h : b.getCerts()) {
                CertObj r = CertObj.of(h.getEncoded());
                if (r.issuedBy(issuer) && r.x.getExtendedKeyUsage() != null
                        && r.x.getExtendedKeyUsage().contains(KeyPurposeId.id_kp_OCSPSigning.getId())) {
                    signers.add(h);
                }
            }
            boolean signed = false;
            for (X509CertificateHolder h : signers) {
                signed |= b.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(NativeState.BC).build(h));
            }
            if (!signed) {
                return null;
            }
            for (SingleResp r : b.getResponses()) {
                if (!r.getCertID().getSerialNumber().equals(c.x.getSerialNumber())
                        || !r.getCertID().matchesIssuer(issuer.holder, digests())) {
                    continue;
                }
                CertificateStatus st = r.getCertStatus();
                if (st == CertificateStatus.GOOD) {
                    return of(GOOD, null, 0, 2, response);
                }
                if (st instanceof RevokedStatus) {
                    RevokedStatus rs = (RevokedStatus) st;
                    return of(REVOKED, rs.getRevocationTime(), rs.hasRevocationReason() ? rs.getRevocationReason() : 0, 2,
                            response);
                }
                return of(UNKNOWN, null, 0, 2, response);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Asks the OCSP responder at url. */
    static Revocation ocspOnline(CertObj c, CertObj issuer, String url, List<CertObj> responders) throws PkiException {
        byte[] resp = ShadowHttpUtil.Http.post(url, "application/ocsp-request", ocspRequest(c, issuer));
        Revocation r = byOcsp(c, issuer, resp, responders);
        if (r == null) {
            throw NativeState.fail(-1, "bad ocsp response from " + url);
        }
        return r;
    }

    /** Online: the certificate's OCSP URLs, then its CRL distribution points; undetermined when none answers. */
    static Revocation online(CertObj c, CertObj issuer, List<CertObj> responders, Date when) {
        for (String url : c.multi(58)) {
            try {
                return ocspOnline(c, issuer, url, responders);
            } catch (PkiException e) {
                // try the next source
            }
        }
        for (String url : c.multi(56)) {
            try {
                ShadowHttpUtil.Http h = ShadowHttpUtil.Http.send(url, null, null, 30000);
                Revocation r = h.status == 200 ? byCrl(c, issuer, new X509CRLHolder(h.body), when) : null;
                if (r != null) {
                    return r;
                }
            } catch (Exception e) {
                // try the next source
            }
        }
        return unknown();
    }
}
