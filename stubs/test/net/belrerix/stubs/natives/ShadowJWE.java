// Stand-in (Robolectric shadow) for the natives of net.belrerix.pki.JWE: JSON Web Encryption (RFC 7516/7518) in compact or general JSON form, for certificates (RSA, SM2), keys (AES key wrap, AES-GCM key wrap, direct) and passwords (PBES2).
package net.belrerix.stubs.natives;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.belrerix.pki.JWE;
import net.belrerix.pki.PkiException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The content key goes to each recipient; the compact form takes one recipient, whose alg and
 * certificate id join the protected header. To decrypt, a recipient's key is the one setKey gave
 * its index, or the private key of the certificate setDecryptCert gave it, of a store's certificate
 * or of a device certificate that its header names (x5c, x5t).
 */
@Implements(value = JWE.class, isInAndroidSdk = false)
public class ShadowJWE {
    static final class Rcp {
        int alg;
        CertObj cert;
        int certIdType;
        byte[] key;
        int saltLen;
        int iter;
        JSONObject header = new JSONObject();
        byte[] encKey;
    }

    static final class Obj {
        final int type;
        int enc = 1;
        final List<Rcp> rcps = new ArrayList<Rcp>();
        byte[] aad;
        JSONObject additional = new JSONObject();
        JSONObject shared;
        String protectedB64;
        byte[] iv;
        byte[] ct;
        byte[] tag;
        final Map<Integer, byte[]> keys = new HashMap<Integer, byte[]>();
        final Map<Integer, CertObj> certs = new HashMap<Integer, CertObj>();
        List<CertObj> store;
        CertObj decryptedBy;

        Obj(int type) {
            this.type = type;
        }

        JSONObject prot() throws PkiException {
            return protectedB64 == null ? new JSONObject() : Jose.json(Jose.unb64(protectedB64));
        }
    }

    static Obj obj(long h) throws PkiException {
        return NativeState.get(h, Obj.class);
    }

    private static Rcp rcp(Obj o, int n) throws PkiException {
        if (n < 0 || n >= o.rcps.size()) {
            throw NativeState.fail(-1, "no recipient " + n);
        }
        return o.rcps.get(n);
    }

    @Implementation
    protected static long newJWE(int type) {
        return type == JWE.COMPACT_SERIALIZATION || type == JWE.JSON_SERIALIZATION ? NativeState.put(new Obj(type)) : 0;
    }

    @Implementation
    protected static void freeJWE(long h) {
        NativeState.free(h);
    }

    // ---- settings

    private static Rcp add(Obj o, int alg, byte[] jsonHeader) throws PkiException {
        Jose.name(Jose.KEKS, alg);
        // RFC 7518 defines four ECDH-ES key agreement algorithms, and this stub refuses all of
        // them with code -9. Recipients here can use only certificate key transport, AES or
        // AES-GCM key wrap, direct keys or PBES2 passwords.
        if (alg >= 8 && alg <= 11) {
            throw NativeState.fail(-9, "ECDH-ES is not supported");
        }
        Rcp r = new Rcp();
        r.alg = alg;
        r.header = Jose.json(jsonHeader);
        o.rcps.add(r);
        return r;
    }

    @Implementation
    protected static void addCert(long h, int alg, long hCert, int certIdType, byte[] jsonHeader) throws PkiException {
        Obj o = obj(h);
        CertObj c = NativeState.get(hCert, CertObj.class);
        Jose.pkMode(alg, c.pub());
        Rcp r = add(o, alg, jsonHeader);
        r.cert = c;
        r.certIdType = certIdType;
    }

    @Implementation
    protected static void addKey(long h, int alg, byte[] key, byte[] jsonHeader) throws PkiException {
        if (alg < 4 || alg > 7 && alg < 12 || alg > 14) {
            throw NativeState.fail(-9, "key algorithm " + alg + " takes no key");
        }
        add(obj(h), alg, jsonHeader).key = key.clone();
    }

    @Implementation
    protected static void addPwd(long h, int alg, byte[] pwd, int saltLen, int iterCount, byte[] jsonHeader)
            throws PkiException {
        if (alg < 15 || alg > 17) {
            throw NativeState.fail(-9, "key algorithm " + alg + " takes no password");
        }
        Rcp r = add(obj(h), alg, jsonHeader);
        r.key = pwd.clone();
        r.saltLen = saltLen;
        r.iter = iterCount;
    }

