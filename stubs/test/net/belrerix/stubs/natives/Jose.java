// Stand-in part: what the JWS, JWE and JWT natives share: Base64url, the algorithm names and codes, JWS signatures and MACs, certificate ids in headers, JWE key management and content encryption (JCE/BouncyCastle).
package net.belrerix.stubs.natives;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.pki.JWS;
import net.belrerix.pki.RsaPssParam;
import net.belrerix.pki.OaepParams;
import net.belrerix.pki.PkiException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.engines.AESWrapEngine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JWS codes are JWS's (1..3 HS256..HS512, 4..6 RS, 7..9 ES, 10..12 PS, 13 none, 14 SM2_1, 15 HSM3),
 * JWE's key algorithms 1..18 (RSA1_5 .. SM2_3) and content algorithms 1..7 (A128CBC-HS256 ..
 * SM4CBC-HSM3); the names are those of the project's jose package. ECDSA and SM2 signatures are
 * R||S. SM2_3 carries the content key as the DER SM2 cipher. ECDH-ES is not done.
 */
final class Jose {
    static final String[] SIGS = {null, "HS256", "HS384", "HS512", "RS256", "RS384", "RS512", "ES256", "ES384", "ES512",
        "PS256", "PS384", "PS512", "none", "SM2_1", "HSM3"};
    static final String[] KEKS = {null, "RSA1_5", "RSA-OAEP", "RSA-OAEP-256", "A128KW", "A192KW", "A256KW", "dir", "ECDH-ES",
        "ECDH-ES+A128KW", "ECDH-ES+A192KW", "ECDH-ES+A256KW", "A128GCMKW", "A192GCMKW", "A256GCMKW", "PBES2-HS256+A128KW",
        "PBES2-HS384+A192KW", "PBES2-HS512+A256KW", "SM2_3"};
    static final String[] ENCS = {null, "A128CBC-HS256", "A192CBC-HS384", "A256CBC-HS512", "A128GCM", "A192GCM", "A256GCM",
        "SM4CBC-HSM3"};
    /** the hash (library code) of JWS algorithms 1..15 */
    private static final int[] SIG_HASH = {0, 4, 5, 6, 4, 5, 6, 4, 5, 6, 4, 5, 6, 0, 7, 7};

    private Jose() {
    }

