// Stand-in (Robolectric shadow) for the natives of net.belrerix.pki.CertVerify: certificate path building and checking to a trusted root, with revocation by CRLs, OCSP responses or online.
package net.belrerix.stubs.natives;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.belrerix.pki.CertVerify;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.RevokeInfoSource;
import net.belrerix.pki.Util;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CRLHolder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * verify leaves on the CertVerify its verifyreturn (1, or -12 path not built, -13 path does not
 * verify, -14 not in validity, -28 no trusted root, -29/-30 no revocation information for the
 * certificate / a CA), and for a revoked one revtimevalue and reason; it returns the status (1
 * good, 0 revoked, -2 a CA revoked). The path is built from the CAs and roots added here and those
 * the library knows (Util.setCACert/setRootCert, certificate stores). Revocation is checked (with
 * the options) from the CRLs and OCSP responses added, else online when asked.
 */
@Implements(value = CertVerify.class, isInAndroidSdk = false)
public class ShadowCertVerify {
    private static final Set<String> KNOWN_CRITICAL = new LinkedHashSet<String>(Arrays.asList(
            Extension.keyUsage.getId(), Extension.basicConstraints.getId(), Extension.extendedKeyUsage.getId(),
            Extension.certificatePolicies.getId(), Extension.subjectAlternativeName.getId(), Extension.nameConstraints.getId(),
            Extension.policyConstraints.getId(), Extension.inhibitAnyPolicy.getId(), Extension.policyMappings.getId()));

    static final class CV {
        int option;
        String param;
        final List<CertObj> roots = new ArrayList<CertObj>();
        final List<CertObj> cas = new ArrayList<CertObj>();
        final List<X509CRLHolder> crls = new ArrayList<X509CRLHolder>();
        final List<byte[]> ocsps = new ArrayList<byte[]>();
        final List<CertObj> responders = new ArrayList<CertObj>();
        final Map<String, CertObj> ocspCerts = new HashMap<String, CertObj>();
        final Set<String> ignored = new LinkedHashSet<String>();
        Date time;
        List<CertObj> path;
        final List<Revocation> sources = new ArrayList<Revocation>();
    }

    @RealObject
    private CertVerify real;

    private static CV cv(long h) throws PkiException {
        return NativeState.get(h, CV.class);
    }

    @Implementation
    protected static long newCertVerify() {
        return NativeState.put(new CV());
    }

    @Implementation
    protected static void freeCertVerify(long h) {
        NativeState.free(h);
    }

    @Implementation
    protected static void setOption(long h, int option) throws PkiException {
        cv(h).option = option;
    }

    @Implementation
    protected static void setParam(long h, byte[] param) throws PkiException {
        cv(h).param = NativeState.utf8(param);
    }

    @Implementation
    protected static void addRootCert(long h, long hCert) throws PkiException {
        cv(h).roots.add(NativeState.get(hCert, CertObj.class));
    }

    @Implementation
    protected static void addCACert(long h, long hCert) throws PkiException {
        cv(h).cas.add(NativeState.get(hCert, CertObj.class));
    }

    @Implementation
    protected static void addCRL(long h, long hCrl) throws PkiException {
        cv(h).crls.add(NativeState.get(hCrl, X509CRLHolder.class));
    }

    @Implementation
    protected static void addCRL(long h, byte[] crl, int offset, int length) throws PkiException {
        cv(h).crls.add(crl(NativeState.slice(crl, offset, length)));
    }

    @Implementation
    protected static void addOCSP(long h, byte[] ocsp, int offset, int length, long hCert) throws PkiException {
        CV v = cv(h);
        v.ocsps.add(NativeState.slice(ocsp, offset, length));
        if (hCert != 0) {
            v.responders.add(NativeState.get(hCert, CertObj.class));
        }
    }

    @Implementation
    protected static void addOCSPCert(long h, long hIssuer, long hOcspCert) throws PkiException {
        CV v = cv(h);
        CertObj ocsp = NativeState.get(hOcspCert, CertObj.class);
        v.ocspCerts.put(NativeState.get(hIssuer, CertObj.class).single(15), ocsp);
        v.responders.add(ocsp);
    }