    @Implementation
    protected static void setContentEncAlgo(long h, int enc) throws PkiException {
        Jose.name(Jose.ENCS, enc);
        obj(h).enc = enc;
    }

    @Implementation
    protected static void setAAD(long h, byte[] aad, int off, int len) throws PkiException {
        obj(h).aad = NativeState.slice(aad, off, len);
    }

    @Implementation
    protected static void setAdditionalProtectedHeader(long h, byte[] jsonHeader) throws PkiException {
        obj(h).additional = Jose.json(jsonHeader);
    }

    @Implementation
    protected static void setSharedUnprotectedHeader(long h, byte[] jsonHeader) throws PkiException {
        obj(h).shared = Jose.json(jsonHeader);
    }

    @Implementation
    protected static void setKey(long h, int n, byte[] key) throws PkiException {
        obj(h).keys.put(n, key.clone());
    }

    @Implementation
    protected static void setDecryptCert(long h, int n, long hCert) throws PkiException {
        obj(h).certs.put(n, NativeState.get(hCert, CertObj.class));
    }

    @SuppressWarnings("unchecked")
    @Implementation
    protected static void setStore(long h, long hStore) throws PkiException {
        obj(h).store = NativeState.get(hStore, List.class);
    }

    // ---- encryption

    /** Wraps the content key for a recipient, filling its header (alg, certificate id, iv/tag, p2s/p2c). */
    private static void wrap(Rcp r, byte[] cek) throws PkiException {
        Jose.put(r.header, "alg", Jose.KEKS[r.alg]);
        if (r.cert != null) {
            Jose.putCertId(r.header, r.cert, r.certIdType);
            int mode = Jose.pkMode(r.alg, r.cert.pub());
            byte[] ek = Algs.encrypt(mode, r.cert.pub(), cek, Jose.oaep(r.alg));
            r.encKey = mode == 0x40 ? Algs.sm2DerFromRaw(ek) : ek;
        } else if (r.alg == 7) {
            r.encKey = new byte[0];
        } else if (r.alg >= 12) {
            byte[] kek = r.key;
            if (r.alg >= 15) {
                byte[] salt = NativeState.random(r.saltLen > 0 ? r.saltLen : 16);
                int iter = r.iter > 0 ? r.iter : 1000;
                Jose.put(r.header, "p2s", Jose.b64(salt));
                Jose.put(r.header, "p2c", iter);
                r.encKey = Jose.aesWrap(true, Jose.pbes2Key(r.alg, r.key, salt, iter), cek);
                return;
            }
            byte[] iv = NativeState.random(12);
            byte[] out = Jose.gcmKw(true, kek, iv, cek, null);
            Jose.put(r.header, "iv", Jose.b64(iv));
            Jose.put(r.header, "tag", Jose.b64(java.util.Arrays.copyOfRange(out, out.length - 16, out.length)));
            r.encKey = java.util.Arrays.copyOf(out, out.length - 16);
        } else {
            r.encKey = Jose.aesWrap(true, r.key, cek);
        }
    }

    @Implementation
    protected static byte[] encrypt(long h, byte[] data, int off, int len) throws PkiException {
        return NativeState.utf8(encrypt(obj(h), NativeState.slice(data, off, len)));
    }

    static String encrypt(Obj o, byte[] plain) throws PkiException {
        if (o.rcps.isEmpty() || o.type == JWE.COMPACT_SERIALIZATION && o.rcps.size() != 1) {
            throw NativeState.fail(-1, o.rcps.isEmpty() ? "no jwe recipient" : "a compact jwe has one recipient");
        }
        byte[] cek = null;
        for (Rcp r : o.rcps) {
            if (r.alg == 7) {
                cek = r.key;
            }
        }
        if (cek == null) {
            cek = NativeState.random(Jose.cekLength(o.enc));
        }
        for (Rcp r : o.rcps) {
            wrap(r, cek);
        }
        JSONObject prot = new JSONObject();
        if (o.type == JWE.COMPACT_SERIALIZATION) {
            Jose.merge(prot, o.rcps.get(0).header);
        }
        Jose.put(prot, "enc", Jose.ENCS[o.enc]);
        Jose.merge(prot, o.additional);
        o.protectedB64 = Jose.b64(prot.toString());
        byte[][] c = Jose.encrypt(o.enc, cek, aad(o), plain);
        o.iv = c[0];
        o.ct = c[1];
        o.tag = c[2];
        return encode(o);
    }

