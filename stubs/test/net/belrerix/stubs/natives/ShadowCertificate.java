// Stand-in (Robolectric shadow) for the natives of net.belrerix.pki.Certificate: decode and encode, attributes, extensions, keys, match, path and CRL verification, user and default certificates.
package net.belrerix.stubs.natives;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.Device;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CRLEntryHolder;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = Certificate.class, isInAndroidSdk = false)
public class ShadowCertificate {
    @RealObject
    private Certificate real;

    private static CertObj cert(long h) throws PkiException {
        return NativeState.get(h, CertObj.class);
    }

    @Implementation
    protected static long newCert(byte[] data, int offset, int length) {
        return NativeState.put(CertObj.parse(NativeState.slice(data, offset, length)));
    }

    @Implementation
    protected static long dupCert(long hCert) {
        return NativeState.put(NativeState.find(hCert, CertObj.class));
    }

    @Implementation
    protected static void freeCert(long hCert) {
        NativeState.free(hCert);
    }

    @Implementation
    protected static byte[] getDEREncode(long hCert) throws PkiException {
        return cert(hCert).der.clone();
    }

    @Implementation
    protected static byte[] getPEMEncode(long hCert) throws PkiException {
        String b64 = java.util.Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(cert(hCert).der);
        return NativeState.utf8("-----BEGIN CERTIFICATE-----\n" + b64 + "\n-----END CERTIFICATE-----\n");
    }

    @Implementation
    protected static int getAttributeType(int id) {
        return CertObj.attrType(id);
    }

    @Implementation
    protected static boolean isMultipleValueStringAttribute(int id) {
        return CertObj.isMulti(id);
    }

    @Implementation
    protected static long getIntegerAttribute(long hCert, int id) throws PkiException {
        return cert(hCert).intAttr(id);
    }

    @Implementation
    protected static byte[] getStringAttribute(long hCert, int id) throws PkiException {
        return cert(hCert).stringAttr(id);
    }

    @Implementation
    protected static void setStringAttribute(long hCert, int id, byte[] value) throws PkiException {
        cert(hCert).overrides.put(id, NativeState.utf8(value));
    }

    @Implementation
    protected static byte[] getHashAttribute(long hCert, int id, int hashAlgo) throws PkiException {
        return cert(hCert).hashAttr(id, hashAlgo);
    }

    @Implementation
    protected static byte[] findExtension(long hCert, byte[] oid) throws PkiException {
        byte[] v = cert(hCert).extension(NativeState.utf8(oid));
        if (v == null) {
            throw NativeState.fail(-1, "no extension " + NativeState.utf8(oid));
        }
        return v;
    }

    @Implementation
    protected static boolean hasExtension(long hCert, byte[] oid) throws PkiException {
        return cert(hCert).extension(NativeState.utf8(oid)) != null;
    }

    @Implementation
    protected static boolean isExtensionCrical(long hCert, byte[] oid) throws PkiException {
        return cert(hCert).critical(NativeState.utf8(oid));
    }

    @Implementation
    protected static byte[] getStringExtension(long hCert, byte[] oid) throws PkiException {
        return NativeState.utf8(cert(hCert).stringExtension(NativeState.utf8(oid)));
    }

    @Implementation
    protected static long getPublicKey(long hCert, int purpose) throws PkiException {
        return NativeState.put(cert(hCert).pub());
    }

    /** The key pair of the certificate (a PFX key, or a device key pair with its public key); a PIN given is verified. */
    @Implementation
    protected static long getKeyPair(long hCert, int flag, int purpose, byte[] pwd) throws PkiException {
        return getKeyPair(hCert, pwd);
    }

    @Implementation
    protected static long getKeyPair(long hCert, byte[] pwd) throws PkiException {
        KeyRef k = cert(hCert).keyRef();
        if (k == null) {
            return 0;
        }
        if (pwd != null && k.dev != null && !k.dev.verifyPin(Device.USER_PWD, NativeState.utf8(pwd))) {
            return 0;
        }
        return NativeState.put(k);
    }

    @Implementation
    protected void setKeypair(long hCert, long hKeyPair) throws PkiException {
        cert(hCert).key = NativeState.get(hKeyPair, KeyRef.class);
    }

