// Stand-in (Robolectric shadow) for the natives of net.belrerix.pki.SESeal: the electronic signature with a seal (GM/T 0031 SES_Signature or GB/T 38540 SES_Signature with its time stamp) made, read and verified, through BouncyCastle.
package net.belrerix.stubs.natives;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.SESeal;
import net.belrerix.pki.SignCallback;
import net.belrerix.pki.Util;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.tsp.TimeStampToken;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * GM/T 0031: TBS_Sign {version, eseal, timeInfo BIT STRING (GeneralizedTime text), dataHash,
 * propertyInfo, cert, signatureAlgorithm} signed as is. GB/T 38540: TBS_Sign {version, eseal,
 * timeInfo GeneralizedTime, dataHash, propertyInfo, [0] extDatas}, with cert and signatureAlgID
 * beside it, signed as SEQUENCE {toSign, cert, algorithm}; its [0] timeStamp holds an RFC 3161 token
 * over the signature value. verify checks the signature, the seal (made and valid at the time) and
 * that the seal lists the signer's certificate (or its digest), and the signer certificate's validity.
 */
@Implements(value = SESeal.class, isInAndroidSdk = false)
public class ShadowSESeal {
    static final class Sig {
        final int format;
        int version;
        ShadowSEStamp.Stamp stamp;
        Date time;
        byte[] dataHash;
        String property = "";
        final List<ShadowSEStamp.Ext> exts = new ArrayList<ShadowSEStamp.Ext>();
        CertObj cert;
        int signAlgo;
        byte[] signature;
        byte[] token;
        byte[] encoded;

        Sig(int format) {
            this.format = format;
            this.version = format == SESeal.GMT_0031 ? 2 : 4;
        }
    }

    @RealObject
    private SESeal real;

    private static Sig sig(long h) throws PkiException {
        return NativeState.get(h, Sig.class);
    }

    private static Sig open(long h) throws PkiException {
        Sig s = sig(h);
        s.encoded = null;
        s.signature = null;
        s.token = null;
        return s;
    }

    @Implementation
    protected static long newSeal(int format) {
        return format == SESeal.GMT_0031 || format == SESeal.GBT_38540 ? NativeState.put(new Sig(format)) : 0;
    }

    @Implementation
    protected static void freeSeal(long h) {
        NativeState.free(h);
    }

    @Implementation
    protected static void setVersion(long h, int version) throws PkiException {
        open(h).version = version;
    }

    @Implementation
    protected static void setProperty(long h, byte[] data) throws PkiException {
        open(h).property = NativeState.utf8(data);
    }

    @Implementation
    protected static void setDataHash(long h, byte[] hashValue) throws PkiException {
        open(h).dataHash = hashValue.clone();
    }

    @Implementation
    protected static void setTime(long h, byte[] generalized) throws PkiException {
        open(h).time = Util.parseGeneralizedTime(generalized);
    }

    @Implementation
    protected static void addExtension(long h, byte[] oid, boolean critical, byte[] value, int off, int len)
            throws PkiException {
        Sig s = open(h);
        if (s.format == SESeal.GMT_0031) {
            throw NativeState.fail(-1, "a GM/T 0031 signature has no extensions");
        }
        s.exts.add(new ShadowSEStamp.Ext(NativeState.utf8(oid), critical, NativeState.slice(value, off, len)));
    }

    @Implementation
    protected static void setStamp(long h, long hStamp) throws PkiException {
        ShadowSEStamp.Stamp st = NativeState.get(hStamp, ShadowSEStamp.Stamp.class);
        Sig s = open(h);
        if (st.encoded == null || st.format != s.format) {
            throw NativeState.fail(-1, st.encoded == null ? "the seal is not signed" : "the seal is of another format");
        }
        s.stamp = st;
    }

    // ---- encoding and signing

