// Stand-in part: the native library's algorithm codes mapped to JCA/BouncyCastle, and the key operations (sign a hash, verify, encrypt, decrypt, SM2) they share.
package net.belrerix.stubs.natives;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import net.belrerix.pki.OaepParams;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.RsaPssParam;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCKeyPair;
import net.belrerix.pki.algorithm.ecc.ECCPublicKey;
import net.belrerix.pki.algorithm.ecc.ECCSignature;
import net.belrerix.pki.algorithm.ecc.Point;
import net.belrerix.pki.algorithm.ecc.SM2Cipher;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.crypto.util.DigestFactory;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;

/** Codes: hashes are index << 12 (Hash), signatures 1..51 (Signature), curves 1..16 (Device.ECC_CURVE_*). */
final class Algs {
    static final int RSA = 1;
    static final int ECC = 4;
    static final int SM2_CURVE = 7;
    private static final byte[] KEY_BLOB = {'_', 'P', 'U', 'B', 'K', 'E', 'Y', '_'};
    static final int SM3 = 7 << 12;
    static final int SHA1 = 2 << 12;
    static final int SHA256 = 4 << 12;

    /** MGF1 codes as the Java API gives them (BelrerixVerifier.getMGF1AlgoFromHashAlgo: 1 SHA-1 .. 11 SHA3-512) to hash indexes */
    private static final int[] MGF1_HASHES = {0, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13};
    private static final String[] HASH_NAMES = {null, "MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512", "SM3",
        "SHA-512/224", "SHA-512/256", "SHA3-224", "SHA3-256", "SHA3-384", "SHA3-512"};
    private static final String[] HASH_OIDS = {null, "1.2.840.113549.2.5", "1.3.14.3.2.26", "2.16.840.1.101.3.4.2.4",
        "2.16.840.1.101.3.4.2.1", "2.16.840.1.101.3.4.2.2", "2.16.840.1.101.3.4.2.3", "1.2.156.10197.1.401",
        "2.16.840.1.101.3.4.2.5", "2.16.840.1.101.3.4.2.6", "2.16.840.1.101.3.4.2.7", "2.16.840.1.101.3.4.2.8",
        "2.16.840.1.101.3.4.2.9", "2.16.840.1.101.3.4.2.10"};
    private static final String[] CURVE_OIDS = {null, "1.2.840.10045.3.1.1", "1.3.132.0.33", "1.2.840.10045.3.1.7",
        "1.3.132.0.34", "1.3.132.0.35", null, "1.2.156.10197.1.301", "1.3.36.3.3.2.8.1.1.3", "1.3.36.3.3.2.8.1.1.5",
        "1.3.36.3.3.2.8.1.1.7", "1.3.36.3.3.2.8.1.1.9", "1.3.36.3.3.2.8.1.1.11", "1.3.36.3.3.2.8.1.1.13",
        "1.2.250.1.223.101.256.1", null, "1.3.132.0.10"};
    static final String SM2_SIGN_OID = "1.2.156.10197.1.501";
    static final String SM2_ENC_OID = "1.2.156.10197.1.301.3";
    /** signature algorithm code to its X.509/CMS OID */
    private static final Map<Integer, String> SIG_OIDS = new HashMap<Integer, String>();
    private static final Map<String, Integer> OID_SIGS = new HashMap<String, Integer>();

    static {
        String rsa = "1.2.840.113549.1.1.";
        String ecdsa = "1.2.840.10045.4.";
        String nist = "2.16.840.1.101.3.4.3.";
        Object[] t = {1, rsa + 4, 2, rsa + 5, 3, rsa + 14, 4, rsa + 11, 5, rsa + 12, 6, rsa + 13, 34, rsa + 15,
            35, rsa + 16, 36, nist + 13, 37, nist + 14, 38, nist + 15, 39, nist + 16, 31, "1.2.156.10197.1.504",
            22, rsa + 10, 16, ecdsa + 1, 17, ecdsa + "3.1", 18, ecdsa + "3.2", 19, ecdsa + "3.3", 20, ecdsa + "3.4",
            40, nist + 9, 41, nist + 10, 42, nist + 11, 43, nist + 12, 25, SM2_SIGN_OID, 13, "1.2.840.10040.4.3",
            14, nist + 1, 15, nist + 2};
        for (int i = 0; i < t.length; i += 2) {
            SIG_OIDS.put((Integer) t[i], (String) t[i + 1]);
            OID_SIGS.put((String) t[i + 1], (Integer) t[i]);
        }
    }