    @Implementation
    protected boolean verifyUserPwd(long hCert, byte[] pwd) throws PkiException {
        KeyRef k = cert(hCert).keyRef();
        return k != null && (k.dev == null || k.dev.verifyPin(Device.USER_PWD, NativeState.utf8(pwd)));
    }

    @Implementation
    protected static byte[] encrypt(long hCert, byte[] data) throws PkiException {
        PublicKey pub = cert(hCert).pub();
        boolean sm2 = Algs.isSm2(pub);
        byte[] c = Algs.encrypt(sm2 ? 0x40 : 0x10, pub, data, null);
        return sm2 ? Algs.sm2DerFromRaw(c) : c;
    }

    @Implementation
    protected static byte[] decrypt(long hCert, byte[] data) throws PkiException {
        CertObj c = cert(hCert);
        KeyRef k = c.keyRef();
        if (k == null) {
            throw NativeState.fail(-1, "no keypair for the certificate");
        }
        boolean sm2 = Algs.isSm2(c.pub());
        return Algs.decrypt(sm2 ? 0x40 : 0x10, k.priv(), sm2 ? Algs.sm2RawFromDer(data) : data, null);
    }

    @Implementation
    protected static boolean match(long hCert, byte[] expr) throws PkiException {
        return cert(hCert).match(NativeState.utf8(expr));
    }