    static String b64(byte[] b) {
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String b64(String s) {
        return b64(s.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] unb64(String s) throws PkiException {
        try {
            return java.util.Base64.getUrlDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw NativeState.fail(-1, "bad base64url");
        }
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    static int code(String[] names, String name) throws PkiException {
        for (int i = 1; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        throw NativeState.fail(-9, "unsupported jose algorithm " + name);
    }

    static String name(String[] names, int code) throws PkiException {
        if (code < 1 || code >= names.length) {
            throw NativeState.fail(-9, "unsupported jose algorithm " + code);
        }
        return names[code];
    }

    static JSONObject json(String text) throws PkiException {
        try {
            return text == null || text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            throw NativeState.fail(-1, "bad json: " + e.getMessage());
        }
    }

    static JSONObject json(byte[] utf8) throws PkiException {
        return json(utf8 == null ? null : NativeState.utf8(utf8));
    }

    /** Copies every member of from into to. */
    static JSONObject merge(JSONObject to, JSONObject from) throws PkiException {
        try {
            for (java.util.Iterator<String> it = from.keys(); it.hasNext(); ) {
                String k = it.next();
                to.put(k, from.get(k));
            }
            return to;
        } catch (JSONException e) {
            throw NativeState.fail(-1, "bad json: " + e.getMessage());
        }
    }

    static void put(JSONObject o, String name, Object value) throws PkiException {
        try {
            o.put(name, value);
        } catch (JSONException e) {
            throw NativeState.fail(-1, "bad json: " + e.getMessage());
        }
    }

    static byte[][] critical(JSONObject h) {
        JSONArray a = h.optJSONArray("crit");
        if (a == null) {
            return null;
        }
        byte[][] r = new byte[a.length()][];
        for (int i = 0; i < r.length; i++) {
            r[i] = NativeState.utf8(a.optString(i));
        }
        return r;
    }

    // ---- JWS signatures and MACs

    static boolean isMac(int alg) {
        return alg >= 1 && alg <= 3 || alg == 15;
    }

    static byte[] mac(int alg, byte[] key, byte[] input) throws PkiException {
        if (!isMac(alg)) {
            throw NativeState.fail(-9, "not a mac algorithm " + alg);
        }
        HMac m = new HMac(Algs.bcDigest(SIG_HASH[alg] << 12));
        m.init(new KeyParameter(key));
        m.update(input, 0, input.length);
        byte[] out = new byte[m.getMacSize()];
        m.doFinal(out, 0);
        return out;
    }

    /** The library signature code and R||S length of a JWS signature algorithm (RS, ES, PS, SM2_1). */
    private static int[] signCode(int alg) throws PkiException {
        switch (alg) {
        case 4: case 5: case 6: return new int[] {alg, 0};
        case 7: return new int[] {18, 32};
        case 8: return new int[] {19, 48};
        case 9: return new int[] {20, 66};
        case 10: case 11: case 12: return new int[] {22, 0};
        case 14: return new int[] {25, 32};
        default: throw NativeState.fail(-9, "not a signature algorithm " + alg);
        }
    }

    private static byte[] digest(int alg, PublicKey pub, byte[] input) throws PkiException {
        int h = SIG_HASH[alg] << 12;
        return alg == 14 ? Algs.hash(h, Algs.sm2DefaultZ(pub, h), input) : Algs.hash(h, input);
    }

    private static RsaPssParam pss(int alg) {
        int h = SIG_HASH[alg] << 12;
        return alg >= 10 && alg <= 12 ? new RsaPssParam(h, h, 16 + 16 * (alg - 10)) : null;
    }

    static byte[] sign(int alg, PrivateKey priv, PublicKey pub, byte[] input) throws PkiException {
        int[] c = signCode(alg);
        byte[] sig = Algs.signHash(c[0], priv, digest(alg, pub, input), pss(alg));
        if (c[1] == 0) {
            return sig;
        }
        ASN1Sequence s = ASN1Sequence.getInstance(sig);
        byte[] r = new byte[2 * c[1]];
        System.arraycopy(Algs.unsigned(ASN1Integer.getInstance(s.getObjectAt(0)).getValue(), c[1]), 0, r, 0, c[1]);
        System.arraycopy(Algs.unsigned(ASN1Integer.getInstance(s.getObjectAt(1)).getValue(), c[1]), 0, r, c[1], c[1]);
        return r;
    }

    static boolean verify(int alg, PublicKey pub, byte[] input, byte[] sig) throws PkiException {
        int[] c = signCode(alg);
        if (c[1] != 0) {
            if (sig.length != 2 * c[1]) {
                return false;
            }
            try {
                sig = new DERSequence(new ASN1Encodable[] {new ASN1Integer(new BigInteger(1, Arrays.copyOf(sig, c[1]))),
                    new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(sig, c[1], sig.length)))}).getEncoded();
            } catch (java.io.IOException e) {
                return false;
            }
        }
        return Algs.verifyHash(c[0], pub, digest(alg, pub, input), sig, pss(alg));
    }

    // ---- certificates in headers: 1 x5c (path), 2 x5c (the certificate only), 3 x5t, 4 x5t#S256

    static void putCertId(JSONObject h, CertObj c, int type) throws PkiException {
        if (type == JWS.CERTID_TYPE_X5C || type == JWS.CERTID_TYPE_ONLY_CERT) {
            JSONArray a = new JSONArray();
            for (CertObj x : type == JWS.CERTID_TYPE_X5C ? ShadowCertificate.path(c) : java.util.Collections.singletonList(c)) {
                a.put(java.util.Base64.getEncoder().encodeToString(x.der));
            }
            put(h, "x5c", a);
        } else if (type == JWS.CERTID_TYPE_X5T) {
            put(h, "x5t", b64(Algs.hash(Algs.SHA1, c.der)));
        } else if (type == JWS.CERTID_TYPE_X5T_S256) {
            put(h, "x5t#S256", b64(Algs.hash(Algs.SHA256, c.der)));
        }
    }

    /** The certificate a header names: its x5c, else one of candidates its x5t or x5t#S256 names; null when none. */
    static CertObj cert(JSONObject h, List<CertObj> candidates) throws PkiException {
        JSONArray x5c = h.optJSONArray("x5c");
        if (x5c != null && x5c.length() > 0) {
            return CertObj.of(java.util.Base64.getDecoder().decode(x5c.optString(0)));
        }
        String t1 = h.optString("x5t", null);
        String t256 = h.optString("x5t#S256", null);
        for (CertObj c : candidates) {
            if (t1 != null && t1.equals(b64(Algs.hash(Algs.SHA1, c.der)))
                    || t256 != null && t256.equals(b64(Algs.hash(Algs.SHA256, c.der)))) {
                return c;
            }
        }
        return null;
    }

    /** The certificates of the devices' key pairs, each with its key pair. */
    static List<CertObj> deviceCerts() throws PkiException {
        List<CertObj> r = new ArrayList<CertObj>();
        for (SoftDevice d : Devices.list(-1)) {
            for (KeyEntry k : d.keys()) {
                for (byte[] der : k.certs) {
                    CertObj c = CertObj.of(der);
                    c.key = new KeyRef(d, k);
                    r.add(c);
                }
            }
        }
        return r;
    }

    // ---- JWE content encryption: {iv, ciphertext, tag}

    static int cekLength(int enc) throws PkiException {
        name(ENCS, enc);
        return enc <= 3 ? 32 + 16 * (enc - 1) : enc <= 6 ? 16 + 8 * (enc - 4) : 32;
    }

    static byte[][] encrypt(int enc, byte[] cek, byte[] aad, byte[] plain) throws PkiException {
        try {
            if (enc >= 4 && enc <= 6) {
                byte[] iv = NativeState.random(12);
                javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding", NativeState.BC);
                c.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(cek, "AES"), new GCMParameterSpec(128, iv));
                c.updateAAD(aad);
                byte[] out = c.doFinal(plain);
                return new byte[][] {iv, Arrays.copyOf(out, out.length - 16), Arrays.copyOfRange(out, out.length - 16, out.length)};
            }
            String[] a = cbc(enc, cek);
            int half = cek.length / 2;
            byte[] iv = NativeState.random(16);
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(a[0] + "/CBC/PKCS5Padding", NativeState.BC);
            c.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(cek, half, half, a[0]), new IvParameterSpec(iv));
            byte[] ct = c.doFinal(plain);
            return new byte[][] {iv, ct, cbcTag(enc, cek, aad, iv, ct)};
        } catch (PkiException e) {
            throw e;
        } catch (Exception e) {
            throw NativeState.fail(-1, "jwe encrypt fail: " + e.getMessage());
        }
    }