    private Algs() {
    }

    private static int hashIndex(int code) throws PkiException {
        int i = code >> 12;
        if ((code & 0xfff) != 0 || i < 1 || i >= HASH_NAMES.length) {
            throw NativeState.fail(-9, "unsupported hash algorithm " + code);
        }
        return i;
    }

    static MessageDigest digest(int hashCode) throws PkiException {
        try {
            return MessageDigest.getInstance(HASH_NAMES[hashIndex(hashCode)], NativeState.BC);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new PkiException(e);
        }
    }

    static byte[] hash(int hashCode, byte[]... parts) throws PkiException {
        MessageDigest md = digest(hashCode);
        for (byte[] p : parts) {
            md.update(p);
        }
        return md.digest();
    }

    static String hashOid(int hashCode) throws PkiException {
        return HASH_OIDS[hashIndex(hashCode)];
    }

    static int hashCodeOfOid(String oid) {
        for (int i = 1; i < HASH_OIDS.length; i++) {
            if (HASH_OIDS[i].equals(oid)) {
                return i << 12;
            }
        }
        return -1;
    }

    /** The hash a signature algorithm code digests with, as Signature.getHashAlgoFromSignAlgo. */
    static int hashOfSign(int sig) {
        switch (sig) {
        case 1: case 7: return 1 << 12;
        case 2: case 8: case 13: case 16: case 26: return SHA1;
        case 3: case 9: case 14: case 17: case 27: return 3 << 12;
        case 4: case 10: case 15: case 18: case 28: case 52: return SHA256;
        case 5: case 11: case 19: case 29: case 46: return 5 << 12;
        case 6: case 12: case 20: case 30: case 47: return 6 << 12;
        case 23: case 24: case 25: case 31: case 33: return SM3;
        case 34: return 8 << 12;
        case 35: return 9 << 12;
        case 36: case 40: case 48: return 10 << 12;
        case 37: case 41: case 49: return 11 << 12;
        case 38: case 42: case 50: return 12 << 12;
        case 39: case 43: case 51: return 13 << 12;
        default: return -1;
        }
    }

    static boolean isSm2Sign(int sig) {
        return sig >= 25 && sig <= 30 || sig == 33;
    }

    static boolean isEcdsaSign(int sig) {
        return sig >= 16 && sig <= 20 || sig == 23 || sig >= 40 && sig <= 44;
    }

    /** RSA algorithms whose hash is wrapped in a DigestInfo before padding. */
    private static boolean rsaWithHashId(int sig) {
        return sig >= 1 && sig <= 6 || sig == 31 || sig >= 34 && sig <= 39;
    }

    static String signOid(int sig) throws PkiException {
        String oid = SIG_OIDS.get(sig);
        if (oid == null) {
            throw NativeState.fail(-9, "unsupported signature algorithm " + sig);
        }
        return oid;
    }

    static int signOfOid(String oid) {
        Integer c = OID_SIGS.get(oid);
        return c == null ? -1 : c;
    }

    /** The signature algorithm the native side picks for a key when none is set. */
    static int defaultSign(PublicKey pub) {
        if (isSm2(pub)) {
            return 25;
        }
        return pub instanceof ECKey ? 18 : 4;
    }

    /** A signature code for a key and a hash code (16384) or a signature code (4, 25). */
    static int signFor(PublicKey pub, int code) {
        if (code < 4096) {
            return code;
        }
        if (isSm2(pub)) {
            return code == SM3 ? 25 : code == SHA1 ? 26 : 28;
        }
        int i = code >> 12;
        if (pub instanceof ECKey) {
            return i == 2 ? 16 : i == 3 ? 17 : i == 5 ? 19 : i == 6 ? 20 : i == 7 ? 23 : 18;
        }
        return i == 1 ? 1 : i == 2 ? 2 : i == 3 ? 3 : i == 5 ? 5 : i == 6 ? 6 : i == 7 ? 31 : 4;
    }

    // ---- keys

