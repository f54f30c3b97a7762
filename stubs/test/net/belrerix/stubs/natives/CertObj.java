// Stand-in part: a certificate as the native library holds it, with the attribute ids of net.belrerix.pki.Certificate read from the DER through BouncyCastle, and the match expressions.
package net.belrerix.stubs.natives;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.belrerix.pki.PkiException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.encoders.Hex;

final class CertObj {
    private static final Map<Integer, String> DN_ITEMS = new HashMap<Integer, String>();

    static {
        String[] oids = {"2.5.4.6", "2.5.4.10", "2.5.4.11", "2.5.4.3", "1.2.840.113549.1.9.1", "2.5.4.8", "2.5.4.7",
            "2.5.4.46", "2.5.4.5", "2.5.4.12", "2.5.4.4", "2.5.4.42", "2.5.4.43", "2.5.4.65", "2.5.4.44",
            "0.9.2342.19200300.100.1.25", "0.9.2342.19200300.100.1.1", "2.5.4.9", "2.5.4.20", "2.5.4.97"};
        int[] issuer = {10, 11, 12, 13, 14, 37, 38, 67, 69, 71, 73, 75, 77, 79, 81, 83, 85, 87, 112, 114};
        int[] subject = {17, 18, 19, 20, 21, 39, 40, 68, 70, 72, 74, 76, 78, 80, 82, 84, 86, 88, 113, 115};
        for (int i = 0; i < oids.length; i++) {
            DN_ITEMS.put(issuer[i], "I" + oids[i]);
            DN_ITEMS.put(subject[i], "S" + oids[i]);
        }
        DN_ITEMS.put(93, "S2.5.4.15");
        DN_ITEMS.put(90, "S1.3.6.1.4.1.311.60.2.1.1");
        DN_ITEMS.put(91, "S1.3.6.1.4.1.311.60.2.1.2");
        DN_ITEMS.put(92, "S1.3.6.1.4.1.311.60.2.1.3");
    }

    private static final int[] INT_ATTRS = {2, 3, 4, 5, 6, 7, 27, 34, 35, 43, 54, 99};
    private static final int[] HASH_ATTRS = {44, 45, 46, 47, 63};
    private static final int[] MULTI_ATTRS = {36, 56, 57, 58, 59, 60, 61, 62, 89, 95, 108, 109};
    private static final int[] STRING_ATTRS = {8, 9, 15, 16, 22, 30, 31, 32, 33, 48, 49, 50, 51, 52, 53, 55, 66, 96, 97,
        98, 103};

    final byte[] der;
    final X509CertificateHolder holder;
    final X509Certificate x;
    /** the key pair that goes with it (from a PFX, a device or Certificate.setKeyPair), or null */
    KeyRef key;
    final Map<Integer, String> overrides = new HashMap<Integer, String>();

    private CertObj(byte[] der) throws Exception {
        this.der = der;
        this.holder = new X509CertificateHolder(der);
        this.x = (X509Certificate) CertificateFactory.getInstance("X.509", NativeState.BC)
                .generateCertificate(new ByteArrayInputStream(der));
    }

    /** A DER certificate, PEM text or bare Base64 (as the app's callers pass); null when it is none of these. */
    static CertObj parse(byte[] data) {
        try {
            String text = new String(data, "ISO-8859-1").trim();
            if (text.startsWith("-----BEGIN")) {
                StringBuilder b64 = new StringBuilder();
                for (String line : text.split("\r?\n")) {
                    if (!line.startsWith("-----")) {
                        b64.append(line.trim());
                    }
                }
                data = java.util.Base64.getDecoder().decode(b64.toString());
            } else if (data.length > 0 && data[0] != 0x30) {
                data = java.util.Base64.getMimeDecoder().decode(text);
            }
            return new CertObj(data);
        } catch (Exception e) {
            return null;
        }
    }

    static CertObj of(byte[] der) throws PkiException {
        CertObj c = parse(der);
        if (c == null) {
            throw NativeState.fail(-1, "Bad Cert Encode");
        }
        return c;
    }

    PublicKey pub() throws PkiException {
        return Algs.publicKey(spki());
    }

    byte[] spki() throws PkiException {
        try {
            return holder.getSubjectPublicKeyInfo().getEncoded(ASN1Encoding.DER);
        } catch (java.io.IOException e) {
            throw new PkiException(e);
        }
    }

    /** The key pair for this certificate: its own, else the first device key pair with its public key. */
    KeyRef keyRef() throws PkiException {
        if (key != null) {
            return key;
        }
        byte[] spki = spki();
        for (SoftDevice d : Devices.list(-1)) {
            KeyEntry e = d.findByPublicKey(spki);
            if (e != null) {
                return new KeyRef(d, e);
            }
        }
        return null;
    }

