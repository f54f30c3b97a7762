// Stand-in (Robolectric shadow) for the natives of net.belrerix.pki.SEStamp: the electronic seal (GM/T 0031 SESeal or GB/T 38540 SESeal) made, signed by its maker's certificate, read and verified, through BouncyCastle's ASN.1.
package net.belrerix.stubs.natives;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.SEStamp;
import net.belrerix.pki.SignHash;
import net.belrerix.pki.SignCallback;
import net.belrerix.pki.Util;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DERUTF8String;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * The structures are those the project's ASN1TypeManager names SESeal/SES_SealInfo (GM/T 0031: dates
 * UTCTime, certificates only, signInfo) and GBSESeal/GBSES_SealInfo (GB/T 38540: dates
 * GeneralizedTime, certificates or certificate digests, cert/signAlgID/signedValue). setId gives
 * the seal's esID, setVid the header's vendor id, the header id is "ES". The maker signs the DER
 * SEQUENCE {sealInfo, cert OCTET STRING, signature algorithm OID}. A certificate digest's type is
 * its hash algorithm OID.
 */
@Implements(value = SEStamp.class, isInAndroidSdk = false)
public class ShadowSEStamp {
    static final class Ext {
        final String oid;
        final boolean critical;
        final byte[] value;

        Ext(String oid, boolean critical, byte[] value) {
            this.oid = oid;
            this.critical = critical;
            this.value = value;
        }
    }

    static final class Stamp {
        final int format;
        int version;
        String vid = "";
        String esId = "";
        int type;
        String name = "";
        final List<byte[]> certs = new ArrayList<byte[]>();
        final List<Object[]> digests = new ArrayList<Object[]>();
        Date created;
        Date validStart;
        Date validEnd;
        String picType = "";
        byte[] picData = new byte[0];
        int width;
        int height;
        final List<Ext> exts = new ArrayList<Ext>();
        CertObj maker;
        int signAlgo;
        byte[] signature;
        byte[] encoded;

        Stamp(int format) {
            this.format = format;
            this.version = format == SEStamp.GMT_0031 ? 2 : 4;
        }
    }

    @RealObject
    private SEStamp real;

    private static Stamp stamp(long h) throws PkiException {
        return NativeState.get(h, Stamp.class);
    }

    /** Changing a signed seal drops its signature. */
    private static Stamp open(long h) throws PkiException {
        Stamp s = stamp(h);
        s.encoded = null;
        s.signature = null;
        return s;
    }

    @Implementation
    protected static long newStamp(int format) {
        return format == SEStamp.GMT_0031 || format == SEStamp.GBT_38540 ? NativeState.put(new Stamp(format)) : 0;
    }

    @Implementation
    protected static void freeStamp(long h) {
        NativeState.free(h);
    }

    // ---- setting

    @Implementation
    protected static void setVersion(long h, int version) throws PkiException {
        open(h).version = version;
    }

    @Implementation
    protected static void setVid(long h, byte[] vid) throws PkiException {
        open(h).vid = NativeState.utf8(vid);
    }

    @Implementation
    protected static void setId(long h, byte[] id) throws PkiException {
        open(h).esId = NativeState.utf8(id);
    }

    @Implementation
    protected static void setType(long h, int type) throws PkiException {
        open(h).type = type;
    }

    @Implementation
    protected static void setName(long h, byte[] name) throws PkiException {
        open(h).name = NativeState.utf8(name);
    }

    @Implementation
    protected static void setCreateDate(long h, byte[] date) throws PkiException {
        open(h).created = Util.parseGeneralizedTime(date);
    }

    @Implementation
    protected static void setValidStart(long h, byte[] time) throws PkiException {
        open(h).validStart = Util.parseGeneralizedTime(time);
    }

    @Implementation
    protected static void setValidEnd(long h, byte[] time) throws PkiException {
        open(h).validEnd = Util.parseGeneralizedTime(time);
    }