    /**
     * The native key blob of PublicKey.export (and of Device.importPublicKey, which also takes an
     * SPKI): "_PUBKEY_", then big-endian ints: the type (1 RSA, 4 ECC), the length of the rest, and
     * for ECC the curve code and the point 04||x||y, for RSA the length and bytes of n, then of e.
     */
    static byte[] keyBlob(PublicKey k) {
        if (k instanceof java.security.interfaces.RSAPublicKey) {
            byte[] n = unsigned(((RSAKey) k).getModulus(), (bitsOf(k) + 7) / 8);
            byte[] e = ((java.security.interfaces.RSAPublicKey) k).getPublicExponent().toByteArray();
            return ByteBuffer.allocate(24 + n.length + e.length).put(KEY_BLOB).putInt(RSA).putInt(8 + n.length + e.length)
                    .putInt(n.length).put(n).putInt(e.length).put(e).array();
        }
        byte[] point = ((ECPublicKey) k).getQ().getEncoded(false);
        return ByteBuffer.allocate(20 + point.length).put(KEY_BLOB).putInt(ECC).putInt(4 + point.length).putInt(curveOf(k))
                .put(point).array();
    }

    static PublicKey publicKey(byte[] spki) throws PkiException {
        try {
            if (spki.length > 20 && Arrays.equals(Arrays.copyOf(spki, 8), KEY_BLOB)) {
                ByteBuffer b = ByteBuffer.wrap(spki, 16, spki.length - 16);
                if (spki[11] == ECC) {
                    int curve = b.getInt();
                    return publicKey(ecSpki(curve, Arrays.copyOfRange(spki, 20, spki.length)));
                }
                byte[] n = new byte[b.getInt()];
                b.get(n);
                byte[] e = new byte[b.getInt()];
                b.get(e);
                return KeyFactory.getInstance("RSA", NativeState.BC).generatePublic(
                        new java.security.spec.RSAPublicKeySpec(new BigInteger(1, n), new BigInteger(1, e)));
            }
            SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(spki);
            String alg = info.getAlgorithm().getAlgorithm().equals(X9ObjectIdentifiers.id_ecPublicKey) ? "EC" : "RSA";
            return KeyFactory.getInstance(alg, NativeState.BC).generatePublic(new X509EncodedKeySpec(spki));
        } catch (Exception e) {
            throw NativeState.fail(-1, "bad public key: " + e.getMessage());
        }
    }

    static PrivateKey privateKey(byte[] pkcs8) throws PkiException {
        for (String alg : new String[] {"RSA", "EC"}) {
            try {
                return KeyFactory.getInstance(alg, NativeState.BC).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
            } catch (Exception e) {
                // try the next algorithm
            }
        }
        throw NativeState.fail(-1, "bad private key");
    }

