// Stand-in (Robolectric shadow) for the natives of net.belrerix.pki.EnvelopedData: CMS enveloped data for RSA and SM2 recipients (AES, SM4, 3DES content keys), decrypted through a DecryptKeyProvider callback, a device or certificates with keys.
package net.belrerix.stubs.natives;

import java.io.ByteArrayOutputStream;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.pki.DecryptKeyProvider;
import net.belrerix.pki.EnvelopedData;
import net.belrerix.pki.OaepParams;
import net.belrerix.pki.PkiException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BEROctetString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAESOAEPparams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Content algorithms are EnvelopedData's codes (1 DES, 3 3DES, 4/5/6 AES-128/192/256, 9 SM4, all
 * CBC); the default is AES-128, or SM4 when a recipient has an SM2 key. RSA recipients get PKCS#1
 * v1.5 (OAEP with attribute 9), SM2 ones the GM/T 0010 DER SM2 cipher. To decrypt, each key transport
 * recipient goes to the DecryptKeyProvider as (1 issuerAndSerialNumber DER | 2 subjectKeyIdentifier,
 * id, 16 PKCS#1 | 32 OAEP | 64 SM2, OaepParams, encrypted key), then to the device set, the
 * certificates added with their keys, the one of setDecryptCert and the devices of the stand-in.
 */
@Implements(value = EnvelopedData.class, isInAndroidSdk = false)
public class ShadowEnvelopedData {
    private static final String[][] ALGS = {null, {"1.3.14.3.2.7", "DES", "8", "8"}, null,
        {"1.2.840.113549.3.7", "DESede", "24", "8"}, {"2.16.840.1.101.3.4.1.2", "AES", "16", "16"},
        {"2.16.840.1.101.3.4.1.22", "AES", "24", "16"}, {"2.16.840.1.101.3.4.1.42", "AES", "32", "16"}, null, null,
        {"1.2.156.10197.1.104.2", "SM4", "16", "16"}};

    static final class Env {
        final boolean enc;
        final Map<Integer, Integer> ints = new HashMap<Integer, Integer>();
        final List<CertObj> recipients = new ArrayList<CertObj>();
        final List<Boolean> useKeyId = new ArrayList<Boolean>();
        final List<CertObj> decryptCerts = new ArrayList<CertObj>();
        int algo;
        byte[] key;
        String pwd;
        SoftDevice device;
        DecryptKeyProvider callback;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        boolean done;
        ASN1Set recipientInfos;
        CertObj decryptedBy;

        Env(boolean enc) {
            this.enc = enc;
        }
    }

    private static Env env(long h) throws PkiException {
        return NativeState.get(h, Env.class);
    }

    @Implementation
    protected static long newEnvelopedData(boolean enc) {
        return NativeState.put(new Env(enc));
    }

    @Implementation
    protected static long newEnvelopedDataEncryptHandle() {
        return NativeState.put(new Env(true));
    }

    @Implementation
    protected static long newEnvelopedDataDecryptHandle() {
        return NativeState.put(new Env(false));
    }

    @Implementation
    protected static void freeEnvelopedData(long h) {
        NativeState.free(h);
    }

    @Implementation
    protected static boolean isUseSubjectKeyIdentifier() {
        return false;
    }

    @Implementation
    protected static void addCertificate(long h, long hCert, boolean useSubjectKeyIdentifier) throws PkiException {
        Env e = env(h);
        e.recipients.add(NativeState.get(hCert, CertObj.class));
        e.useKeyId.add(useSubjectKeyIdentifier);
    }

    @Implementation
    protected static void addDecryptCertificate(long h, long hCert) throws PkiException {
        env(h).decryptCerts.add(NativeState.get(hCert, CertObj.class));
    }

    /** A decryption certificate (with its key) for every envelope, until another is set. */
    @Implementation
    protected static void setDecryptCert(long hCert) throws PkiException {
        NativeState.decryptCert = NativeState.get(hCert, CertObj.class);
    }

    @Implementation
    protected static void addStore(long h, long hStore) throws PkiException {
        @SuppressWarnings("unchecked")
        List<CertObj> s = NativeState.get(hStore, List.class);
        env(h).decryptCerts.addAll(s);
    }

    @Implementation
    protected static void setDevice(long h, long hDevice) throws PkiException {
        env(h).device = NativeState.get(hDevice, SoftDevice.class);
    }

    @Implementation
    protected static void setDecryptKeyCallback(long h, DecryptKeyProvider decryptKeyObj) throws PkiException {
        env(h).callback = decryptKeyObj;
    }

    @Implementation
    protected static void setEncryptAlgorithm(long h, int algo) throws PkiException {
        env(h).algo = algo;
    }

    @Implementation
    protected static void setIntegerAttribute(long h, int attr, int value) throws PkiException {
        Env e = env(h);
        e.ints.put(attr, value);
        if (attr == EnvelopedData.ATTRIBUTE_ENC_ALGORITHM) {
            e.algo = value;
        }
    }

    @Implementation
    protected static void setKey(long h, byte[] key) throws PkiException {
        env(h).key = key;
    }

    @Implementation
    protected static void setNoContentInfo(long h) throws PkiException {
        env(h).ints.put(EnvelopedData.ATTRIBUTE_HAS_CONTENT_INFO, 0);
    }

    /** Kept for password recipients; the stand-in makes and reads key transport recipients only. */
    @Implementation
    protected static boolean setPwd(long h, byte[] pbPassword) throws PkiException {
        env(h).pwd = NativeState.utf8(pbPassword);
        return true;
    }

    @Implementation
    protected static boolean isContentInfo(long h) throws PkiException {
        Integer v = env(h).ints.get(EnvelopedData.ATTRIBUTE_HAS_CONTENT_INFO);
        return v == null || v != 0;
    }

    @Implementation
    protected static int getEncryptAlgorithm(long h) throws PkiException {
        return env(h).algo;
    }

    @Implementation
    protected static byte[] getRecipientInfosEncode(long h) throws PkiException {
        Env e = env(h);
        try {
            return e.recipientInfos == null ? null : e.recipientInfos.getEncoded(ASN1Encoding.DER);
        } catch (java.io.IOException x) {
            throw new PkiException(x);
        }
    }

    @Implementation
    protected static long getDecryptCertificate(long h) throws PkiException {
        return NativeState.put(env(h).decryptedBy);
    }

    // ---- encryption

    @Implementation
    protected static byte[] encrypt(long h, byte[] data, int offset, int length) throws PkiException {
        return encrypt(env(h), NativeState.slice(data, offset, length));
    }

    @Implementation
    protected static byte[] encryptInit(long h) throws PkiException {
        env(h).buf = new ByteArrayOutputStream();
        return new byte[0];
    }

    @Implementation
    protected static byte[] encryptUpdate(long h, byte[] data, int offset, int length) throws PkiException {
        env(h).buf.write(data, offset, length);
        return new byte[0];
    }

    @Implementation
    protected static byte[] encryptFinal(long h) throws PkiException {
        Env e = env(h);
        return encrypt(e, e.buf.toByteArray());
    }

    @Implementation
    protected static long encryptToStream(long h, long hStreamIn) throws PkiException {
        return NativeBuffer.put(encrypt(env(h), NativeBuffer.take(hStreamIn)));
    }

    static byte[] encrypt(Env e, byte[] plain) throws PkiException {
        if (e.recipients.isEmpty()) {
            throw NativeState.fail(-1, "no recipient certificate");
        }
        boolean sm2 = false;
        for (CertObj c : e.recipients) {
            sm2 |= Algs.isSm2(c.pub());
        }
        int algo = e.algo > 0 ? e.algo : sm2 ? EnvelopedData.SM4CBC : EnvelopedData.AES128CBC;
        e.algo = algo;
        String[] a = alg(algo);
        byte[] cek = e.key != null ? e.key : NativeState.random(Integer.parseInt(a[2]));
        byte[] iv = NativeState.random(Integer.parseInt(a[3]));
        try {
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(a[1] + "/CBC/PKCS5Padding", NativeState.BC);
            c.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(cek, a[1]), new IvParameterSpec(iv));
            byte[] ct = c.doFinal(plain);
            boolean oaep = e.ints.containsKey(EnvelopedData.ATTRIBUTE_RSA_OAEP_PARAM)
                    && e.ints.get(EnvelopedData.ATTRIBUTE_RSA_OAEP_PARAM) != 0;
            ASN1EncodableVector ris = new ASN1EncodableVector();
            for (int i = 0; i < e.recipients.size(); i++) {
                CertObj r = e.recipients.get(i);
                PublicKey pub = r.pub();
                RecipientIdentifier rid = e.useKeyId.get(i) ? new RecipientIdentifier(new DEROctetString(r.subjectKeyId()))
                        : new RecipientIdentifier(new IssuerAndSerialNumber(r.holder.getIssuer(), r.x.getSerialNumber()));
                AlgorithmIdentifier kea;
                byte[] ek;
                if (Algs.isSm2(pub)) {
                    kea = new AlgorithmIdentifier(new ASN1ObjectIdentifier(Algs.SM2_ENC_OID));
                    ek = Algs.sm2DerFromRaw(Algs.encrypt(0x40, pub, cek, null));
                } else if (oaep) {
                    kea = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_RSAES_OAEP, new RSAESOAEPparams());
                    ek = Algs.encrypt(0x20, pub, cek, null);
                } else {
                    kea = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
                    ek = Algs.encrypt(0x10, pub, cek, null);
                }
                ris.add(new RecipientInfo(new KeyTransRecipientInfo(rid, kea, new DEROctetString(ek))));
            }
            e.recipientInfos = new DERSet(ris);
            EncryptedContentInfo eci = new EncryptedContentInfo(PKCSObjectIdentifiers.data,
                    new AlgorithmIdentifier(new ASN1ObjectIdentifier(a[0]), new DEROctetString(iv)), new BEROctetString(ct));
            org.bouncycastle.asn1.cms.EnvelopedData ed = new org.bouncycastle.asn1.cms.EnvelopedData(null, e.recipientInfos,
                    eci, (ASN1Set) null);
            return (isContentInfoOf(e) ? new ContentInfo(PKCSObjectIdentifiers.envelopedData, ed) : ed)
                    .getEncoded(ASN1Encoding.DER);
        } catch (PkiException x) {
            throw x;
        } catch (Exception x) {
            throw NativeState.fail(-1, "envelope fail: " + x.getMessage());
        }
    }

    private static boolean isContentInfoOf(Env e) {
        Integer v = e.ints.get(EnvelopedData.ATTRIBUTE_HAS_CONTENT_INFO);
        return v == null || v != 0;
    }

    private static String[] alg(int algo) throws PkiException {
        if (algo <= 0 || algo >= ALGS.length || ALGS[algo] == null) {
            throw NativeState.fail(-9, "unsupported content algorithm " + algo);
        }
        return ALGS[algo];
    }

    // ---- decryption

    @Implementation
    protected static byte[] decrypt(long h, byte[] env, int offset, int length) throws PkiException {
        return decrypt(env(h), NativeState.slice(env, offset, length));
    }

    @Implementation
    protected static void decryptInit(long h) throws PkiException {
        Env e = env(h);
        e.buf = new ByteArrayOutputStream();
        e.done = false;
    }

    /** Returns the plain text once the bytes so far make the whole envelope, else nothing yet. */
    @Implementation
    protected static byte[] decryptUpdate(long h, byte[] env, int offset, int length) throws PkiException {
        Env e = env(h);
        e.buf.write(env, offset, length);
        byte[] all = e.buf.toByteArray();
        if (e.done || !complete(all)) {
            return new byte[0];
        }
        e.done = true;
        return decrypt(e, all);
    }

    @Implementation
    protected static void decryptFinal(long h) throws PkiException {
        Env e = env(h);
        if (!e.done) {
            throw NativeState.fail(-1, "envelope incomplete");
        }
    }

    @Implementation
    protected static void decryptPostCheck(long h) throws PkiException {
        env(h);
    }

    private static boolean complete(byte[] b) {
        try {
            ASN1Primitive.fromByteArray(b);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static byte[] decrypt(Env e, byte[] der) throws PkiException {
        org.bouncycastle.asn1.cms.EnvelopedData ed;
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(der);
            ed = org.bouncycastle.asn1.cms.EnvelopedData.getInstance(seq.getObjectAt(0) instanceof ASN1ObjectIdentifier
                    ? ContentInfo.getInstance(seq).getContent() : seq);
        } catch (RuntimeException x) {
            throw NativeState.fail(-1, "bad EnvelopedData: " + x.getMessage());
        }
        e.recipientInfos = ed.getRecipientInfos();
        EncryptedContentInfo eci = ed.getEncryptedContentInfo();
        String oid = eci.getContentEncryptionAlgorithm().getAlgorithm().getId();
        e.algo = -1;
        for (int i = 0; i < ALGS.length; i++) {
            if (ALGS[i] != null && ALGS[i][0].equals(oid)) {
                e.algo = i;
            }
        }
        String[] a = alg(e.algo);
        byte[] cek = contentKey(e, ed.getRecipientInfos());
        if (e.ints.containsKey(EnvelopedData.ATTRIBUTE_DONT_DECRYPT) && e.ints.get(EnvelopedData.ATTRIBUTE_DONT_DECRYPT) != 0) {
            return new byte[0];
        }
        try {
            byte[] iv = ASN1OctetString.getInstance(eci.getContentEncryptionAlgorithm().getParameters()).getOctets();
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(a[1] + "/CBC/PKCS5Padding", NativeState.BC);
            c.init(javax.crypto.Cipher.DECRYPT_MODE, new SecretKeySpec(cek, a[1]), new IvParameterSpec(iv));
            return c.doFinal(eci.getEncryptedContent().getOctets());
        } catch (Exception x) {
            throw NativeState.fail(-1, "content decrypt fail: " + x.getMessage());
        }
    }

    private static byte[] contentKey(Env e, ASN1Set infos) throws PkiException {
        List<CertObj> candidates = new ArrayList<CertObj>(e.decryptCerts);
        if (NativeState.decryptCert != null) {
            candidates.add(NativeState.decryptCert);
        }
        List<SoftDevice> devices = new ArrayList<SoftDevice>();
        if (e.device != null) {
            devices.add(e.device);
        } else if (e.callback == null && e.decryptCerts.isEmpty()) {
            devices.addAll(Devices.list(-1));
        }
        for (SoftDevice d : devices) {
            for (KeyEntry k : d.keys()) {
                for (byte[] der : k.certs) {
                    CertObj c = CertObj.of(der);
                    c.key = new KeyRef(d, k);
                    candidates.add(c);
                }
            }
        }
        for (int i = 0; i < infos.size(); i++) {
            RecipientInfo ri = RecipientInfo.getInstance(infos.getObjectAt(i));
            if (!(ri.getInfo() instanceof KeyTransRecipientInfo)) {
                continue;
            }
            KeyTransRecipientInfo kt = (KeyTransRecipientInfo) ri.getInfo();
            String kea = kt.getKeyEncryptionAlgorithm().getAlgorithm().getId();
            int mode = kea.equals(PKCSObjectIdentifiers.rsaEncryption.getId()) ? 0x10
                    : kea.equals(PKCSObjectIdentifiers.id_RSAES_OAEP.getId()) ? 0x20 : 0x40;
            OaepParams oaep = mode == 0x20 ? oaep(kt.getKeyEncryptionAlgorithm()) : null;
            byte[] encKey = kt.getEncryptedKey().getOctets();
            RecipientIdentifier rid = kt.getRecipientIdentifier();
            boolean byKeyId = rid.getId() instanceof ASN1OctetString;
            byte[] id;
            try {
                id = byKeyId ? ASN1OctetString.getInstance(rid.getId()).getOctets()
                        : IssuerAndSerialNumber.getInstance(rid.getId()).getEncoded(ASN1Encoding.DER);
            } catch (java.io.IOException x) {
                throw new PkiException(x);
            }
            if (e.callback != null) {
                try {
                    byte[] cek = e.callback.decrypt(byKeyId ? 2 : 1, id, mode, oaep, encKey);
                    if (cek != null) {
                        return cek;
                    }
                } catch (PkiException x) {
                    NativeState.lastError = -38;
                    throw x;
                }
            }
            for (CertObj c : candidates) {
                if (byKeyId ? java.util.Arrays.equals(c.subjectKeyId(), id) : java.util.Arrays.equals(id,
                        org.bouncycastle.util.encoders.Hex.decode(c.single(96)))) {
                    KeyRef k = c.keyRef();
                    if (k != null) {
                        byte[] cek = Algs.decrypt(mode, k.priv(), mode == 0x40 ? Algs.sm2RawFromDer(encKey) : encKey, oaep);
                        e.decryptedBy = c;
                        return cek;
                    }
                }
            }
        }
        throw NativeState.fail(e.callback != null ? -38 : -1, "no key to decrypt the envelope");
    }

    private static OaepParams oaep(AlgorithmIdentifier kea) {
        RSAESOAEPparams p = RSAESOAEPparams.getInstance(kea.getParameters());
        int h = Algs.hashCodeOfOid(p.getHashAlgorithm().getAlgorithm().getId());
        int m = Algs.hashCodeOfOid(AlgorithmIdentifier.getInstance(p.getMaskGenAlgorithm().getParameters()).getAlgorithm().getId());
        byte[] label = ASN1OctetString.getInstance(p.getPSourceAlgorithm().getParameters()).getOctets();
        return new OaepParams(h, m, label);
    }
}
