// Stand-in (Robolectric shadow) for the natives of net.belrerix.pki.Smime: MIME entities, and S/MIME (RFC 8551) signing, verifying, encrypting and decrypting through the SignedData and EnvelopedData stand-ins.
package net.belrerix.stubs.natives;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.Smime;

import org.bouncycastle.cms.CMSSignedData;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * sign makes multipart/signed (detached, the entity and an application/pkcs7-signature part) or
 * application/pkcs7-mime; smime-type=signed-data; encrypt makes application/pkcs7-mime;
 * smime-type=enveloped-data; the CMS goes base64 in the body. verify and decrypt give back the
 * inner entity's bytes, leaving the SignedData (verify, isSign) or EnvelopedData (decrypt by
 * device/certificate) they used on the Smime. Header positions past the end append.
 */
@Implements(value = Smime.class, isInAndroidSdk = false)
public class ShadowSmime {
    @RealObject
    private Smime real;

    private static Mime mime(long h) throws PkiException {
        return NativeState.get(h, Mime.class);
    }

    @Implementation
    protected static long newMime(int type) {
        return type >= Smime.MIME_TYPE_BASIC && type <= Smime.MIME_TYPE_MESSAGE ? NativeState.put(new Mime(type)) : 0;
    }

    @Implementation
    protected static long decodeMime(byte[] buf, int offset, int len) {
        try {
            return NativeState.put(Mime.decode(NativeState.slice(buf, offset, len)));
        } catch (PkiException e) {
            return 0;
        }
    }

    @Implementation
    protected static void freeMime(long h) {
        NativeState.free(h);
    }

    @Implementation
    protected static byte[] encode(long h) throws PkiException {
        return mime(h).encode();
    }

    // ---- headers

    private static void insert(Mime m, int pos, Mime.Header hd) {
        m.headers.add(pos < 0 || pos > m.headers.size() ? m.headers.size() : pos, hd);
        m.changed();
    }

    @Implementation
    protected static void addHeader(long h, int pos, byte[] header) throws PkiException {
        insert(mime(h), pos, Mime.parseHeader(NativeState.utf8(header)));
    }

    @Implementation
    protected static void addHeader(long h, int pos, byte[] name, byte[] value, byte[][] params) throws PkiException {
        Mime.Header hd = new Mime.Header(NativeState.utf8(name), NativeState.utf8(value));
        for (int i = 0; params != null && i < params.length; i++) {
            hd.params.add(NativeState.utf8(params[i]));
        }
        insert(mime(h), pos, hd);
    }

    private static Mime.Header header(long h, int pos) throws PkiException {
        List<Mime.Header> l = mime(h).headers;
        if (pos < 0 || pos >= l.size()) {
            throw NativeState.fail(-1, "no mime header " + pos);
        }
        return l.get(pos);
    }

    @Implementation
    protected static void deleteHeader(long h, int pos) throws PkiException {
        header(h, pos);
        mime(h).headers.remove(pos);
        mime(h).changed();
    }

    @Implementation
    protected static int getHeaderCount(long h) throws PkiException {
        return mime(h).headers.size();
    }

    @Implementation
    protected static byte[] getHeaderName(long h, int pos) throws PkiException {
        return NativeState.utf8(header(h, pos).name);
    }

    @Implementation
    protected static byte[] getHeaderValue(long h, int pos) throws PkiException {
        return NativeState.utf8(header(h, pos).value);
    }

    @Implementation
    protected static byte[][] getHeaderParam(long h, int pos) throws PkiException {
        List<String> p = header(h, pos).params;
        if (p.isEmpty()) {
            return null;
        }
        byte[][] r = new byte[p.size()][];
        for (int i = 0; i < r.length; i++) {
            r[i] = NativeState.utf8(p.get(i));
        }
        return r;
    }

    @Implementation
    protected static byte[][] getHeaderString(long h) throws PkiException {
        List<Mime.Header> l = mime(h).headers;
        byte[][] r = new byte[l.size()][];
        for (int i = 0; i < r.length; i++) {
            r[i] = NativeState.utf8(l.get(i).text());
        }
        return r;
    }