    boolean inValidity(Date when) {
        return !when.before(x.getNotBefore()) && !when.after(x.getNotAfter());
    }

    // ---- attributes

    static int attrType(int id) {
        if (contains(INT_ATTRS, id)) {
            return 1;
        }
        if (contains(HASH_ATTRS, id)) {
            return 4;
        }
        if (isMulti(id)) {
            return 3;
        }
        return contains(STRING_ATTRS, id) ? 2 : -1;
    }

    static boolean isMulti(int id) {
        return DN_ITEMS.containsKey(id) || contains(MULTI_ATTRS, id);
    }

    private static boolean contains(int[] a, int v) {
        for (int x : a) {
            if (x == v) {
                return true;
            }
        }
        return false;
    }

    long intAttr(int id) throws PkiException {
        PublicKey pub = pub();
        switch (id) {
        case 2: return x.getVersion() - 1;
        case 3: return Algs.signOfOid(x.getSigAlgOID());
        case 4: return Algs.algoOf(pub);
        case 5: return Algs.bitsOf(pub);
        case 6: return keyUsage();
        case 7: case 54: return keyRef() != null ? 1 : 0;
        case 27: {
            KeyRef k = keyRef();
            return k != null && k.dev != null && k.dev.mustLogin ? 1 : 0;
        }
        case 34: return inValidity(new Date()) ? 1 : 0;
        case 35: return 0;
        case 43: return Algs.curveOf(pub);
        case 99: return certClass();
        default: throw NativeState.fail(-1, "no integer attribute " + id);
        }
    }

    int keyUsage() {
        boolean[] ku = x.getKeyUsage();
        int v = 0;
        for (int i = 0; ku != null && i < ku.length && i < 9; i++) {
            if (ku[i]) {
                v |= 1 << i;
            }
        }
        return v;
    }

    private int certClass() {
        if (x.getBasicConstraints() >= 0) {
            return 3;
        }
        if (holder.getSubject().equals(holder.getIssuer())) {
            return 1;
        }
        List<String> eku = ekus();
        if (eku.contains(KeyPurposeId.id_kp_timeStamping.getId())) {
            return 4;
        }
        if (eku.contains(KeyPurposeId.id_kp_OCSPSigning.getId())) {
            return 5;
        }
        if (eku.contains(KeyPurposeId.id_kp_serverAuth.getId())) {
            return 10;
        }
        return 0;
    }

