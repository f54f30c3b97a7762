// Stand-in (Robolectric shadow) for the natives of net.belrerix.pki.SignedAndEnvelopedData: PKCS #7 signedAndEnvelopedData (RFC 2315 section 11) for RSA and SM2 certificates, through BouncyCastle's ASN.1 and JCE.
package net.belrerix.stubs.natives;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.EnvelopedDataDecryptKey;
import net.belrerix.pki.ISignHash;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.SignedAndEnvelopedData;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Content algorithms 1..3 AES-128/192/256-CBC, 4 SM4-CBC (default AES-128, SM4 for SM2
 * recipients). The signer signs the content's digest (no authenticated attributes) and the
 * signature is then encrypted under the content key and IV, as RFC 2315 10.3 says. Recipients are
 * found as for EnvelopedData: the callback (-148 when it fails), else the certificates added, the
 * stores and the devices' (-149 when none has the key).
 */
@Implements(value = SignedAndEnvelopedData.class, isInAndroidSdk = false)
public class ShadowSignedAndEnvelopedData {
    private static final String OID = "1.2.840.113549.1.7.4";
    private static final String DATA = "1.2.840.113549.1.7.1";
    private static final String[][] ALGS = {null, {"2.16.840.1.101.3.4.1.2", "AES", "16"},
        {"2.16.840.1.101.3.4.1.22", "AES", "24"}, {"2.16.840.1.101.3.4.1.42", "AES", "32"},
        {"1.2.156.10197.1.104.2", "SM4", "16"}};

    static final class P7 {
        final boolean enc;
        ISignHash signCallback;
        EnvelopedDataDecryptKey decryptCallback;
        final List<CertObj> certs = new ArrayList<CertObj>();
        final List<CertObj> encCerts = new ArrayList<CertObj>();
        byte[] clearText;
        int algo;
        boolean contentInfo = true;
        CertObj decryptedBy;
        final List<CertObj> signers = new ArrayList<CertObj>();

        P7(boolean enc) {
            this.enc = enc;
        }
    }

    private static P7 p7(long h) throws PkiException {
        return NativeState.get(h, P7.class);
    }

    @Implementation
    protected static long newSignedAndEnvelopedData(boolean enc) {
        return NativeState.put(new P7(enc));
    }

    @Implementation
    protected static void freeSignedAndEnvelopedData(long h) {
        NativeState.free(h);
    }

    @Implementation
    protected static void setSignCallback(long h, ISignHash callback) throws PkiException {
        p7(h).signCallback = callback;
    }

    @Implementation
    protected static void setDecryptKeyCallback(long h, EnvelopedDataDecryptKey callback) throws PkiException {
        p7(h).decryptCallback = callback;
    }

    @Implementation
    protected static void addCert(long h, long hCert) throws PkiException {
        p7(h).certs.add(NativeState.get(hCert, CertObj.class));
    }

    @Implementation
    protected static void addEncCert(long h, long hCert) throws PkiException {
        p7(h).encCerts.add(NativeState.get(hCert, CertObj.class));
    }

    @SuppressWarnings("unchecked")
    @Implementation
    protected static void addStore(long h, long hStore) throws PkiException {
        p7(h).certs.addAll(NativeState.get(hStore, List.class));
    }

    @Implementation
    protected static void setClearText(long h, byte[] data, int offset, int len) throws PkiException {
        p7(h).clearText = NativeState.slice(data, offset, len);
    }

    @Implementation
    protected static void setEncAlgorithm(long h, int algo) throws PkiException {
        p7(h).algo = algo;
    }

    @Implementation
    protected static void setUseContentInfo(long h, int value) throws PkiException {
        p7(h).contentInfo = value != 0;
    }

    @Implementation
    protected static boolean isContentInfo(long h) throws PkiException {
        return p7(h).contentInfo;
    }

    @Implementation
    protected static long getDecryptCert(long h) throws PkiException {
        return NativeState.put(p7(h).decryptedBy);
    }

    @Implementation
    protected static int getSignerInfoCount(long h) throws PkiException {
        return p7(h).signers.size();
    }

    @Implementation
    protected static long getSignCert(long h, int index) throws PkiException {
        List<CertObj> s = p7(h).signers;
        return index < 0 || index >= s.size() ? 0 : NativeState.put(s.get(index));
    }

    private static String[] alg(int algo) throws PkiException {
        if (algo < 1 || algo >= ALGS.length) {
            throw NativeState.fail(-9, "unsupported content algorithm " + algo);
        }
        return ALGS[algo];
    }

    private static byte[] cbc(boolean encrypt, String[] a, byte[] key, byte[] iv, byte[] data) throws PkiException {
        try {
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(a[1] + "/CBC/PKCS5Padding", NativeState.BC);
            c.init(encrypt ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE, new SecretKeySpec(key, a[1]),
                    new IvParameterSpec(iv));
            return c.doFinal(data);
        } catch (Exception e) {
            throw NativeState.fail(-1, "content " + (encrypt ? "encrypt" : "decrypt") + " fail: " + e.getMessage());
        }
    }