    @Implementation
    protected static void addIgnoreExtension(long h, byte[] oid) throws PkiException {
        cv(h).ignored.add(NativeState.utf8(oid));
    }

    @Implementation
    protected static void setVerifyTime(long h, byte[] time) throws PkiException {
        cv(h).time = Util.parseGeneralizedTime(time);
    }

    static X509CRLHolder crl(byte[] der) throws PkiException {
        try {
            return new X509CRLHolder(der);
        } catch (java.io.IOException e) {
            throw NativeState.fail(-1, "bad crl: " + e.getMessage());
        }
    }

    @Implementation
    protected static long newCRL(byte[] crl, int offset, int length) {
        try {
            return NativeState.put(crl(NativeState.slice(crl, offset, length)));
        } catch (PkiException e) {
            return 0;
        }
    }

    @Implementation
    protected static void freeCRL(long hCrl) {
        NativeState.free(hCrl);
    }

    // ---- verification

    @Implementation
    protected int verify(long h, long hCert) throws PkiException {
        CV v = cv(h);
        CertObj c = NativeState.get(hCert, CertObj.class);
        int[] out = verify(v, c);
        ReflectionHelpers.setField(real, "verifyreturn", out[0]);
        if (out[0] == 1 && out[1] != 1) {
            Revocation r = revocation(v);
            ReflectionHelpers.setField(real, "revtimevalue", NativeState.utf8(CertObj.generalizedTime(r.revocationTime)));
            ReflectionHelpers.setField(real, "reason", r.reason);
        }
        return out[1];
    }

    /** {verifyreturn, status} */
    static int[] verify(CV v, CertObj c) throws PkiException {
        v.sources.clear();
        v.path = null;
        Date when = v.time != null ? v.time : new Date();
        List<CertObj> known = new ArrayList<CertObj>(v.cas);
        known.addAll(v.roots);
        known.addAll(ShadowCertificate.known());
        List<CertObj> p = new ArrayList<CertObj>();
        p.add(c);
        for (CertObj cur = c; !cur.issuedBy(cur); ) {
            CertObj next = null;
            boolean named = false;
            for (CertObj k : known) {
                if (!k.sameAs(cur) && k.holder.getSubject().equals(cur.holder.getIssuer())) {
                    named = true;
                    if (cur.issuedBy(k)) {
                        next = k;
                        break;
                    }
                }
            }
            if (next == null) {
                v.path = p;
                return new int[] {named ? -13 : -28, -1};
            }
            if (p.size() > 10 || p.contains(next)) {
                return new int[] {-12, -1};
            }
            p.add(next);
            cur = next;
        }
        v.path = p;
        CertObj root = p.get(p.size() - 1);
        boolean trusted = ShadowCertificate.trusted(root);
        for (CertObj r : v.roots) {
            trusted |= r.sameAs(root);
        }
        if (!trusted) {
            return new int[] {-28, -1};
        }
        for (int i = 0; i < p.size(); i++) {
            CertObj x = p.get(i);
            if ((v.option & CertVerify.OPTION_NOT_VERIFY_TIME) == 0 && !x.inValidity(when)) {
                return new int[] {-14, -1};
            }
            if (i > 0 && x.x.getBasicConstraints() < 0 && !(x.x.getVersion() == 1 && (v.option & CertVerify.OPTION_USEV1CERT) != 0)) {
                return new int[] {-13, -1};
            }
            if ((v.option & CertVerify.OPTION_IGNOREALLEXT) == 0 && x.holder.getExtensions() != null) {
                for (ASN1ObjectIdentifier oid : x.holder.getExtensions().getCriticalExtensionOIDs()) {
                    if (!KNOWN_CRITICAL.contains(oid.getId()) && !v.ignored.contains(oid.getId())) {
                        return new int[] {-13, -1};
                    }
                }
            }
        }
        if ((v.option & CertVerify.OPTION_VERIFYCAREVOKE) != 0) {
            for (int i = p.size() - 2; i >= 1; i--) {
                Revocation r = status(v, p.get(i), p.get(i + 1), when);
                if (r.status == Revocation.UNKNOWN) {
                    return new int[] {-30, -1};
                }
                if (r.status == Revocation.REVOKED) {
                    return new int[] {1, -2};
                }
            }
        }
        if ((v.option & CertVerify.OPTION_VERIFYEEREVOKE) != 0 && p.size() > 1) {
            Revocation r = status(v, c, p.get(1), when);
            if (r.status == Revocation.UNKNOWN) {
                return new int[] {-29, -1};
            }
            return new int[] {1, r.status};
        }
        return new int[] {1, 1};
    }