    private static ASN1Encodable toSign(Sig s, String algOid) throws PkiException {
        if (s.stamp == null || s.dataHash == null) {
            throw NativeState.fail(-1, s.stamp == null ? "no seal" : "no data hash");
        }
        if (s.time == null) {
            s.time = new Date();
        }
        ASN1Encodable eseal;
        try {
            eseal = ASN1Primitive.fromByteArray(s.stamp.encoded);
        } catch (java.io.IOException e) {
            throw new PkiException(e);
        }
        if (s.format == SESeal.GMT_0031) {
            return ShadowSEStamp.seq(new ASN1Integer(s.version), eseal,
                    new DERBitString(NativeState.utf8(CertObj.generalizedTime(s.time))), new DERBitString(s.dataHash),
                    new DERIA5String(s.property), new DEROctetString(s.cert.der), new ASN1ObjectIdentifier(algOid));
        }
        ASN1Encodable exts = ShadowSEStamp.exts(s.exts);
        return ShadowSEStamp.seq(new ASN1Integer(s.version), eseal, new DERGeneralizedTime(s.time),
                new DERBitString(s.dataHash), new DERIA5String(s.property), exts == null ? null : new DERTaggedObject(true, 0, exts));
    }

    private static byte[] tbs(Sig s, ASN1Encodable toSign, String algOid) throws PkiException {
        return s.format == SESeal.GMT_0031 ? ShadowSEStamp.der(toSign) : ShadowSEStamp.tbs(toSign, s.cert.der, algOid);
    }

    private static byte[] encode(Sig s, ASN1Encodable toSign, String algOid) throws PkiException {
        if (s.format == SESeal.GMT_0031) {
            return ShadowSEStamp.der(ShadowSEStamp.seq(toSign, new DERBitString(s.signature)));
        }
        return ShadowSEStamp.der(ShadowSEStamp.seq(toSign, new DEROctetString(s.cert.der), new ASN1ObjectIdentifier(algOid),
                new DERBitString(s.signature), s.token == null ? null : new DERTaggedObject(true, 0, new DERBitString(s.token))));
    }

    private static byte[] sign(Sig s, int algo, CertObj cert, SignCallback callback) throws PkiException {
        String oid = Algs.signOid(algo);
        s.cert = cert;
        s.signAlgo = algo;
        s.token = null;
        ASN1Encodable t = toSign(s, oid);
        s.signature = ShadowSEStamp.signBytes(tbs(s, t, oid), algo, cert, callback, -168);
        s.encoded = encode(s, t, oid);
        return s.encoded;
    }

    @Implementation
    protected static byte[] sign(long h, int algo, long hCert) throws PkiException {
        return sign(sig(h), algo, NativeState.get(hCert, CertObj.class), null);
    }

    @Implementation
    protected static byte[] signWithCallback(long h, SignCallback signObj, int algo, long hCert) throws PkiException {
        return sign(sig(h), algo, NativeState.get(hCert, CertObj.class), signObj);
    }

    @Implementation
    protected static int getHashAlgorithmFromSignAlgorithm(int signAlg) {
        return Algs.hashOfSign(signAlg);
    }

    /** Fetches a token over the signature value and adds it (GB/T 38540); the new encoding. */
    @Implementation
    protected static byte[] attachTimeStamp(long h, int hashAlgo, byte[] tsURL) throws PkiException {
        Sig s = sig(h);
        if (s.signature == null || s.format != SESeal.GBT_38540) {
            throw NativeState.fail(-1, s.signature == null ? "not signed" : "a GM/T 0031 signature has no time stamp");
        }
        TimeStampToken t = ShadowTimeStamp.fetch(NativeState.utf8(tsURL), hashAlgo, s.signature);
        try {
            s.token = t.getEncoded();
        } catch (java.io.IOException e) {
            throw new PkiException(e);
        }
        String oid = Algs.signOid(s.signAlgo);
        s.encoded = encode(s, toSign(s, oid), oid);
        return s.encoded;
    }

    // ---- verification

