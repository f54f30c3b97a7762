// PLAIN stand-in (Robolectric shadows, nested) for the natives of net.belrerix.pki.SM9MasterKey and SM9UserKey: no served package does SM9's pairings, so this lets the Java code run with keyed SM3 (HMAC, KDF) in place of SM9 and no security of its own.
package net.belrerix.stubs.natives;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.SM9MasterKey;
import net.belrerix.pki.SM9UserKey;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * NOT SM9. A master key is a random secret; its "public key" (04 || 64 bytes) is derived from it,
 * and the stand-in remembers which secret each public key came from (cleared by NativeState.reset),
 * since the user key of an identity is HMAC-SM3(secret, hid || id) and checking a signature or
 * encapsulating a key for an identity needs that user key. A signature is HMAC-SM3(user key,
 * digest), the digest taken over the one-byte prefix SM9UserKey.createHashObjectForSign adds (2 for
 * SM3, 0x32 else) and the data; an encapsulation is 04 || 64 random bytes, the session key the
 * SM3 KDF of (user key || encapsulation). Encodings are DER SEQUENCEs of the parts.
 */
public final class ShadowSM9 {
    private static final int SM3 = 7 << 12;

    private ShadowSM9() {
    }

    static final class Master {
        int type;
        int hid;
        byte[] secret;
        byte[] pub;
    }

    static final class User {
        Master master;
        byte[] id;
        byte[] key;
    }

    private static byte[] hmac(byte[] key, byte[]... parts) {
        HMac m = new HMac(new SM3Digest());
        m.init(new KeyParameter(key));
        for (byte[] p : parts) {
            m.update(p, 0, p.length);
        }
        byte[] out = new byte[32];
        m.doFinal(out, 0);
        return out;
    }

