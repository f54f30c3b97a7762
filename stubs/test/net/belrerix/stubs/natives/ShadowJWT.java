// Stand-in (Robolectric shadow) for the natives of net.belrerix.pki.JWT: JSON Web Tokens (RFC 7519) signed or MACed as compact JWS, or encrypted as compact JWE, nested ones included.
package net.belrerix.stubs.natives;

import net.belrerix.pki.JWE;
import net.belrerix.pki.JWS;
import net.belrerix.pki.JWT;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Claims iss, sub and jti come and go as plain strings, exp, nbf and iat as GeneralizedTime (held
 * as NumericDate seconds), the others as JSON text. The header gets typ JWT, or cty JWT over a
 * nested token. A decoded JWE token shows its claims once decrypted.
 */
@Implements(value = JWT.class, isInAndroidSdk = false)
public class ShadowJWT {
    static final class Obj {
        final int type;
        JSONObject claims = new JSONObject();
        JSONObject additional = new JSONObject();
        Obj nested;
        ShadowJWS.Obj jws;
        ShadowJWE.Obj jwe;
        String encoded;

        Obj(int type) {
            this.type = type;
        }
    }

    private static Obj obj(long h) throws PkiException {
        return NativeState.get(h, Obj.class);
    }

    private static boolean plain(String f) {
        return f.equals(JWT.ISSUER) || f.equals(JWT.SUBJECT) || f.equals(JWT.JWT_ID);
    }

    private static boolean date(String f) {
        return f.equals(JWT.EXPIRATION_TIME) || f.equals(JWT.NOT_BEFORE) || f.equals(JWT.ISSUED_AT);
    }

    @Implementation
    protected static long newJWT(int type) {
        return type == JWT.JWS_TYPE || type == JWT.JWE_TYPE ? NativeState.put(new Obj(type)) : 0;
    }

    @Implementation
    protected static void freeJWT(long h) {
        NativeState.free(h);
    }

    // ---- claims

    @Implementation
    protected static void setClaim(long h, byte[] field, byte[] value) throws PkiException {
        String f = NativeState.utf8(field);
        String v = NativeState.utf8(value);
        Object j;
        try {
            j = plain(f) ? v : date(f) ? (Object) (Util.parseGeneralizedTime(value).getTime() / 1000)
                    : new JSONTokener(v).nextValue();
        } catch (JSONException e) {
            throw NativeState.fail(-1, "bad claim value: " + e.getMessage());
        }
        Jose.put(obj(h).claims, f, j);
    }

    @Implementation
    protected static byte[] getClaimValue(long h, byte[] field) throws PkiException {
        String f = NativeState.utf8(field);
        Object v = obj(h).claims.opt(f);
        if (v == null || v == JSONObject.NULL) {
            return null;
        }
        if (date(f) && v instanceof Number) {
            return NativeState.utf8(CertObj.generalizedTime(new java.util.Date(((Number) v).longValue() * 1000)));
        }
        return NativeState.utf8(plain(f) && v instanceof String ? (String) v : v instanceof String ? JSONObject.quote((String) v)
                : v.toString());
    }

    @Implementation
    protected static byte[] getClaimsEncode(long h) throws PkiException {
        return NativeState.utf8(obj(h).claims.toString());
    }

    @Implementation
    protected static void setAdditionalProtectedHeader(long h, byte[] header) throws PkiException {
        obj(h).additional = Jose.json(header);
    }

    @Implementation
    protected static byte[] getHeader(long h) throws PkiException {
        Obj o = obj(h);
        if (o.jws != null) {
            return Jose.unb64(o.jws.sigs.get(0).protectedB64);
        }
        if (o.jwe != null) {
            return NativeState.utf8(o.jwe.prot().toString());
        }
        throw NativeState.fail(-1, "jwt not signed or encrypted yet");
    }

    @Implementation
    protected static int getType(long h) throws PkiException {
        return obj(h).type;
    }

    // ---- nesting

    @Implementation
    protected static void setNestedJWT(long h, long nested) throws PkiException {
        obj(h).nested = obj(nested);
    }

    @Implementation
    protected static boolean hasNestedJWT(long h) throws PkiException {
        return obj(h).nested != null;
    }

    @Implementation
    protected static long getNestedJWT(long h) throws PkiException {
        return NativeState.put(obj(h).nested);
    }

    @Implementation
    protected static long getJWS(long h) throws PkiException {
        return NativeState.put(obj(h).jws);
    }

    @Implementation
    protected static long getJWE(long h) throws PkiException {
        return NativeState.put(obj(h).jwe);
    }

    // ---- making tokens

    private static byte[] payload(Obj o) throws PkiException {
        if (o.nested == null) {
            return NativeState.utf8(o.claims.toString());
        }
        if (o.nested.encoded == null) {
            throw NativeState.fail(-1, "nested jwt not signed or encrypted yet");
        }
        return NativeState.utf8(o.nested.encoded);
    }

    private static JSONObject header(Obj o) throws PkiException {
        JSONObject hd = new JSONObject();
        Jose.put(hd, o.nested != null ? "cty" : "typ", "JWT");
        return Jose.merge(hd, o.additional);
    }

    private static ShadowJWS.Obj jws(Obj o, int certIdType) throws PkiException {
        if (o.type != JWT.JWS_TYPE) {
            throw NativeState.fail(-1, "not a JWS token");
        }
        ShadowJWS.Obj j = new ShadowJWS.Obj(JWS.COMPACT_SERIALIZATION);
        j.payload = payload(o);
        j.certIdType = certIdType;
        j.additional = header(o);
        o.jws = j;
        return j;
    }

