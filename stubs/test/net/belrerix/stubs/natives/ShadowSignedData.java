// Stand-in (Robolectric shadow) for the natives of net.belrerix.pki.SignedData: CMS signing (attached or detached, signed attributes, a key, a device or a SignHash callback, RFC 3161 time stamps) and verification, through BouncyCastle.
package net.belrerix.stubs.natives;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.GetSignCertCallback;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.RevokeInfo3;
import net.belrerix.pki.SignHash;
import net.belrerix.pki.SignedData;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.RecipientKeyIdentifier;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.smime.SMIMEAttributes;
import org.bouncycastle.asn1.smime.SMIMEEncryptionKeyPreferenceAttribute;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.encoders.Hex;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Attribute ids are SignedData's (1 signer count, 2 detached, 3 sign algorithm, 4 signing time, 5
 * content info, 6 key id, 7 include-cert option, 11 signing time, 12 TSA time, 13 content OID, 14
 * verify validity, 15 has TSA time, 20/21 attribute counts, 22 the signature value in hex, 41 verify
 * level, 76 hash algorithm). The key is, in this order: the SignHash callback, the device's key pair
 * for the sign certificate, the certificate's own key pair (a PFX one). Verification checks each
 * signature (level 1, the default), the signer certificate's validity (unless turned off) and with
 * level 2 or more its path to a trusted root. Streaming sign returns everything from signFinal;
 * streaming verify returns the content once the whole SignedData has arrived.
 */
@Implements(value = SignedData.class, isInAndroidSdk = false)
public class ShadowSignedData {
    private static final String TST_OID = "1.2.840.113549.1.9.16.2.14";

    static final class SD {
        final boolean signMode;
        final Map<Long, Integer> ints = new HashMap<Long, Integer>();
        final Map<Long, String> strings = new HashMap<Long, String>();
        CertObj signCert;
        String pin;
        SoftDevice device;
        SignHash callback;
        final List<CertObj> certs = new ArrayList<CertObj>();
        final List<byte[]> crls = new ArrayList<byte[]>();
        final List<byte[]> ocsps = new ArrayList<byte[]>();
        final Map<Integer, List<Attribute>> signedAttrs = new HashMap<Integer, List<Attribute>>();
        final Map<Integer, List<Attribute>> unsignedAttrs = new HashMap<Integer, List<Attribute>>();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] detachedSig;
        CMSSignedData cms;
        /** the content's hash by digest algorithm OID (detachedSetHashValue), signed in its place */
        final Map<String, byte[]> hashes = new HashMap<String, byte[]>();

        SD(boolean signMode) {
            this.signMode = signMode;
        }