    private static byte[] kdf(byte[] z, int len) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int ct = 1; out.size() < len; ct++) {
            SM3Digest d = new SM3Digest();
            d.update(z, 0, z.length);
            byte[] c = {(byte) (ct >>> 24), (byte) (ct >>> 16), (byte) (ct >>> 8), (byte) ct};
            d.update(c, 0, 4);
            byte[] h = new byte[32];
            d.doFinal(h, 0);
            out.write(h, 0, h.length);
        }
        return Arrays.copyOf(out.toByteArray(), len);
    }

    private static Master remember(Master m) {
        m.pub = new byte[65];
        m.pub[0] = 4;
        System.arraycopy(kdf(hmac(m.secret, "public".getBytes()), 64), 0, m.pub, 1, 64);
        NativeState.SM9_SECRETS.put(Hex.toHexString(m.pub), m.secret);
        return m;
    }

    /** The user key of an identity; the master's secret must be known to the stand-in. */
    private static byte[] userKey(Master m, byte[] id) throws PkiException {
        byte[] secret = m.secret != null ? m.secret : NativeState.SM9_SECRETS.get(Hex.toHexString(m.pub));
        if (secret == null) {
            throw NativeState.fail(-1, "sm9 master key unknown to the stand-in");
        }
        return hmac(secret, new byte[] {(byte) m.hid}, id);
    }

    private static byte[] digest(int hashAlgo, byte[] data) throws PkiException {
        return Algs.hash(hashAlgo, new byte[] {(byte) (hashAlgo == SM3 ? 2 : 0x32)}, data);
    }

    private static byte[] der(ASN1Encodable... items) throws PkiException {
        return ShadowSEStamp.der(new DERSequence(items));
    }

    private static ASN1Sequence seq(byte[] data, int off, int len) throws PkiException {
        try {
            return ASN1Sequence.getInstance(ShadowAsn1.parse(NativeState.slice(data, off, len)));
        } catch (IllegalArgumentException e) {
            throw NativeState.fail(-1, "bad sm9 key encoding");
        }
    }

    private static int integer(ASN1Sequence s, int i) {
        return ASN1Integer.getInstance(s.getObjectAt(i)).intValueExact();
    }

    private static byte[] octets(ASN1Sequence s, int i) {
        return ASN1OctetString.getInstance(s.getObjectAt(i)).getOctets();
    }

    @Implements(value = SM9MasterKey.class, isInAndroidSdk = false)
    public static class ShadowSM9MasterKey {
        private static Master master(long h) throws PkiException {
            return NativeState.get(h, Master.class);
        }

        @Implementation
        protected static long generateKeypair(int type, int hid) {
            Master m = new Master();
            m.type = type;
            m.hid = hid;
            m.secret = NativeState.random(32);
            return NativeState.put(remember(m));
        }

        /** SEQUENCE {type, hid, secret, public} */
        @Implementation
        protected static long importKeypair(byte[] data, int offset, int length) {
            try {
                ASN1Sequence s = seq(data, offset, length);
                Master m = new Master();
                m.type = integer(s, 0);
                m.hid = integer(s, 1);
                m.secret = octets(s, 2);
                remember(m);
                return Arrays.equals(m.pub, octets(s, 3)) ? NativeState.put(m) : 0;
            } catch (Exception e) {
                return 0;
            }
        }

        /** SEQUENCE {type, hid, public} */
        @Implementation
        protected static long importPublickey(byte[] data, int offset, int length) {
            try {
                ASN1Sequence s = seq(data, offset, length);
                Master m = new Master();
                m.type = integer(s, 0);
                m.hid = integer(s, 1);
                m.pub = octets(s, 2);
                return NativeState.put(m);
            } catch (Exception e) {
                return 0;
            }
        }

        @Implementation
        protected static byte[] exportKeypair(long h) throws PkiException {
            Master m = master(h);
            if (m.secret == null) {
                throw NativeState.fail(-1, "a public sm9 master key");
            }
            return der(new ASN1Integer(m.type), new ASN1Integer(m.hid), new DEROctetString(m.secret), new DEROctetString(m.pub));
        }

        @Implementation
        protected static byte[] exportPublicKey(long h) throws PkiException {
            Master m = master(h);
            return der(new ASN1Integer(m.type), new ASN1Integer(m.hid), new DEROctetString(m.pub));
        }

        @Implementation
        protected static long dupSM9MasterKey(long h) {
            return NativeState.put(NativeState.find(h, Master.class));
        }

        @Implementation
        protected static void freeSM9MasterKey(long h) {
            NativeState.free(h);
        }

        @Implementation
        protected static int getSM9MasterKeyType(long h) throws PkiException {
            return master(h).type;
        }

        @Implementation
        protected static int getSM9MasterHid(long h) throws PkiException {
            return master(h).hid;
        }

        @Implementation
        protected static long generateUserKey(long h, int hashAlgo, byte[] id) {
            try {
                Master m = master(h);
                if (m.secret == null) {
                    return 0;
                }
                User u = new User();
                u.master = m;
                u.id = id.clone();
                u.key = userKey(m, id);
                return NativeState.put(u);
            } catch (PkiException e) {
                return 0;
            }
        }

        @Implementation
        protected static boolean verify(long h, byte[] id, int hashAlgo, byte[] data, int offset, int len, byte[] signature)
                throws PkiException {
            return check(master(h), id, digest(hashAlgo, NativeState.slice(data, offset, len)), signature);
        }

        @Implementation
        protected static boolean verifyHash(long h, byte[] id, long hHash, byte[] signature) throws PkiException {
            return check(master(h), id, hashOf(hHash), signature);
        }

        private static boolean check(Master m, byte[] id, byte[] digest, byte[] signature) {
            try {
                return MessageDigest.isEqual(hmac(userKey(m, id), digest), signature);
            } catch (PkiException e) {
                return false;
            }
        }

        /** keyLen bytes of session key, then the encapsulation (04 || 64 bytes). */
        @Implementation
        protected static byte[] generateSessionKey(long h, byte[] id, int hashAlgo, int keyLen) throws PkiException {
            byte[] c = new byte[65];
            c[0] = 4;
            System.arraycopy(NativeState.random(64), 0, c, 1, 64);
            byte[] k = kdf(concat(userKey(master(h), id), c), keyLen);
            return concat(k, c);
        }
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static byte[] hashOf(long hHash) throws PkiException {
        try {
            return ((MessageDigest) NativeState.get(hHash, MessageDigest.class).clone()).digest();
        } catch (CloneNotSupportedException e) {
            throw new PkiException(e);
        }
    }

    @Implements(value = SM9UserKey.class, isInAndroidSdk = false)
    public static class ShadowSM9UserKey {
        private static User user(long h) throws PkiException {
            return NativeState.get(h, User.class);
        }

        /** SEQUENCE {type, hid, id, user key, master public key} */
        @Implementation
        protected static byte[] export(long h) throws PkiException {
            User u = user(h);
            return der(new ASN1Integer(u.master.type), new ASN1Integer(u.master.hid), new DEROctetString(u.id),
                    new DEROctetString(u.key), new DEROctetString(u.master.pub));
        }

        @Implementation
        protected static long importUserKeypair(byte[] data, int offset, int length) {
            try {
                ASN1Sequence s = seq(data, offset, length);
                User u = new User();
                u.master = new Master();
                u.master.type = integer(s, 0);
                u.master.hid = integer(s, 1);
                u.id = octets(s, 2);
                u.key = octets(s, 3);
                u.master.pub = octets(s, 4);
                return NativeState.put(u);
            } catch (Exception e) {
                return 0;
            }
        }

        @Implementation
        protected static void freeSM9UserKey(long h) {
            NativeState.free(h);
        }

        @Implementation
        protected static byte[] getSM9UserKeyId(long h) throws PkiException {
            return user(h).id;
        }

        /** A handle to the public part of the master key. */
        @Implementation
        protected static long getMasterKey(long h) throws PkiException {
            Master m = new Master();
            m.type = user(h).master.type;
            m.hid = user(h).master.hid;
            m.pub = user(h).master.pub;
            return NativeState.put(m);
        }

        @Implementation
        protected static byte[] sign(long h, int hashAlg, byte[] buf, int offset, int len) throws PkiException {
            return hmac(user(h).key, digest(hashAlg, NativeState.slice(buf, offset, len)));
        }

        @Implementation
        protected static byte[] signHash(long h, long hHash) throws PkiException {
            return hmac(user(h).key, hashOf(hHash));
        }

        @Implementation
        protected static byte[] decryptSessionKey(long h, int hashAlgo, int keyLen, byte[] encKey) throws PkiException {
            if (encKey == null || encKey.length != 65 || encKey[0] != 4) {
                throw NativeState.fail(-1, "bad sm9 encapsulation");
            }
            return kdf(concat(user(h).key, encKey), keyLen);
        }
    }
}
