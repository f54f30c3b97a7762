// Stand-in part: the CAdES natives of net.belrerix.pki.SignedData (RFC 5126, ETSI EN 319 122-1): signature, content, ES-C, certs-CRLs and archive (v2, v3) time stamps from the caller's TSA, signing-certificate, references and values, through BouncyCastle.
package net.belrerix.stubs.natives;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.belrerix.pki.PkiException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.esf.CrlIdentifier;
import org.bouncycastle.asn1.esf.CrlListID;
import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.asn1.esf.CrlValidatedID;
import org.bouncycastle.asn1.esf.ESFAttributes;
import org.bouncycastle.asn1.esf.OcspIdentifier;
import org.bouncycastle.asn1.esf.OcspListID;
import org.bouncycastle.asn1.esf.OcspResponsesID;
import org.bouncycastle.asn1.esf.OtherHash;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.ocsp.ResponseBytes;
import org.bouncycastle.asn1.ocsp.ResponseData;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

/**
 * Time stamps come from the TSA at the caller's address (ShadowTimeStamp.fetch) and are verified as
 * the other time-stamp natives do (the TSA certificate given, else TimeStamp.addTSACert's, else the
 * token's own); a signer's tokens of one kind are numbered in time order (genTime, then serial).
 * What each covers:
 * - ES-C time stamp (RFC 5126 6.3.5): the values, without tag and length, of the signature and of
 *   the signature-time-stamp, complete-certificate-references and -revocation-references
 *   attributes; the certs-CRLs time stamp (6.3.6) the last two;
 * - archive-time-stamp v2 (6.4.1): the DER of encapContentInfo, the content when detached, the
 *   certificates and crls fields and each field of the SignerInfo, whose unsigned attributes leave
 *   out the archive time stamps made at or after the one in hand;
 * - archive-time-stamp v3 (EN 319 122-1 5.5.3): eContentType, the content's hash, the SignerInfo's
 *   fields but its unsigned attributes, and the ats-hash-index-v3 (5.5.2; TS 101 733's
 *   ats-hash-index when asked) put in the token's unsigned attributes; the token stands while each
 *   hash of that index still matches a certificate, CRL or unsigned attribute value.
 * attachATSHashIndex(V3) chooses the index (SignedData ids 75: v3, 65: its hash) of the signer's
 * next archive-time-stamp v3; by default v3 with the time stamp's hash. The content time stamp is
 * fetched when the signer signs. attachSignatureTimeStamp() stamps each signer at the TSA its
 * certificate names (id-ad-timeStamping in its AIA or SIA). Each addCompleteRevocationRef adds one
 * CrlOcspRef (one per certificate of the path, in order); FINISH alone adds none. Certificate lists
 * left empty are the signer's path (for the references and values without the signer's own).
 */
final class Cades {
    private static final ASN1ObjectIdentifier TST = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.14");
    private static final ASN1ObjectIdentifier ATS_V3 = new ASN1ObjectIdentifier("0.4.0.1733.2.4");
    private static final ASN1ObjectIdentifier HASH_INDEX = new ASN1ObjectIdentifier("0.4.0.1733.2.5");
    private static final ASN1ObjectIdentifier HASH_INDEX_V3 = new ASN1ObjectIdentifier("0.4.0.19122.1.5");
    private static final int CONTENT_TS = -38;

    private Cades() {
    }

    private static ShadowSignedData.SD sd(long h) throws PkiException {
        return ShadowSignedData.sd(h);
    }

    static SignerInformation signer(CMSSignedData cms, int index) throws PkiException {
        List<SignerInformation> l = cms == null ? Collections.<SignerInformation>emptyList()
                : new ArrayList<SignerInformation>(cms.getSignerInfos().getSigners());
        if (index < 0 || index >= l.size()) {
            throw NativeState.fail(-1, cms == null ? "nothing signed or decoded" : "no signer " + index);
        }
        return l.get(index);
    }

    private static CertObj signerCert(long h, int index) throws PkiException {
        long hc = ShadowSignedData.getSignCertificate(h, index);
        CertObj c = NativeState.find(hc, CertObj.class);
        NativeState.free(hc);
        return c;
    }

    private static AlgorithmIdentifier algId(int hashAlgo) throws PkiException {
        return new AlgorithmIdentifier(new ASN1ObjectIdentifier(Algs.hashOid(hashAlgo)));
    }

    private static int imprintAlgo(TimeStampToken t) {
        return Algs.hashCodeOfOid(t.getTimeStampInfo().getMessageImprintAlgOID().getId());
    }

    private static void put(ByteArrayOutputStream o, byte[]... parts) {
        for (byte[] p : parts) {
            o.write(p, 0, p.length);
        }
    }

    private static byte[] content(CMSSignedData cms, byte[] tbs) throws PkiException {
        Object c = tbs != null ? tbs : cms.getSignedContent() == null ? null : cms.getSignedContent().getContent();
        if (!(c instanceof byte[])) {
            throw NativeState.fail(-1, "the signed content is needed");
        }
        return (byte[]) c;
    }