    @Implementation
    protected static void setPicture(long h, byte[] type, byte[] data, int offset, int length, int width, int height)
            throws PkiException {
        Stamp s = open(h);
        s.picType = NativeState.utf8(type);
        s.picData = NativeState.slice(data, offset, length);
        s.width = width;
        s.height = height;
    }

    @Implementation
    protected static void addCert(long h, long hCert) throws PkiException {
        Stamp s = open(h);
        if (!s.digests.isEmpty()) {
            throw NativeState.fail(-1, "the seal lists certificate digests");
        }
        s.certs.add(NativeState.get(hCert, CertObj.class).der);
    }

    @Implementation
    protected static void addCertDigest(long h, int hashAlgo, long hCert) throws PkiException {
        Stamp s = open(h);
        if (s.format == SEStamp.GMT_0031 || !s.certs.isEmpty()) {
            throw NativeState.fail(-1, s.certs.isEmpty() ? "a GM/T 0031 seal lists certificates" : "the seal lists certificates");
        }
        s.digests.add(new Object[] {Algs.hashOid(hashAlgo), Algs.hash(hashAlgo, NativeState.get(hCert, CertObj.class).der)});
    }

    @Implementation
    protected static void addExtension(long h, byte[] oid, boolean critical, byte[] value, int offset, int length)
            throws PkiException {
        open(h).exts.add(new Ext(NativeState.utf8(oid), critical, NativeState.slice(value, offset, length)));
    }

    // ---- encoding

    static ASN1Encodable time(int format, Date d) {
        return format == SEStamp.GMT_0031 ? new DERUTCTime(d) : new DERGeneralizedTime(d);
    }