    private static byte[] aad(Obj o) {
        String a = o.protectedB64;
        if (o.aad != null && o.type == JWE.JSON_SERIALIZATION) {
            a += "." + Jose.b64(o.aad);
        }
        return Jose.ascii(a);
    }

    static String encode(Obj o) throws PkiException {
        if (o.type == JWE.COMPACT_SERIALIZATION) {
            return o.protectedB64 + "." + Jose.b64(o.rcps.get(0).encKey) + "." + Jose.b64(o.iv) + "." + Jose.b64(o.ct) + "."
                    + Jose.b64(o.tag);
        }
        JSONObject j = new JSONObject();
        Jose.put(j, "protected", o.protectedB64);
        if (o.shared != null) {
            Jose.put(j, "unprotected", o.shared);
        }
        JSONArray a = new JSONArray();
        for (Rcp r : o.rcps) {
            JSONObject e = new JSONObject();
            Jose.put(e, "header", r.header);
            Jose.put(e, "encrypted_key", Jose.b64(r.encKey));
            a.put(e);
        }
        Jose.put(j, "recipients", a);
        if (o.aad != null) {
            Jose.put(j, "aad", Jose.b64(o.aad));
        }
        Jose.put(j, "iv", Jose.b64(o.iv));
        Jose.put(j, "ciphertext", Jose.b64(o.ct));
        Jose.put(j, "tag", Jose.b64(o.tag));
        return j.toString();
    }

    // ---- decoding and decryption

    @Implementation
    protected static long decode(int type, byte[] jwe, int off, int len) {
        try {
            return NativeState.put(decode(type, NativeState.utf8(NativeState.slice(jwe, off, len))));
        } catch (PkiException e) {
            return 0;
        }
    }

    static Obj decode(int type, String text) throws PkiException {
        Obj o = new Obj(type);
        try {
            if (type == JWE.COMPACT_SERIALIZATION) {
                String[] p = text.trim().split("\\.", -1);
                if (p.length != 5) {
                    throw NativeState.fail(-1, "bad compact jwe");
                }
                o.protectedB64 = p[0];
                Rcp r = new Rcp();
                r.encKey = Jose.unb64(p[1]);
                o.rcps.add(r);
                o.iv = Jose.unb64(p[2]);
                o.ct = Jose.unb64(p[3]);
                o.tag = Jose.unb64(p[4]);
            } else {
                JSONObject j = new JSONObject(text);
                o.protectedB64 = j.optString("protected", null);
                o.shared = j.optJSONObject("unprotected");
                JSONArray a = j.has("recipients") ? j.getJSONArray("recipients") : new JSONArray().put(j);
                for (int i = 0; i < a.length(); i++) {
                    Rcp r = new Rcp();
                    JSONObject e = a.getJSONObject(i);
                    r.header = e.has("header") ? e.getJSONObject("header") : new JSONObject();
                    r.encKey = Jose.unb64(e.optString("encrypted_key", ""));
                    o.rcps.add(r);
                }
                o.aad = j.has("aad") ? Jose.unb64(j.getString("aad")) : null;
                o.iv = Jose.unb64(j.getString("iv"));
                o.ct = Jose.unb64(j.getString("ciphertext"));
                o.tag = Jose.unb64(j.getString("tag"));
            }
            JSONObject prot = o.prot();
            o.enc = Jose.code(Jose.ENCS, prot.has("enc") ? prot.getString("enc") : o.shared.getString("enc"));
            for (int i = 0; i < o.rcps.size(); i++) {
                o.rcps.get(i).alg = Jose.code(Jose.KEKS, full(o, i).getString("alg"));
            }
            return o;
        } catch (JSONException | NullPointerException e) {
            throw NativeState.fail(-1, "bad jwe: " + e.getMessage());
        }
    }