    // ---- unsigned attributes, before signing (as kept for signer 0) or after

    /** The attributes of a type (of every type when null), in the table's order. */
    private static Attribute[] all(AttributeTable t, ASN1ObjectIdentifier type) {
        ASN1EncodableVector v = t == null ? new ASN1EncodableVector() : type == null ? t.toASN1EncodableVector() : t.getAll(type);
        Attribute[] r = new Attribute[v.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = Attribute.getInstance(v.get(i));
        }
        return r;
    }

    private static void add(long h, int index, ASN1ObjectIdentifier type, ASN1Encodable value) throws PkiException {
        ShadowSignedData.addUnsignedAttribute(h, index, NativeState.utf8(type.getId()), ShadowTimeStamp.der(new DERSet(value)));
    }

    private static Attribute unsigned(ShadowSignedData.SD s, int index, ASN1ObjectIdentifier type) throws PkiException {
        if (s.cms != null) {
            AttributeTable t = signer(s.cms, index).getUnsignedAttributes();
            return t == null ? null : t.get(type);
        }
        List<Attribute> l = s.unsignedAttrs.get(Math.max(index, 0));
        for (Attribute a : l == null ? Collections.<Attribute>emptyList() : l) {
            if (a.getAttrType().equals(type)) {
                return a;
            }
        }
        return null;
    }

    /** Puts the signer's only attribute of the type, in place of any before. */
    private static void set(long h, int index, final ASN1ObjectIdentifier type, ASN1Encodable value) throws PkiException {
        ShadowSignedData.SD s = sd(h);
        if (s.cms != null) {
            ShadowSignedData.deleteUnsignedAttribute(h, index, NativeState.utf8(type.getId()));
        } else if (s.unsignedAttrs.containsKey(Math.max(index, 0))) {
            s.unsignedAttrs.get(Math.max(index, 0)).removeIf(a -> a.getAttrType().equals(type));
        }
        add(h, index, type, value);
    }

    // ---- time stamps

    private static void stamped(long h, int index, ASN1ObjectIdentifier type, int hashAlgo, byte[] tsa, byte[] data)
            throws PkiException {
        add(h, index, type, ShadowTimeStamp.fetch(NativeState.utf8(tsa), hashAlgo, data).toCMSSignedData().toASN1Structure());
    }

    private static TimeStampTokenInfo info(ASN1Encodable token) throws PkiException {
        return ShadowTimeStamp.token(ShadowTimeStamp.der(token)).getTimeStampInfo();
    }

    private static int order(TimeStampTokenInfo a, TimeStampTokenInfo b) {
        int c = a.getGenTime().compareTo(b.getGenTime());
        return c != 0 ? c : a.getSerialNumber().compareTo(b.getSerialNumber());
    }

    /** The time-stamp tokens of the attributes of a type, in time order. */
    private static List<ASN1Encodable> stamps(AttributeTable t, ASN1ObjectIdentifier type) throws PkiException {
        final Map<ASN1Encodable, TimeStampTokenInfo> at = new LinkedHashMap<ASN1Encodable, TimeStampTokenInfo>();
        for (Attribute a : all(t, type)) {
            for (ASN1Encodable v : a.getAttrValues()) {
                at.put(v, info(v));
            }
        }
        List<ASN1Encodable> r = new ArrayList<ASN1Encodable>(at.keySet());
        Collections.sort(r, (x, y) -> order(at.get(x), at.get(y)));
        return r;
    }

    private static ASN1Encodable stamp(AttributeTable t, ASN1ObjectIdentifier type, int tsIndex) throws PkiException {
        List<ASN1Encodable> l = stamps(t, type);
        if (tsIndex < 0 || tsIndex >= l.size()) {
            throw NativeState.fail(-1, "no time stamp " + tsIndex + " of type " + type);
        }
        return l.get(tsIndex);
    }

    /** Verifies a token over the data; its TimeStamp handle. */
    private static long verified(ASN1Encodable token, byte[] data, long hCert) throws PkiException {
        return ShadowTimeStamp.handle(ShadowTimeStamp.verifyOver(ShadowTimeStamp.der(token), data,
                hCert == 0 ? null : NativeState.get(hCert, CertObj.class)));
    }

    /** Stamps each signer at the TSA its certificate names, with its digest algorithm. */
    static byte[] attachSignatureTimeStamp(long h) throws PkiException {
        ShadowSignedData.SD s = sd(h);
        for (int i = 0; i == 0 || i < s.cms.getSignerInfos().size(); i++) {
            SignerInformation si = signer(s.cms, i);
            ShadowSignedData.attachSignatureTimeStamp(h, i, Algs.hashCodeOfOid(si.getDigestAlgOID()),
                    NativeState.utf8(tsaUrl(signerCert(h, i))));
        }
        return ShadowSignedData.encode(h);
    }