    byte[] hashAttr(int id, int hashAlgo) throws PkiException {
        try {
            switch (id) {
            case 44: return Algs.hash(hashAlgo, der);
            case 45: return Algs.hash(hashAlgo, holder.getIssuer().getEncoded(ASN1Encoding.DER));
            case 46: return Algs.hash(hashAlgo, holder.getSubject().getEncoded(ASN1Encoding.DER));
            case 47: return Algs.hash(hashAlgo, holder.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
            case 63: return Algs.hash(hashAlgo, spki());
            default: throw NativeState.fail(-1, "no hash attribute " + id);
            }
        } catch (java.io.IOException e) {
            throw new PkiException(e);
        }
    }

    /** A single value as UTF-8, or NUL-terminated values ending in a second NUL for multi-value ids. */
    byte[] stringAttr(int id) throws PkiException {
        if (overrides.containsKey(id)) {
            return NativeState.utf8(overrides.get(id));
        }
        if (isMulti(id)) {
            List<String> v = multi(id);
            if (v.isEmpty()) {
                throw NativeState.fail(-1, "no attribute " + id);
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            for (String s : v) {
                byte[] b = NativeState.utf8(s);
                out.write(b, 0, b.length);
                out.write(0);
            }
            out.write(0);
            return out.toByteArray();
        }
        String s = single(id);
        if (s == null) {
            throw NativeState.fail(-1, "no attribute " + id);
        }
        return NativeState.utf8(s);
    }

    String single(int id) throws PkiException {
        try {
            switch (id) {
            case 8: return name(holder.getIssuer(), false);
            case 15: return name(holder.getSubject(), false);
            case 97: return name(holder.getIssuer(), true);
            case 98: case 50: case 51: return name(holder.getSubject(), true);
            case 48: case 49: return name(holder.getIssuer(), true);
            case 9: return displayName(holder.getIssuer());
            case 16: case 22: return displayName(holder.getSubject());
            case 30: return generalizedTime(x.getNotBefore());
            case 31: return generalizedTime(x.getNotAfter());
            case 32: return x.getSerialNumber().toString();
            case 33: return serialHex(x.getSerialNumber());
            case 52: return Hex.toHexString(holder.getSubject().getEncoded(ASN1Encoding.DER)).toUpperCase(Locale.ROOT);
            case 53: return Hex.toHexString(holder.getIssuer().getEncoded(ASN1Encoding.DER)).toUpperCase(Locale.ROOT);
            case 66: return Hex.toHexString(subjectKeyId()).toUpperCase(Locale.ROOT);
            case 96: return Hex.toHexString(new IssuerAndSerialNumber(holder.getIssuer(), x.getSerialNumber())
                    .getEncoded(ASN1Encoding.DER)).toUpperCase(Locale.ROOT);
            case 103: {
                KeyRef k = keyRef();
                return k == null || k.dev == null ? null : k.dev.type + "#" + k.dev.sn + "#" + k.label;
            }
            default: return null;
            }
        } catch (java.io.IOException e) {
            throw new PkiException(e);
        }
    }

    List<String> multi(int id) {
        List<String> r = new ArrayList<String>();
        String item = DN_ITEMS.get(id);
        if (item != null) {
            X500Name n = item.charAt(0) == 'I' ? holder.getIssuer() : holder.getSubject();
            for (RDN rdn : n.getRDNs(new ASN1ObjectIdentifier(item.substring(1)))) {
                for (AttributeTypeAndValue tv : rdn.getTypesAndValues()) {
                    if (tv.getType().getId().equals(item.substring(1))) {
                        r.add(IETFUtils.valueToString(tv.getValue()).replace("\\", ""));
                    }
                }
            }
            return r;
        }
        switch (id) {
        case 56: case 57: return crlUrls();
        case 58: return accessUrls(AccessDescription.id_ad_ocsp);
        case 89: return accessUrls(AccessDescription.id_ad_caIssuers);
        case 59: return altNames(GeneralName.iPAddress);
        case 60: return altNames(GeneralName.dNSName);
        case 62: return ekus();
        case 61:
            CertificatePolicies cp = CertificatePolicies.fromExtensions(holder.getExtensions());
            if (cp != null) {
                for (PolicyInformation pi : cp.getPolicyInformation()) {
                    r.add(pi.getPolicyIdentifier().getId());
                }
            }
            return r;
        case 95:
            if (holder.getExtensions() != null) {
                for (ASN1ObjectIdentifier oid : holder.getExtensions().getCriticalExtensionOIDs()) {
                    r.add(oid.getId());
                }
            }
            return r;
        default:
            return r;
        }
    }

    private List<String> ekus() {
        List<String> r = new ArrayList<String>();
        ExtendedKeyUsage eku = ExtendedKeyUsage.fromExtensions(holder.getExtensions());
        if (eku != null) {
            for (KeyPurposeId id : eku.getUsages()) {
                r.add(id.getId());
            }
        }
        return r;
    }

    private List<String> crlUrls() {
        List<String> r = new ArrayList<String>();
        Extension e = holder.getExtension(Extension.cRLDistributionPoints);
        if (e != null) {
            for (DistributionPoint dp : CRLDistPoint.getInstance(e.getParsedValue()).getDistributionPoints()) {
                DistributionPointName n = dp.getDistributionPoint();
                if (n != null && n.getType() == DistributionPointName.FULL_NAME) {
                    for (GeneralName g : GeneralNames.getInstance(n.getName()).getNames()) {
                        if (g.getTagNo() == GeneralName.uniformResourceIdentifier) {
                            r.add(g.getName().toString());
                        }
                    }
                }
            }
        }
        return r;
    }

    private List<String> accessUrls(ASN1ObjectIdentifier method) {
        List<String> r = new ArrayList<String>();
        AuthorityInformationAccess aia = AuthorityInformationAccess.fromExtensions(holder.getExtensions());
        if (aia != null) {
            for (AccessDescription ad : aia.getAccessDescriptions()) {
                if (ad.getAccessMethod().equals(method)
                        && ad.getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier) {
                    r.add(ad.getAccessLocation().getName().toString());
                }
            }
        }
        return r;
    }

    private List<String> altNames(int tag) {
        List<String> r = new ArrayList<String>();
        GeneralNames gn = GeneralNames.fromExtensions(holder.getExtensions(), Extension.subjectAlternativeName);
        if (gn != null) {
            for (GeneralName g : gn.getNames()) {
                if (g.getTagNo() == tag) {
                    if (tag == GeneralName.iPAddress) {
                        try {
                            byte[] a = org.bouncycastle.asn1.ASN1OctetString.getInstance(g.getName()).getOctets();
                            r.add(java.net.InetAddress.getByAddress(a).getHostAddress());
                        } catch (java.net.UnknownHostException e) {
                            // not an address
                        }
                    } else {
                        r.add(g.getName().toString());
                    }
                }
            }
        }
        return r;
    }

    byte[] subjectKeyId() throws PkiException {
        SubjectKeyIdentifier ski = SubjectKeyIdentifier.fromExtensions(holder.getExtensions());
        if (ski != null) {
            return ski.getKeyIdentifier();
        }
        return Algs.hash(Algs.SHA1, holder.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
    }

    /** The value of an extension (extnValue's contents), or null. */
    byte[] extension(String oid) {
        Extension e = holder.getExtension(new ASN1ObjectIdentifier(oid));
        return e == null ? null : e.getExtnValue().getOctets();
    }

    boolean critical(String oid) {
        Extension e = holder.getExtension(new ASN1ObjectIdentifier(oid));
        return e != null && e.isCritical();
    }

    /** An extension whose value is a string type, as text. */
    String stringExtension(String oid) throws PkiException {
        byte[] v = extension(oid);
        if (v == null) {
            throw NativeState.fail(-1, "no extension " + oid);
        }
        ASN1Primitive p;
        try {
            p = ASN1Primitive.fromByteArray(v);
        } catch (java.io.IOException e) {
            throw NativeState.fail(-1, "bad extension " + oid);
        }
        if (p instanceof ASN1String) {
            return ((ASN1String) p).getString();
        }
        throw NativeState.fail(-1, "extension " + oid + " is no string");
    }

    /** The name as text, in encoding order or reversed (RFC 2253 order). */
    static String name(X500Name n, boolean reverse) {
        return (reverse ? reversed(n) : n).toString();
    }

    static X500Name reversed(X500Name n) {
        RDN[] rdns = n.getRDNs().clone();
        for (int i = 0; i < rdns.length / 2; i++) {
            RDN t = rdns[i];
            rdns[i] = rdns[rdns.length - 1 - i];
            rdns[rdns.length - 1 - i] = t;
        }
        return new X500Name(rdns);
    }

    private String displayName(X500Name n) {
        RDN[] cn = n.getRDNs(new ASN1ObjectIdentifier("2.5.4.3"));
        if (cn.length > 0) {
            return IETFUtils.valueToString(cn[0].getFirst().getValue()).replace("\\", "");
        }
        return name(n, false);
    }

    static String generalizedTime(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    static String serialHex(BigInteger sn) {
        String h = sn.toString(16).toUpperCase(Locale.ROOT);
        return h.length() % 2 == 0 ? h : "0" + h;
    }

    // ---- match expressions: Name=value, Name!=value, joined by && and ||, values in quotes

    boolean match(String expr) throws PkiException {
        for (String alt : expr.split("\\|\\|")) {
            boolean all = true;
            for (String term : alt.split("&&")) {
                all &= term(term.trim());
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private boolean term(String t) throws PkiException {
        boolean not = t.contains("!=");
        int i = t.indexOf(not ? "!=" : "=");
        if (i <= 0) {
            throw NativeState.fail(-1, "bad match expression " + t);
        }
        String field = t.substring(0, i).trim();
        String value = t.substring(i + (not ? 2 : 1)).trim();
        if (value.length() >= 2 && (value.charAt(0) == '\'' || value.charAt(0) == '"')) {
            value = value.substring(1, value.length() - 1);
        }
        boolean eq;
        if (field.equalsIgnoreCase("KeyUsage")) {
            eq = (keyUsage() & Integer.parseInt(value)) != 0;
        } else {
            String actual = field(field);
            eq = actual != null && actual.equalsIgnoreCase(value);
        }
        return eq != not;
    }

    private String field(String f) throws PkiException {
        if (f.equalsIgnoreCase("Algorithm")) {
            PublicKey p = pub();
            return Algs.isSm2(p) ? "SM2" : Algs.algoOf(p) == Algs.ECC ? "ECC" : "RSA";
        }
        if (f.equalsIgnoreCase("Subject")) {
            return single(15);
        }
        if (f.equalsIgnoreCase("Issuer")) {
            return single(8);
        }
        if (f.equalsIgnoreCase("SubjectCN") || f.equalsIgnoreCase("IssuerCN")) {
            List<String> v = multi(f.startsWith("S") || f.startsWith("s") ? 20 : 13);
            return v.isEmpty() ? null : v.get(0);
        }
        if (f.equalsIgnoreCase("SerialNumber")) {
            return single(33);
        }
        if (f.equalsIgnoreCase("Thumbprint") || f.equalsIgnoreCase("SHA1Thumbprint")) {
            return Hex.toHexString(hashAttr(44, Algs.SHA1));
        }
        if (f.equalsIgnoreCase("InValidity")) {
            return inValidity(new Date()) ? "true" : "false";
        }
        if (f.equalsIgnoreCase("HasPrivateKey")) {
            return keyRef() != null ? "true" : "false";
        }
        throw NativeState.fail(-1, "unknown match field " + f);
    }

    /** Whether another certificate issued this one (names and signature). */
    boolean issuedBy(CertObj ca) {
        if (!holder.getIssuer().equals(ca.holder.getSubject())) {
            return false;
        }
        try {
            x.verify(ca.x.getPublicKey(), NativeState.BC);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    boolean sameAs(CertObj o) {
        return Arrays.equals(der, o.der);
    }
}
