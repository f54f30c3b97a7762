// Stand-in (Robolectric shadows, one nested class each) for the natives of the deprecated net.belrerix.pki.asn1 classes (EnvelopedData, KeyTransRecipientInfo, RecipientInfos, RecipientIdentifier, IssuerAndSerialNumber, AlgorithmIdentifier), on BouncyCastle's CMS ASN.1.
package net.belrerix.stubs.natives;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.belrerix.pki.PkiException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Handles point at BouncyCastle's objects (AlgorithmIdentifier, IssuerAndSerialNumber,
 * RecipientIdentifier, KeyTransRecipientInfo) or at an envelope being edited (its recipient list
 * changes, the rest stays as decoded). Serial numbers are the unsigned big-endian bytes.
 */
public final class ShadowAsn1 {
    private ShadowAsn1() {
    }

    static byte[] der(ASN1Encodable o) throws PkiException {
        return ShadowSEStamp.der(o);
    }

    static ASN1Primitive parse(byte[] b) throws PkiException {
        try {
            return ASN1Primitive.fromByteArray(b);
        } catch (Exception e) {
            throw NativeState.fail(-1, "bad der: " + e.getMessage());
        }
    }

    @Implements(value = net.belrerix.pki.asn1.AlgorithmIdentifier.class, isInAndroidSdk = false)
    public static class ShadowAlgorithmIdentifier {
        @RealObject
        private net.belrerix.pki.asn1.AlgorithmIdentifier real;

        @Implementation
        protected static byte[] encode(byte[] algorithm) throws PkiException {
            return der(new AlgorithmIdentifier(new ASN1ObjectIdentifier(NativeState.utf8(algorithm))));
        }

        @Implementation
        protected static byte[] encode(byte[] algorithm, byte[] parameters) throws PkiException {
            return der(new AlgorithmIdentifier(new ASN1ObjectIdentifier(NativeState.utf8(algorithm)), parse(parameters)));
        }

        private void fill(AlgorithmIdentifier a) throws PkiException {
            ReflectionHelpers.setField(real, "algorithm", a.getAlgorithm().getId());
            ReflectionHelpers.setField(real, "parameters", a.getParameters() == null ? null : der(a.getParameters()));
        }

        @Implementation
        protected void init(long handle) throws PkiException {
            fill(NativeState.get(handle, AlgorithmIdentifier.class));
        }

        @Implementation
        protected void init(byte[] asn1, int offset, int length) throws PkiException {
            try {
                fill(AlgorithmIdentifier.getInstance(parse(NativeState.slice(asn1, offset, length))));
            } catch (IllegalArgumentException e) {
                throw NativeState.fail(-1, "bad AlgorithmIdentifier");
            }
        }
    }

    @Implements(value = net.belrerix.pki.asn1.IssuerAndSerialNumber.class, isInAndroidSdk = false)
    public static class ShadowIssuerAndSerialNumber {
        @RealObject
        private net.belrerix.pki.asn1.IssuerAndSerialNumber real;

        /** issuer: the DER Name; serialNumber: its unsigned bytes */
        @Implementation
        protected static byte[] derEncode(byte[] issuer, byte[] serialNumber) throws PkiException {
            return der(new IssuerAndSerialNumber(X500Name.getInstance(parse(issuer)), new BigInteger(1, serialNumber)));
        }

        @Implementation
        protected void init(long handle) throws PkiException {
            IssuerAndSerialNumber i = NativeState.get(handle, IssuerAndSerialNumber.class);
            ReflectionHelpers.setField(real, "issuer", der(i.getName()));
            ReflectionHelpers.setField(real, "serialNumber", org.bouncycastle.util.encoders.Hex.decode(
                    CertObj.serialHex(i.getSerialNumber().getValue())));
            ReflectionHelpers.setField(real, "encode", der(i));
        }
    }

    @Implements(value = net.belrerix.pki.asn1.RecipientIdentifier.class, isInAndroidSdk = false)
    public static class ShadowRecipientIdentifier {
        @RealObject
        private net.belrerix.pki.asn1.RecipientIdentifier real;