    static byte[] decrypt(int enc, byte[] cek, byte[] aad, byte[] iv, byte[] ct, byte[] tag) throws PkiException {
        if (cek.length != cekLength(enc)) {
            throw NativeState.fail(-1, "content key of a wrong length");
        }
        try {
            if (enc >= 4 && enc <= 6) {
                javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding", NativeState.BC);
                c.init(javax.crypto.Cipher.DECRYPT_MODE, new SecretKeySpec(cek, "AES"), new GCMParameterSpec(128, iv));
                c.updateAAD(aad);
                byte[] all = Arrays.copyOf(ct, ct.length + tag.length);
                System.arraycopy(tag, 0, all, ct.length, tag.length);
                return c.doFinal(all);
            }
            if (!java.security.MessageDigest.isEqual(cbcTag(enc, cek, aad, iv, ct), tag)) {
                throw NativeState.fail(-1, "jwe authentication tag mismatch");
            }
            String[] a = cbc(enc, cek);
            int half = cek.length / 2;
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(a[0] + "/CBC/PKCS5Padding", NativeState.BC);
            c.init(javax.crypto.Cipher.DECRYPT_MODE, new SecretKeySpec(cek, half, half, a[0]), new IvParameterSpec(iv));
            return c.doFinal(ct);
        } catch (PkiException e) {
            throw e;
        } catch (Exception e) {
            throw NativeState.fail(-1, "jwe decrypt fail: " + e.getMessage());
        }
    }

