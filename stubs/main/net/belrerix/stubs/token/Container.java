// Stand-in part: a key container of the in-memory software token (a sign and an encryption key pair, each with its certificate).
package net.belrerix.stubs.token;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;

import javax.crypto.Cipher;

/**
 * A container holds up to two key pairs, addressed by {@link Usage}, each with an optional DER
 * certificate. Private-key operations, key generation and imports need the application's user PIN
 * verified (else 6982); a slot without a key of the needed kind gives 6A82 or 6985.
 */
public final class Container {
    /** container types, as the SKF/SOF interfaces number them */
    public static final int EMPTY = 0, RSA = 1, SM2 = 2;

    public enum Usage { SIGN, ENC }

    private final Application app;
    private final String name;
    private final KeyPair[] keys = new KeyPair[2];
    private final byte[][] certs = new byte[2][];

    Container(Application app, String name) {
        this.app = app;
        this.name = name;
    }

    public String name() {
        return name;
    }

    /** RSA or SM2 after the kind of key it holds; EMPTY without keys. */
    public synchronized int type() {
        for (KeyPair k : keys) {
            if (k != null) {
                return k.getPublic() instanceof RSAKey ? RSA : SM2;
            }
        }
        return EMPTY;
    }

    public synchronized PublicKey publicKey(Usage u) {
        return keys[u.ordinal()] == null ? null : keys[u.ordinal()].getPublic();
    }

    /** Modulus bits for RSA, field bits (256) for SM2, 0 for an empty slot. */
    public synchronized int keyBits(Usage u) {
        PublicKey k = publicKey(u);
        if (k instanceof RSAKey) {
            return ((RSAKey) k).getModulus().bitLength();
        }
        return k == null ? 0 : ((ECKey) k).getParams().getCurve().getField().getFieldSize();
    }

    public synchronized byte[] certificate(Usage u) {
        return certs[u.ordinal()] == null ? null : certs[u.ordinal()].clone();
    }

    public synchronized void setCertificate(Usage u, byte[] der) throws TokenException {
        app.requireUser();
        certs[u.ordinal()] = der == null ? null : der.clone();
    }

    public synchronized void importKeyPair(Usage u, KeyPair pair) throws TokenException {
        app.requireUser();
        put(u, pair, null);
    }

    /** Generates an RSA (of bits) or SM2 key pair into the slot, dropping its certificate; returns the public key. */
    public synchronized PublicKey generateKeyPair(Usage u, int type, int bits) throws TokenException {
        app.requireUser();
        try {
            put(u, TokenCrypto.generate(type, bits), null);
        } catch (GeneralSecurityException e) {
            throw new TokenException(TokenException.WRONG_DATA, "cannot generate: " + e.getMessage());
        }
        return publicKey(u);
    }

    synchronized void put(Usage u, KeyPair pair, byte[] cert) {
        keys[u.ordinal()] = pair;
        certs[u.ordinal()] = cert;
    }

    /** RSA PKCS#1 v1.5 signature (block type 1) over data as given: a DigestInfo, or a bare hash. */
    public byte[] signPkcs1(Usage u, byte[] data) throws TokenException {
        try {
            Signature s = Signature.getInstance("NONEwithRSA", TokenCrypto.BC);
            s.initSign(privateKey(u, RSA));
            s.update(data);
            return s.sign();
        } catch (GeneralSecurityException e) {
            throw new TokenException(TokenException.WRONG_DATA, "RSA sign: " + e.getMessage());
        }
    }

    /** The raw RSA private operation on a block the host has padded, as long as the modulus. */
    public byte[] rsaPrivate(Usage u, byte[] block) throws TokenException {
        return rsa("RSA/ECB/NoPadding", u, block);
    }

    /** RSA PKCS#1 v1.5 decryption (block type 2): the plaintext. */
    public byte[] decryptPkcs1(Usage u, byte[] cipher) throws TokenException {
        return rsa("RSA/ECB/PKCS1Padding", u, cipher);
    }

    /** SM2 signature over e (the SM3 hash of Z and the message): r || s, 32 bytes each. */
    public byte[] signSm2(Usage u, byte[] e) throws TokenException {
        return TokenCrypto.sm2SignE(privateKey(u, SM2), e);
    }

    /** SM2 decryption of C1 || C3 || C2 (see {@link TokenCrypto#sm2DerToRaw} for DER input). */
    public byte[] decryptSm2(Usage u, byte[] c1c3c2) throws TokenException {
        return TokenCrypto.sm2Decrypt(privateKey(u, SM2), c1c3c2);
    }

    private byte[] rsa(String transformation, Usage u, byte[] in) throws TokenException {
        try {
            Cipher c = Cipher.getInstance(transformation, TokenCrypto.BC);
            c.init(Cipher.DECRYPT_MODE, privateKey(u, RSA));
            return c.doFinal(in);
        } catch (GeneralSecurityException e) {
            throw new TokenException(TokenException.WRONG_DATA, "RSA: " + e.getMessage());
        }
    }

    private synchronized PrivateKey privateKey(Usage u, int type) throws TokenException {
        app.requireUser();
        KeyPair k = keys[u.ordinal()];
        if (k == null) {
            throw new TokenException(TokenException.NOT_FOUND, "no " + u + " key in " + name);
        }
        Key pub = k.getPublic();
        if ((type == RSA) != (pub instanceof RSAKey)) {
            throw new TokenException(TokenException.CONDITIONS_NOT_SATISFIED, u + " key in " + name + " is not " + (type == RSA ? "RSA" : "SM2"));
        }
        return k.getPrivate();
    }
}