    /** The revocation that made the last verify refuse the certificate. */
    static Revocation revocation(CV v) {
        return v.sources.get(v.sources.size() - 1);
    }

    private static Revocation status(CV v, CertObj c, CertObj issuer, Date when) throws PkiException {
        Revocation r = null;
        for (X509CRLHolder crl : v.crls) {
            if (r == null || r.status == Revocation.UNKNOWN) {
                r = Revocation.byCrl(c, issuer, crl, when);
            }
        }
        for (byte[] o : v.ocsps) {
            if (r == null || r.status == Revocation.UNKNOWN) {
                r = Revocation.byOcsp(c, issuer, o, v.responders);
            }
        }
        if ((r == null || r.status == Revocation.UNKNOWN) && (v.option & CertVerify.OPTION_ONLINE_GETREVOKEINFO) != 0) {
            r = Revocation.online(c, issuer, v.responders, when);
        }
        if (r == null) {
            r = Revocation.unknown();
        }
        v.sources.add(r);
        return r;
    }

    // ---- results

    @Implementation
    protected static long[] getCertPath(long h) throws PkiException {
        List<CertObj> p = cv(h).path;
        if (p == null) {
            return null;
        }
        long[] r = new long[p.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = NativeState.put(p.get(i));
        }
        return r;
    }

    /** The public key of the certificate verified (any usage its key usage allows; 0 for none). */
    @Implementation
    protected static long getPublicKey(long h, int keyusage) throws PkiException {
        List<CertObj> p = cv(h).path;
        if (p == null || keyusage != 0 && (p.get(0).keyUsage() & keyusage) == 0) {
            return 0;
        }
        return NativeState.put(p.get(0).pub());
    }

    /** The CRLs (type 1) and OCSP responses (type 2) that told the statuses of the last verify. */
    @Implementation
    protected static RevokeInfoSource[] getRevokeInfoSource(long h, int keyusage) throws PkiException {
        List<RevokeInfoSource> r = new ArrayList<RevokeInfoSource>();
        for (Revocation s : cv(h).sources) {
            if (s.source != null) {
                r.add(new RevokeInfoSource(s.sourceType, s.source));
            }
        }
        return r.toArray(new RevokeInfoSource[0]);
    }

    /** The policies every certificate of the path allows (anyPolicy allows all); null without policies. */
    @Implementation
    protected static byte[][] getAuthPolicySet(long h) throws PkiException {
        List<CertObj> p = cv(h).path;
        if (p == null) {
            return null;
        }
        List<String> set = null;
        for (CertObj c : p) {
            List<String> own = c.multi(61);
            if (own.contains("2.5.29.32.0") || c.issuedBy(c) && own.isEmpty()) {
                continue;
            }
            if (set == null) {
                set = new ArrayList<String>(own);
            } else {
                set.retainAll(own);
            }
        }
        if (set == null) {
            return null;
        }
        byte[][] r = new byte[set.size()][];
        for (int i = 0; i < r.length; i++) {
            r[i] = NativeState.utf8(set.get(i));
        }
        return r;
    }

    /** The authority set limited to the policies setParam named (comma separated), when it named some. */
    @Implementation
    protected static byte[][] getUserPolicySet(long h) throws PkiException {
        byte[][] auth = getAuthPolicySet(h);
        String param = cv(h).param;
        if (auth == null || param == null || param.trim().isEmpty()) {
            return auth;
        }
        List<String> wanted = Arrays.asList(param.replace(" ", "").split(","));
        List<byte[]> r = new ArrayList<byte[]>();
        for (byte[] a : auth) {
            if (wanted.contains(NativeState.utf8(a))) {
                r.add(a);
            }
        }
        return r.toArray(new byte[0][]);
    }
}