    private static String[] cbc(int enc, byte[] cek) throws PkiException {
        if (enc < 1 || enc > 7 || enc > 3 && enc < 7) {
            throw NativeState.fail(-9, "unsupported content algorithm " + enc);
        }
        return new String[] {enc == 7 ? "SM4" : "AES"};
    }

    /** RFC 7518 5.2: HMAC(MAC_KEY, AAD || IV || C || AL), first half; HMAC-SM3 for SM4CBC-HSM3. */
    private static byte[] cbcTag(int enc, byte[] cek, byte[] aad, byte[] iv, byte[] ct) throws PkiException {
        int half = cek.length / 2;
        HMac m = new HMac(Algs.bcDigest((enc == 7 ? 7 : 3 + enc) << 12));
        m.init(new KeyParameter(cek, 0, half));
        long al = aad.length * 8L;
        byte[] alb = new byte[8];
        for (int i = 0; i < 8; i++) {
            alb[i] = (byte) (al >>> (56 - 8 * i));
        }
        for (byte[] b : new byte[][] {aad, iv, ct, alb}) {
            m.update(b, 0, b.length);
        }
        byte[] full = new byte[m.getMacSize()];
        m.doFinal(full, 0);
        return Arrays.copyOf(full, enc == 7 ? 16 : half);
    }

    // ---- JWE key management

    static byte[] aesWrap(boolean wrap, byte[] kek, byte[] key) throws PkiException {
        try {
            AESWrapEngine e = new AESWrapEngine();
            e.init(wrap, new KeyParameter(kek));
            return wrap ? e.wrap(key, 0, key.length) : e.unwrap(key, 0, key.length);
        } catch (Exception e) {
            throw NativeState.fail(-1, "aes key wrap fail: " + e.getMessage());
        }
    }

    static byte[] pbes2Key(int alg, byte[] pwd, byte[] salt, int iter) throws PkiException {
        byte[] s = Arrays.copyOf(ascii(KEKS[alg]), KEKS[alg].length() + 1 + salt.length);
        System.arraycopy(salt, 0, s, KEKS[alg].length() + 1, salt.length);
        org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator g = new org.bouncycastle.crypto.generators
                .PKCS5S2ParametersGenerator(Algs.bcDigest((alg - 11) << 12));
        g.init(pwd, s, iter);
        return ((KeyParameter) g.generateDerivedParameters((alg - 14) * 64 + 64)).getKey();
    }

    static OaepParams oaep(int alg) {
        return alg == 3 ? new OaepParams(Algs.SHA256, Algs.SHA256, null) : null;
    }

    static int pkMode(int alg, PublicKey pub) throws PkiException {
        if (alg == 18 && Algs.isSm2(pub)) {
            return 0x40;
        }
        if (alg >= 1 && alg <= 3 && !(pub instanceof java.security.interfaces.ECKey)) {
            return alg == 1 ? 0x10 : 0x20;
        }
        throw NativeState.fail(-9, "key algorithm " + alg + " does not fit the certificate");
    }

    static byte[] gcmKw(boolean wrap, byte[] kek, byte[] iv, byte[] key, byte[] tag) throws PkiException {
        try {
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding", NativeState.BC);
            c.init(wrap ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE, new SecretKeySpec(kek, "AES"),
                    new GCMParameterSpec(128, iv));
            if (wrap) {
                return c.doFinal(key);
            }
            byte[] all = Arrays.copyOf(key, key.length + tag.length);
            System.arraycopy(tag, 0, all, key.length, tag.length);
            return c.doFinal(all);
        } catch (Exception e) {
            throw NativeState.fail(-1, "aes gcm key wrap fail: " + e.getMessage());
        }
    }
}
