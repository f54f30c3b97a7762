// Stand-in (Robolectric shadow) for the natives of net.belrerix.pki.CertReq: PKCS #10 requests built from subject parts and attributes, signed by a key pair (also RSA-PSS) or a CertReqSignHash callback, decoded and verified.
package net.belrerix.stubs.natives;

import java.io.ByteArrayOutputStream;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.belrerix.pki.CertReq;
import net.belrerix.pki.CertReqSignHash;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.RsaPssParam;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSASSAPSSparams;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Attribute ids are CertReq's (1 version, 2 sign algorithm, 3 subject, 4 subject in reverse (RFC
 * 2253) order, 5-11 C, ST, L, O, OU, CN, E, 12/13 several OU/CN, 15 attribute count). The subject is
 * the subject string when set, else built from the parts in the order C, ST, L, O, OU, CN, E. The hash
 * algorithm of sign may be a Hash code or a Signature code.
 */
@Implements(value = CertReq.class, isInAndroidSdk = false)
public class ShadowCertReq {
    private static final ASN1ObjectIdentifier[] PARTS = {BCStyle.C, BCStyle.ST, BCStyle.L, BCStyle.O, BCStyle.OU,
        BCStyle.CN, BCStyle.E};

    private static final class Req {
        final Map<Integer, String> strings = new HashMap<Integer, String>();
        final Map<Integer, List<String>> multi = new HashMap<Integer, List<String>>();
        final List<Attribute> attributes = new ArrayList<Attribute>();
        X500Name subject;
        PKCS10CertificationRequest encoded;
    }

    private static Req req(long h) throws PkiException {
        return NativeState.get(h, Req.class);
    }

    @Implementation
    protected static long newCertReq() {
        return NativeState.put(new Req());
    }

    @Implementation
    protected static long decodeCertReq(byte[] derCertReq, int offset, int length) {
        try {
            Req r = new Req();
            r.encoded = new PKCS10CertificationRequest(NativeState.slice(derCertReq, offset, length));
            r.subject = r.encoded.getSubject();
            for (Attribute a : r.encoded.getAttributes()) {
                r.attributes.add(a);
            }
            return NativeState.put(r);
        } catch (Exception e) {
            return 0;
        }
    }

    @Implementation
    protected static void freeCertReq(long h) {
        NativeState.free(h);
    }

    @Implementation
    protected static void setStringAttribute(long h, int attr, byte[] data) throws PkiException {
        Req r = req(h);
        if (attr == 12 || attr == 13) {
            List<String> values = new ArrayList<String>();
            ByteArrayOutputStream cur = new ByteArrayOutputStream();
            for (byte b : data) {
                if (b != 0) {
                    cur.write(b);
                } else if (cur.size() > 0) {
                    values.add(0, NativeState.utf8(cur.toByteArray()));
                    cur.reset();
                }
            }
            r.multi.put(attr == 12 ? 9 : 10, values);
        } else {
            r.strings.put(attr, NativeState.utf8(data));
        }
        r.subject = null;
    }

    @Implementation
    protected static void setSubjectEncode(long h, byte[] subject) throws PkiException {
        Req r = req(h);
        r.subject = X500Name.getInstance(subject);
        r.strings.remove(3);
        r.strings.remove(4);
    }

    private static X500Name subject(Req r) throws PkiException {
        if (r.subject != null) {
            return r.subject;
        }
        try {
            if (r.strings.containsKey(3)) {
                return new X500Name(r.strings.get(3));
            }
            if (r.strings.containsKey(4)) {
                return CertObj.reversed(new X500Name(r.strings.get(4)));
            }
        } catch (Exception e) {
            throw NativeState.fail(-1, "bad subject: " + e.getMessage());
        }
        X500NameBuilder b = new X500NameBuilder(BCStyle.INSTANCE);
        for (int i = 0; i < PARTS.length; i++) {
            List<String> values = r.multi.containsKey(i + 5) ? r.multi.get(i + 5) : new ArrayList<String>();
            if (r.strings.containsKey(i + 5)) {
                values.add(0, r.strings.get(i + 5));
            }
            for (String v : values) {
                b.addRDN(PARTS[i], v);
            }
        }
        return b.build();
    }