    // ---- body and parts

    @Implementation
    protected static int getType(long h) throws PkiException {
        return mime(h).type;
    }

    @Implementation
    protected static void setBody(long h, byte[] val) throws PkiException {
        Mime m = mime(h);
        m.body = val.clone();
        m.changed();
    }

    @Implementation
    protected static byte[] getBody(long h) throws PkiException {
        return mime(h).body;
    }

    @Implementation
    protected static void SetBoundary(long h, byte[] val) throws PkiException {
        Mime m = mime(h);
        m.boundary = NativeState.utf8(val);
        m.changed();
    }

    @Implementation
    protected static byte[] getBoundary(long h) throws PkiException {
        Mime m = mime(h);
        return m.boundary == null ? null : NativeState.utf8(m.boundary);
    }

    @Implementation
    protected static void addSubEntity(long parent, long sub) throws PkiException {
        Mime p = mime(parent);
        if (p.type == Smime.MIME_TYPE_BASIC) {
            throw NativeState.fail(-1, "a basic entity has no parts");
        }
        p.parts.add(mime(sub));
        p.changed();
    }

    @Implementation
    protected static long[] getSubEntity(long h) throws PkiException {
        Mime m = mime(h);
        if (m.type == Smime.MIME_TYPE_BASIC) {
            return null;
        }
        long[] r = new long[m.parts.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = NativeState.put(m.parts.get(i));
        }
        return r;
    }

    /** A file part; without content the file at fileName is read. Binary parts go base64, others quoted-printable. */
    @Implementation
    protected static long newAttachment(int isBinary, byte[] contentType, byte[] charset, byte[] fileName, byte[] content,
            int offset, int len) {
        try {
            String path = NativeState.utf8(fileName);
            byte[] data = content != null ? NativeState.slice(content, offset, len)
                    : java.nio.file.Files.readAllBytes(new File(path).toPath());
            String name = new File(path).getName();
            boolean ascii = StandardCharsets.US_ASCII.newEncoder().canEncode(name);
            String quoted = "\"" + (ascii ? name : Mime.encodeWord("UTF-8", Smime.MIME_HEADER_EXTS_ENCODE_B, NativeState.utf8(name))) + "\"";
            Mime m = new Mime(Smime.MIME_TYPE_BASIC);
            if (charset != null) {
                m.setHeader("Content-Type", contentType == null ? "application/octet-stream" : NativeState.utf8(contentType),
                        "charset=" + NativeState.utf8(charset), "name=" + quoted);
            } else {
                m.setHeader("Content-Type", contentType == null ? "application/octet-stream" : NativeState.utf8(contentType),
                        "name=" + quoted);
            }
            m.setHeader("Content-Transfer-Encoding", isBinary != 0 ? "base64" : "quoted-printable");
            m.setHeader("Content-Disposition", "attachment", "filename=" + quoted);
            m.body = data;
            return NativeState.put(m);
        } catch (Exception e) {
            return 0;
        }
    }

    // ---- buffer forms

    @Implementation
    protected static long decodeMimeFromBuffer(long hBuffer) throws PkiException {
        byte[] b = NativeBuffer.take(hBuffer);
        return decodeMime(b, 0, b.length);
    }

    @Implementation
    protected static long encodeToBuffer(long h) throws PkiException {
        return NativeBuffer.put(encode(h));
    }

    @Implementation
    protected static long getBodyToBuffer(long h) throws PkiException {
        return NativeBuffer.put(getBody(h));
    }

    @Implementation
    protected static void setBodyFromBuffer(long h, long hBuffer) throws PkiException {
        setBody(h, NativeBuffer.take(hBuffer));
    }

    @Implementation
    protected static long newAttachmentFromBuffer(int isBinary, byte[] contentType, byte[] charset, byte[] fileName,
            long hBuffer) throws PkiException {
        byte[] b = NativeBuffer.take(hBuffer);
        return newAttachment(isBinary, contentType, charset, fileName, b, 0, b.length);
    }

    // ---- header encodings