    static DERSequence seq(ASN1Encodable... items) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (ASN1Encodable i : items) {
            if (i != null) {
                v.add(i);
            }
        }
        return new DERSequence(v);
    }

    static ASN1Encodable exts(List<Ext> exts) {
        if (exts.isEmpty()) {
            return null;
        }
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (Ext e : exts) {
            v.add(seq(new ASN1ObjectIdentifier(e.oid), e.critical ? ASN1Boolean.TRUE : null, new DEROctetString(e.value)));
        }
        return new DERSequence(v);
    }

    static DERSequence sealInfo(Stamp s) throws PkiException {
        if (s.created == null || s.validStart == null || s.validEnd == null) {
            throw NativeState.fail(-1, "seal dates not set");
        }
        ASN1EncodableVector list = new ASN1EncodableVector();
        for (byte[] c : s.certs) {
            list.add(new DEROctetString(c));
        }
        for (Object[] d : s.digests) {
            list.add(seq(new DERPrintableString((String) d[0]), new DEROctetString((byte[]) d[1])));
        }
        boolean gb = s.format == SEStamp.GBT_38540;
        DERSequence property = seq(new ASN1Integer(s.type), new DERUTF8String(s.name),
                gb ? new ASN1Integer(s.digests.isEmpty() ? SEStamp.CERTLIST_TYPE_CERT : SEStamp.CERTLIST_TYPE_CERTDIGEST) : null,
                new DERSequence(list), time(s.format, s.created), time(s.format, s.validStart), time(s.format, s.validEnd));
        return seq(seq(new DERIA5String("ES"), new ASN1Integer(s.version), new DERIA5String(s.vid)), new DERIA5String(s.esId),
                property, seq(new DERIA5String(s.picType), new DEROctetString(s.picData), new ASN1Integer(s.width),
                        new ASN1Integer(s.height)), exts(s.exts));
    }

    /** What the maker signs: SEQUENCE {info, cert, algorithm}. */
    static byte[] tbs(ASN1Encodable info, byte[] cert, String algOid) throws PkiException {
        return der(seq(info, new DEROctetString(cert), new ASN1ObjectIdentifier(algOid)));
    }

    static byte[] der(ASN1Encodable o) throws PkiException {
        try {
            return o.toASN1Primitive().getEncoded("DER");
        } catch (java.io.IOException e) {
            throw new PkiException(e);
        }
    }

    /** Signs the hash of tbs with the certificate's key, or through a SignHash callback. */
    static byte[] signBytes(byte[] tbs, int algo, CertObj cert, SignCallback callback, int callbackError) throws PkiException {
        int h = Algs.hashOfSign(algo);
        if (h < 0) {
            throw NativeState.fail(-9, "unsupported signature algorithm " + algo);
        }
        byte[] hash = Algs.isSm2Sign(algo) ? Algs.hash(h, Algs.sm2DefaultZ(cert.pub(), h), tbs) : Algs.hash(h, tbs);
        if (callback != null) {
            if (!(callback instanceof SignHash)) {
                throw NativeState.fail(callbackError, "the sign callback signs no hash");
            }
            net.belrerix.pki.Certificate c = new net.belrerix.pki.Certificate(cert.der);
            try {
                byte[] sig = ((SignHash) callback).sign(c, algo, null, hash);
                if (sig == null) {
                    throw NativeState.fail(callbackError, "sign callback gave no signature");
                }
                return sig;
            } catch (PkiException e) {
                NativeState.lastError = callbackError;
                throw e;
            } finally {
                c.free();
            }
        }
        KeyRef k = cert.keyRef();
        if (k == null) {
            throw NativeState.fail(-1, "no keypair for the sign certificate");
        }
        return Algs.signHash(algo, k.priv(), hash, null);
    }

    static boolean verifyBytes(byte[] tbs, int algo, CertObj cert, byte[] sig) throws PkiException {
        int h = Algs.hashOfSign(algo);
        if (h < 0) {
            return false;
        }
        byte[] hash = Algs.isSm2Sign(algo) ? Algs.hash(h, Algs.sm2DefaultZ(cert.pub(), h), tbs) : Algs.hash(h, tbs);
        return Algs.verifyHash(algo, cert.pub(), hash, sig, null);
    }

    static byte[] sign(Stamp s, int algo, CertObj cert, SignCallback callback) throws PkiException {
        DERSequence info = sealInfo(s);
        String oid = Algs.signOid(algo);
        byte[] sig = signBytes(tbs(info, cert.der, oid), algo, cert, callback, -167);
        s.maker = cert;
        s.signAlgo = algo;
        s.signature = sig;
        s.encoded = s.format == SEStamp.GMT_0031
                ? der(seq(info, seq(new DEROctetString(cert.der), new ASN1ObjectIdentifier(oid), new DERBitString(sig))))
                : der(seq(info, new DEROctetString(cert.der), new ASN1ObjectIdentifier(oid), new DERBitString(sig)));
        return s.encoded;
    }

    @Implementation
    protected static byte[] sign(long h, int algo, long hCert) throws PkiException {
        return sign(stamp(h), algo, NativeState.get(hCert, CertObj.class), null);
    }

    @Implementation
    protected static byte[] signWithCallback(long h, SignCallback signObj, int algo, long hCert) throws PkiException {
        return sign(stamp(h), algo, NativeState.get(hCert, CertObj.class), signObj);
    }

    /** The maker's signature, the maker's certificate and the seal in their validity at time. */
    static boolean verify(Stamp s, Date when) throws PkiException {
        if (s.signature == null) {
            return false;
        }
        return verifyBytes(tbs(sealInfo(s), s.maker.der, Algs.signOid(s.signAlgo)), s.signAlgo, s.maker, s.signature)
                && s.maker.inValidity(when) && !when.before(s.validStart) && !when.after(s.validEnd);
    }

    @Implementation
    protected static boolean verify(long h, byte[] time) throws PkiException {
        return verify(stamp(h), Util.parseGeneralizedTime(time));
    }

    // ---- decoding

    @Implementation
    protected static long decodeStamp(byte[] data, int offset, int length) {
        try {
            return NativeState.put(decode(NativeState.slice(data, offset, length)));
        } catch (Exception e) {
            return 0;
        }
    }

    static String text(ASN1Encodable e) {
        return ((ASN1String) e).getString();
    }

    static int integer(ASN1Encodable e) {
        return ASN1Integer.getInstance(e).intValueExact();
    }

    static Date date(ASN1Encodable e) throws Exception {
        return e instanceof ASN1UTCTime ? ((ASN1UTCTime) e).getAdjustedDate() : ((ASN1GeneralizedTime) e).getDate();
    }

    static void readExts(ASN1Encodable e, List<Ext> to) {
        for (ASN1Encodable x : ASN1Sequence.getInstance(e)) {
            ASN1Sequence ext = ASN1Sequence.getInstance(x);
            boolean crit = ext.size() == 3 && ASN1Boolean.getInstance(ext.getObjectAt(1)).isTrue();
            to.add(new Ext(ASN1ObjectIdentifier.getInstance(ext.getObjectAt(0)).getId(), crit,
                    ASN1OctetString.getInstance(ext.getObjectAt(ext.size() - 1)).getOctets()));
        }
    }

    static Stamp decode(byte[] der) throws Exception {
        ASN1Sequence top = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(der));
        boolean gm = top.size() == 2;
        Stamp s = new Stamp(gm ? SEStamp.GMT_0031 : SEStamp.GBT_38540);
        ASN1Sequence info = ASN1Sequence.getInstance(top.getObjectAt(0));
        ASN1Sequence header = ASN1Sequence.getInstance(info.getObjectAt(0));
        s.version = integer(header.getObjectAt(1));
        s.vid = text(header.getObjectAt(2));
        s.esId = text(info.getObjectAt(1));
        ASN1Sequence prop = ASN1Sequence.getInstance(info.getObjectAt(2));
        s.type = integer(prop.getObjectAt(0));
        s.name = text(prop.getObjectAt(1));
        int i = gm ? 2 : 3;
        for (ASN1Encodable c : ASN1Sequence.getInstance(prop.getObjectAt(i))) {
            if (c instanceof ASN1OctetString) {
                s.certs.add(((ASN1OctetString) c).getOctets());
            } else {
                ASN1Sequence d = ASN1Sequence.getInstance(c);
                s.digests.add(new Object[] {text(d.getObjectAt(0)), ASN1OctetString.getInstance(d.getObjectAt(1)).getOctets()});
            }
        }
        s.created = date(prop.getObjectAt(i + 1));
        s.validStart = date(prop.getObjectAt(i + 2));
        s.validEnd = date(prop.getObjectAt(i + 3));
        ASN1Sequence pic = ASN1Sequence.getInstance(info.getObjectAt(3));
        s.picType = text(pic.getObjectAt(0));
        s.picData = ASN1OctetString.getInstance(pic.getObjectAt(1)).getOctets();
        s.width = integer(pic.getObjectAt(2));
        s.height = integer(pic.getObjectAt(3));
        if (info.size() > 4) {
            readExts(info.getObjectAt(4), s.exts);
        }
        ASN1Sequence sign = gm ? ASN1Sequence.getInstance(top.getObjectAt(1)) : top;
        int j = gm ? 0 : 1;
        s.maker = CertObj.of(ASN1OctetString.getInstance(sign.getObjectAt(j)).getOctets());
        s.signAlgo = Algs.signOfOid(ASN1ObjectIdentifier.getInstance(sign.getObjectAt(j + 1)).getId());
        s.signature = DERBitString.getInstance(sign.getObjectAt(j + 2)).getOctets();
        s.encoded = der;
        return s;
    }

    // ---- reading

    @Implementation
    protected static int getFormat(long h) throws PkiException {
        return stamp(h).format;
    }

    @Implementation
    protected static int getVersion(long h) throws PkiException {
        return stamp(h).version;
    }

    @Implementation
    protected static byte[] getVid(long h) throws PkiException {
        return NativeState.utf8(stamp(h).vid);
    }

    @Implementation
    protected static byte[] getId(long h) throws PkiException {
        return NativeState.utf8(stamp(h).esId);
    }

    @Implementation
    protected static int getType(long h) throws PkiException {
        return stamp(h).type;
    }

    @Implementation
    protected static byte[] getName(long h) throws PkiException {
        return NativeState.utf8(stamp(h).name);
    }

    private static byte[] gt(Date d) throws PkiException {
        if (d == null) {
            throw NativeState.fail(-1, "date not set");
        }
        return NativeState.utf8(CertObj.generalizedTime(d));
    }

    @Implementation
    protected static byte[] getCreateDate(long h) throws PkiException {
        return gt(stamp(h).created);
    }

    @Implementation
    protected static byte[] getValidStart(long h) throws PkiException {
        return gt(stamp(h).validStart);
    }

    @Implementation
    protected static byte[] getValidEnd(long h) throws PkiException {
        return gt(stamp(h).validEnd);
    }

    @Implementation
    protected static int getCertListType(long h) throws PkiException {
        return stamp(h).digests.isEmpty() ? SEStamp.CERTLIST_TYPE_CERT : SEStamp.CERTLIST_TYPE_CERTDIGEST;
    }

    @Implementation
    protected static int getCertCount(long h) throws PkiException {
        return stamp(h).certs.size();
    }

    @Implementation
    protected static long getCert(long h, int index) throws PkiException {
        List<byte[]> c = stamp(h).certs;
        return index < 0 || index >= c.size() ? 0 : NativeState.put(CertObj.of(c.get(index)));
    }

    @Implementation
    protected static int getCertDigestCount(long h) throws PkiException {
        return stamp(h).digests.size();
    }

    @Implementation
    protected void getCertDigest(long h, int index) throws PkiException {
        List<Object[]> d = stamp(h).digests;
        if (index < 0 || index >= d.size()) {
            throw NativeState.fail(-1, "no certificate digest " + index);
        }
        ReflectionHelpers.setField(real, "certDigestType", NativeState.utf8((String) d.get(index)[0]));
        ReflectionHelpers.setField(real, "certDigestValue", d.get(index)[1]);
    }

    @Implementation
    protected void getPicture(long h) throws PkiException {
        Stamp s = stamp(h);
        ReflectionHelpers.setField(real, "pictureType", NativeState.utf8(s.picType));
        ReflectionHelpers.setField(real, "pictureData", s.picData);
        ReflectionHelpers.setField(real, "pictureWidth", s.width);
        ReflectionHelpers.setField(real, "pictureHeigth", s.height);
    }

    @Implementation
    protected static int getExtensionCount(long h) throws PkiException {
        return stamp(h).exts.size();
    }

    /** Fills extOid, extCritical and extValue of the object (SEStamp or SESeal) from an extension list. */
    static void extension(Object real, List<Ext> exts, int index) throws PkiException {
        if (index < 0 || index >= exts.size()) {
            throw NativeState.fail(-1, "no extension " + index);
        }
        Ext e = exts.get(index);
        ReflectionHelpers.setField(real, "extOid", NativeState.utf8(e.oid));
        ReflectionHelpers.setField(real, "extCritical", e.critical ? 1 : 0);
        ReflectionHelpers.setField(real, "extValue", e.value);
    }

    @Implementation
    protected void getExtension(long h, int index) throws PkiException {
        extension(real, stamp(h).exts, index);
    }

    @Implementation
    protected static int getSignAlgorithm(long h) throws PkiException {
        return stamp(h).signAlgo;
    }

    @Implementation
    protected static long getSignCert(long h) throws PkiException {
        return NativeState.put(stamp(h).maker);
    }
}
