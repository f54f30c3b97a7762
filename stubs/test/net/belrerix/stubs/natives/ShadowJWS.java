// Stand-in (Robolectric shadow) for the natives of net.belrerix.pki.JWS: JSON Web Signatures (RFC 7515) in compact or general JSON form, signed by a certificate's key or MACed, detached or with an unencoded payload.
package net.belrerix.stubs.natives;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.JWS;
import net.belrerix.pki.PkiException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A signature's protected header holds alg, the certificate id (setCertIdType, x5c by default) and
 * the additional protected header; with the unencoded-payload flag also b64:false and crit. The
 * JSON form is the general one ({"payload", "signatures": [...]}), every signature added with sign
 * or mac. Verifying without a certificate takes the one the header carries (x5c) or names (x5t,
 * among the devices' certificates).
 */
@Implements(value = JWS.class, isInAndroidSdk = false)
public class ShadowJWS {
    static final class Sig {
        String protectedB64;
        JSONObject header;
        byte[] value;

        JSONObject prot() throws PkiException {
            return Jose.json(Jose.unb64(protectedB64));
        }
    }

    static final class Obj {
        final int type;
        byte[] payload;
        int flag;
        int certIdType = JWS.CERTID_TYPE_X5C;
        JSONObject additional = new JSONObject();
        JSONObject unprotected;
        final List<Sig> sigs = new ArrayList<Sig>();

        Obj(int type) {
            this.type = type;
        }

        boolean unencoded() {
            return (flag & JWS.UNENCODED_PAYLOAD_FLAG) != 0;
        }
    }

    static Obj obj(long h) throws PkiException {
        return NativeState.get(h, Obj.class);
    }

    private static Sig sig(Obj o, int index) throws PkiException {
        if (index < 0 || index >= o.sigs.size()) {
            throw NativeState.fail(-1, "no signature " + index);
        }
        return o.sigs.get(index);
    }

    @Implementation
    protected static long newJWS(int type) {
        return type == JWS.COMPACT_SERIALIZATION || type == JWS.JSON_SERIALIZATION ? NativeState.put(new Obj(type)) : 0;
    }

    @Implementation
    protected static void freeJWS(long h) {
        NativeState.free(h);
    }

    @Implementation
    protected static long decode(int type, byte[] data, int offset, int length) {
        try {
            return NativeState.put(decode(type, NativeState.utf8(NativeState.slice(data, offset, length))));
        } catch (PkiException e) {
            return 0;
        }
    }

    static Obj decode(int type, String text) throws PkiException {
        Obj o = new Obj(type);
        text = text.trim();
        try {
            if (type == JWS.COMPACT_SERIALIZATION) {
                String[] p = text.split("\\.", -1);
                if (p.length != 3) {
                    throw NativeState.fail(-1, "bad compact jws");
                }
                Sig s = new Sig();
                s.protectedB64 = p[0];
                s.value = Jose.unb64(p[2]);
                o.sigs.add(s);
                readPayload(o, s.prot(), p[1], p[1].isEmpty());
                return o;
            }
            JSONObject j = new JSONObject(text);
            JSONArray sigs = j.has("signatures") ? j.getJSONArray("signatures") : new JSONArray().put(j);
            for (int i = 0; i < sigs.length(); i++) {
                JSONObject e = sigs.getJSONObject(i);
                Sig s = new Sig();
                s.protectedB64 = e.optString("protected", "");
                s.header = e.optJSONObject("header");
                s.value = Jose.unb64(e.getString("signature"));
                o.sigs.add(s);
            }
            if (o.sigs.isEmpty()) {
                throw NativeState.fail(-1, "jws without signature");
            }
            readPayload(o, o.sigs.get(0).prot(), j.optString("payload", ""), !j.has("payload"));
            return o;
        } catch (JSONException e) {
            throw NativeState.fail(-1, "bad jws: " + e.getMessage());
        }
    }

    private static void readPayload(Obj o, JSONObject prot, String payload, boolean detached) throws PkiException {
        if (!prot.optBoolean("b64", true)) {
            o.flag |= JWS.UNENCODED_PAYLOAD_FLAG;
        }
        if (detached) {
            o.flag |= JWS.DETACHED_FLAG;
        }
        o.payload = detached ? null : o.unencoded() ? NativeState.utf8(payload) : Jose.unb64(payload);
    }

    // ---- settings

    @Implementation
    protected static void setPayload(long h, byte[] data, int offset, int length) throws PkiException {
        obj(h).payload = NativeState.slice(data, offset, length);
    }

    @Implementation
    protected static void setFlag(long h, int flag) throws PkiException {
        obj(h).flag = flag;
    }

    @Implementation
    protected static void setCertIdType(long h, int type) throws PkiException {
        obj(h).certIdType = type;
    }

    @Implementation
    protected static void setAdditionalProtectedHeader(long h, byte[] data) throws PkiException {
        obj(h).additional = Jose.json(data);
    }

    @Implementation
    protected static void setUnprotectedHeader(long h, byte[] data) throws PkiException {
        obj(h).unprotected = Jose.json(data);
    }

    // ---- signing

    private static byte[] input(Obj o, String protectedB64) throws PkiException {
        if (o.payload == null) {
            throw NativeState.fail(-1, "no jws payload");
        }
        return Jose.ascii(protectedB64 + "." + payloadText(o));
    }

    private static String payloadText(Obj o) {
        return o.unencoded() ? NativeState.utf8(o.payload) : Jose.b64(o.payload);
    }

    private static JSONObject header(Obj o, int alg) throws PkiException {
        JSONObject p = new JSONObject();
        Jose.put(p, "alg", Jose.name(Jose.SIGS, alg));
        if (o.unencoded()) {
            Jose.put(p, "b64", false);
            Jose.put(p, "crit", new JSONArray().put("b64"));
        }
        return p;
    }

    private static byte[] add(Obj o, JSONObject prot, SignFn fn) throws PkiException {
        Jose.merge(prot, o.additional);
        Sig s = new Sig();
        s.protectedB64 = Jose.b64(prot.toString());
        s.header = o.unprotected;
        s.value = fn.sign(input(o, s.protectedB64));
        o.sigs.add(s);
        return NativeState.utf8(encode(o));
    }

    private interface SignFn {
        byte[] sign(byte[] input) throws PkiException;
    }

    /** The JWS as text with every signature so far. */
    static String encode(Obj o) throws PkiException {
        boolean detached = (o.flag & JWS.DETACHED_FLAG) != 0;
        if (o.type == JWS.COMPACT_SERIALIZATION) {
            Sig s = o.sigs.get(o.sigs.size() - 1);
            return s.protectedB64 + "." + (detached ? "" : payloadText(o)) + "." + Jose.b64(s.value);
        }
        JSONObject j = new JSONObject();
        JSONArray a = new JSONArray();
        for (Sig s : o.sigs) {
            JSONObject e = new JSONObject();
            Jose.put(e, "protected", s.protectedB64);
            if (s.header != null) {
                Jose.put(e, "header", s.header);
            }
            Jose.put(e, "signature", Jose.b64(s.value));
            a.put(e);
        }
        if (!detached) {
            Jose.put(j, "payload", payloadText(o));
        }
        Jose.put(j, "signatures", a);
        return j.toString();
    }

    @Implementation
    protected static byte[] sign(long h, long hCert, int algo) throws PkiException {
        Obj o = obj(h);
        final CertObj c = NativeState.get(hCert, CertObj.class);
        final KeyRef k = c.keyRef();
        if (k == null) {
            throw NativeState.fail(-1, "no keypair for the jws certificate");
        }
        JSONObject p = header(o, algo);
        Jose.putCertId(p, c, o.certIdType);
        return add(o, p, new SignFn() {
            @Override
            public byte[] sign(byte[] input) throws PkiException {
                return Jose.sign(algo, k.priv(), c.pub(), input);
            }
        });
    }

    @Implementation
    protected static byte[] mac(long h, int algo, final byte[] key) throws PkiException {
        Obj o = obj(h);
        return add(o, header(o, algo), new SignFn() {
            @Override
            public byte[] sign(byte[] input) throws PkiException {
                return Jose.mac(algo, key, input);
            }
        });
    }

    // ---- verification

    static int alg(Sig s) throws PkiException {
        return Jose.code(Jose.SIGS, s.prot().optString("alg"));
    }

    @Implementation
    protected static boolean verifyMac(long h, int index, byte[] key) throws PkiException {
        Obj o = obj(h);
        Sig s = sig(o, index);
        int alg = alg(s);
        return Jose.isMac(alg) && java.security.MessageDigest.isEqual(Jose.mac(alg, key, input(o, s.protectedB64)), s.value);
    }

    static CertObj signCert(Obj o, int index) throws PkiException {
        Sig s = sig(o, index);
        CertObj c = Jose.cert(s.prot(), Jose.deviceCerts());
        return c != null || s.header == null ? c : Jose.cert(s.header, Jose.deviceCerts());
    }

    static boolean verify(Obj o, int index, java.security.PublicKey pub) throws PkiException {
        Sig s = sig(o, index);
        int alg = alg(s);
        return !Jose.isMac(alg) && alg != JWS.NONE && Jose.verify(alg, pub, input(o, s.protectedB64), s.value);
    }

    @Implementation
    protected static boolean verifySignature(long h, int index, long hCert) throws PkiException {
        Obj o = obj(h);
        CertObj c = hCert != 0 ? NativeState.get(hCert, CertObj.class) : signCert(o, index);
        if (c == null) {
            throw NativeState.fail(-1, "no certificate to verify the jws");
        }
        return verify(o, index, c.pub());
    }

    @Implementation
    protected static boolean verifySignatureByPublicKey(long h, int index, long hPublicKey) throws PkiException {
        return verify(obj(h), index, NativeState.get(hPublicKey, java.security.PublicKey.class));
    }

    // ---- reading

    @Implementation
    protected static int getType(long h) throws PkiException {
        return obj(h).type;
    }

    @Implementation
    protected static int getFlag(long h) throws PkiException {
        return obj(h).flag;
    }

    @Implementation
    protected static byte[] getPayload(long h) throws PkiException {
        return obj(h).payload;
    }

    @Implementation
    protected static int getSignCount(long h) throws PkiException {
        return obj(h).sigs.size();
    }

    @Implementation
    protected static int getSignAlgo(long h, int index) throws PkiException {
        return alg(sig(obj(h), index));
    }

    @Implementation
    protected static boolean isSignature(long h, int index) throws PkiException {
        int alg = alg(sig(obj(h), index));
        return !Jose.isMac(alg) && alg != JWS.NONE;
    }

    @Implementation
    protected static byte[] getProtectedHeader(long h, int index) throws PkiException {
        return Jose.unb64(sig(obj(h), index).protectedB64);
    }

    @Implementation
    protected static byte[] getUnprotectedHeader(long h, int index) throws PkiException {
        JSONObject u = sig(obj(h), index).header;
        return u == null ? null : NativeState.utf8(u.toString());
    }

    @Implementation
    protected static byte[][] getCriticalHeader(long h, int index) throws PkiException {
        return Jose.critical(sig(obj(h), index).prot());
    }

    @Implementation
    protected static long getSignCert(long h, int index) throws PkiException {
        return NativeState.put(signCert(obj(h), index));
    }
}