    /** The public key of a private key (RSA CRT, or EC on a named curve). */
    static PublicKey publicOf(PrivateKey priv) throws PkiException {
        try {
            if (priv instanceof java.security.interfaces.RSAPrivateCrtKey) {
                java.security.interfaces.RSAPrivateCrtKey k = (java.security.interfaces.RSAPrivateCrtKey) priv;
                return KeyFactory.getInstance("RSA", NativeState.BC).generatePublic(
                        new java.security.spec.RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
            }
            ASN1Encodable p = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(priv.getEncoded())
                    .getPrivateKeyAlgorithm().getParameters();
            int curve = p instanceof ASN1ObjectIdentifier ? curveCode(p.toString()) : -1;
            org.bouncycastle.math.ec.ECPoint q = ((ECPrivateKey) priv).getParameters().getG()
                    .multiply(((ECPrivateKey) priv).getD()).normalize();
            return publicKey(ecSpki(curve, q.getEncoded(false)));
        } catch (PkiException e) {
            throw e;
        } catch (Exception e) {
            throw NativeState.fail(-1, "bad private key: " + e.getMessage());
        }
    }

    static boolean isSm2(java.security.Key k) {
        return k instanceof ECKey && curveOf(k) == SM2_CURVE;
    }

    static int algoOf(java.security.Key k) {
        return k instanceof RSAKey ? RSA : k instanceof ECKey ? ECC : -1;
    }

    static int bitsOf(java.security.Key k) {
        if (k instanceof RSAKey) {
            return ((RSAKey) k).getModulus().bitLength();
        }
        if (k instanceof ECKey) {
            return ((ECKey) k).getParams().getCurve().getField().getFieldSize();
        }
        return -1;
    }

    /** The curve code of an EC key, -1 for other keys or unknown curves. */
    static int curveOf(java.security.Key k) {
        if (!(k instanceof PublicKey)) {
            return -1;
        }
        try {
            ASN1Encodable p = SubjectPublicKeyInfo.getInstance(k.getEncoded()).getAlgorithm().getParameters();
            return p instanceof ASN1ObjectIdentifier ? curveCode(p.toString()) : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static int curveCode(String oid) {
        for (int i = 1; i < CURVE_OIDS.length; i++) {
            if (oid.equals(CURVE_OIDS[i])) {
                return i;
            }
        }
        return -1;
    }

    static String curveOid(int curve) throws PkiException {
        if (curve < 1 || curve >= CURVE_OIDS.length || CURVE_OIDS[curve] == null) {
            throw NativeState.fail(-9, "unsupported curve " + curve);
        }
        return CURVE_OIDS[curve];
    }

    static java.security.KeyPair generate(int algo, int bitsOrCurve) throws PkiException {
        try {
            java.security.KeyPairGenerator g;
            if (algo == RSA) {
                g = java.security.KeyPairGenerator.getInstance("RSA", NativeState.BC);
                g.initialize(bitsOrCurve, NativeState.RANDOM);
            } else {
                g = java.security.KeyPairGenerator.getInstance("EC", NativeState.BC);
                g.initialize(new java.security.spec.ECGenParameterSpec(curveOid(bitsOrCurve)), NativeState.RANDOM);
            }
            return g.generateKeyPair();
        } catch (java.security.GeneralSecurityException e) {
            throw NativeState.fail(-9, "generate key pair fail: " + e.getMessage());
        }
    }

    /** SubjectPublicKeyInfo of an EC point (04||X||Y) on a curve. */
    static byte[] ecSpki(int curve, byte[] point) throws PkiException {
        try {
            AlgorithmIdentifier alg = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                    new ASN1ObjectIdentifier(curveOid(curve)));
            return new SubjectPublicKeyInfo(alg, point).getEncoded(ASN1Encoding.DER);
        } catch (java.io.IOException e) {
            throw new PkiException(e);
        }
    }

    static byte[] unsigned(BigInteger v, int len) {
        byte[] b = v.toByteArray();
        if (b.length == len) {
            return b;
        }
        byte[] r = new byte[len];
        int n = Math.min(len, b.length);
        System.arraycopy(b, b.length - n, r, len - n, n);
        return r;
    }

    // ---- SM2 through the project's algorithm.ecc

    private static ECCPublicKey sm2Public(PublicKey pub) {
        org.bouncycastle.math.ec.ECPoint q = ((ECPublicKey) pub).getQ().normalize();
        return new ECCPublicKey(new Point(Curve.getSM2Curve(), q.getAffineXCoord().toBigInteger(),
                q.getAffineYCoord().toBigInteger()));
    }

    /** Z = H(ENTL || ID || a || b || xG || yG || xA || yA) (GB/T 32918.2). */
    static byte[] sm2Z(PublicKey pub, int hashCode, byte[] id) throws PkiException {
        org.bouncycastle.jce.spec.ECParameterSpec p = ((ECPublicKey) pub).getParameters();
        org.bouncycastle.math.ec.ECPoint g = p.getG().normalize();
        org.bouncycastle.math.ec.ECPoint q = ((ECPublicKey) pub).getQ().normalize();
        int bits = id.length * 8;
        return hash(hashCode, new byte[] {(byte) (bits >> 8), (byte) bits}, id, p.getCurve().getA().getEncoded(),
                p.getCurve().getB().getEncoded(), g.getAffineXCoord().getEncoded(), g.getAffineYCoord().getEncoded(),
                q.getAffineXCoord().getEncoded(), q.getAffineYCoord().getEncoded());
    }

    static byte[] sm2DefaultZ(PublicKey pub, int hashCode) throws PkiException {
        return sm2Z(pub, hashCode, NativeState.utf8("1234567812345678"));
    }

    /** DER SM2 cipher (x, y, C3, C2) to the raw form 04||x||y||C2||C3. */
    static byte[] sm2RawFromDer(byte[] der) throws PkiException {
        try {
            ASN1Sequence s = ASN1Sequence.getInstance(der);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(4);
            out.write(unsigned(ASN1Integer.getInstance(s.getObjectAt(0)).getValue(), 32));
            out.write(unsigned(ASN1Integer.getInstance(s.getObjectAt(1)).getValue(), 32));
            out.write(ASN1OctetString.getInstance(s.getObjectAt(3)).getOctets());
            out.write(ASN1OctetString.getInstance(s.getObjectAt(2)).getOctets());
            return out.toByteArray();
        } catch (Exception e) {
            throw NativeState.fail(-1, "bad sm2 cipher");
        }
    }

    static byte[] sm2DerFromRaw(byte[] raw) throws PkiException {
        int off = raw.length > 0 && raw[0] == 4 ? 1 : 0;
        if (raw.length - off < 97) {
            throw NativeState.fail(-1, "bad sm2 cipher");
        }
        try {
            return new DERSequence(new ASN1Encodable[] {new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, off, off + 32))),
                new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, off + 32, off + 64))),
                new DEROctetString(Arrays.copyOfRange(raw, raw.length - 32, raw.length)),
                new DEROctetString(Arrays.copyOfRange(raw, off + 64, raw.length - 32))}).getEncoded(ASN1Encoding.DER);
        } catch (java.io.IOException e) {
            throw new PkiException(e);
        }
    }

    // ---- sign and verify a hash

    /** Signs a digest as the native SignHash does: DigestInfo for RSA with a hash id, SM2 over e = hash. */
    static byte[] signHash(int sig, PrivateKey priv, byte[] hash, RsaPssParam pss) throws PkiException {
        try {
            if (sig == 22) {
                PSSSigner s = pssSigner(pss);
                s.init(true, PrivateKeyFactory.createKey(priv.getEncoded()));
                s.update(hash, 0, hash.length);
                return s.generateSignature();
            }
            if (priv instanceof ECKey) {
                if (isSm2Key(priv)) {
                    ECCKeyPair kp = new ECCKeyPair(((ECPrivateKey) priv).getD());
                    return kp.SM2SignHash(hash, JCESecureRandomGenerator.getInstance()).encode();
                }
                java.security.Signature s = java.security.Signature.getInstance("NONEwithECDSA", NativeState.BC);
                s.initSign(priv, NativeState.RANDOM);
                s.update(hash);
                return s.sign();
            }
            java.security.Signature s = java.security.Signature.getInstance("NONEwithRSA", NativeState.BC);
            s.initSign(priv);
            s.update(rsaWithHashId(sig) ? digestInfo(hashOfSign(sig), hash) : hash);
            return s.sign();
        } catch (PkiException e) {
            throw e;
        } catch (Exception e) {
            throw NativeState.fail(-1, "sign fail: " + e.getMessage());
        }
    }

    static boolean verifyHash(int sig, PublicKey pub, byte[] hash, byte[] signature, RsaPssParam pss) throws PkiException {
        try {
            if (sig == 22) {
                PSSSigner s = pssSigner(pss);
                s.init(false, PublicKeyFactory.createKey(pub.getEncoded()));
                s.update(hash, 0, hash.length);
                return s.verifySignature(signature);
            }
            if (isSm2(pub)) {
                ECCSignature es = ECCSignature.parse(signature);
                return es != null && sm2Public(pub).SM2VerifyHash(hash, es);
            }
            java.security.Signature s = java.security.Signature.getInstance(pub instanceof ECKey ? "NONEwithECDSA"
                    : "NONEwithRSA", NativeState.BC);
            s.initVerify(pub);
            s.update(pub instanceof ECKey || !rsaWithHashId(sig) ? hash : digestInfo(hashOfSign(sig), hash));
            return s.verify(signature);
        } catch (PkiException e) {
            throw e;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isSm2Key(PrivateKey priv) {
        try {
            ASN1Encodable p = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(priv.getEncoded())
                    .getPrivateKeyAlgorithm().getParameters();
            return p instanceof ASN1ObjectIdentifier && curveCode(p.toString()) == SM2_CURVE;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static PSSSigner pssSigner(RsaPssParam pss) throws PkiException {
        if (pss == null) {
            throw NativeState.fail(-1, "rsa pss param is null");
        }
        Digest d = bcDigest(pss.getHashAlgorithm());
        Digest mgf = bcDigest(mgfHash(pss.getMgfAlgorithm(), pss.getHashAlgorithm()));
        return PSSSigner.createRawSigner(new RSABlindedEngine(), d, mgf, pss.getSaltLength(), PSSSigner.TRAILER_IMPLICIT);
    }

    /** The hash of an MGF1 code (a hash code is taken as it is; none: the signature's or cipher's hash). */
    static int mgfHash(int mgf, int hash) {
        return mgf <= 0 ? hash : mgf < MGF1_HASHES.length ? MGF1_HASHES[mgf] << 12 : mgf;
    }

    static Digest bcDigest(int hashCode) throws PkiException {
        switch (hashCode >> 12) {
        case 1: return DigestFactory.createMD5();
        case 2: return DigestFactory.createSHA1();
        case 3: return DigestFactory.createSHA224();
        case 4: return DigestFactory.createSHA256();
        case 5: return DigestFactory.createSHA384();
        case 6: return DigestFactory.createSHA512();
        case 7: return new org.bouncycastle.crypto.digests.SM3Digest();
        case 8: return DigestFactory.createSHA512_224();
        case 9: return DigestFactory.createSHA512_256();
        case 10: return DigestFactory.createSHA3_224();
        case 11: return DigestFactory.createSHA3_256();
        case 12: return DigestFactory.createSHA3_384();
        case 13: return DigestFactory.createSHA3_512();
        default: throw NativeState.fail(-9, "unsupported hash algorithm " + hashCode);
        }
    }

    static byte[] digestInfo(int hashCode, byte[] hash) throws PkiException {
        try {
            return new DigestInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier(hashOid(hashCode)), DERNull.INSTANCE), hash)
                    .getEncoded(ASN1Encoding.DER);
        } catch (java.io.IOException e) {
            throw new PkiException(e);
        }
    }

    // ---- public key encryption: modes are KeyPair.RSA_PKCS1_V1_5_ENC (0x10), RSA_OAEP_ENC (0x20), RSA_RAW_ENC (0x30), SM2_ENC (0x40)

    /** SM2 output is the raw form 04||x||y||C2||C3, as the native encrypt gives it. */
    static byte[] encrypt(int mode, PublicKey pub, byte[] data, OaepParams oaep) throws PkiException {
        try {
            if (isSm2(pub)) {
                SM2Cipher c = sm2Public(pub).SM2Encrypt(data, JCESecureRandomGenerator.getInstance());
                if (c == null) {
                    throw NativeState.fail(-1, "sm2 encrypt fail");
                }
                return sm2RawFromDer(c.encode());
            }
            javax.crypto.Cipher c = rsaCipher(mode, oaep);
            if (mode == 0x20) {
                c.init(javax.crypto.Cipher.ENCRYPT_MODE, pub, oaepSpec(oaep), NativeState.RANDOM);
            } else {
                c.init(javax.crypto.Cipher.ENCRYPT_MODE, pub, NativeState.RANDOM);
            }
            return c.doFinal(data);
        } catch (PkiException e) {
            throw e;
        } catch (Exception e) {
            throw NativeState.fail(-1, "encrypt fail: " + e.getMessage());
        }
    }

    /** SM2 input is the raw form 04||x||y||C2||C3. */
    static byte[] decrypt(int mode, PrivateKey priv, byte[] data, OaepParams oaep) throws PkiException {
        try {
            if (priv instanceof ECKey) {
                if (mode != 0x40 || !isSm2Key(priv)) {
                    throw NativeState.fail(-9, "unsupported decrypt mode " + mode);
                }
                ECCKeyPair kp = new ECCKeyPair(((ECPrivateKey) priv).getD());
                return kp.SM2Decrypt(SM2Cipher.parse(Curve.getSM2Curve(), sm2DerFromRaw(data)));
            }
            javax.crypto.Cipher c = rsaCipher(mode, oaep);
            if (mode == 0x20) {
                c.init(javax.crypto.Cipher.DECRYPT_MODE, priv, oaepSpec(oaep));
            } else {
                c.init(javax.crypto.Cipher.DECRYPT_MODE, priv);
            }
            return c.doFinal(data);
        } catch (PkiException e) {
            throw e;
        } catch (Exception e) {
            throw NativeState.fail(-1, "decrypt fail: " + e.getMessage());
        }
    }

    private static javax.crypto.Cipher rsaCipher(int mode, OaepParams oaep) throws Exception {
        switch (mode) {
        case 0x10: return javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding", NativeState.BC);
        case 0x20: return javax.crypto.Cipher.getInstance("RSA/ECB/OAEPPadding", NativeState.BC);
        case 0x30: return javax.crypto.Cipher.getInstance("RSA/ECB/NoPadding", NativeState.BC);
        default: throw NativeState.fail(-9, "unsupported encrypt mode " + mode);
        }
    }

    private static OAEPParameterSpec oaepSpec(OaepParams p) throws PkiException {
        int h = p == null ? SHA1 : p.getHashAlgorithm();
        int m = p == null ? h : mgfHash(p.getMgfAlgorithm(), h);
        byte[] label = p == null || p.getLabel() == null ? new byte[0] : p.getLabel();
        return new OAEPParameterSpec(HASH_NAMES[hashIndex(h)], "MGF1", new MGF1ParameterSpec(HASH_NAMES[hashIndex(m)]),
                new PSource.PSpecified(label));
    }
}