    private static byte[] done(Obj o, byte[] text) {
        o.encoded = NativeState.utf8(text);
        return text;
    }

    @Implementation
    protected static byte[] sign(long h, int algo, long cert, int type) throws PkiException {
        Obj o = obj(h);
        long hj = NativeState.put(jws(o, type));
        try {
            return done(o, ShadowJWS.sign(hj, cert, algo));
        } finally {
            NativeState.free(hj);
        }
    }

    @Implementation
    protected static byte[] mac(long h, int algo, byte[] key) throws PkiException {
        Obj o = obj(h);
        long hj = NativeState.put(jws(o, JWS.CERTID_TYPE_NONE));
        try {
            return done(o, ShadowJWS.mac(hj, algo, key));
        } finally {
            NativeState.free(hj);
        }
    }

    private static byte[] encrypt(Obj o, ShadowJWE.Obj j, int mode) throws PkiException {
        if (o.type != JWT.JWE_TYPE) {
            throw NativeState.fail(-1, "not a JWE token");
        }
        Jose.name(Jose.ENCS, mode);
        j.enc = mode;
        j.additional = header(o);
        o.jwe = j;
        return done(o, NativeState.utf8(ShadowJWE.encrypt(j, payload(o))));
    }

    private static ShadowJWE.Obj jwe(long[] hj) {
        ShadowJWE.Obj j = new ShadowJWE.Obj(JWE.COMPACT_SERIALIZATION);
        hj[0] = NativeState.put(j);
        return j;
    }

    @Implementation
    protected static byte[] encryptByCert(long h, int cek, long cert, int mode, int type) throws PkiException {
        long[] hj = new long[1];
        ShadowJWE.Obj j = jwe(hj);
        try {
            ShadowJWE.addCert(hj[0], cek, cert, type, null);
            return encrypt(obj(h), j, mode);
        } finally {
            NativeState.free(hj[0]);
        }
    }

    @Implementation
    protected static byte[] encryptByKey(long h, int cek, byte[] key, int mode) throws PkiException {
        long[] hj = new long[1];
        ShadowJWE.Obj j = jwe(hj);
        try {
            ShadowJWE.addKey(hj[0], cek, key, null);
            return encrypt(obj(h), j, mode);
        } finally {
            NativeState.free(hj[0]);
        }
    }

    @Implementation
    protected static byte[] encryptByPwd(long h, int cek, byte[] pwd, int mode, int n, int c) throws PkiException {
        long[] hj = new long[1];
        ShadowJWE.Obj j = jwe(hj);
        try {
            ShadowJWE.addPwd(hj[0], cek, pwd, n, c, null);
            return encrypt(obj(h), j, mode);
        } finally {
            NativeState.free(hj[0]);
        }
    }

    @Implementation
    protected static byte[] encode(long h) throws PkiException {
        Obj o = obj(h);
        if (o.encoded == null) {
            throw NativeState.fail(-1, "jwt not signed or encrypted yet");
        }
        return NativeState.utf8(o.encoded);
    }

    // ---- reading tokens

    @Implementation
    protected static long decode(byte[] jwt) {
        try {
            return NativeState.put(decode(NativeState.utf8(jwt).trim()));
        } catch (PkiException e) {
            return 0;
        }
    }

    private static Obj decode(String text) throws PkiException {
        int parts = text.split("\\.", -1).length;
        Obj o = new Obj(parts == 5 ? JWT.JWE_TYPE : JWT.JWS_TYPE);
        o.encoded = text;
        if (parts == 5) {
            o.jwe = ShadowJWE.decode(JWE.COMPACT_SERIALIZATION, text);
        } else {
            o.jws = ShadowJWS.decode(JWS.COMPACT_SERIALIZATION, text);
            read(o, o.jws.sigs.get(0).prot(), o.jws.payload);
        }
        return o;
    }

    private static void read(Obj o, JSONObject header, byte[] payload) throws PkiException {
        if ("JWT".equalsIgnoreCase(header.optString("cty"))) {
            o.nested = decode(NativeState.utf8(payload).trim());
        } else {
            o.claims = Jose.json(payload);
        }
    }

    @Implementation
    protected static void decryptByKey(long h, byte[] key) throws PkiException {
        Obj o = obj(h);
        jweOf(o).keys.put(0, key.clone());
        read(o, o.jwe.prot(), ShadowJWE.decrypt(o.jwe));
    }

    @Implementation
    protected static void decryptByCert(long h, long cert) throws PkiException {
        Obj o = obj(h);
        if (cert != 0) {
            jweOf(o).certs.put(0, NativeState.get(cert, CertObj.class));
        }
        read(o, jweOf(o).prot(), ShadowJWE.decrypt(o.jwe));
    }

    private static ShadowJWE.Obj jweOf(Obj o) throws PkiException {
        if (o.jwe == null) {
            throw NativeState.fail(-1, "not an encrypted jwt");
        }
        return o.jwe;
    }

    @Implementation
    protected static boolean verifyMac(long h, byte[] key) throws PkiException {
        Obj o = obj(h);
        long hj = NativeState.put(o.jws);
        try {
            return o.jws != null && ShadowJWS.verifyMac(hj, 0, key);
        } finally {
            NativeState.free(hj);
        }
    }

    @Implementation
    protected static boolean verifySignature(long h, long cert) throws PkiException {
        Obj o = obj(h);
        long hj = NativeState.put(o.jws);
        try {
            return o.jws != null && ShadowJWS.verifySignature(hj, 0, cert);
        } finally {
            NativeState.free(hj);
        }
    }
}