    @Implementation
    protected static byte[] getStringAttribute(long h, int attr) throws PkiException {
        Req r = req(h);
        X500Name n = subject(r);
        if (attr == 3 || attr == 4) {
            return NativeState.utf8(CertObj.name(n, attr == 4));
        }
        if (attr >= 5 && attr <= 13) {
            ASN1ObjectIdentifier oid = PARTS[attr >= 12 ? attr - 8 : attr - 5];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (org.bouncycastle.asn1.x500.RDN rdn : n.getRDNs(oid)) {
                byte[] v = NativeState.utf8(org.bouncycastle.asn1.x500.style.IETFUtils.valueToString(rdn.getFirst().getValue()));
                out.write(v, 0, v.length);
                out.write(0);
            }
            out.write(0);
            return out.toByteArray();
        }
        String s = r.strings.get(attr);
        if (s == null) {
            throw NativeState.fail(-1, "no attribute " + attr);
        }
        return NativeState.utf8(s);
    }

    @Implementation
    protected static int getIntegerAttribute(long h, int attr) throws PkiException {
        Req r = req(h);
        switch (attr) {
        case 1: return 0;
        case 2: return r.encoded == null ? -1 : Algs.signOfOid(r.encoded.getSignatureAlgorithm().getAlgorithm().getId());
        case 15: return r.attributes.size();
        default: throw NativeState.fail(-1, "no integer attribute " + attr);
        }
    }

    /** value: the DER SET OF the values, or one DER value. */
    @Implementation
    protected static void addAttribute(long h, byte[] oid, byte[] data) throws PkiException {
        try {
            ASN1Primitive p = ASN1Primitive.fromByteArray(data);
            req(h).attributes.add(new Attribute(new ASN1ObjectIdentifier(NativeState.utf8(oid)),
                    p instanceof ASN1Set ? (ASN1Set) p : new DERSet(p)));
        } catch (java.io.IOException e) {
            throw NativeState.fail(-1, "bad attribute value");
        }
    }

    @Implementation
    protected static String getAttributeType(long h, int index) throws PkiException {
        return attribute(h, index).getAttrType().getId();
    }

    @Implementation
    protected static byte[] getAttributeValue(long h, int index) throws PkiException {
        try {
            return attribute(h, index).getAttrValues().getEncoded(ASN1Encoding.DER);
        } catch (java.io.IOException e) {
            throw new PkiException(e);
        }
    }

    private static Attribute attribute(long h, int index) throws PkiException {
        List<Attribute> a = req(h).attributes;
        if (index < 0 || index >= a.size()) {
            throw NativeState.fail(-1, "no attribute " + index);
        }
        return a.get(index);
    }

    @Implementation
    protected static byte[] getSubjectEncode(long h) throws PkiException {
        try {
            return subject(req(h)).getEncoded(ASN1Encoding.DER);
        } catch (java.io.IOException e) {
            throw new PkiException(e);
        }
    }

    @Implementation
    protected static byte[] sign(long h, long hKeyPair, int dwHashAlg) throws PkiException {
        final KeyRef k = NativeState.get(hKeyPair, KeyRef.class);
        PublicKey pub = k.pub();
        final int algo = Algs.signFor(pub, dwHashAlg);
        return build(req(h), pub.getEncoded(), Algs.hashOfSign(algo), sigAlg(algo), new Signer() {
            @Override
            public byte[] sign(byte[] hash) throws PkiException {
                return Algs.signHash(algo, k.priv(), hash, null);
            }

            @Override
            public byte[] z(int hashCode) throws PkiException {
                return Algs.sm2DefaultZ(k.pub(), hashCode);
            }
        });
    }

    /** The callback signs the hash; for SM2 its ComputeSM2Z gives Z first. A failure sets last error -161. */
    @Implementation
    protected static byte[] signCallback(long h, final CertReqSignHash signObj, byte[] subjectPublicKeyInfo, int hashAlg,
            final Object param) throws PkiException {
        final int algo = Algs.signFor(Algs.publicKey(subjectPublicKeyInfo), hashAlg);
        try {
            return build(req(h), subjectPublicKeyInfo, Algs.hashOfSign(algo), sigAlg(algo), new Signer() {
                @Override
                public byte[] sign(byte[] hash) throws PkiException {
                    return signObj.sign(algo, param, hash);
                }

                @Override
                public byte[] z(int hashCode) throws PkiException {
                    return signObj.ComputeSM2Z(hashCode);
                }
            });
        } catch (PkiException e) {
            NativeState.lastError = -161;
            throw e;
        }
    }