    /** The header a recipient's key is read with: protected, shared and its own. */
    private static JSONObject full(Obj o, int n) throws PkiException {
        JSONObject h = Jose.merge(new JSONObject(), o.prot());
        if (o.shared != null) {
            Jose.merge(h, o.shared);
        }
        return Jose.merge(h, rcp(o, n).header);
    }

    private static byte[] unwrap(Obj o, int n) throws PkiException {
        Rcp r = rcp(o, n);
        JSONObject h = full(o, n);
        byte[] key = o.keys.get(n);
        if (r.alg >= 1 && r.alg <= 3 || r.alg == 18) {
            CertObj c = o.certs.get(n);
            if (c == null) {
                List<CertObj> candidates = new ArrayList<CertObj>(o.store != null ? o.store : new ArrayList<CertObj>());
                candidates.addAll(Jose.deviceCerts());
                c = Jose.cert(h, candidates);
                for (CertObj k : candidates) {
                    if (c != null && k.sameAs(c) && k.key != null) {
                        c = k;
                    }
                }
            }
            KeyRef k = c == null ? null : c.keyRef();
            if (k == null) {
                throw NativeState.fail(-1, "no key for jwe recipient " + n);
            }
            int mode = Jose.pkMode(r.alg, c.pub());
            byte[] cek = Algs.decrypt(mode, k.priv(), mode == 0x40 ? Algs.sm2RawFromDer(r.encKey) : r.encKey, Jose.oaep(r.alg));
            o.decryptedBy = c;
            return cek;
        }
        if (key == null) {
            throw NativeState.fail(-1, "no key for jwe recipient " + n);
        }
        try {
            switch (r.alg) {
            case 7: return key;
            case 12: case 13: case 14:
                return Jose.gcmKw(false, key, Jose.unb64(h.getString("iv")), r.encKey, Jose.unb64(h.getString("tag")));
            case 15: case 16: case 17:
                return Jose.aesWrap(false, Jose.pbes2Key(r.alg, key, Jose.unb64(h.getString("p2s")), h.getInt("p2c")), r.encKey);
            default: return Jose.aesWrap(false, key, r.encKey);
            }
        } catch (JSONException e) {
            throw NativeState.fail(-1, "bad jwe header: " + e.getMessage());
        }
    }

    @Implementation
    protected static byte[] decrypt(long h) throws PkiException {
        return decrypt(obj(h));
    }

    static byte[] decrypt(Obj o) throws PkiException {
        PkiException last = null;
        for (int i = 0; i < o.rcps.size(); i++) {
            try {
                return Jose.decrypt(o.enc, unwrap(o, i), aad(o), o.iv, o.ct, o.tag);
            } catch (PkiException e) {
                last = e;
            }
        }
        throw last != null ? last : NativeState.fail(-1, "no jwe recipient");
    }

    // ---- reading

    @Implementation
    protected static int getType(long h) throws PkiException {
        return obj(h).type;
    }

    @Implementation
    protected static int getContentEncAlgo(long h) throws PkiException {
        return obj(h).enc;
    }

    @Implementation
    protected static int getRecipientCount(long h) throws PkiException {
        return obj(h).rcps.size();
    }

    @Implementation
    protected static int getCEKEncryptAlgo(long h, int n) throws PkiException {
        return rcp(obj(h), n).alg;
    }

    @Implementation
    protected static byte[][] getCriticalHeader(long h, int n) throws PkiException {
        return Jose.critical(full(obj(h), n));
    }

    @Implementation
    protected static byte[] getProtectedHeader(long h) throws PkiException {
        return NativeState.utf8(obj(h).prot().toString());
    }

    @Implementation
    protected static byte[] getRecipientUnprotectedHeader(long h, int n) throws PkiException {
        Obj o = obj(h);
        return o.type == JWE.COMPACT_SERIALIZATION ? null : NativeState.utf8(rcp(o, n).header.toString());
    }

    @Implementation
    protected static byte[] getSharedUnprotectedHeader(long h) throws PkiException {
        JSONObject s = obj(h).shared;
        return s == null ? null : NativeState.utf8(s.toString());
    }

    @Implementation
    protected static long getDecryptCert(long h) throws PkiException {
        return NativeState.put(obj(h).decryptedBy);
    }
}