    /** Whether the seal lists the certificate itself or its digest. */
    private static boolean listed(ShadowSEStamp.Stamp st, CertObj c) throws PkiException {
        for (byte[] der : st.certs) {
            if (Arrays.equals(der, c.der)) {
                return true;
            }
        }
        for (Object[] d : st.digests) {
            int h = Algs.hashCodeOfOid((String) d[0]);
            if (h > 0 && Arrays.equals((byte[]) d[1], Algs.hash(h, c.der))) {
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected static boolean verify(long h, byte[] generalized) throws PkiException {
        Sig s = sig(h);
        if (s.signature == null) {
            return false;
        }
        Date when = Util.parseGeneralizedTime(generalized);
        String oid = Algs.signOid(s.signAlgo);
        return ShadowSEStamp.verifyBytes(tbs(s, toSign(s, oid), oid), s.signAlgo, s.cert, s.signature)
                && ShadowSEStamp.verify(s.stamp, s.time) && listed(s.stamp, s.cert) && s.cert.inValidity(when);
    }

    @Implementation
    protected static long getTimeStamp(long h) throws PkiException {
        Sig s = sig(h);
        return s.token == null ? 0 : ShadowTimeStamp.handle(ShadowTimeStamp.token(s.token));
    }

    @Implementation
    protected static boolean verifyTimeStamp(long h, long hCert) throws PkiException {
        Sig s = sig(h);
        if (s.token == null) {
            return false;
        }
        try {
            ShadowTimeStamp.verifyOver(s.token, s.signature, hCert == 0 ? null : NativeState.get(hCert, CertObj.class));
            return true;
        } catch (PkiException e) {
            return false;
        }
    }

    // ---- decoding

    @Implementation
    protected static long decodeSeal(byte[] data, int off, int len) {
        try {
            return NativeState.put(decode(NativeState.slice(data, off, len)));
        } catch (Exception e) {
            return 0;
        }
    }

    private static Sig decode(byte[] der) throws Exception {
        ASN1Sequence top = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(der));
        boolean gm = top.size() == 2;
        Sig s = new Sig(gm ? SESeal.GMT_0031 : SESeal.GBT_38540);
        ASN1Sequence t = ASN1Sequence.getInstance(top.getObjectAt(0));
        s.version = ShadowSEStamp.integer(t.getObjectAt(0));
        s.stamp = ShadowSEStamp.decode(t.getObjectAt(1).toASN1Primitive().getEncoded("DER"));
        s.time = gm ? Util.parseGeneralizedTime(DERBitString.getInstance(t.getObjectAt(2)).getOctets())
                : ASN1GeneralizedTime.getInstance(t.getObjectAt(2)).getDate();
        s.dataHash = DERBitString.getInstance(t.getObjectAt(3)).getOctets();
        s.property = ShadowSEStamp.text(t.getObjectAt(4));
        if (gm) {
            s.cert = CertObj.of(ASN1OctetString.getInstance(t.getObjectAt(5)).getOctets());
            s.signAlgo = Algs.signOfOid(ASN1ObjectIdentifier.getInstance(t.getObjectAt(6)).getId());
            s.signature = DERBitString.getInstance(top.getObjectAt(1)).getOctets();
        } else {
            if (t.size() > 5) {
                ShadowSEStamp.readExts(ASN1TaggedObject.getInstance(t.getObjectAt(5)).getExplicitBaseObject(), s.exts);
            }
            s.cert = CertObj.of(ASN1OctetString.getInstance(top.getObjectAt(1)).getOctets());
            s.signAlgo = Algs.signOfOid(ASN1ObjectIdentifier.getInstance(top.getObjectAt(2)).getId());
            s.signature = DERBitString.getInstance(top.getObjectAt(3)).getOctets();
            if (top.size() > 4) {
                s.token = DERBitString.getInstance(ASN1TaggedObject.getInstance(top.getObjectAt(4)).getExplicitBaseObject())
                        .getOctets();
            }
        }
        s.encoded = der;
        return s;
    }

    // ---- reading

    @Implementation
    protected static int getFormat(long h) throws PkiException {
        return sig(h).format;
    }

    @Implementation
    protected static byte[] getDataHash(long h) throws PkiException {
        return sig(h).dataHash;
    }

    @Implementation
    protected static byte[] getTime(long h) throws PkiException {
        Date t = sig(h).time;
        if (t == null) {
            throw NativeState.fail(-1, "time not set");
        }
        return NativeState.utf8(CertObj.generalizedTime(t));
    }

    @Implementation
    protected static byte[] getProperty(long h) throws PkiException {
        return NativeState.utf8(sig(h).property);
    }

    @Implementation
    protected static int getSignAlgorithm(long h) throws PkiException {
        return sig(h).signAlgo;
    }

    @Implementation
    protected static long getSignCert(long h) throws PkiException {
        return NativeState.put(sig(h).cert);
    }

    @Implementation
    protected static long getStamp(long h) throws PkiException {
        return NativeState.put(sig(h).stamp);
    }

    @Implementation
    protected static int getExtensionCount(long h) throws PkiException {
        return sig(h).exts.size();
    }

    @Implementation
    protected void getExtension(long h, int index) throws PkiException {
        ShadowSEStamp.extension(real, sig(h).exts, index);
    }
}