    private static String tsaUrl(CertObj c) throws PkiException {
        for (ASN1ObjectIdentifier x : new ASN1ObjectIdentifier[] {Extension.authorityInfoAccess, Extension.subjectInfoAccess}) {
            Extension e = c == null ? null : c.holder.getExtension(x);
            for (AccessDescription ad : e == null ? new AccessDescription[0]
                    : AuthorityInformationAccess.getInstance(e.getParsedValue()).getAccessDescriptions()) {
                if (ad.getAccessMethod().getId().equals("1.3.6.1.5.5.7.48.3")
                        && ad.getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier) {
                    return ad.getAccessLocation().getName().toString();
                }
            }
        }
        throw NativeState.fail(-1, "the signer certificate names no time-stamping address");
    }

    static void setContentTimeStamp(long h, int hashAlgo, byte[] tsa) throws PkiException {
        ShadowSignedData.SD s = sd(h);
        if (s.cms != null) {
            throw NativeState.fail(-1, "signed attributes are fixed once signed");
        }
        Algs.hashOid(hashAlgo);
        s.ints.put(ShadowSignedData.key(CONTENT_TS, 0), hashAlgo);
        s.strings.put(ShadowSignedData.key(CONTENT_TS, 0), NativeState.utf8(tsa));
    }

    /** At signing: the content-time-stamp attribute (RFC 5126 5.11.4) over the content, when one was asked for. */
    static void contentTimeStamp(ShadowSignedData.SD s, byte[] content, List<Attribute> signedAttrs) throws PkiException {
        String url = s.strings.get(ShadowSignedData.key(CONTENT_TS, 0));
        if (url != null) {
            signedAttrs.add(new Attribute(ESFAttributes.contentTimestamp, new DERSet(ShadowTimeStamp.fetch(url,
                    s.get(CONTENT_TS, 0, Algs.SHA256), content).toCMSSignedData().toASN1Structure())));
        }
    }

    static long verifyContentTimeStamp(long h, int index, long hCert) throws PkiException {
        CMSSignedData cms = sd(h).cms;
        return verified(stamp(signer(cms, index).getSignedAttributes(), ESFAttributes.contentTimestamp, 0),
                content(cms, null), hCert);
    }

    // ---- certificates and revocation data

    /** The certificates given, else the signer's path (less its first skip certificates). */
    private static List<CertObj> certs(long h, int index, long[] hs, int count, int skip) throws PkiException {
        List<CertObj> r = new ArrayList<CertObj>();
        for (int i = 0; i < count; i++) {
            r.add(NativeState.get(hs[i], CertObj.class));
        }
        if (count > 0) {
            return r;
        }
        ShadowSignedData.SD s = sd(h);
        CertObj c = s.cms == null ? s.signCert : signerCert(h, index);
        if (c == null) {
            throw NativeState.fail(-1, "no signer certificate");
        }
        List<CertObj> p = ShadowCertificate.path(c);
        return p.subList(skip, p.size());
    }

    private static IssuerSerial issuerSerial(CertObj c, int has) {
        return has == 0 ? null : new IssuerSerial(c.holder.getIssuer(), c.holder.getSerialNumber());
    }

    /** OtherHash: the SHA-1 value alone, else algorithm and value. */
    private static OtherHash otherHash(int hashAlgo, byte[] data) throws PkiException {
        byte[] v = Algs.hash(hashAlgo, data);
        return hashAlgo == Algs.SHA1 ? new OtherHash(v) : new OtherHash(new OtherHashAlgAndValue(algId(hashAlgo),
                new DEROctetString(v)));
    }