    private static IssuerAndSerialNumber id(CertObj c) {
        return new IssuerAndSerialNumber(c.holder.getIssuer(), c.x.getSerialNumber());
    }

    private static byte[] digest(int sig, PublicKey pub, byte[] content) throws PkiException {
        int h = Algs.hashOfSign(sig);
        if (h < 0) {
            throw NativeState.fail(-9, "unsupported signature algorithm " + sig);
        }
        return Algs.isSm2Sign(sig) ? Algs.hash(h, Algs.sm2DefaultZ(pub, h), content) : Algs.hash(h, content);
    }

    // ---- sign and encrypt

    @Implementation
    protected static byte[] signAndEncrypt(long h, int signAlgorithm, long hCert, int includeCertOption) throws PkiException {
        P7 p = p7(h);
        CertObj signer = NativeState.get(hCert, CertObj.class);
        if (p.encCerts.isEmpty() || p.clearText == null) {
            throw NativeState.fail(-1, p.encCerts.isEmpty() ? "no recipient certificate" : "no clear text");
        }
        boolean sm2 = false;
        for (CertObj c : p.encCerts) {
            sm2 |= Algs.isSm2(c.pub());
        }
        int algo = p.algo > 0 ? p.algo : sm2 ? SignedAndEnvelopedData.SM4CBC : SignedAndEnvelopedData.AES128CBC;
        String[] a = alg(algo);
        byte[] cek = NativeState.random(Integer.parseInt(a[2]));
        byte[] iv = NativeState.random(16);
        byte[] hash = digest(signAlgorithm, signer.pub(), p.clearText);
        byte[] signature;
        if (p.signCallback != null) {
            Certificate c = new Certificate(signer.der);
            try {
                signature = p.signCallback.sign(c, signAlgorithm, null, hash);
            } catch (PkiException e) {
                NativeState.lastError = -171;
                throw e;
            } finally {
                c.free();
            }
            if (signature == null) {
                throw NativeState.fail(-171, "sign callback gave no signature");
            }
        } else {
            KeyRef k = signer.keyRef();
            if (k == null) {
                throw NativeState.fail(-1, "no keypair for the sign certificate");
            }
            signature = Algs.signHash(signAlgorithm, k.priv(), hash, null);
        }
        ASN1EncodableVector ris = new ASN1EncodableVector();
        for (CertObj r : p.encCerts) {
            PublicKey pub = r.pub();
            boolean rsm2 = Algs.isSm2(pub);
            byte[] ek = Algs.encrypt(rsm2 ? 0x40 : 0x10, pub, cek, null);
            ris.add(new DERSequence(new ASN1Encodable[] {new ASN1Integer(0), id(r), rsm2
                ? new AlgorithmIdentifier(new ASN1ObjectIdentifier(Algs.SM2_ENC_OID))
                : new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.113549.1.1.1"), DERNull.INSTANCE),
                new DEROctetString(rsm2 ? Algs.sm2DerFromRaw(ek) : ek)}));
        }
        AlgorithmIdentifier digestAlg = new AlgorithmIdentifier(new ASN1ObjectIdentifier(Algs.hashOid(Algs.hashOfSign(signAlgorithm))));
        DERSequence signerInfo = new DERSequence(new ASN1Encodable[] {new ASN1Integer(1), id(signer), digestAlg,
            new AlgorithmIdentifier(new ASN1ObjectIdentifier(Algs.signOid(signAlgorithm))), new DEROctetString(cbc(true, a, cek, iv, signature))});
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(1));
        v.add(new DERSet(ris));
        v.add(new DERSet(digestAlg));
        v.add(new DERSequence(new ASN1Encodable[] {new ASN1ObjectIdentifier(DATA),
            new AlgorithmIdentifier(new ASN1ObjectIdentifier(a[0]), new DEROctetString(iv)),
            new DERTaggedObject(false, 0, new DEROctetString(cbc(true, a, cek, iv, p.clearText)))}));
        if (includeCertOption != SignedAndEnvelopedData.INCLUDE_CERT_OPTION_NONE) {
            v.add(new DERTaggedObject(false, 0, new DERSet(signer.holder.toASN1Structure())));
        }
        v.add(new DERSet(signerInfo));
        ASN1Encodable body = new DERSequence(v);
        return ShadowSEStamp.der(p.contentInfo ? new DERSequence(new ASN1Encodable[] {new ASN1ObjectIdentifier(OID),
            new DERTaggedObject(true, 0, body)}) : body);
    }

    // ---- decrypt and verify

    @Implementation
    protected static byte[] decryptAndVerify(long h, int checkTm, byte[] data, int offset, int len) throws PkiException {
        P7 p = p7(h);
        ASN1Sequence body;
        try {
            ASN1Sequence s = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(NativeState.slice(data, offset, len)));
            p.contentInfo = s.getObjectAt(0) instanceof ASN1ObjectIdentifier;
            if (p.contentInfo && !OID.equals(s.getObjectAt(0).toString())) {
                throw NativeState.fail(-1, "not a signedAndEnvelopedData");
            }
            body = p.contentInfo ? ASN1Sequence.getInstance(ASN1TaggedObject.getInstance(s.getObjectAt(1)).getExplicitBaseObject())
                    : s;
        } catch (PkiException e) {
            throw e;
        } catch (Exception e) {
            throw NativeState.fail(-1, "bad signedAndEnvelopedData: " + e.getMessage());
        }
        ASN1Sequence eci = ASN1Sequence.getInstance(body.getObjectAt(3));
        AlgorithmIdentifier ca = AlgorithmIdentifier.getInstance(eci.getObjectAt(1));
        String[] a = null;
        for (String[] x : ALGS) {
            if (x != null && x[0].equals(ca.getAlgorithm().getId())) {
                a = x;
            }
        }
        if (a == null) {
            throw NativeState.fail(-9, "unsupported content algorithm " + ca.getAlgorithm());
        }
        byte[] iv = ASN1OctetString.getInstance(ca.getParameters()).getOctets();
        byte[] cek = contentKey(p, ASN1Set.getInstance(body.getObjectAt(1)));
        byte[] content = cbc(false, a, cek, iv, ASN1OctetString.getInstance(ASN1TaggedObject.getInstance(eci.getObjectAt(2)),
                false).getOctets());
        List<CertObj> known = new ArrayList<CertObj>(p.certs);
        ASN1Set signerInfos = null;
        for (int i = 4; i < body.size(); i++) {
            ASN1Encodable e = body.getObjectAt(i);
            if (e instanceof ASN1TaggedObject && ((ASN1TaggedObject) e).getTagNo() == 0) {
                for (ASN1Encodable c : ASN1Set.getInstance((ASN1TaggedObject) e, false)) {
                    known.add(CertObj.of(ShadowSEStamp.der(c)));
                }
            } else if (e instanceof ASN1Set) {
                signerInfos = (ASN1Set) e;
            }
        }
        p.signers.clear();
        for (int i = 0; signerInfos != null && i < signerInfos.size(); i++) {
            ASN1Sequence si = ASN1Sequence.getInstance(signerInfos.getObjectAt(i));
            IssuerAndSerialNumber sid = IssuerAndSerialNumber.getInstance(si.getObjectAt(1));
            CertObj signer = null;
            for (CertObj c : known) {
                if (id(c).equals(sid)) {
                    signer = c;
                }
            }
            if (signer == null) {
                throw NativeState.fail(-1, "signer certificate not found");
            }
            int sig = Algs.signOfOid(AlgorithmIdentifier.getInstance(si.getObjectAt(3)).getAlgorithm().getId());
            byte[] signature = cbc(false, a, cek, iv, ASN1OctetString.getInstance(si.getObjectAt(si.size() - 1)).getOctets());
            if (sig < 0 || !Algs.verifyHash(sig, signer.pub(), digest(sig, signer.pub(), content), signature, null)) {
                throw NativeState.fail(-1, "signature verify fail");
            }
            if (checkTm != 0 && !signer.inValidity(new Date())) {
                throw NativeState.fail(-1, "signer certificate not in validity");
            }
            p.signers.add(signer);
        }
        if (p.signers.isEmpty()) {
            throw NativeState.fail(-1, "no signer");
        }
        return content;
    }

    private static byte[] contentKey(P7 p, ASN1Set recipients) throws PkiException {
        List<CertObj> candidates = new ArrayList<CertObj>(p.certs);
        if (p.decryptCallback == null) {
            candidates.addAll(Jose.deviceCerts());
        }
        for (ASN1Encodable r : recipients) {
            ASN1Sequence ri = ASN1Sequence.getInstance(r);
            IssuerAndSerialNumber rid = IssuerAndSerialNumber.getInstance(ri.getObjectAt(1));
            boolean sm2 = AlgorithmIdentifier.getInstance(ri.getObjectAt(2)).getAlgorithm().getId().equals(Algs.SM2_ENC_OID);
            byte[] ek = ASN1OctetString.getInstance(ri.getObjectAt(3)).getOctets();
            if (p.decryptCallback != null) {
                try {
                    byte[] cek = p.decryptCallback.decrypt(1, ShadowSEStamp.der(rid), sm2 ? 64 : 16, null, ek);
                    if (cek != null) {
                        return cek;
                    }
                } catch (PkiException e) {
                    NativeState.lastError = -148;
                    throw e;
                }
                continue;
            }
            for (CertObj c : candidates) {
                KeyRef k = id(c).equals(rid) ? c.keyRef() : null;
                if (k != null) {
                    byte[] cek = Algs.decrypt(sm2 ? 0x40 : 0x10, k.priv(), sm2 ? Algs.sm2RawFromDer(ek) : ek, null);
                    p.decryptedBy = c;
                    return cek;
                }
            }
        }
        throw NativeState.fail(p.decryptCallback != null ? -148 : -149, "decrypt cert not found");
    }
}