        int get(int attr, int index, int dflt) {
            Integer v = ints.get(key(attr, index));
            if (v == null && index >= 0) {
                v = ints.get(key(attr, -1));
            }
            return v == null ? dflt : v;
        }
    }

    static long key(int attr, int index) {
        return (long) attr << 32 | (index & 0xffffffffL);
    }

    static SD sd(long h) throws PkiException {
        return NativeState.get(h, SD.class);
    }

    @Implementation
    protected static long newSignedData(boolean sign) {
        return NativeState.put(new SD(sign));
    }

    @Implementation
    protected static long newSignedDataVerifyHandle() {
        return NativeState.put(new SD(false));
    }

    @Implementation
    protected static void freeSignedData(long hSignedData) {
        NativeState.free(hSignedData);
    }

    // ---- settings

    @Implementation
    protected static void setIntegerAttribute(long h, int integerType, int index, int value) throws PkiException {
        sd(h).ints.put(key(integerType, index), value);
    }

    @Implementation
    protected static void setStringAttribute(long h, int stringType, int index, byte[] value) throws PkiException {
        sd(h).strings.put(key(stringType, index), NativeState.utf8(value));
    }

    @Implementation
    protected static void setSignCertificate(long h, long hCert, byte[] pwd) throws PkiException {
        SD s = sd(h);
        s.signCert = NativeState.get(hCert, CertObj.class);
        s.pin = pwd == null ? null : NativeState.utf8(pwd);
    }

    @Implementation
    protected static void setDevice(long h, long hDevice) throws PkiException {
        sd(h).device = NativeState.get(hDevice, SoftDevice.class);
    }

    @Implementation
    protected static void setSignCallback(long h, SignHash signHash) throws PkiException {
        sd(h).callback = signHash;
    }

    @Implementation
    protected static void addCert(long h, long ca) throws PkiException {
        sd(h).certs.add(NativeState.get(ca, CertObj.class));
    }

    @Implementation
    protected static void addRootCert(long h, long rootCert) throws PkiException {
        if (rootCert != 0) {
            sd(h).certs.add(NativeState.get(rootCert, CertObj.class));
        }
    }

    @Implementation
    protected static void addCRL(long h, byte[] crl, int offset, int length) throws PkiException {
        sd(h).crls.add(NativeState.slice(crl, offset, length));
    }

    @Implementation
    protected static void addOCSP(long h, int option, byte[] ocsp, int offset, int len, long hocspCert) throws PkiException {
        SD s = sd(h);
        s.ocsps.add(NativeState.slice(ocsp, offset, len));
        if (hocspCert != 0) {
            s.certs.add(NativeState.get(hocspCert, CertObj.class));
        }
    }

    @Implementation
    protected static void addSignedAttribute(long h, int signerIndex, byte[] attrType, byte[] values) throws PkiException {
        SD s = sd(h);
        if (s.cms != null) {
            throw NativeState.fail(-1, "signed attributes are fixed once signed");
        }
        add(s.signedAttrs, signerIndex, attribute(attrType, values));
    }

    @Implementation
    protected static void addUnsignedAttribute(long h, int signerIndex, byte[] attrType, byte[] values) throws PkiException {
        SD s = sd(h);
        Attribute a = attribute(attrType, values);
        if (s.cms == null) {
            add(s.unsignedAttrs, signerIndex, a);
            return;
        }
        SignerInformation si = signer(s, signerIndex);
        AttributeTable t = si.getUnsignedAttributes();
        replace(s, si, SignerInformation.replaceUnsignedAttributes(si, (t == null ? new AttributeTable(new ASN1EncodableVector())
                : t).add(a.getAttrType(), a.getAttrValues().getObjectAt(0))));
    }

    @Implementation
    protected static void deleteUnsignedAttribute(long h, int signerIndex, byte[] attrType) throws PkiException {
        SD s = sd(h);
        SignerInformation si = signer(s, signerIndex);
        AttributeTable t = si.getUnsignedAttributes();
        if (t != null) {
            replace(s, si, SignerInformation.replaceUnsignedAttributes(si, t.remove(new ASN1ObjectIdentifier(
                    NativeState.utf8(attrType)))));
        }
    }

    /** adbe-revocationInfoArchival: SEQUENCE {[0] CRLs, [1] OCSP responses}, a signed attribute. */
    @Implementation
    protected static void setAdbeRevocationInfoArchival(long h, int signerIndex, byte[][] crls, int crlCount,
            byte[][] ocsps, int ocspCount) throws PkiException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        try {
            if (crlCount > 0) {
                ASN1EncodableVector c = new ASN1EncodableVector();
                for (int i = 0; i < crlCount; i++) {
                    c.add(CertificateList.getInstance(crls[i]));
                }
                v.add(new DERTaggedObject(true, 0, new DERSequence(c)));
            }
            if (ocspCount > 0) {
                ASN1EncodableVector o = new ASN1EncodableVector();
                for (int i = 0; i < ocspCount; i++) {
                    o.add(ASN1Primitive.fromByteArray(ocsps[i]));
                }
                v.add(new DERTaggedObject(true, 1, new DERSequence(o)));
            }
        } catch (Exception e) {
            throw NativeState.fail(-1, "bad revocation info: " + e.getMessage());
        }
        add(sd(h).signedAttrs, signerIndex, new Attribute(new ASN1ObjectIdentifier("1.2.840.113583.1.1.8"),
                new DERSet(new DERSequence(v))));
    }

    @Implementation
    protected static void applySignConfig(long h) throws PkiException {
        sd(h);
    }

    private static void add(Map<Integer, List<Attribute>> m, int index, Attribute a) {
        int i = Math.max(index, 0);
        if (!m.containsKey(i)) {
            m.put(i, new ArrayList<Attribute>());
        }
        m.get(i).add(a);
    }

    private static Attribute attribute(byte[] type, byte[] values) throws PkiException {
        try {
            return new Attribute(new ASN1ObjectIdentifier(NativeState.utf8(type)), ASN1Set.getInstance(values));
        } catch (RuntimeException e) {
            throw NativeState.fail(-1, "bad attribute value list");
        }
    }

    // ---- signing

    @Implementation
    protected static byte[] sign(long h, byte[] data, int offset, int length) throws PkiException {
        return signContent(sd(h), NativeState.slice(data, offset, length));
    }

    @Implementation
    protected static byte[] signInit(long h) throws PkiException {
        sd(h).buf = new ByteArrayOutputStream();
        return new byte[0];
    }

    @Implementation
    protected static byte[] signUpdate(long h, byte[] data, int offset, int length) throws PkiException {
        sd(h).buf.write(data, offset, length);
        return new byte[0];
    }

    @Implementation
    protected static byte[] signFinal(long h) throws PkiException {
        SD s = sd(h);
        return signContent(s, s.buf.toByteArray());
    }

    @Implementation
    protected static byte[] signWithTimeStamp(long h, byte[] data, int offset, int len, byte[] tsa) throws PkiException {
        SD s = sd(h);
        signContent(s, NativeState.slice(data, offset, len));
        stamp(s, 0, Algs.SHA256, NativeState.utf8(tsa));
        return encode(s);
    }

    @Implementation
    protected static byte[] signWithTimeStampFinal(long h, byte[] tsa) throws PkiException {
        SD s = sd(h);
        signContent(s, s.buf.toByteArray());
        stamp(s, 0, Algs.SHA256, NativeState.utf8(tsa));
        return encode(s);
    }

    @Implementation
    protected static void attachSignatureTimeStamp(long h, int index, int hashAlgo, byte[] tsa) throws PkiException {
        stamp(sd(h), index, hashAlgo, NativeState.utf8(tsa));
    }

    private static byte[] signContent(SD s, byte[] content) throws PkiException {
        if (s.signCert == null) {
            throw NativeState.fail(-1, "no sign certificate");
        }
        final CertObj cert = s.signCert;
        ContentSigner signer = contentSigner(s, cert, s.get(3, 0, ShadowConfigure.signFor(cert.pub())));
        try {
            final boolean signingTime = s.get(4, 0, 1) != 0;
            final List<Attribute> extra = new ArrayList<Attribute>();
            if (s.signedAttrs.containsKey(0)) {
                extra.addAll(s.signedAttrs.get(0));
            }
            Cades.contentTimeStamp(s, content, extra);
            if (s.get(9, 0, 0) != 0) {
                int h = s.get(10, 0, Algs.SHA256);
                ESSCertIDv2 id = new ESSCertIDv2(new AlgorithmIdentifier(new ASN1ObjectIdentifier(Algs.hashOid(h))),
                        Algs.hash(h, cert.der));
                extra.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(new SigningCertificateV2(
                        new ESSCertIDv2[] {id}))));
            }
            CMSAttributeTableGenerator signedGen = new CMSAttributeTableGenerator() {
                @Override
                public AttributeTable getAttributes(@SuppressWarnings("rawtypes") Map params) {
                    Hashtable<ASN1ObjectIdentifier, Attribute> t = new Hashtable<ASN1ObjectIdentifier, Attribute>();
                    t.put(CMSAttributes.contentType, new Attribute(CMSAttributes.contentType,
                            new DERSet((ASN1ObjectIdentifier) params.get(CMSAttributeTableGenerator.CONTENT_TYPE))));
                    t.put(CMSAttributes.messageDigest, new Attribute(CMSAttributes.messageDigest,
                            new DERSet(new DEROctetString((byte[]) params.get(CMSAttributeTableGenerator.DIGEST)))));
                    if (signingTime) {
                        t.put(CMSAttributes.signingTime, new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
                    }
                    for (Attribute a : extra) {
                        t.put(a.getAttrType(), a);
                    }
                    return new AttributeTable(t);
                }
            };
            SignerInfoGeneratorBuilder b = new SignerInfoGeneratorBuilder(digests(s)).setSignedAttributeGenerator(signedGen);
            if (s.unsignedAttrs.containsKey(0)) {
                ASN1EncodableVector v = new ASN1EncodableVector();
                for (Attribute a : s.unsignedAttrs.get(0)) {
                    v.add(a);
                }
                b.setUnsignedAttributeGenerator(new SimpleAttributeTableGenerator(new AttributeTable(v)));
            }
            SignerInfoGenerator gen = s.get(6, 0, 0) != 0 ? b.build(signer, cert.subjectKeyId()) : b.build(signer, cert.holder);
            CMSSignedDataGenerator g = new CMSSignedDataGenerator();
            g.addSignerInfoGenerator(gen);
            g.addCertificates(new CollectionStore<X509CertificateHolder>(includedCerts(s)));
            for (byte[] crl : s.crls) {
                g.addCRL(new X509CRLHolder(crl));
            }
            for (byte[] ocsp : s.ocsps) {
                g.addOtherRevocationInfo(new ASN1ObjectIdentifier("1.3.6.1.5.5.7.16.2"), ASN1Primitive.fromByteArray(ocsp));
            }
            String contentOid = s.strings.get(key(13, -1));
            s.cms = g.generate(new CMSProcessableByteArray(new ASN1ObjectIdentifier(contentOid == null
                    ? CMSObjectIdentifiers.data.getId() : contentOid), content), s.get(2, -1, 0) == 0);
            return encode(s);
        } catch (SignFailure e) {
            throw e.cause;
        } catch (PkiException e) {
            throw e;
        } catch (Exception e) {
            throw NativeState.fail(-1, "sign fail: " + e.getMessage());
        }
    }

    private static final class SignFailure extends RuntimeException {
        final PkiException cause;

        SignFailure(PkiException cause) {
            super(cause);
            this.cause = cause;
        }
    }

    private static byte[] signHash(SD s, CertObj cert, int algo, byte[] hash) throws PkiException {
        if (s.callback != null) {
            Certificate c = new Certificate(cert.der);
            try {
                byte[] sig = s.callback.sign(c, algo, null, hash);
                if (sig == null) {
                    throw NativeState.fail(-69, "sign callback gave no signature");
                }
                return sig;
            } catch (PkiException e) {
                NativeState.lastError = -69;
                throw e;
            } finally {
                c.free();
            }
        }
        KeyRef k = null;
        if (s.device != null) {
            KeyEntry e = s.device.findByPublicKey(cert.spki());
            k = e == null ? null : new KeyRef(s.device, e);
        }
        if (k == null) {
            k = cert.keyRef();
        }
        if (k == null) {
            throw NativeState.fail(-1, "no keypair for the sign certificate");
        }
        if (s.pin != null && k.dev != null && !k.dev.verifyPin(1, s.pin)) {
            throw NativeState.fail(-1, "wrong PIN");
        }
        return Algs.signHash(algo, k.priv(), hash, null);
    }

    /** INCLUDE_CERT_OPTION 1 none, 2 the sign certificate (default), 3 its path, 4 its path with the root. */
    private static List<X509CertificateHolder> includedCerts(SD s) {
        List<X509CertificateHolder> r = new ArrayList<X509CertificateHolder>();
        int option = s.get(7, -1, NativeState.includeCertOption);
        if (option >= 2) {
            List<CertObj> path = option == 2 ? Collections.singletonList(s.signCert) : ShadowCertificate.path(s.signCert);
            for (int i = 0; i < path.size(); i++) {
                CertObj c = path.get(i);
                if (option == 4 || i == 0 || !c.issuedBy(c)) {
                    r.add(c.holder);
                }
            }
        }
        for (CertObj c : s.certs) {
            if (!r.contains(c.holder)) {
                r.add(c.holder);
            }
        }
        return r;
    }

    private static byte[] encode(SD s) throws PkiException {
        if (s.cms == null) {
            throw NativeState.fail(-1, "nothing signed or decoded");
        }
        try {
            if (s.get(5, -1, 1) == 0) {
                return s.cms.toASN1Structure().getContent().toASN1Primitive().getEncoded(ASN1Encoding.DER);
            }
            return s.cms.getEncoded(ASN1Encoding.DER);
        } catch (java.io.IOException e) {
            throw new PkiException(e);
        }
    }

    @Implementation
    protected static byte[] encode(long h) throws PkiException {
        return encode(sd(h));
    }

    /** Fetches an RFC 3161 token over the signature value from the TSA and adds it as an unsigned attribute. */
    private static void stamp(SD s, int index, int hashAlgo, String tsaUrl) throws PkiException {
        SignerInformation si = signer(s, index);
        try {
            TimeStampToken token = ShadowTimeStamp.fetch(tsaUrl, hashAlgo, si.getSignature());
            AttributeTable t = si.getUnsignedAttributes();
            replace(s, si, SignerInformation.replaceUnsignedAttributes(si, (t == null
                    ? new AttributeTable(new ASN1EncodableVector()) : t).add(new ASN1ObjectIdentifier(TST_OID),
                    token.toCMSSignedData().toASN1Structure())));
        } catch (PkiException e) {
            throw e;
        } catch (Exception e) {
            throw NativeState.fail(-1, "time stamp fail: " + e.getMessage());
        }
    }

    // ---- verification

    @Implementation
    protected static void verifyInit(long h) throws PkiException {
        SD s = sd(h);
        s.buf = new ByteArrayOutputStream();
        s.cms = null;
    }

    /** Returns the content once the bytes so far make the whole SignedData, else nothing yet. */
    @Implementation
    protected static byte[] verifyUpdate(long h, byte[] data, int offset, int length) throws PkiException {
        SD s = sd(h);
        s.buf.write(data, offset, length);
        if (s.cms != null || !complete(s.buf.toByteArray())) {
            return new byte[0];
        }
        s.cms = parse(s.buf.toByteArray(), null);
        return content(s.cms);
    }

    @Implementation
    protected static void verifyFinal(long h) throws PkiException {
        SD s = sd(h);
        if (s.cms == null) {
            s.cms = parse(s.buf.toByteArray(), null);
        }
        verifySigners(s);
    }

    @Implementation
    protected static void verifyPostCheck(long h) throws PkiException {
        sd(h);
    }

    @Implementation
    protected static byte[] verify(long h, byte[] signedData, int offset, int len) throws PkiException {
        SD s = sd(h);
        s.cms = parse(NativeState.slice(signedData, offset, len), null);
        verifySigners(s);
        return content(s.cms);
    }

    @Implementation
    protected static void detachedVerifyInit(long h, byte[] signedData, int offset, int length) throws PkiException {
        SD s = sd(h);
        s.detachedSig = NativeState.slice(signedData, offset, length);
        s.buf = new ByteArrayOutputStream();
        s.cms = parse(s.detachedSig, null);
    }

    @Implementation
    protected static void detachedVerifyUpdate(long h, byte[] data, int offset, int length) throws PkiException {
        sd(h).buf.write(data, offset, length);
    }

    @Implementation
    protected static void detachedVerifyFinal(long h) throws PkiException {
        SD s = sd(h);
        s.cms = parse(s.detachedSig, s.buf.toByteArray());
        verifySigners(s);
    }

    @Implementation
    protected static boolean detachedVerify(long h, byte[] data, int offset, int length, byte[] signedData) {
        try {
            SD s = sd(h);
            s.detachedSig = signedData;
            s.cms = parse(signedData, NativeState.slice(data, offset, length));
            verifySigners(s);
            return true;
        } catch (PkiException e) {
            return false;
        }
    }

    /** Verifies signer index against a digest of the content computed elsewhere. */
    @Implementation
    protected static boolean detachedVerifyHash(long h, int index, byte[] hashValue) {
        try {
            SD s = sd(h);
            CMSSignedData sig = parse(s.detachedSig, null);
            SignerInformation si = signer(s, index);
            s.cms = new CMSSignedData(Collections.singletonMap(si.getDigestAlgOID(), hashValue), sig.getEncoded());
            verifySigner(s, signer(s, index));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected static boolean isSign(byte[] data, int offset, int length) {
        try {
            parse(NativeState.slice(data, offset, length), null);
            return true;
        } catch (PkiException e) {
            return false;
        }
    }

    @Implementation
    protected static boolean isDetachedSign(byte[] data, int offset, int length) {
        try {
            return parse(NativeState.slice(data, offset, length), null).getSignedContent() == null;
        } catch (PkiException e) {
            return false;
        }
    }

    /** Whether the bytes hold a whole DER (or BER) element. */
    private static boolean complete(byte[] b) {
        if (b.length < 2) {
            return false;
        }
        int len = b[1] & 0xff;
        if (len == 0x80) {
            try {
                ASN1Primitive.fromByteArray(b);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        int head = 2;
        if (len > 0x80) {
            int n = len & 0x7f;
            if (b.length < 2 + n) {
                return false;
            }
            len = 0;
            for (int i = 0; i < n; i++) {
                len = len << 8 | (b[2 + i] & 0xff);
            }
            head += n;
        }
        return b.length >= head + len;
    }

    private static CMSSignedData parse(byte[] der, byte[] detachedContent) throws PkiException {
        try {
            ASN1Primitive p = ASN1Primitive.fromByteArray(der);
            org.bouncycastle.asn1.cms.ContentInfo ci = p instanceof org.bouncycastle.asn1.ASN1Sequence
                    && ((org.bouncycastle.asn1.ASN1Sequence) p).getObjectAt(0) instanceof ASN1ObjectIdentifier
                    ? org.bouncycastle.asn1.cms.ContentInfo.getInstance(p)
                    : new org.bouncycastle.asn1.cms.ContentInfo(CMSObjectIdentifiers.signedData, p);
            return detachedContent == null ? new CMSSignedData(ci)
                    : new CMSSignedData(new CMSProcessableByteArray(detachedContent), ci);
        } catch (Exception e) {
            throw NativeState.fail(-1, "bad SignedData: " + e.getMessage());
        }
    }

    private static byte[] content(CMSSignedData cms) {
        Object c = cms.getSignedContent() == null ? null : cms.getSignedContent().getContent();
        return c instanceof byte[] ? (byte[]) c : new byte[0];
    }

    private static void verifySigners(SD s) throws PkiException {
        int level = s.get(41, -1, 1);
        if (level == 0) {
            return;
        }
        Collection<SignerInformation> signers = s.cms.getSignerInfos().getSigners();
        if (signers.isEmpty()) {
            throw NativeState.fail(-1, "no signer");
        }
        for (SignerInformation si : signers) {
            verifySigner(s, si);
        }
    }

    private static void verifySigner(SD s, SignerInformation si) throws PkiException {
        CertObj cert = signerCert(s, si.getSID());
        if (cert == null) {
            throw NativeState.fail(-1, "signer certificate not found");
        }
        try {
            if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(NativeState.BC).build(cert.holder))) {
                throw NativeState.fail(-1, "signature verify fail");
            }
        } catch (PkiException e) {
            throw e;
        } catch (Exception e) {
            throw NativeState.fail(-1, "signature verify fail: " + e.getMessage());
        }
        if (s.get(14, -1, 1) != 0 && !cert.inValidity(new Date())) {
            throw NativeState.fail(-1, "signer certificate not in validity");
        }
        if (s.get(41, -1, 1) >= 2) {
            List<CertObj> p = ShadowCertificate.path(cert);
            if (!ShadowCertificate.trusted(p.get(p.size() - 1))) {
                throw NativeState.fail(-1, "signer certificate has no trusted root");
            }
        }
    }

    private static CertObj signerCert(SD s, SignerId sid) throws PkiException {
        for (Object o : s.cms.getCertificates().getMatches(sid)) {
            return CertObj.of(der(((X509CertificateHolder) o).toASN1Structure()));
        }
        List<CertObj> known = new ArrayList<CertObj>(s.certs);
        if (s.signCert != null) {
            known.add(s.signCert);
        }
        for (CertObj c : known) {
            if (sid.match(c.holder)) {
                return c;
            }
        }
        return null;
    }

    private static SignerInformation signer(SD s, int index) throws PkiException {
        return Cades.signer(s.cms, index);
    }

    private static void replace(SD s, SignerInformation old, SignerInformation now) {
        List<SignerInformation> l = new ArrayList<SignerInformation>();
        for (SignerInformation si : s.cms.getSignerInfos().getSigners()) {
            l.add(si == old ? now : si);
        }
        s.cms = CMSSignedData.replaceSigners(s.cms, new SignerInformationStore(l));
    }

    // ---- time stamps on signatures, and what S/MIME and the time-stamp natives take from a SignedData

    private static TimeStampToken signatureToken(SD s, int index) throws PkiException {
        Attribute a = attr(signer(s, index).getUnsignedAttributes(), TST_OID);
        return a == null ? null : ShadowTimeStamp.token(der(a.getAttrValues().getObjectAt(0)));
    }

    @Implementation
    protected static long getTimeStampHandle(long h, int index) throws PkiException {
        TimeStampToken t = signatureToken(sd(h), index);
        return t == null ? 0 : ShadowTimeStamp.handle(t);
    }

    @Implementation
    protected static long getTimeStampTsaCert(long h, int index) throws PkiException {
        TimeStampToken t = signatureToken(sd(h), index);
        return t == null ? 0 : NativeState.put(ShadowTimeStamp.signer(t, null));
    }

    /** The signer's time stamp is a good token over its signature value (signed by hCert when given). */
    @Implementation
    protected static boolean verifyWithTimeStamp(long h, int index, long hCert) {
        try {
            SD s = sd(h);
            Attribute a = attr(signer(s, index).getUnsignedAttributes(), TST_OID);
            if (a == null) {
                return false;
            }
            ShadowTimeStamp.verifyOver(der(a.getAttrValues().getObjectAt(0)), signer(s, index).getSignature(),
                    hCert == 0 ? null : NativeState.get(hCert, CertObj.class));
            return true;
        } catch (PkiException e) {
            return false;
        }
    }

    /**
     * Verifies a signer's certificate path (with the SignedData's certificates as CAs, its CRLs for
     * revocation when it has some) and leaves the result as attributes 43 (checked), 44 (status),
     * 45 (revocation reason) and 46 (revocation time); the CertVerify handle.
     */
    @Implementation
    protected static long getCertVerifyObject(long h, int signerIndex) throws PkiException {
        SD s = sd(h);
        CertObj c = signerCert(s, signer(s, signerIndex).getSID());
        if (c == null) {
            return 0;
        }
        ShadowCertVerify.CV v = new ShadowCertVerify.CV();
        v.cas.addAll(s.certs);
        for (Object o : s.cms.getCertificates().getMatches(null)) {
            v.cas.add(CertObj.of(der(((X509CertificateHolder) o).toASN1Structure())));
        }
        for (Object o : s.cms.getCRLs().getMatches(null)) {
            v.crls.add((X509CRLHolder) o);
        }
        if (!v.crls.isEmpty()) {
            v.option = net.belrerix.pki.CertVerify.OPTION_VERIFYEEREVOKE;
        }
        int[] r = ShadowCertVerify.verify(v, c);
        int status = r[0] == 1 ? r[1] : r[0];
        s.ints.put(key(43, signerIndex), 1);
        s.ints.put(key(44, signerIndex), status);
        if (status == 0 || status == -2) {
            Revocation rev = ShadowCertVerify.revocation(v);
            s.ints.put(key(45, signerIndex), rev.reason);
            s.strings.put(key(46, signerIndex), CertObj.generalizedTime(rev.revocationTime));
        }
        return NativeState.put(v);
    }

    /** A SignedData handle over CMS read elsewhere (a time-stamp token). */
    static long decoded(CMSSignedData cms) {
        SD s = new SD(false);
        s.cms = cms;
        return NativeState.put(s);
    }

    static byte[] signatureValue(long h, int index) throws PkiException {
        return signer(sd(h), index).getSignature();
    }

    /** Signs content with the SignedData's settings, attached or detached; the encoded SignedData. */
    static byte[] sign(long h, byte[] content, boolean detached) throws PkiException {
        SD s = sd(h);
        Integer before = s.ints.put(key(2, -1), detached ? 1 : 0);
        try {
            return signContent(s, content);
        } finally {
            if (before == null) {
                s.ints.remove(key(2, -1));
            } else {
                s.ints.put(key(2, -1), before);
            }
        }
    }

    /**
     * Verifies an encoded SignedData (with its detached content when given) on a SignedData handle,
     * the extra certificate helping to find the signer; returns the encapsulated content.
     */
    static byte[] verify(long h, byte[] signedData, byte[] detachedContent, CertObj extra) throws PkiException {
        SD s = sd(h);
        if (extra != null) {
            s.certs.add(extra);
        }
        s.detachedSig = signedData;
        s.cms = parse(signedData, detachedContent);
        verifySigners(s);
        return detachedContent != null ? detachedContent : content(s.cms);
    }

    /** Reads an encoded SignedData into a SignedData handle without verifying it. */
    static void decode(long h, byte[] signedData, byte[] detachedContent) throws PkiException {
        SD s = sd(h);
        s.detachedSig = signedData;
        s.cms = parse(signedData, detachedContent);
    }

    static long newVerifyHandle() {
        return NativeState.put(new SD(false));
    }

    // ---- reading

    @Implementation
    protected static int getIntegerAttribute(long h, int integerType, int index) throws PkiException {
        SD s = sd(h);
        int dflt = integerType == 4 || integerType == 5 || integerType == 14 || integerType == 41 || integerType == 75 ? 1 : integerType == 7 ? NativeState.includeCertOption : 0;
        if (s.cms == null) {
            return s.get(integerType, index, dflt);
        }
        switch (integerType) {
        case 1: return s.cms.getSignerInfos().size();
        case 2: return s.cms.getSignedContent() == null ? 1 : 0;
        case 3: {
            SignerInformation si = signer(s, index);
            int code = Algs.signOfOid(si.getEncryptionAlgOID());
            return code > 0 ? code : Algs.signFor(signerCert(s, si.getSID()).pub(), Algs.hashCodeOfOid(si.getDigestAlgOID()));
        }
        case 4: return attr(signer(s, index).getSignedAttributes(), CMSAttributes.signingTime.getId()) != null ? 1 : 0;
        case 15: return attr(signer(s, index).getUnsignedAttributes(), TST_OID) != null ? 1 : 0;
        case 19: return signer(s, index).getCounterSignatures().size();
        case 20: return size(signer(s, index).getSignedAttributes());
        case 21: return size(signer(s, index).getUnsignedAttributes());
        case 76: return Algs.hashCodeOfOid(signer(s, index).getDigestAlgOID());
        default: {
            Integer r = Cades.intAttribute(h, integerType, index);
            return r != null ? r : s.get(integerType, index, dflt);
        }
        }
    }

    @Implementation
    protected static byte[] getStringAttribute(long h, int stringType, int index) throws PkiException {
        SD s = sd(h);
        String set = s.strings.get(key(stringType, index));
        if (s.cms == null || set != null) {
            if (set == null) {
                throw NativeState.fail(-1, "no attribute " + stringType);
            }
            return NativeState.utf8(set);
        }
        switch (stringType) {
        case 11: {
            Attribute a = attr(signer(s, index).getSignedAttributes(), CMSAttributes.signingTime.getId());
            if (a == null) {
                throw NativeState.fail(-1, "no signing time");
            }
            return NativeState.utf8(CertObj.generalizedTime(Time.getInstance(a.getAttrValues().getObjectAt(0)).getDate()));
        }
        case 12: {
            Attribute a = attr(signer(s, index).getUnsignedAttributes(), TST_OID);
            if (a == null) {
                throw NativeState.fail(-1, "no time stamp");
            }
            try {
                return NativeState.utf8(CertObj.generalizedTime(new TimeStampToken(new CMSSignedData(
                        a.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded())).getTimeStampInfo().getGenTime()));
            } catch (Exception e) {
                throw NativeState.fail(-1, "bad time stamp: " + e.getMessage());
            }
        }
        case 13: return NativeState.utf8(s.cms.getSignedContentTypeOID());
        case 22: return NativeState.utf8(Hex.toHexString(signer(s, index).getSignature()).toUpperCase(java.util.Locale.ROOT));
        default: throw NativeState.fail(-1, "no attribute " + stringType);
        }
    }

    private static Attribute attr(AttributeTable t, String oid) {
        return t == null ? null : t.get(new ASN1ObjectIdentifier(oid));
    }

    private static int size(AttributeTable t) {
        return t == null ? 0 : t.size();
    }

    private static Attribute attrAt(AttributeTable t, int i) throws PkiException {
        if (t == null || i < 0 || i >= t.size()) {
            throw NativeState.fail(-1, "no attribute " + i);
        }
        return Attribute.getInstance(t.toASN1EncodableVector().get(i));
    }

    @Implementation
    protected static String getSignedAttributeType(long h, int signerIndex, int attrIndex) throws PkiException {
        return attrAt(signer(sd(h), signerIndex).getSignedAttributes(), attrIndex).getAttrType().getId();
    }

    @Implementation
    protected static byte[] getSignedAttributeValue(long h, int signerIndex, int attrIndex) throws PkiException {
        return der(attrAt(signer(sd(h), signerIndex).getSignedAttributes(), attrIndex).getAttrValues());
    }

    @Implementation
    protected static String getUnsignedAttributeType(long h, int signerIndex, int attrIndex) throws PkiException {
        return attrAt(signer(sd(h), signerIndex).getUnsignedAttributes(), attrIndex).getAttrType().getId();
    }

    @Implementation
    protected static byte[] getUnsignedAttributeValue(long h, int signerIndex, int attrIndex) throws PkiException {
        return der(attrAt(signer(sd(h), signerIndex).getUnsignedAttributes(), attrIndex).getAttrValues());
    }

    @Implementation
    protected static byte[] getUnsignedAttributeEncode(long h, int signerIndex, int attrIndex) throws PkiException {
        return der(attrAt(signer(sd(h), signerIndex).getUnsignedAttributes(), attrIndex));
    }

    private static byte[] der(org.bouncycastle.asn1.ASN1Encodable o) throws PkiException {
        try {
            return o.toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (java.io.IOException e) {
            throw new PkiException(e);
        }
    }

    @Implementation
    protected static long getSignCertificate(long h, int signerIndex) throws PkiException {
        SD s = sd(h);
        CertObj c = signerCert(s, signer(s, signerIndex).getSID());
        return NativeState.put(c);
    }

    @Implementation
    protected static byte[][] getCertificateSet(long h) throws PkiException {
        SD s = sd(h);
        List<byte[]> r = new ArrayList<byte[]>();
        for (Object o : s.cms.getCertificates().getMatches(null)) {
            r.add(der(((X509CertificateHolder) o).toASN1Structure()));
        }
        return r.toArray(new byte[0][]);
    }

    @Implementation
    protected static byte[][] getCRLs(long h) throws PkiException {
        SD s = sd(h);
        List<byte[]> r = new ArrayList<byte[]>();
        for (Object o : s.cms.getCRLs().getMatches(null)) {
            r.add(der(((X509CRLHolder) o).toASN1Structure()));
        }
        return r.toArray(new byte[0][]);
    }

    // ---- more signers on one document, and the certificates and revocation data carried in it

    private static final ASN1ObjectIdentifier MS_ENC_KEY_PREF = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.16.4");

    /**
     * One more signer over the content of the SignedData verified or decoded on this handle (or over the
     * hash detachedSetHashValue gave), with this handle's sign settings; the encoded SignedData with all
     * signers, certificates and revocation data.
     */
    @Implementation
    protected static byte[] coSign(long h) throws PkiException {
        SD s = sd(h);
        CMSSignedData old = s.cms;
        if (old == null || old.getSignedContent() == null && s.hashes.isEmpty()) {
            throw NativeState.fail(-1, "no SignedData with its content or hash to co-sign");
        }
        s.strings.put(key(13, -1), old.getSignedContentTypeOID());
        sign(h, content(old), old.isDetachedSignature());
        org.bouncycastle.asn1.cms.SignedData n = asn1(s.cms);
        s.cms = join(old, n.getDigestAlgorithms(), n.getCertificates(), n.getCRLs(), n.getSignerInfos());
        return encode(s);
    }

    /**
     * RFC 5652 11.4: a countersignature over signer signerIndex's signature value, with hSignCert's key
     * pair (else the sign certificate's; pwd its PIN), added to that signer as an unsigned attribute and
     * its certificate to the SignedData; the encoded SignedData.
     */
    @Implementation
    protected static byte[] countersign(long h, int signerIndex, int signAlgo, long hSignCert, byte[] pwd) throws PkiException {
        SD s = sd(h);
        SignerInformation si = signer(s, signerIndex);
        CertObj cert = hSignCert == 0 ? s.signCert : NativeState.get(hSignCert, CertObj.class);
        if (cert == null) {
            throw NativeState.fail(-1, "no sign certificate");
        }
        String pin = s.pin;
        s.pin = pwd == null ? pin : NativeState.utf8(pwd);
        try {
            CMSSignedDataGenerator g = new CMSSignedDataGenerator();
            g.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(digests(null)).build(contentSigner(s, cert,
                    signAlgo > 0 ? signAlgo : ShadowConfigure.signFor(cert.pub())), cert.holder));
            replace(s, si, SignerInformation.addCounterSigners(si, g.generateCounterSigners(si)));
            s.cms = join(s.cms, null, new DERSet(cert.holder.toASN1Structure()), null, null);
            return encode(s);
        } catch (SignFailure e) {
            throw e.cause;
        } catch (PkiException e) {
            throw e;
        } catch (Exception e) {
            throw NativeState.fail(-1, "countersign fail: " + e.getMessage());
        } finally {
            s.pin = pin;
        }
    }

    /** Countersignature countersignIndex of signer signerIndex is good over its signature value (checked with hCert when given). */
    @Implementation
    protected static boolean verifyCountersign(long h, int signerIndex, int countersignIndex, long hCert) {
        try {
            SD s = sd(h);
            SignerInformation cs = countersigner(s, signerIndex, countersignIndex);
            CertObj c = hCert == 0 ? signerCert(s, cs.getSID()) : NativeState.get(hCert, CertObj.class);
            return c != null && cs.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(NativeState.BC).build(c.holder));
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected static long getCountersignCert(long h, int signerIndex, int countersignIndex) throws PkiException {
        SD s = sd(h);
        return NativeState.put(signerCert(s, countersigner(s, signerIndex, countersignIndex).getSID()));
    }

    private static SignerInformation countersigner(SD s, int signerIndex, int index) throws PkiException {
        List<SignerInformation> l = new ArrayList<SignerInformation>(signer(s, signerIndex).getCounterSignatures().getSigners());
        if (index < 0 || index >= l.size()) {
            throw NativeState.fail(-1, "no countersignature " + index);
        }
        return l.get(index);
    }

    /**
     * GetSignCertCallback declares no methods, so there is nothing to call back: a signer's certificate is
     * looked for among the SignedData's certificates and those added to the handle.
     */
    @Implementation
    protected static void setGetSignCertCallback(long h, GetSignCertCallback getSignCertObj) throws PkiException {
        sd(h);
    }

    /** The content's hash under signer index's digest algorithm; signing on this handle then signs it (co-signing a detached SignedData). */
    @Implementation
    protected static void detachedSetHashValue(long h, int index, byte[] hash) throws PkiException {
        SD s = sd(h);
        s.hashes.put(signer(s, index).getDigestAlgOID(), hash.clone());
    }

    /** The ContentSigner of cert's key pair (signHash) for sign algorithm algo. */
    private static ContentSigner contentSigner(final SD sd, final CertObj cert, final int algo) throws PkiException {
        final PublicKey pub = cert.pub();
        final int hashCode = Algs.hashOfSign(algo);
        final AlgorithmIdentifier sigAlg = new AlgorithmIdentifier(new ASN1ObjectIdentifier(Algs.signOid(algo)));
        return new ContentSigner() {
            private final ByteArrayOutputStream tbs = new ByteArrayOutputStream();

            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return sigAlg;
            }

            @Override
            public OutputStream getOutputStream() {
                return tbs;
            }

            @Override
            public byte[] getSignature() {
                try {
                    byte[] hash = Algs.isSm2Sign(algo) ? Algs.hash(hashCode, Algs.sm2DefaultZ(pub, hashCode), tbs.toByteArray())
                            : Algs.hash(hashCode, tbs.toByteArray());
                    return signHash(sd, cert, algo, hash);
                } catch (PkiException e) {
                    throw new SignFailure(e);
                }
            }
        };
    }

    /** JCE digests; where detachedSetHashValue gave the content's hash, a digest that is that hash. */
    private static DigestCalculatorProvider digests(final SD s) throws OperatorCreationException {
        if (s == null || s.hashes.isEmpty()) {
            return new JcaDigestCalculatorProviderBuilder().setProvider(NativeState.BC).build();
        }
        return new DigestCalculatorProvider() {
            @Override
            public DigestCalculator get(final AlgorithmIdentifier alg) throws OperatorCreationException {
                final byte[] hash = s.hashes.get(alg.getAlgorithm().getId());
                if (hash == null) {
                    throw new OperatorCreationException("no hash value for " + alg.getAlgorithm());
                }
                return new DigestCalculator() {
                    @Override
                    public AlgorithmIdentifier getAlgorithmIdentifier() {
                        return alg;
                    }

                    @Override
                    public OutputStream getOutputStream() {
                        return new ByteArrayOutputStream();
                    }

                    @Override
                    public byte[] getDigest() {
                        return hash;
                    }
                };
            }
        };
    }

    /** base with more digest algorithms, certificates, revocation data and signer infos joined in. */
    private static CMSSignedData join(CMSSignedData base, ASN1Set digests, ASN1Set certs, ASN1Set crls, ASN1Set signers)
            throws PkiException {
        org.bouncycastle.asn1.cms.SignedData a = asn1(base);
        try {
            org.bouncycastle.asn1.cms.ContentInfo ci = new org.bouncycastle.asn1.cms.ContentInfo(CMSObjectIdentifiers.signedData,
                    new org.bouncycastle.asn1.cms.SignedData(union(a.getDigestAlgorithms(), digests), a.getEncapContentInfo(),
                    union(a.getCertificates(), certs), union(a.getCRLs(), crls), union(a.getSignerInfos(), signers)));
            CMSTypedData c = base.getSignedContent();
            return c == null ? new CMSSignedData(ci) : new CMSSignedData(c, ci);
        } catch (CMSException e) {
            throw NativeState.fail(-1, "bad SignedData: " + e.getMessage());
        }
    }

    private static org.bouncycastle.asn1.cms.SignedData asn1(CMSSignedData cms) {
        return org.bouncycastle.asn1.cms.SignedData.getInstance(cms.toASN1Structure().getContent());
    }

    private static ASN1Set union(ASN1Set a, ASN1Set b) {
        List<ASN1Primitive> l = new ArrayList<ASN1Primitive>();
        for (ASN1Set set : new ASN1Set[] {a, b}) {
            for (int i = 0; set != null && i < set.size(); i++) {
                if (!l.contains(set.getObjectAt(i).toASN1Primitive())) {
                    l.add(set.getObjectAt(i).toASN1Primitive());
                }
            }
        }
        return l.isEmpty() ? null : new DERSet(l.toArray(new ASN1Encodable[0]));
    }

    @Implementation
    protected static void addCRL(long h, long hCrl) throws PkiException {
        sd(h).crls.add(der(NativeState.get(hCrl, X509CRLHolder.class).toASN1Structure()));
    }

    /** Each RevocationInfoChoice of the SignedData, DER: a CRL, or [1] OtherRevocationInfoFormat (an OCSP response). */
    @Implementation
    protected static byte[][] getRevocationInfoChoices(long h) throws PkiException {
        ASN1Set set = asn1(sd(h).cms).getCRLs();
        byte[][] r = new byte[set == null ? 0 : set.size()][];
        for (int i = 0; i < r.length; i++) {
            r[i] = der(set.getObjectAt(i));
        }
        return r;
    }

    /** The SignedData's CRLs (type 1) and OCSP responses (type 2). */
    @Implementation
    protected static RevokeInfo3[] getAllRevokeInfo(long h) throws PkiException {
        List<RevokeInfo3> r = new ArrayList<RevokeInfo3>();
        for (byte[] crl : getCRLs(h)) {
            r.add(new RevokeInfo3(1, crl));
        }
        for (Object o : sd(h).cms.getOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response).getMatches(null)) {
            r.add(new RevokeInfo3(2, der((ASN1Encodable) o)));
        }
        return r.toArray(new RevokeInfo3[0]);
    }

    /** Handles of the certificates the SignedData carries. */
    @Implementation
    protected static long[] getAllPublicKeyCert(long h) throws PkiException {
        byte[][] certs = getCertificateSet(h);
        long[] r = new long[certs.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = NativeState.put(CertObj.of(certs[i]));
        }
        return r;
    }

    /**
     * RFC 8551 2.5.3: the SMIMEEncryptionKeyPreference signed attribute naming the certificate (preferType 0
     * issuerAndSerialNumber, 1 receipentKeyId, 2 subjectAltKeyIdentifier; 0x80 adds Microsoft's attribute
     * 1.3.6.1.4.1.311.16.4, its issuer and serial number); the SignedData carries the certificate.
     */
    @Implementation
    protected static void setEncCertificate(long h, int signerIndex, int preferType, long hCert) throws PkiException {
        SD s = sd(h);
        CertObj c = NativeState.get(hCert, CertObj.class);
        IssuerAndSerialNumber ias = new IssuerAndSerialNumber(c.holder.getIssuer(), c.holder.getSerialNumber());
        int type = preferType & 0x7f;
        add(s.signedAttrs, signerIndex, type == 0 ? new SMIMEEncryptionKeyPreferenceAttribute(ias) : type == 1
                ? new SMIMEEncryptionKeyPreferenceAttribute(new RecipientKeyIdentifier(c.subjectKeyId()))
                : new SMIMEEncryptionKeyPreferenceAttribute(new DEROctetString(c.subjectKeyId())));
        if ((preferType & 0x80) != 0) {
            add(s.signedAttrs, signerIndex, new Attribute(MS_ENC_KEY_PREF, new DERSet(ias)));
        }
        s.certs.add(c);
    }

    /** The certificate signer signerIndex's encryption key preference names, among those carried or added; 0 without one. */
    @Implementation
    protected static long getEncCertificate(long h, int signerIndex) throws PkiException {
        SD s = sd(h);
        AttributeTable t = signer(s, signerIndex).getSignedAttributes();
        Attribute a = attr(t, SMIMEAttributes.encrypKeyPref.getId());
        Attribute ms = attr(t, MS_ENC_KEY_PREF.getId());
        if (a == null && ms == null) {
            return 0;
        }
        ASN1TaggedObject o = a == null ? null : ASN1TaggedObject.getInstance(a.getAttrValues().getObjectAt(0));
        SignerId id;
        if (o == null || o.getTagNo() == 0) {
            IssuerAndSerialNumber ias = IssuerAndSerialNumber.getInstance(o == null ? ms.getAttrValues().getObjectAt(0)
                    : ASN1Sequence.getInstance(o, false));
            id = new SignerId(ias.getName(), ias.getSerialNumber().getValue());
        } else {
            id = new SignerId((o.getTagNo() == 1 ? RecipientKeyIdentifier.getInstance(o, false).getSubjectKeyIdentifier()
                    : ASN1OctetString.getInstance(o, false)).getOctets());
        }
        return NativeState.put(signerCert(s, id));
    }

    // ---- CAdES (RFC 5126, ETSI EN 319 122-1): time stamps, references and values; the work is Cades's

    @Implementation
    protected static byte[] attachSignatureTimeStamp(long h) throws PkiException {
        return Cades.attachSignatureTimeStamp(h);
    }

    @Implementation
    protected static void setContentTimeStamp(long h, int signerIndex, int digestAlgorithm, byte[] tsa) throws PkiException {
        Cades.setContentTimeStamp(h, digestAlgorithm, tsa);
    }

    @Implementation
    protected static long verifyContentTimeStamp(long h, int signerIndex, long hCert) throws PkiException {
        return Cades.verifyContentTimeStamp(h, signerIndex, hCert);
    }

    @Implementation
    protected static void setSigningCertificateAttribute(long h, int signerIndex, int digestAlgorithm, int hasIssuerSerialList,
            long[] certificates, int count, byte[] policy) throws PkiException {
        Cades.setSigningCertificateAttribute(h, signerIndex, digestAlgorithm, hasIssuerSerialList, certificates, count, policy);
    }

    @Implementation
    protected static void setCompleteCertificateRefs(long h, int signerIndex, int digestAlgorithm, int hasIssuerSerialList,
            long[] certificates, int count) throws PkiException {
        Cades.setCompleteCertificateRefs(h, signerIndex, digestAlgorithm, hasIssuerSerialList, certificates, count);
    }

    @Implementation
    protected static void addCompleteRevocationRef(long h, int signerIndex, int flag, int digestAlg, byte[] crldp, byte[] ocsprh)
            throws PkiException {
        Cades.addCompleteRevocationRef(h, signerIndex, flag, digestAlg, crldp, ocsprh);
    }

    @Implementation
    protected static void setCertificateValues(long h, int signerIndex, long[] certificates, int count) throws PkiException {
        Cades.setCertificateValues(h, signerIndex, certificates, count);
    }

    @Implementation
    protected static void setRevocationValues(long h, int signerIndex, byte[][] crls, int crlCount, byte[][] ocsps,
            int ocspCount) throws PkiException {
        Cades.setRevocationValues(h, signerIndex, crls, crlCount, ocsps, ocspCount);
    }

    @Implementation
    protected static void addEscTimeStamp(long h, int index, int digestAlg, byte[] tsa) throws PkiException {
        Cades.addEscTimeStamp(h, index, digestAlg, tsa, true);
    }

    @Implementation
    protected static long verifyEscTimeStamp(long h, int signerIndex, int tsIndex, long hCert) throws PkiException {
        return Cades.verifyEscTimeStamp(h, signerIndex, tsIndex, hCert, true);
    }

    @Implementation
    protected static void addCertCRLTimeStamp(long h, int signerIndex, int alg, byte[] tsa) throws PkiException {
        Cades.addEscTimeStamp(h, signerIndex, alg, tsa, false);
    }

    @Implementation
    protected static long verifyCertCRLTimeStamp(long h, int signerIndex, int tsIndex, long hCert) throws PkiException {
        return Cades.verifyEscTimeStamp(h, signerIndex, tsIndex, hCert, false);
    }

    @Implementation
    protected static void addArchiveTimeStampV2(long h, byte[] tbs, int signerIndex, int digestAlgorithm, byte[] tsa)
            throws PkiException {
        Cades.addArchiveTimeStampV2(h, tbs, signerIndex, digestAlgorithm, tsa);
    }

    @Implementation
    protected static long verifyArchiveTimeStampV2(long h, byte[] signedData, byte[] tbs, int signerIndex, int tsIndex,
            long hCert) throws PkiException {
        return Cades.verifyArchiveTimeStampV2(h, signedData, tbs, signerIndex, tsIndex, hCert);
    }

    @Implementation
    protected static void addArchiveTimeStampV3(long h, byte[] tbs, int signerIndex, int digestAlgorithm, byte[] tsa)
            throws PkiException {
        Cades.addArchiveTimeStampV3(h, tbs, null, signerIndex, digestAlgorithm, tsa);
    }

    @Implementation
    protected static void addArchiveTimeStampV3ByHashValue(long h, byte[] hashValue, int signerIndex, int alg, byte[] tsa)
            throws PkiException {
        Cades.addArchiveTimeStampV3(h, null, hashValue, signerIndex, alg, tsa);
    }

    @Implementation
    protected static long verifyArchiveTimeStampV3(long h, byte[] tbs, int signerIndex, int tsIndex, long hCert)
            throws PkiException {
        return Cades.verifyArchiveTimeStampV3(h, tbs, null, signerIndex, tsIndex, hCert);
    }

    @Implementation
    protected static long verifyArchiveTimeStampV3ByHashValue(long h, byte[] hashValue, int signerIndex, int tsIndex,
            long hCert) throws PkiException {
        return Cades.verifyArchiveTimeStampV3(h, null, hashValue, signerIndex, tsIndex, hCert);
    }

    @Implementation
    protected static int getArchiveTimeStampV3HashAlgo(long h, int signerIndex, int tsIndex) throws PkiException {
        return Cades.getArchiveTimeStampV3HashAlgo(h, signerIndex, tsIndex);
    }

    @Implementation
    protected static void attachATSHashIndex(long h, int index, int digestAlgorithm) throws PkiException {
        Cades.attachATSHashIndex(h, index, digestAlgorithm, false);
    }

    @Implementation
    protected static void attachATSHashIndexV3(long h, int index, int digestAlgorithm) throws PkiException {
        Cades.attachATSHashIndex(h, index, digestAlgorithm, true);
    }

    @Implementation
    protected static byte[][] decodeAttributeForATSHashIndexV3(byte[] derData) throws PkiException {
        return Cades.decodeAttributeForATSHashIndexV3(derData);
    }
}