    /** signing-certificate (ESS, with SHA-1) or signing-certificate-v2 (RFC 5035), a signed attribute. */
    static void setSigningCertificateAttribute(long h, int index, int hashAlgo, int hasIssuerSerial, long[] hs, int count,
            byte[] policies) throws PkiException {
        ASN1EncodableVector ids = new ASN1EncodableVector();
        for (CertObj c : certs(h, index, hs, count, 0)) {
            byte[] v = Algs.hash(hashAlgo, c.der);
            ids.add(hashAlgo == Algs.SHA1 ? new ESSCertID(v, issuerSerial(c, hasIssuerSerial))
                    : new ESSCertIDv2(algId(hashAlgo), v, issuerSerial(c, hasIssuerSerial)));
        }
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERSequence(ids));
        if (policies != null) {
            v.add(ASN1Sequence.getInstance(policies));
        }
        ShadowSignedData.addSignedAttribute(h, index, NativeState.utf8(hashAlgo == Algs.SHA1 ? "1.2.840.113549.1.9.16.2.12"
                : "1.2.840.113549.1.9.16.2.47"), ShadowTimeStamp.der(new DERSet(new DERSequence(v))));
    }

    /** complete-certificate-references: an OtherCertID (hash, issuer and serial) for each certificate. */
    static void setCompleteCertificateRefs(long h, int index, int hashAlgo, int hasIssuerSerial, long[] hs, int count)
            throws PkiException {
        ASN1EncodableVector refs = new ASN1EncodableVector();
        for (CertObj c : certs(h, index, hs, count, 1)) {
            ASN1EncodableVector id = new ASN1EncodableVector();
            id.add(otherHash(hashAlgo, c.der));
            if (hasIssuerSerial != 0) {
                id.add(issuerSerial(c, 1));
            }
            refs.add(new DERSequence(id));
        }
        set(h, index, ESFAttributes.certificateRefs, new DERSequence(refs));
    }

    static void setCertificateValues(long h, int index, long[] hs, int count) throws PkiException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (CertObj c : certs(h, index, hs, count, 1)) {
            v.add(c.holder.toASN1Structure());
        }
        set(h, index, ESFAttributes.certValues, new DERSequence(v));
    }

    /** A BasicOCSPResponse, from itself or from an OCSPResponse. */
    private static BasicOCSPResponse basic(byte[] ocsp) {
        ASN1Sequence q = ASN1Sequence.getInstance(ocsp);
        return q.getObjectAt(0) instanceof ASN1Enumerated ? BasicOCSPResponse.getInstance(OCSPResponse.getInstance(q)
                .getResponseBytes().getResponse().getOctets()) : BasicOCSPResponse.getInstance(q);
    }

    static void setRevocationValues(long h, int index, byte[][] crls, int crlCount, byte[][] ocsps, int ocspCount)
            throws PkiException {
        CertificateList[] c = new CertificateList[crlCount];
        BasicOCSPResponse[] o = new BasicOCSPResponse[ocspCount];
        try {
            for (int i = 0; i < crlCount; i++) {
                c[i] = CertificateList.getInstance(crls[i]);
            }
            for (int i = 0; i < ocspCount; i++) {
                o[i] = basic(ocsps[i]);
            }
        } catch (RuntimeException e) {
            throw NativeState.fail(-1, "bad revocation values: " + e.getMessage());
        }
        set(h, index, ESFAttributes.revocationValues, new RevocationValues(crlCount > 0 ? c : null, ocspCount > 0 ? o : null,
                null));
    }

    private static CrlIdentifier crlIdentifier(X509CRLHolder x) {
        Extension n = x.getExtension(Extension.cRLNumber);
        return new CrlIdentifier(x.getIssuer(), new ASN1UTCTime(x.getThisUpdate()), n == null ? null
                : ASN1Integer.getInstance(n.getParsedValue()).getValue());
    }

    /** Adds one CrlOcspRef: the CRL's hash (with its identifier), the OCSP response's identifier (with its hash). */
    static void addCompleteRevocationRef(long h, int index, int flag, int hashAlgo, byte[] crl, byte[] ocsp)
            throws PkiException {
        CrlListID crls = null;
        OcspListID ocsps = null;
        try {
            if ((flag & 1) != 0 && crl != null) {
                crls = new CrlListID(new CrlValidatedID[] {new CrlValidatedID(otherHash(hashAlgo, crl), (flag & 4) == 0 ? null
                        : crlIdentifier(new X509CRLHolder(crl)))});
            }
            if ((flag & 2) != 0 && ocsp != null) {
                ResponseData r = basic(ocsp).getTbsResponseData();
                ocsps = new OcspListID(new OcspResponsesID[] {new OcspResponsesID(new OcspIdentifier(r.getResponderID(),
                        r.getProducedAt()), (flag & 8) == 0 ? null : otherHash(hashAlgo, ocsp))});
            }
        } catch (PkiException e) {
            throw e;
        } catch (Exception e) {
            throw NativeState.fail(-1, "bad revocation data: " + e.getMessage());
        }
        if (crls == null && ocsps == null) {
            return;
        }
        Attribute a = unsigned(sd(h), index, ESFAttributes.revocationRefs);
        ASN1EncodableVector v = new ASN1EncodableVector();
        if (a != null) {
            v.addAll(ASN1Sequence.getInstance(a.getAttrValues().getObjectAt(0)).toArray());
        }
        v.add(new CrlOcspRef(crls, ocsps, null));
        set(h, index, ESFAttributes.revocationRefs, new DERSequence(v));
    }

    // ---- ES-C and certs-CRLs time stamps

    private static byte[] escData(SignerInformation si, boolean esc) throws PkiException {
        AttributeTable t = si.getUnsignedAttributes();
        if (t == null || t.get(ESFAttributes.certificateRefs) == null) {
            throw NativeState.fail(-1, "no complete-certificate-references (not an ES-C)");
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        put(o, esc ? si.getSignature() : new byte[0]);
        for (ASN1ObjectIdentifier type : new ASN1ObjectIdentifier[] {TST, ESFAttributes.certificateRefs,
            ESFAttributes.revocationRefs}) {
            for (Attribute a : esc || type != TST ? all(t, type) : new Attribute[0]) {
                put(o, ShadowTimeStamp.der(a.getAttrType()), ShadowTimeStamp.der(a.getAttrValues()));
            }
        }
        return o.toByteArray();
    }

    static void addEscTimeStamp(long h, int index, int hashAlgo, byte[] tsa, boolean esc) throws PkiException {
        stamped(h, index, esc ? ESFAttributes.escTimeStamp : ESFAttributes.certCRLTimestamp, hashAlgo, tsa,
                escData(signer(sd(h).cms, index), esc));
    }

    static long verifyEscTimeStamp(long h, int index, int tsIndex, long hCert, boolean esc) throws PkiException {
        SignerInformation si = signer(sd(h).cms, index);
        return verified(stamp(si.getUnsignedAttributes(), esc ? ESFAttributes.escTimeStamp : ESFAttributes.certCRLTimestamp,
                tsIndex), escData(si, esc), hCert);
    }

    // ---- archive time stamps

    /** RFC 5126 6.4.1, the signer's unsigned attributes less the values left out. */
    private static byte[] atsV2Data(CMSSignedData cms, SignerInformation si, byte[] tbs, Set<ASN1Encodable> leftOut)
            throws PkiException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ASN1Sequence sd = ASN1Sequence.getInstance(cms.toASN1Structure().getContent());
        put(o, ShadowTimeStamp.der(sd.getObjectAt(2)));
        if (SignedData.getInstance(sd).getEncapContentInfo().getContent() == null) {
            put(o, content(cms, tbs));
        }
        for (ASN1Encodable e : sd) {
            if (e instanceof ASN1TaggedObject) {
                put(o, ShadowTimeStamp.der(e));
            }
        }
        ASN1EncodableVector kept = new ASN1EncodableVector();
        AttributeTable t = si.getUnsignedAttributes();
        for (Attribute a : all(t, null)) {
            ASN1EncodableVector values = new ASN1EncodableVector();
            for (ASN1Encodable v : a.getAttrValues()) {
                if (!leftOut.contains(v)) {
                    values.add(v);
                }
            }
            if (values.size() > 0) {
                kept.add(new Attribute(a.getAttrType(), new DERSet(values)));
            }
        }
        for (ASN1Encodable e : ASN1Sequence.getInstance(si.toASN1Structure())) {
            if (!(e instanceof ASN1TaggedObject) || ((ASN1TaggedObject) e).getTagNo() == 0) {
                put(o, ShadowTimeStamp.der(e));
            } else if (kept.size() > 0) {
                put(o, ShadowTimeStamp.der(new DERTaggedObject(false, 1, new DERSet(kept))));
            }
        }
        return o.toByteArray();
    }

    static void addArchiveTimeStampV2(long h, byte[] tbs, int index, int hashAlgo, byte[] tsa) throws PkiException {
        CMSSignedData cms = sd(h).cms;
        stamped(h, index, ESFAttributes.archiveTimestampV2, hashAlgo, tsa, atsV2Data(cms, signer(cms, index), tbs,
                Collections.<ASN1Encodable>emptySet()));
    }

    /** Verifies archive time stamp v2 tsIndex of the SignedData given (else the one on the handle). */
    static long verifyArchiveTimeStampV2(long h, byte[] signedData, byte[] tbs, int index, int tsIndex, long hCert)
            throws PkiException {
        CMSSignedData cms = sd(h).cms;
        if (signedData != null) {
            long t = ShadowSignedData.newVerifyHandle();
            try {
                ShadowSignedData.decode(t, signedData, null);
                cms = sd(t).cms;
            } finally {
                NativeState.free(t);
            }
        }
        SignerInformation si = signer(cms, index);
        ASN1Encodable ts = stamp(si.getUnsignedAttributes(), ESFAttributes.archiveTimestampV2, tsIndex);
        Set<ASN1Encodable> later = new HashSet<ASN1Encodable>();
        for (ASN1ObjectIdentifier type : new ASN1ObjectIdentifier[] {ESFAttributes.archiveTimestampV2, ATS_V3}) {
            for (ASN1Encodable v : stamps(si.getUnsignedAttributes(), type)) {
                if (order(info(v), info(ts)) >= 0) {
                    later.add(v);
                }
            }
        }
        return verified(ts, atsV2Data(cms, si, tbs, later), hCert);
    }

    static void attachATSHashIndex(long h, int index, int hashAlgo, boolean v3) throws PkiException {
        ShadowSignedData.SD s = sd(h);
        Algs.hashOid(hashAlgo);
        s.ints.put(ShadowSignedData.key(75, index), v3 ? 1 : 0);
        s.ints.put(ShadowSignedData.key(65, index), hashAlgo);
    }

    /** The values an attribute gives ats-hash-index-v3 to hash: its type and each value, as encoded. */
    static byte[][] decodeAttributeForATSHashIndexV3(byte[] der) throws PkiException {
        Attribute a;
        try {
            a = Attribute.getInstance(ASN1Primitive.fromByteArray(der));
        } catch (Exception e) {
            throw NativeState.fail(-1, "bad attribute: " + e.getMessage());
        }
        byte[][] r = new byte[a.getAttrValues().size()][];
        for (int i = 0; i < r.length; i++) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            put(o, ShadowTimeStamp.der(a.getAttrType()), ShadowTimeStamp.der(a.getAttrValues().getObjectAt(i)));
            r[i] = o.toByteArray();
        }
        return r;
    }

    private static DERSequence hashes(ASN1Set set, int hashAlgo) throws PkiException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (ASN1Encodable e : set == null ? new ASN1Encodable[0] : set.toArray()) {
            v.add(new DEROctetString(Algs.hash(hashAlgo, ShadowTimeStamp.der(e))));
        }
        return new DERSequence(v);
    }

    /** ats-hash-index-v3 (EN 319 122-1 5.5.2), or TS 101 733's ats-hash-index (whole attributes), as the signature stands. */
    private static ASN1Sequence hashIndex(CMSSignedData cms, SignerInformation si, boolean v3, int hashAlgo)
            throws PkiException {
        SignedData sd = SignedData.getInstance(cms.toASN1Structure().getContent());
        ASN1EncodableVector attrs = new ASN1EncodableVector();
        ASN1Set u = si.toASN1Structure().getUnauthenticatedAttributes();
        for (ASN1Encodable a : u == null ? new ASN1Encodable[0] : u.toArray()) {
            for (byte[] part : v3 ? decodeAttributeForATSHashIndexV3(ShadowTimeStamp.der(a)) : new byte[][] {ShadowTimeStamp.der(a)}) {
                attrs.add(new DEROctetString(Algs.hash(hashAlgo, part)));
            }
        }
        return new DERSequence(new ASN1Encodable[] {algId(hashAlgo), hashes(sd.getCertificates(), hashAlgo),
            hashes(sd.getCRLs(), hashAlgo), new DERSequence(attrs)});
    }

    /** EN 319 122-1 5.5.3 with the content's hash. */
    private static byte[] atsV3Data(CMSSignedData cms, SignerInformation si, byte[] contentHash, ASN1Encodable index)
            throws PkiException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        put(o, ShadowTimeStamp.der(SignedData.getInstance(cms.toASN1Structure().getContent()).getEncapContentInfo()
                .getContentType()), contentHash);
        for (ASN1Encodable e : ASN1Sequence.getInstance(si.toASN1Structure())) {
            if (!(e instanceof ASN1TaggedObject) || ((ASN1TaggedObject) e).getTagNo() == 0) {
                put(o, ShadowTimeStamp.der(e));
            }
        }
        put(o, ShadowTimeStamp.der(index));
        return o.toByteArray();
    }

    /** Adds an archive-time-stamp v3 over the content (tbs when detached) or over its hash when given. */
    static void addArchiveTimeStampV3(long h, byte[] tbs, byte[] hash, int index, int hashAlgo, byte[] tsa)
            throws PkiException {
        ShadowSignedData.SD s = sd(h);
        SignerInformation si = signer(s.cms, index);
        boolean v3 = s.get(75, index, 1) != 0;
        ASN1Sequence hi = hashIndex(s.cms, si, v3, s.get(65, index, hashAlgo));
        TimeStampToken tok = ShadowTimeStamp.fetch(NativeState.utf8(tsa), hashAlgo, atsV3Data(s.cms, si, hash != null ? hash
                : Algs.hash(hashAlgo, content(s.cms, tbs)), hi));
        CMSSignedData t = tok.toCMSSignedData();
        SignerInformation ts = t.getSignerInfos().getSigners().iterator().next();
        AttributeTable u = ts.getUnsignedAttributes();
        ts = SignerInformation.replaceUnsignedAttributes(ts, (u == null ? new AttributeTable(new ASN1EncodableVector()) : u)
                .add(v3 ? HASH_INDEX_V3 : HASH_INDEX, hi));
        add(h, index, ATS_V3, CMSSignedData.replaceSigners(t, new SignerInformationStore(ts)).toASN1Structure());
    }

    private static TimeStampToken atsV3(long h, int index, int tsIndex) throws PkiException {
        return ShadowTimeStamp.token(ShadowTimeStamp.der(stamp(signer(sd(h).cms, index).getUnsignedAttributes(), ATS_V3,
                tsIndex)));
    }

    static int getArchiveTimeStampV3HashAlgo(long h, int index, int tsIndex) throws PkiException {
        return imprintAlgo(atsV3(h, index, tsIndex));
    }

    /** The ats-hash-index-v3 (else ats-hash-index) of an archive time stamp v3, or null. */
    private static Attribute indexOf(TimeStampToken tok) {
        AttributeTable u = tok.getUnsignedAttributes();
        return u == null ? null : u.get(HASH_INDEX_V3) != null ? u.get(HASH_INDEX_V3) : u.get(HASH_INDEX);
    }

    /** Whether each hash of the index still matches a certificate, CRL or unsigned attribute value of the signature. */
    private static boolean holds(CMSSignedData cms, SignerInformation si, Attribute a) throws PkiException {
        ASN1Sequence hi = ASN1Sequence.getInstance(a.getAttrValues().getObjectAt(0));
        int off = hi.size() - 3;
        int indexAlgo = off == 0 ? Algs.SHA256
                : Algs.hashCodeOfOid(AlgorithmIdentifier.getInstance(hi.getObjectAt(0)).getAlgorithm().getId());
        ASN1Sequence now = hashIndex(cms, si, a.getAttrType().equals(HASH_INDEX_V3), indexAlgo);
        for (int i = 0; i < 3; i++) {
            if (!Arrays.asList(ASN1Sequence.getInstance(now.getObjectAt(i + 1)).toArray()).containsAll(
                    Arrays.asList(ASN1Sequence.getInstance(hi.getObjectAt(i + off)).toArray()))) {
                return false;
            }
        }
        return true;
    }

    /** Verifies archive-time-stamp v3 tsIndex: its index still matches the signature, and the token is over it. */
    static long verifyArchiveTimeStampV3(long h, byte[] tbs, byte[] hash, int index, int tsIndex, long hCert)
            throws PkiException {
        CMSSignedData cms = sd(h).cms;
        SignerInformation si = signer(cms, index);
        TimeStampToken tok = atsV3(h, index, tsIndex);
        Attribute a = indexOf(tok);
        if (a == null) {
            throw NativeState.fail(-1, "the archive time stamp has no ats-hash-index");
        }
        if (!holds(cms, si, a)) {
            throw NativeState.fail(-1, "what the archive time stamp covers has changed");
        }
        ASN1Sequence hi = ASN1Sequence.getInstance(a.getAttrValues().getObjectAt(0));
        int algo = imprintAlgo(tok);
        return verified(tok.toCMSSignedData().toASN1Structure(), atsV3Data(cms, si, hash != null ? hash
                : Algs.hash(algo, content(cms, tbs)), hi), hCert);
    }

    // ---- what SignedData reads back

    private static final List<Integer> HAS_OR_COUNT = Arrays.asList(38, 39, 51, 52, 53, 61, 62, 63, 66);
    private static final ASN1ObjectIdentifier[] OF = {ESFAttributes.contentTimestamp, ESFAttributes.certificateRefs,
        ESFAttributes.revocationRefs, ESFAttributes.certValues, ESFAttributes.revocationValues, ESFAttributes.escTimeStamp,
        ESFAttributes.certCRLTimestamp, ESFAttributes.archiveTimestampV2, ATS_V3};

    /**
     * SignedData's CAdES read-backs of signer index, from its attributes; null for the other ids. 38, 39, 51, 52, 53:
     * whether it carries the content-time-stamp, complete-certificate-references, complete-revocation-references,
     * certificate-values, revocation-values; 61, 62, 63, 66: how many ES-C, certs-CRLs, archive v2 and v3 time stamps;
     * 47, 48: whether each of its certificate (revocation) references names a certificate (CRL, OCSP response) of its
     * values, of the SignedData or of its path; 49, 50: of its values (RFC 5126 6.3.3, 6.3.4); 74: the archive time
     * stamp v3 that 67 and 75 read (the one set, else the last); 67: whether its ats-hash-index still matches; 75:
     * whether that is an ats-hash-index-v3 (null with none: the choice for the next).
     */
    static Integer intAttribute(long h, int id, int index) throws PkiException {
        int k = HAS_OR_COUNT.indexOf(id);
        if (k < 0 && (id < 47 || id > 50) && id != 67 && id != 74 && id != 75) {
            return null;
        }
        ShadowSignedData.SD s = sd(h);
        SignerInformation si = signer(s.cms, index);
        AttributeTable u = si.getUnsignedAttributes();
        if (k >= 0) {
            return k > 4 ? stamps(u, OF[k]).size() : all(k == 0 ? si.getSignedAttributes() : u, OF[k]).length > 0 ? 1 : 0;
        }
        if (id <= 50) {
            return named(h, index, s.cms, u, id % 2 != 0, id < 49) ? 1 : 0;
        }
        int n = s.get(74, index, stamps(u, ATS_V3).size() - 1);
        if (id == 74 || n < 0) {
            return id == 74 ? Integer.valueOf(n) : id == 75 ? null : Integer.valueOf(0);
        }
        Attribute a = indexOf(atsV3(h, index, n));
        return a != null && (id == 75 ? a.getAttrType().equals(HASH_INDEX_V3) : holds(s.cms, si, a)) ? 1 : 0;
    }

    /** Whether each complete-certificate (else -revocation) reference names a value of the signer's, else of all given. */
    private static boolean named(long h, int index, CMSSignedData cms, AttributeTable u, boolean certs, boolean all)
            throws PkiException {
        Attribute r = u == null ? null : u.get(certs ? ESFAttributes.certificateRefs : ESFAttributes.revocationRefs);
        if (r == null) {
            throw NativeState.fail(-1, "no complete-" + (certs ? "certificate" : "revocation") + "-references");
        }
        List<ASN1Encodable> values = new ArrayList<ASN1Encodable>();
        Attribute v = u.get(certs ? ESFAttributes.certValues : ESFAttributes.revocationValues);
        if (v != null && certs) {
            for (ASN1Encodable e : ASN1Sequence.getInstance(v.getAttrValues().getObjectAt(0))) {
                values.add(Certificate.getInstance(e));
            }
        } else if (v != null) {
            RevocationValues rv = RevocationValues.getInstance(v.getAttrValues().getObjectAt(0));
            values.addAll(Arrays.asList(rv.getCrlVals()));
            values.addAll(Arrays.asList(rv.getOcspVals()));
        }
        if (all && certs) {
            for (Object o : cms.getCertificates().getMatches(null)) {
                values.add(((X509CertificateHolder) o).toASN1Structure());
            }
            CertObj c = signerCert(h, index);
            for (CertObj p : c == null ? Collections.<CertObj>emptyList() : ShadowCertificate.path(c)) {
                values.add(p.holder.toASN1Structure());
            }
        } else if (all) {
            for (Object o : cms.getCRLs().getMatches(null)) {
                values.add(((X509CRLHolder) o).toASN1Structure());
            }
            for (Object o : cms.getOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response).getMatches(null)) {
                values.add(basic(ShadowTimeStamp.der((ASN1Encodable) o)));
            }
        }
        List<ASN1Encodable> refs = new ArrayList<ASN1Encodable>();
        for (ASN1Encodable e : ASN1Sequence.getInstance(r.getAttrValues().getObjectAt(0))) {
            if (certs) {
                refs.add(OtherCertID.getInstance(e));
                continue;
            }
            CrlOcspRef x = CrlOcspRef.getInstance(e);
            refs.addAll(Arrays.asList(x.getCrlids() == null ? new CrlValidatedID[0] : x.getCrlids().getCrls()));
            refs.addAll(Arrays.asList(x.getOcspids() == null ? new OcspResponsesID[0] : x.getOcspids().getOcspResponses()));
        }
        for (ASN1Encodable ref : refs) {
            boolean found = false;
            for (ASN1Encodable value : values) {
                found |= names(ref, value);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static boolean hashOf(AlgorithmIdentifier algo, byte[] value, byte[] data) throws PkiException {
        return Arrays.equals(value, Algs.hash(Algs.hashCodeOfOid(algo.getAlgorithm().getId()), data));
    }

    /** Whether a reference (OtherCertID, CrlValidatedID, OcspResponsesID) names the value (certificate, CRL, OCSP). */
    private static boolean names(ASN1Encodable ref, ASN1Encodable v) throws PkiException {
        byte[] d = ShadowTimeStamp.der(v);
        if (ref instanceof OtherCertID) {
            OtherCertID id = (OtherCertID) ref;
            Certificate c = v instanceof Certificate ? (Certificate) v : null;
            return c != null && hashOf(id.getAlgorithmHash(), id.getCertHash(), d) && (id.getIssuerSerial() == null
                    || id.getIssuerSerial().equals(new IssuerSerial(c.getIssuer(), c.getSerialNumber().getValue())));
        }
        OtherHash oh = ref instanceof CrlValidatedID ? ((CrlValidatedID) ref).getCrlHash()
                : ((OcspResponsesID) ref).getOcspRepHash();
        if (ref instanceof CrlValidatedID) {
            CrlIdentifier id = ((CrlValidatedID) ref).getCrlIdentifier();
            return v instanceof CertificateList && hashOf(oh.getHashAlgorithm(), oh.getHashValue(), d)
                    && (id == null || id.equals(crlIdentifier(new X509CRLHolder((CertificateList) v))));
        }
        ResponseData r = v instanceof BasicOCSPResponse ? ((BasicOCSPResponse) v).getTbsResponseData() : null;
        // the hash of the BasicOCSPResponse, or of the OCSPResponse around it
        return r != null && ((OcspResponsesID) ref).getOcspIdentifier().equals(new OcspIdentifier(r.getResponderID(),
                r.getProducedAt())) && (oh == null || hashOf(oh.getHashAlgorithm(), oh.getHashValue(), d)
                || hashOf(oh.getHashAlgorithm(), oh.getHashValue(), ShadowTimeStamp.der(new OCSPResponse(new OCSPResponseStatus(
                OCSPResponseStatus.SUCCESSFUL), new ResponseBytes(OCSPObjectIdentifiers.id_pkix_ocsp_basic, new DEROctetString(d))))));
    }
}