    @Implementation
    protected static byte[] encodeQuotedPrintableToByteArray(byte[] data, int offset, int len) {
        return Mime.qpEncode(NativeState.slice(data, offset, len));
    }

    @Implementation
    protected static byte[] decodeQuotedPrintable(byte[] data) throws PkiException {
        return Mime.qpDecode(new String(data, StandardCharsets.US_ASCII));
    }

    @Implementation
    protected static byte[] encodeMimeHeaderExts(byte[] charset, int encode, byte[] data, int offset, int len)
            throws PkiException {
        return NativeState.utf8(Mime.encodeWord(NativeState.utf8(charset), encode, NativeState.slice(data, offset, len)));
    }

    /** The text of the encoded words one after another (in their charset), or the bytes as they are without any. */
    @Implementation
    protected static byte[] decodeMimeHeaderExts(byte[] data) throws PkiException {
        List<Object[]> w = Mime.words(NativeState.utf8(data));
        if (w.isEmpty()) {
            return data;
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (Object[] x : w) {
            byte[] b = (byte[]) x[2];
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    @Implementation
    protected static byte[] decodeMimeHeaderExtsCharset(byte[] data) throws PkiException {
        List<Object[]> w = Mime.words(NativeState.utf8(data));
        if (w.isEmpty()) {
            throw NativeState.fail(-1, "no encoded word");
        }
        return NativeState.utf8((String) w.get(0)[0]);
    }

    @Implementation
    protected static int decodeMimeHeaderExtsEncode(byte[] data) throws PkiException {
        List<Object[]> w = Mime.words(NativeState.utf8(data));
        if (w.isEmpty()) {
            throw NativeState.fail(-1, "no encoded word");
        }
        return (Integer) w.get(0)[1];
    }

    // ---- S/MIME

    private static Mime pkcs7(String smimeType, byte[] cms) {
        Mime m = new Mime(Smime.MIME_TYPE_BASIC);
        m.setHeader("MIME-Version", "1.0");
        m.setHeader("Content-Type", "application/pkcs7-mime", "smime-type=" + smimeType, "name=\"smime.p7m\"");
        m.setHeader("Content-Transfer-Encoding", "base64");
        m.setHeader("Content-Disposition", "attachment", "filename=\"smime.p7m\"");
        m.body = cms;
        return m;
    }

    private static boolean isPkcs7(Mime m, String smimeType) {
        String ct = m.contentType();
        return (ct.equals("application/pkcs7-mime") || ct.equals("application/x-pkcs7-mime"))
                && smimeType.equalsIgnoreCase(m.param("Content-Type", "smime-type"));
    }

    private static boolean isMultipartSigned(Mime m) {
        return m.type == Smime.MIME_TYPE_MULTIPART && m.contentType().equals("multipart/signed") && m.parts.size() == 2;
    }

    @Implementation
    protected static long sign(long h, long hSignedData, boolean detached) throws PkiException {
        Mime m = mime(h);
        byte[] content = m.encode();
        byte[] cms = ShadowSignedData.sign(hSignedData, content, detached);
        if (!detached) {
            return NativeState.put(pkcs7("signed-data", cms));
        }
        Mime sig = new Mime(Smime.MIME_TYPE_BASIC);
        sig.setHeader("Content-Type", "application/pkcs7-signature", "name=\"smime.p7s\"");
        sig.setHeader("Content-Transfer-Encoding", "base64");
        sig.setHeader("Content-Disposition", "attachment", "filename=\"smime.p7s\"");
        sig.body = cms;
        Mime signed = new Mime(Smime.MIME_TYPE_MULTIPART);
        signed.setHeader("MIME-Version", "1.0");
        signed.setHeader("Content-Type", "multipart/signed", "protocol=\"application/pkcs7-signature\"",
                "micalg=" + micalg(cms));
        signed.parts.add(Mime.decode(content));
        signed.parts.add(sig);
        return NativeState.put(signed);
    }

    private static String micalg(byte[] cms) throws PkiException {
        try {
            String oid = new CMSSignedData(cms).getSignerInfos().getSigners().iterator().next().getDigestAlgOID();
            int h = Algs.hashCodeOfOid(oid) >> 12;
            return h == 1 ? "md5" : h == 2 ? "sha-1" : h == 7 ? "sm3" : "sha-" + (h == 3 ? 224 : h == 4 ? 256 : h == 5 ? 384 : 512);
        } catch (Exception e) {
            throw NativeState.fail(-1, "bad SignedData: " + e.getMessage());
        }
    }

    /** {signedData, detached content or null} of a signed entity */
    private static byte[][] signedParts(Mime m) throws PkiException {
        if (isMultipartSigned(m)) {
            return new byte[][] {m.parts.get(1).body, m.parts.get(0).encode()};
        }
        if (isPkcs7(m, "signed-data")) {
            return new byte[][] {m.body, null};
        }
        throw NativeState.fail(-1, "not a signed mime entity");
    }

    private void keepSignedData(long hSignedData) {
        long old = (Long) ReflectionHelpers.getField(real, "hSignedData");
        if (old != 0) {
            NativeState.free(old);
        }
        ReflectionHelpers.setField(real, "hSignedData", hSignedData);
    }

    @Implementation
    protected boolean isSign(long h) throws PkiException {
        Mime m = mime(h);
        if (!isMultipartSigned(m) && !isPkcs7(m, "signed-data")) {
            return false;
        }
        long sd = ShadowSignedData.newVerifyHandle();
        try {
            ShadowSignedData.decode(sd, signedParts(m)[0], signedParts(m)[1]);
        } catch (PkiException e) {
            NativeState.free(sd);
            return false;
        }
        keepSignedData(sd);
        return true;
    }

    @Implementation
    protected byte[] verify(long h, long hCert) throws PkiException {
        byte[][] p = signedParts(mime(h));
        long sd = ShadowSignedData.newVerifyHandle();
        try {
            byte[] content = ShadowSignedData.verify(sd, p[0], p[1], hCert == 0 ? null : NativeState.get(hCert, CertObj.class));
            keepSignedData(sd);
            return content;
        } catch (PkiException e) {
            NativeState.free(sd);
            throw e;
        }
    }

    @Implementation
    protected byte[] verifyBySignedDataHandle(long h, long hSignedData) throws PkiException {
        byte[][] p = signedParts(mime(h));
        return ShadowSignedData.verify(hSignedData, p[0], p[1], null);
    }

    @Implementation
    protected static boolean isEncrypt(long h) throws PkiException {
        return isPkcs7(mime(h), "enveloped-data");
    }

    @Implementation
    protected static long encrypt(long h, long hEnvelopedData) throws PkiException {
        byte[] der = ShadowEnvelopedData.encrypt(NativeState.get(hEnvelopedData, ShadowEnvelopedData.Env.class),
                mime(h).encode());
        return NativeState.put(pkcs7("enveloped-data", der));
    }

    private static byte[] envelope(Mime m) throws PkiException {
        if (!isPkcs7(m, "enveloped-data")) {
            throw NativeState.fail(-1, "not an encrypted mime entity");
        }
        return m.body;
    }

    @Implementation
    protected byte[] decrypt(long h, long hEnvelopedData) throws PkiException {
        return ShadowEnvelopedData.decrypt(NativeState.get(hEnvelopedData, ShadowEnvelopedData.Env.class), envelope(mime(h)));
    }

    @Implementation
    protected byte[] decrypt(long h, long hDevice, long hCert) throws PkiException {
        byte[] der = envelope(mime(h));
        ShadowEnvelopedData.Env e = new ShadowEnvelopedData.Env(false);
        if (hDevice != 0) {
            e.device = NativeState.get(hDevice, SoftDevice.class);
        }
        if (hCert != 0) {
            e.decryptCerts.add(NativeState.get(hCert, CertObj.class));
        }
        byte[] plain = ShadowEnvelopedData.decrypt(e, der);
        long old = (Long) ReflectionHelpers.getField(real, "hEnvelopedData");
        if (old != 0) {
            NativeState.free(old);
        }
        ReflectionHelpers.setField(real, "hEnvelopedData", NativeState.put(e));
        return plain;
    }
}