    @Implementation
    protected static boolean matchHost(long hCert, byte[] host) throws PkiException {
        CertObj c = cert(hCert);
        List<String> names = new ArrayList<String>(c.multi(60));
        names.addAll(c.multi(59));
        if (names.isEmpty()) {
            names.addAll(c.multi(20));
        }
        String h = NativeState.utf8(host).toLowerCase(Locale.ROOT);
        for (String n : names) {
            n = n.toLowerCase(Locale.ROOT);
            if (n.equals(h) || n.startsWith("*.") && h.endsWith(n.substring(1)) && h.indexOf('.') == h.length() - n.length() + 1) {
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected static boolean matchPublicKey(long hCert, long hPublicKey) throws PkiException {
        return Arrays.equals(cert(hCert).spki(), NativeState.get(hPublicKey, PublicKey.class).getEncoded());
    }

    @Implementation
    protected static int getSignAlgo(long hCert) throws PkiException {
        return ShadowConfigure.signFor(cert(hCert).pub());
    }

    @Implementation
    protected static long getSignHandle(long hCert) throws PkiException {
        CertObj c = cert(hCert);
        KeyRef k = c.keyRef();
        return k == null ? 0 : NativeState.put(new ShadowSignature.Ctx(true, ShadowConfigure.signFor(c.pub()), k, null, null));
    }

    @Implementation
    protected static long getVerifyHandle(long hCert) throws PkiException {
        CertObj c = cert(hCert);
        return NativeState.put(new ShadowSignature.Ctx(false, ShadowConfigure.signFor(c.pub()), null, c.pub(), null));
    }

    // ---- paths and verification

    /** The certificate and its issuers up to a self-signed one, from the roots, CAs and stores known. */
    static List<CertObj> path(CertObj c) {
        List<CertObj> path = new ArrayList<CertObj>();
        path.add(c);
        List<CertObj> known = known();
        for (CertObj cur = c; !cur.issuedBy(cur) && path.size() < 10; ) {
            CertObj next = null;
            for (CertObj k : known) {
                if (!k.sameAs(cur) && cur.issuedBy(k)) {
                    next = k;
                    break;
                }
            }
            if (next == null) {
                break;
            }
            path.add(next);
            cur = next;
        }
        return path;
    }

    /** The roots, CA certificates and stored certificates the library knows. */
    static List<CertObj> known() {
        List<CertObj> known = new ArrayList<CertObj>(NativeState.ROOTS);
        known.addAll(NativeState.CAS);
        for (List<CertObj> s : NativeState.STORES.values()) {
            known.addAll(s);
        }
        return known;
    }

    static boolean trusted(CertObj root) {
        for (CertObj r : NativeState.ROOTS) {
            if (r.sameAs(root)) {
                return true;
            }
        }
        List<CertObj> rootStore = NativeState.STORES.get("root");
        if (rootStore != null) {
            for (CertObj r : rootStore) {
                if (r.sameAs(root)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Root first, ending with the certificate: the callers take [length - 2] as its issuer. */
    @Implementation
    protected static long[] buildCertPath(long hCert) throws PkiException {
        List<CertObj> p = path(cert(hCert));
        Collections.reverse(p);
        long[] r = new long[p.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = NativeState.put(p.get(i));
        }
        return r;
    }

    /**
     * Checks the validity of every certificate of the path at checkTime (now when null), each
     * signature, and that the path ends at a trusted root; returns 1 (CERT_STATUS_UNREVOKED), or -1
     * (undetermined) when revocation checking is asked for, which needs CRLs or OCSP.
     */
    @Implementation
    protected int verifyCert(int flag, byte[] checkTime) throws PkiException {
        CertObj c = cert((Long) ReflectionHelpers.getField(real, "hCert"));
        Date when = checkTime == null ? new Date() : Util.parseGeneralizedTime(checkTime);
        List<CertObj> p = path(c);
        for (int i = 0; i < p.size(); i++) {
            CertObj x = p.get(i);
            if (!x.inValidity(when)) {
                throw NativeState.fail(-1, "certificate not in validity: " + x.single(15));
            }
            if (!x.issuedBy(i + 1 < p.size() ? p.get(i + 1) : x)) {
                throw NativeState.fail(-1, "certificate path broken at " + x.single(15));
            }
        }
        if (!trusted(p.get(p.size() - 1))) {
            throw NativeState.fail(-1, "no trusted root for " + c.single(15));
        }
        return (flag & (Certificate.STATUS_VERIFY_FLAG_VERIFY_REVOKE | Certificate.STATUS_VERIFY_FLAG_ONLINE
                | Certificate.STATUS_VERIFY_FLAG_VERIFY_CRL | Certificate.STATUS_VERIFY_FLAG_VERIFY_OCSP)) != 0 ? -1 : 1;
    }

    @Implementation
    protected int verifyWithCrl(byte[] crl, byte[] checkTime) throws PkiException {
        try {
            return checkCrl(new X509CRLHolder(crl), checkTime);
        } catch (java.io.IOException e) {
            throw NativeState.fail(-1, "bad crl: " + e.getMessage());
        }
    }

    @Implementation
    protected int verifyWithCrl(long hCrl, byte[] checkTime) throws PkiException {
        return checkCrl(NativeState.get(hCrl, X509CRLHolder.class), checkTime);
    }

    /** 0 (STATUS_REVOKED) with the revocation time and reason set on the Certificate, else 1. */
    private int checkCrl(X509CRLHolder crl, byte[] checkTime) throws PkiException {
        CertObj c = cert((Long) ReflectionHelpers.getField(real, "hCert"));
        if (!crl.getIssuer().equals(c.holder.getIssuer())) {
            throw NativeState.fail(-1, "crl of another issuer");
        }
        for (CertObj ca : path(c)) {
            if (ca != c && c.issuedBy(ca)) {
                try {
                    if (!crl.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(NativeState.BC).build(ca.x))) {
                        throw NativeState.fail(-1, "crl signature invalid");
                    }
                } catch (PkiException e) {
                    throw e;
                } catch (Exception e) {
                    throw NativeState.fail(-1, "crl signature invalid");
                }
            }
        }
        Date when = checkTime == null ? new Date() : Util.parseGeneralizedTime(checkTime);
        X509CRLEntryHolder entry = crl.getRevokedCertificate(c.x.getSerialNumber());
        if (entry == null || entry.getRevocationDate().after(when)) {
            return 1;
        }
        Extension r = entry.getExtensions() == null ? null : entry.getExtensions().getExtension(Extension.reasonCode);
        ReflectionHelpers.setField(real, "revtimevalue", NativeState.utf8(CertObj.generalizedTime(entry.getRevocationDate())));
        ReflectionHelpers.setField(real, "reason", r == null ? 0 : CRLReason.getInstance(r.getParsedValue()).getValue().intValue());
        return 0;
    }

    /** Asks the OCSP responder at url (its answer signed by the issuer or ocspCert): 1 good, 0 revoked, -1 unknown. */
    @Implementation
    protected int verifyWithOcsp(byte[] url, long hOcspCert) throws PkiException {
        CertObj c = cert((Long) ReflectionHelpers.getField(real, "hCert"));
        List<CertObj> p = path(c);
        if (p.size() < 2) {
            throw NativeState.fail(-1, "no issuer certificate for " + c.single(15));
        }
        List<CertObj> responders = new ArrayList<CertObj>();
        if (hOcspCert != 0) {
            responders.add(cert(hOcspCert));
        }
        Revocation r = Revocation.ocspOnline(c, p.get(1), NativeState.utf8(url), responders);
        if (r.status == Revocation.REVOKED) {
            ReflectionHelpers.setField(real, "revtimevalue", NativeState.utf8(CertObj.generalizedTime(r.revocationTime)));
            ReflectionHelpers.setField(real, "reason", r.reason);
        }
        return r.status;
    }

    // ---- certificates of the devices

    /** The first certificate in validity on a device key pair of that type (1 encrypt, 2 sign) that matches condition. */
    @Implementation
    protected static long getUserCert(int type, byte[] condition) throws PkiException {
        Date now = new Date();
        for (SoftDevice d : Devices.list(-1)) {
            for (KeyEntry e : d.keys()) {
                if (e.type != type) {
                    continue;
                }
                for (byte[] der : e.certs) {
                    CertObj c = CertObj.of(der);
                    c.key = new KeyRef(d, e);
                    if (c.inValidity(now) && (condition == null || c.match(NativeState.utf8(condition)))) {
                        return NativeState.put(c);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * uri: "device:" (the certificates of every device, with their key pairs), "device:TYPE" (of the
     * devices of that type) or "store:NAME" (a named store: my, ca, root, others). Of the certificates
     * that match condition and Configure's filter condition, its select policy picks one: "first"
     * (the default) or "latest" (the latest validity start). 0 when none matches or on a bad uri,
     * condition or policy.
     */
    @Implementation
    protected static long selectCert(byte[] uri, byte[] condition) {
        try {
            String u = NativeState.utf8(uri);
            String where = u.substring(u.indexOf(':') + 1);
            String policy = NativeState.selectCertPolicy;
            boolean latest = "latest".equals(policy);
            if (!latest && policy != null && !policy.equals("first")) {
                throw NativeState.fail(-1, "bad select policy " + policy);
            }
            List<CertObj> all = new ArrayList<CertObj>();
            if (u.startsWith("store:")) {
                List<CertObj> s = NativeState.STORES.get(where.toLowerCase(Locale.ROOT));
                all.addAll(s == null ? Collections.<CertObj>emptyList() : s);
            } else if (!u.startsWith("device:")) {
                throw NativeState.fail(-1, "bad uri " + u);
            } else {
                for (SoftDevice d : Devices.list(where.isEmpty() ? -1 : Integer.parseInt(where))) {
                    for (KeyEntry e : d.keys()) {
                        for (byte[] der : e.certs) {
                            CertObj c = CertObj.of(der);
                            c.key = new KeyRef(d, e);
                            all.add(c);
                        }
                    }
                }
            }
            CertObj pick = null;
            for (CertObj c : all) {
                if ((condition == null || c.match(NativeState.utf8(condition)))
                        && (NativeState.filterCertCondition == null || c.match(NativeState.filterCertCondition))
                        && (pick == null || latest && c.x.getNotBefore().after(pick.x.getNotBefore()))) {
                    pick = c;
                }
            }
            return NativeState.put(pick);
        } catch (PkiException | NumberFormatException e) {
            return 0;
        }
    }

    @Implementation
    protected static long getDefaultCertificate(int purpose) {
        return NativeState.put(NativeState.DEFAULT_CERTS.get(purpose));
    }

    @Implementation
    protected static void setDefault(long hCert, int purpose) throws PkiException {
        NativeState.DEFAULT_CERTS.put(purpose, cert(hCert));
    }
}