    private interface Signer {
        byte[] sign(byte[] hash) throws PkiException;

        byte[] z(int hashCode) throws PkiException;
    }

    /**
     * RSASSA-PSS (RFC 4055): the hash, the MGF1 hash (as RsaPssParam gives them) and the salt length go
     * in the signature algorithm's parameters.
     */
    @Implementation
    protected static byte[] rsaPssSign(long h, long hKeyPair, int dwHashAlg, int dwMgfAlg, int dwSaltLen)
            throws PkiException {
        final KeyRef k = NativeState.get(hKeyPair, KeyRef.class);
        final RsaPssParam pss = new RsaPssParam(dwHashAlg, dwMgfAlg, dwSaltLen);
        AlgorithmIdentifier hash = new AlgorithmIdentifier(new ASN1ObjectIdentifier(Algs.hashOid(dwHashAlg)), DERNull.INSTANCE);
        AlgorithmIdentifier mgf = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_mgf1, new AlgorithmIdentifier(
                new ASN1ObjectIdentifier(Algs.hashOid(Algs.mgfHash(dwMgfAlg, dwHashAlg))), DERNull.INSTANCE));
        AlgorithmIdentifier sigAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_RSASSA_PSS, new RSASSAPSSparams(hash,
                mgf, new ASN1Integer(dwSaltLen), RSASSAPSSparams.DEFAULT_TRAILER_FIELD));
        return build(req(h), k.pub().getEncoded(), dwHashAlg, sigAlg, new Signer() {
            @Override
            public byte[] sign(byte[] hash) throws PkiException {
                return Algs.signHash(22, k.priv(), hash, pss);
            }

            @Override
            public byte[] z(int hashCode) {
                return null;
            }
        });
    }

    private static AlgorithmIdentifier sigAlg(int algo) throws PkiException {
        return new AlgorithmIdentifier(new ASN1ObjectIdentifier(Algs.signOid(algo)));
    }

    private static byte[] build(Req r, byte[] spki, int hashCode, AlgorithmIdentifier sigAlg, Signer signer)
            throws PkiException {
        try {
            ASN1EncodableVector attrs = new ASN1EncodableVector();
            for (Attribute a : r.attributes) {
                attrs.add(a);
            }
            CertificationRequestInfo info = new CertificationRequestInfo(subject(r), SubjectPublicKeyInfo.getInstance(spki),
                    new DERSet(attrs));
            byte[] tbs = info.getEncoded(ASN1Encoding.DER);
            byte[] hash = sigAlg.getAlgorithm().getId().equals(Algs.SM2_SIGN_OID) ? Algs.hash(hashCode, signer.z(hashCode), tbs)
                    : Algs.hash(hashCode, tbs);
            byte[] sig = signer.sign(hash);
            if (sig == null) {
                throw NativeState.fail(-1, "no signature");
            }
            r.encoded = new PKCS10CertificationRequest(new CertificationRequest(info, sigAlg, new DERBitString(sig)));
            return r.encoded.getEncoded();
        } catch (PkiException e) {
            throw e;
        } catch (Exception e) {
            throw NativeState.fail(-1, "certreq sign fail: " + e.getMessage());
        }
    }

    @Implementation
    protected static byte[] getEncode(long h) throws PkiException {
        Req r = req(h);
        try {
            return r.encoded == null ? null : r.encoded.getEncoded();
        } catch (java.io.IOException e) {
            throw new PkiException(e);
        }
    }

    @Implementation
    protected static boolean verify(long h) throws PkiException {
        Req r = req(h);
        try {
            return r.encoded != null && r.encoded.isSignatureValid(new JcaContentVerifierProviderBuilder()
                    .setProvider(NativeState.BC).build(r.encoded.getSubjectPublicKeyInfo()));
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected static long getPublicKey(long h) throws PkiException {
        Req r = req(h);
        try {
            return r.encoded == null ? 0 : NativeState.put(Algs.publicKey(r.encoded.getSubjectPublicKeyInfo().getEncoded()));
        } catch (java.io.IOException e) {
            throw new PkiException(e);
        }
    }
}