        /** Sets the type (and key identifier); the IssuerAndSerialNumber's handle, or 0. */
        @Implementation
        protected long init(long handle) throws PkiException {
            RecipientIdentifier r = NativeState.get(handle, RecipientIdentifier.class);
            if (r.getId() instanceof ASN1OctetString) {
                ReflectionHelpers.setField(real, "type", net.belrerix.pki.asn1.RecipientIdentifier.SUBJECT_KEY_IDENTIFIER);
                ReflectionHelpers.setField(real, "subjectKeyIdentifier", ((ASN1OctetString) r.getId()).getOctets());
                return 0;
            }
            ReflectionHelpers.setField(real, "type", net.belrerix.pki.asn1.RecipientIdentifier.ISSUER_AND_SERIALNUMBER);
            return NativeState.put(IssuerAndSerialNumber.getInstance(r.getId()));
        }

        @Implementation
        protected static byte[] encode(byte[] subjectKeyIdentifier) throws PkiException {
            return der(new RecipientIdentifier(new DEROctetString(subjectKeyIdentifier)));
        }
    }

    @Implements(value = net.belrerix.pki.asn1.KeyTransRecipientInfo.class, isInAndroidSdk = false)
    public static class ShadowKeyTransRecipientInfo {
        @RealObject
        private net.belrerix.pki.asn1.KeyTransRecipientInfo real;

        static KeyTransRecipientInfo make(int version, byte[] rid, byte[] alg, byte[] key) throws PkiException {
            try {
                return KeyTransRecipientInfo.getInstance(new DERSequence(new ASN1Encodable[] {new ASN1Integer(version),
                    RecipientIdentifier.getInstance(parse(rid)), AlgorithmIdentifier.getInstance(parse(alg)),
                    new DEROctetString(key)}));
            } catch (IllegalArgumentException e) {
                throw NativeState.fail(-1, "bad KeyTransRecipientInfo: " + e.getMessage());
            }
        }

        @Implementation
        protected static long toHandle(int version, byte[] rid, byte[] alg, byte[] key) throws PkiException {
            return NativeState.put(make(version, rid, alg, key));
        }

        @Implementation
        protected static byte[] encode(int version, byte[] rid, byte[] alg, byte[] key) throws PkiException {
            return der(make(version, rid, alg, key));
        }

        @Implementation
        protected static void freeHandle(long handle) {
            NativeState.free(handle);
        }

        @Implementation
        protected void init(long handle) throws PkiException {
            KeyTransRecipientInfo k = NativeState.get(handle, KeyTransRecipientInfo.class);
            ReflectionHelpers.setField(real, "version", k.getVersion().intValueExact());
            ReflectionHelpers.setField(real, "encryptedKey", k.getEncryptedKey().getOctets());
            ReflectionHelpers.setField(real, "ridHandle", NativeState.put(k.getRecipientIdentifier()));
            ReflectionHelpers.setField(real, "keyEncryptionAlgorithmHandle", NativeState.put(k.getKeyEncryptionAlgorithm()));
        }
    }

    static long[] keyTrans(ASN1Set infos) {
        List<Long> r = new ArrayList<Long>();
        for (ASN1Encodable e : infos) {
            ASN1Encodable info = RecipientInfo.getInstance(e).getInfo();
            if (info instanceof KeyTransRecipientInfo) {
                r.add(NativeState.put(info));
            }
        }
        long[] a = new long[r.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = r.get(i);
        }
        return a;
    }

    @Implements(value = net.belrerix.pki.asn1.RecipientInfos.class, isInAndroidSdk = false)
    public static class ShadowRecipientInfos {
        @Implementation
        protected static long[] getKeyTransRecipientInfo(byte[] recipientInfos) {
            try {
                return keyTrans(ASN1Set.getInstance(parse(recipientInfos)));
            } catch (Exception e) {
                return null;
            }
        }
    }

    /** An envelope being edited: what was decoded, and its recipient list. */
    static final class Env {
        org.bouncycastle.asn1.cms.EnvelopedData ed;
        final List<ASN1Encodable> recipients = new ArrayList<ASN1Encodable>();
    }

    @Implements(value = net.belrerix.pki.asn1.EnvelopedData.class, isInAndroidSdk = false)
    public static class ShadowEnvelopedData {
        private static Env env(long h) throws PkiException {
            return NativeState.get(h, Env.class);
        }

        @Implementation
        protected long decodeEnvelopedData(byte[] buffer, int offset, int length) {
            try {
                ASN1Sequence s = ASN1Sequence.getInstance(parse(NativeState.slice(buffer, offset, length)));
                Env e = new Env();
                e.ed = org.bouncycastle.asn1.cms.EnvelopedData.getInstance(s.getObjectAt(0) instanceof ASN1ObjectIdentifier
                        ? ContentInfo.getInstance(s).getContent() : s);
                for (ASN1Encodable r : e.ed.getRecipientInfos()) {
                    e.recipients.add(r);
                }
                return NativeState.put(e);
            } catch (Exception e) {
                return 0;
            }
        }

        @Implementation
        protected long decodeEnvelopedDataFromBuffer(long buffer) throws PkiException {
            byte[] b = NativeBuffer.take(buffer);
            return decodeEnvelopedData(b, 0, b.length);
        }

        @Implementation
        protected static long encodeToBuffer(long h, boolean isContentInfo) throws PkiException {
            return NativeBuffer.put(encode(h, isContentInfo));
        }

        @Implementation
        protected static long getEncryptedContentToBuffer(long h) throws PkiException {
            return NativeBuffer.put(getEncryptedContent(h));
        }

        @Implementation
        protected static void freeEnvelopedData(long h) {
            NativeState.free(h);
        }

        @Implementation
        protected boolean addKeyTransRecipientInfo(long h, long hKtri) {
            try {
                env(h).recipients.add(new RecipientInfo(NativeState.get(hKtri, KeyTransRecipientInfo.class)));
                return true;
            } catch (PkiException e) {
                return false;
            }
        }

        /** Drops the key transport recipients whose identifier encodes as given. */
        @Implementation
        protected boolean deleteKeyTransRecipientInfo(long h, byte[] encodedRid) {
            try {
                boolean removed = false;
                for (ASN1Encodable r : new ArrayList<ASN1Encodable>(env(h).recipients)) {
                    ASN1Encodable info = RecipientInfo.getInstance(r).getInfo();
                    if (info instanceof KeyTransRecipientInfo && Arrays.equals(encodedRid,
                            der(((KeyTransRecipientInfo) info).getRecipientIdentifier()))) {
                        removed |= env(h).recipients.remove(r);
                    }
                }
                return removed;
            } catch (PkiException e) {
                return false;
            }
        }

        @Implementation
        protected static byte[] encode(long h, boolean isContentInfo) throws PkiException {
            Env e = env(h);
            ASN1EncodableVector v = new ASN1EncodableVector();
            for (ASN1Encodable r : e.recipients) {
                v.add(r);
            }
            org.bouncycastle.asn1.cms.EnvelopedData ed = new org.bouncycastle.asn1.cms.EnvelopedData(e.ed.getOriginatorInfo(),
                    new DERSet(v), e.ed.getEncryptedContentInfo(), e.ed.getUnprotectedAttrs());
            return der(isContentInfo ? new ContentInfo(CMSObjectIdentifiers.envelopedData, ed) : ed);
        }

        private static EncryptedContentInfo eci(long h) throws PkiException {
            return env(h).ed.getEncryptedContentInfo();
        }

        @Implementation
        protected static long getContentEncryptionAlgorithmIdentifier(long h) throws PkiException {
            return NativeState.put(eci(h).getContentEncryptionAlgorithm());
        }

        @Implementation
        protected static byte[] getEncryptedContent(long h) throws PkiException {
            ASN1OctetString c = eci(h).getEncryptedContent();
            return c == null ? null : c.getOctets();
        }

        @Implementation
        protected static String getEncryptedContentType(long h) throws PkiException {
            return eci(h).getContentType().getId();
        }

        @Implementation
        protected static int getVersion(long h) throws PkiException {
            return env(h).ed.getVersion().intValueExact();
        }

        @Implementation
        protected static long[] getKeyTransRecipientInfo(long h) throws PkiException {
            ASN1EncodableVector v = new ASN1EncodableVector();
            for (ASN1Encodable r : env(h).recipients) {
                v.add(r);
            }
            return keyTrans(new DERSet(v));
        }
    }
}
