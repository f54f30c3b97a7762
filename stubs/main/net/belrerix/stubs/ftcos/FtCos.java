// Stand-in part: an emulator of the FT COS smart card that the ft3000gm drivers (SPI_DEVICE_HANDLE) talk to, answering on the in-memory software token.
package net.belrerix.stubs.ftcos;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.stubs.token.Application;
import net.belrerix.stubs.token.Container;
import net.belrerix.stubs.token.DataFile;
import net.belrerix.stubs.token.Pin;
import net.belrerix.stubs.token.SoftToken;
import net.belrerix.stubs.token.TokenCrypto;
import net.belrerix.stubs.token.TokenException;

/**
 * One FT COS card per software token ({@link #of}); {@link #transmit} takes a command APDU and
 * returns the response data followed by SW1 SW2.
 * <p>
 * Layout: MF 3F00, application DF 1F01 (the token's first application) holding the master file
 * F0FF (800 bytes: serial, label, eight 76-byte container records from offset 128, sixteen 4-byte
 * data-file records in the last 64 bytes), certificate files 3000+kid (2-byte length, then the
 * DER), container files 4000+sid and data files 8000|id. Container n (0..7) has sid n+1, its sign
 * key kid 2sid-1 and its encryption key kid 2sid; the containers of the token fill the first
 * records. Access bytes: the low nibble is the level needed (0 anyone, 1 user PIN, 2 SO PIN,
 * F never).
 * <p>
 * Commands: SELECT 00 A4 00 00 02 fid; GET CHALLENGE 00 84 00 00 Le; EXTERNAL AUTHENTICATE
 * 00 82 01 00 08 (3DES-ECB of the challenge under {@link #DF_KEY}); VERIFY user 00 20 00 00 08 and
 * SO 00 2C 02 00 08 (3DES-ECB of the challenge under MD5(PIN) as K1 K2 K1); CHANGE 00 24 00 0B|04
 * 18 and UNBLOCK 00 2C 00 00 18 (3DES of challenge || MD5(new PIN) under MD5(old PIN or SO PIN));
 * PIN INFO 80 CA 00 0B|04 01 (max tries << 4 | tries left); READ/UPDATE BINARY 80 B0 / 80 D6 on the
 * selected file (short or extended lengths), UPDATE BINARY 00 D6 on the file its data names first
 * (fid, short id); CREATE 80 E0 02 00 (data file, container record or certificate file);
 * DELETE 80 E4 00 00 02 fid; GENERATE KEY PAIR 00 46 00 00 0B; READ PUBLIC KEY (80|sid) E6 kind
 * kid 00; PSO 00 2A 80 86 with tag 80 (RSA on a padded block), 82 (raw RSA decryption), 83 (SM2
 * decryption of C1 C3 C2); SM2 signing as 00 22 F3 00, 00 2A 90 81 (the hash), 00 2A 9E 00
 * (42 sid kid 11). PIN commands need a preceding external authentication; every challenge is used
 * once.
 */
public final class FtCos {
    /** The DF external-authentication key (3DES, three 8-byte parts) that the ft3000gm drivers hold. */
    public static final byte[] DF_KEY = {
            0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C,
            0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18};

    private static final int OK = 0x9000;
    private static final int MF = 0x3F00, DF = 0x1F01, MASTER = 0xF0FF, MASTER_LEN = 800;
    private static final int RECORD = 76, RECORDS_AT = 128, DATA_TABLE_AT = MASTER_LEN - 64;
    private static final int CONTAINER_FILE_LEN = 0x2800;
    private static final Map<SoftToken, FtCos> CARDS = new WeakHashMap<SoftToken, FtCos>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SoftToken token;
    private byte[] master;
    private final Map<Integer, String> containers = new HashMap<Integer, String>();
    /** certificate files created on the card; what is written to them goes to the token too */
    private final Map<Integer, byte[]> certFiles = new HashMap<Integer, byte[]>();
    /** MD5 of the user and the SO PIN, as the card stores them */
    private byte[] userHash, soHash;

    private int df = MF, ef = -1;
    private byte[] challenge;
    private boolean authenticated;
    private byte[] pendingHash;

    private FtCos(SoftToken token) {
        this.token = token;
    }

    /** The card of that token, made on first use. */
    public static FtCos of(SoftToken token) {
        synchronized (CARDS) {
            FtCos c = CARDS.get(token);
            if (c == null) {
                c = new FtCos(token);
                CARDS.put(token, c);
            }
            return c;
        }
    }

    /** Power-on: the MF is selected and challenge, authentication and verified PINs are cleared. */
    public synchronized void reset() {
        df = MF;
        ef = -1;
        challenge = null;
        authenticated = false;
        pendingHash = null;
        token.cardReset();
    }

    /** Runs one command APDU; the answer is the response data and SW1 SW2. */
    public synchronized byte[] transmit(byte[] apdu) {
        try {
            return answer(new Command(apdu));
        } catch (TokenException e) {
            return sw(e.sw());
        } catch (RuntimeException e) {
            return sw(0x6F00);
        }
    }

    private byte[] answer(Command c) throws TokenException {
        Application app = token.applications().get(0);
        format(app);
        switch (c.ins) {
            case 0xA4:
                return select(app, c);
            case 0x84:
                challenge = random(c.le);
                return ok(challenge);
            case 0x82:
                requireChallenge();
                authenticated = Arrays.equals(des(true, DF_KEY, use()), c.data);
                return sw(authenticated ? OK : 0x6300);
            case 0x20:
                return verify(app, false, c);
            case 0x2C:
                return c.p1 == 0x02 ? verify(app, true, c) : unblock(app, c);
            case 0x24:
                return change(app, c);
            case 0xCA: {
                Pin p = app.pin(c.p2 == 0x04 ? Application.SO : Application.USER);
                return ok(new byte[] {(byte) (p.max() << 4 | p.remaining())});
            }
            case 0xB0:
                return ok(read(app, c.p1 << 8 | c.p2, c.le));
            case 0xD6:
                if (c.cla == 0x00) {
                    write(app, u16(c.data, 0), c.p1 << 8 | c.p2, Arrays.copyOfRange(c.data, 3, c.data.length));
                } else {
                    write(app, selected(), c.p1 << 8 | c.p2, c.data);
                }
                return sw(OK);
            case 0xE0:
                return create(app, c.data);
            case 0xE4:
                return delete(app, u16(c.data, 0));
            case 0x46:
                return generate(app, c.data);
            case 0xE6:
                return publicKey(app, c);
            case 0x22:
                pendingHash = null;
                return sw(OK);
            case 0x2A:
                return pso(app, c);
            default:
                return sw(0x6D00);
        }
    }

    // ---- files

    /** Builds the master file from the token's containers the first time the card is used. */
    private void format(Application app) {
        if (master != null) {
            return;
        }
        master = new byte[MASTER_LEN];
        put(master, 0, token.serial().getBytes());
        put(master, 64, token.label().getBytes());
        int n = 0;
        for (Container c : app.containers()) {
            if (n < 8 && c.type() != Container.EMPTY) {
                containers.put(n + 1, c.name());
                record(n++, c);
            }
        }
        for (; n < 8; n++) {
            record(n, null);
        }
    }

    private void record(int index, Container c) {
        int at = RECORDS_AT + index * RECORD, sid = index + 1;
        byte[] r = new byte[RECORD];
        boolean sign = c != null && c.publicKey(Container.Usage.SIGN) != null;
        boolean enc = c != null && c.publicKey(Container.Usage.ENC) != null;
        if (c != null) {
            int bits = c.keyBits(sign ? Container.Usage.SIGN : Container.Usage.ENC);
            r[0] = (byte) (c.type() == Container.SM2 ? 0x21 : bits == 1024 ? 0x11 : 0x12);
            r[1] = 0x40;
            r[2] = (byte) sid;
            r[3] = (byte) sid;
            put(r, 12, c.name().getBytes());
        }
        r[4] = (byte) (sign ? 2 * sid - 1 : 0xFF);
        put16(r, 5, sign && c.certificate(Container.Usage.SIGN) != null ? 0x3000 + 2 * sid - 1 : 0xFFFF);
        r[7] = (byte) (sid + 8);
        r[8] = (byte) (enc ? 2 * sid : 0xFF);
        put16(r, 9, enc && c.certificate(Container.Usage.ENC) != null ? 0x3000 + 2 * sid : 0xFFFF);
        r[11] = (byte) (sid + 16);
        System.arraycopy(r, 0, master, at, RECORD);
    }

    private byte[] select(Application app, Command c) throws TokenException {
        int fid = u16(c.data, 0);
        if (fid == MF || fid == DF) {
            df = fid;
            ef = -1;
            return ok(fci(0x38, fid, 0));
        }
        if (df != DF) {
            throw new TokenException(TokenException.NOT_FOUND, "no file " + Integer.toHexString(fid));
        }
        int size = size(app, fid);
        ef = fid;
        return ok(fci(0x01, fid, size));
    }

    /** The size of an elementary file of the DF; 6A82 when there is none. */
    private int size(Application app, int fid) throws TokenException {
        if (fid == MASTER) {
            return MASTER_LEN;
        }
        if (fid >> 8 == 0x30) {
            return certificate(app, fid).length;
        }
        if (fid >> 8 == 0x40 && containers.containsKey(fid - 0x4000)) {
            return CONTAINER_FILE_LEN;
        }
        if ((fid & 0x8000) != 0) {
            return app.file(name(fid)).size();
        }
        throw new TokenException(TokenException.NOT_FOUND, "no file " + Integer.toHexString(fid));
    }

    /** A certificate file: its length in two bytes, then the DER certificate. */
    private byte[] certificate(Application app, int fid) throws TokenException {
        int kid = fid - 0x3000;
        if (certFiles.containsKey(fid)) {
            return certFiles.get(fid);
        }
        byte[] der = slot(app, (kid + 1) / 2).certificate(usage(kid));
        if (der == null) {
            throw new TokenException(TokenException.NOT_FOUND, "no certificate file " + Integer.toHexString(fid));
        }
        byte[] f = new byte[der.length + 2];
        put16(f, 0, der.length);
        System.arraycopy(der, 0, f, 2, der.length);
        return f;
    }

    private byte[] read(Application app, int offset, int length) throws TokenException {
        int fid = selected();
        if ((fid & 0x8000) != 0 && fid != MASTER) {
            return app.file(name(fid)).read(offset, length);
        }
        byte[] content = fid == MASTER ? master : fid >> 8 == 0x30 ? certificate(app, fid) : new byte[CONTAINER_FILE_LEN];
        if (offset + length > content.length) {
            throw new TokenException(TokenException.WRONG_OFFSET, "outside file " + Integer.toHexString(fid));
        }
        return Arrays.copyOfRange(content, offset, offset + length);
    }

    private void write(Application app, int fid, int offset, byte[] data) throws TokenException {
        if (fid == MASTER) {
            level(app, 1);
            if (offset + data.length > MASTER_LEN) {
                throw new TokenException(TokenException.WRONG_OFFSET, "outside the master file");
            }
            System.arraycopy(data, 0, master, offset, data.length);
        } else if ((fid & 0x8000) != 0) {
            app.file(name(fid)).write(offset, data);
        } else if (certFiles.containsKey(fid)) {
            byte[] f = certFiles.get(fid);
            if (offset + data.length > f.length) {
                throw new TokenException(TokenException.WRONG_OFFSET, "outside file " + Integer.toHexString(fid));
            }
            System.arraycopy(data, 0, f, offset, data.length);
            int kid = fid - 0x3000;
            slot(app, (kid + 1) / 2).setCertificate(usage(kid), Arrays.copyOfRange(f, 2, 2 + u16(f, 0)));
        } else {
            throw new TokenException(TokenException.CONDITIONS_NOT_SATISFIED, "read-only file");
        }
    }

    private int selected() throws TokenException {
        if (ef < 0) {
            throw new TokenException(0x6986, "no file selected");
        }
        return ef;
    }

    /** fid(2) size(2) kind(1) 00 sid rights(read, write, 8 more) 00 00 [label(64) of a container]. */
    private byte[] create(Application app, byte[] d) throws TokenException {
        int fid = u16(d, 0), size = u16(d, 2), kind = d[4] & 0xFF, sid = d[6] & 0xFF;
        try {
            if (kind == 0x10 && fid == 0x4000 + sid && d.length >= 83) {
                if (containers.containsKey(sid)) {
                    return sw(TokenException.CONDITIONS_NOT_SATISFIED);
                }
                app.createContainer(text(d, 19, 64));
                containers.put(sid, text(d, 19, 64));
            } else if (kind == 0x00 && (fid & 0x8000) != 0 && fid != MASTER) {
                app.createFile(name(fid), size, right(d[7]), right(d[8]));
            } else if (kind == 0x08 && fid >> 8 == 0x30) {
                int kid = fid - 0x3000;
                if (certFiles.containsKey(fid) || slot(app, (kid + 1) / 2).certificate(usage(kid)) != null) {
                    return sw(TokenException.CONDITIONS_NOT_SATISFIED);
                }
                certFiles.put(fid, new byte[size]);
            } else {
                return sw(TokenException.NOT_SUPPORTED);
            }
        } catch (TokenException e) {
            // this card reports an existing file as 6985
            return sw(e.sw() == TokenException.EXISTS ? TokenException.CONDITIONS_NOT_SATISFIED : e.sw());
        }
        return sw(OK);
    }

    private byte[] delete(Application app, int fid) throws TokenException {
        if (fid >> 8 == 0x40 && containers.containsKey(fid - 0x4000)) {
            app.deleteContainer(containers.get(fid - 0x4000));
            containers.remove(fid - 0x4000);
        } else if ((fid & 0x8000) != 0 && fid != MASTER) {
            app.deleteFile(name(fid));
        } else {
            throw new TokenException(TokenException.NOT_FOUND, "no file " + Integer.toHexString(fid));
        }
        if (ef == fid) {
            ef = -1;
        }
        return sw(OK);
    }

    /** The token file right for an FT access byte (low nibble: the level needed). */
    private static int right(byte access) {
        switch (access & 0x0F) {
            case 0:
                return DataFile.ANYONE;
            case 1:
                return DataFile.USER | DataFile.ADMIN;
            case 2:
                return DataFile.ADMIN;
            default:
                return DataFile.NEVER;
        }
    }

    private void level(Application app, int needed) throws TokenException {
        int have = app.pin(Application.SO).isVerified() ? 2 : app.pin(Application.USER).isVerified() ? 1 : 0;
        if (have < needed) {
            throw new TokenException(TokenException.SECURITY_NOT_SATISFIED, "PIN not verified");
        }
    }

    // ---- PINs

    private byte[] verify(Application app, boolean so, Command c) throws TokenException {
        byte[] expected = des(true, key(pinHash(app, so)), pinChallenge());
        app.pin(so ? Application.SO : Application.USER).attempt(Arrays.equals(expected, c.data));
        return sw(OK);
    }

    private byte[] change(Application app, Command c) throws TokenException {
        boolean so = c.p2 == 0x04;
        Pin pin = app.pin(so ? Application.SO : Application.USER);
        byte[] plain = des(false, key(pinHash(app, so)), c.data);
        pin.attempt(Arrays.equals(Arrays.copyOf(plain, 8), pinChallenge()));
        if (so) {
            soHash = Arrays.copyOfRange(plain, 8, 24);
        } else {
            userHash = Arrays.copyOfRange(plain, 8, 24);
        }
        return sw(OK);
    }

    /** Unblocks the user PIN with the SO PIN; the user PIN gets the new value and a full counter. */
    private byte[] unblock(Application app, Command c) throws TokenException {
        Pin so = app.pin(Application.SO);
        byte[] plain = des(false, key(pinHash(app, true)), c.data);
        so.attempt(Arrays.equals(Arrays.copyOf(plain, 8), pinChallenge()));
        app.unblock(so.value(), app.pin(Application.USER).value());
        userHash = Arrays.copyOfRange(plain, 8, 24);
        return sw(OK);
    }

    private byte[] pinHash(Application app, boolean so) throws TokenException {
        if (so) {
            return soHash != null ? soHash : md5(app.pin(Application.SO).value());
        }
        return userHash != null ? userHash : md5(app.pin(Application.USER).value());
    }

    /** The challenge a PIN command answers: it needs the external authentication first. */
    private byte[] pinChallenge() throws TokenException {
        requireChallenge();
        if (!authenticated) {
            challenge = null;
            throw new TokenException(TokenException.SECURITY_NOT_SATISFIED, "DF key not authenticated");
        }
        authenticated = false;
        return use();
    }

    private void requireChallenge() throws TokenException {
        if (challenge == null) {
            throw new TokenException(TokenException.CONDITIONS_NOT_SATISFIED, "no challenge");
        }
    }

    private byte[] use() {
        byte[] c = Arrays.copyOf(challenge, 8);
        challenge = null;
        return c;
    }

    // ---- keys

    private Container slot(Application app, int sid) throws TokenException {
        String name = containers.get(sid);
        if (name == null) {
            throw new TokenException(TokenException.NOT_FOUND, "no container " + sid);
        }
        return app.container(name);
    }

    private static Container.Usage usage(int kid) {
        return kid % 2 == 1 ? Container.Usage.SIGN : Container.Usage.ENC;
    }

    /** bits(2) sid kid kind, then the key's access bytes; kind 1x is SM2, 2x RSA. */
    private byte[] generate(Application app, byte[] d) throws TokenException {
        int bits = u16(d, 0), sid = d[2] & 0xFF, kid = d[3] & 0xFF, kind = d[4] & 0xFF;
        if (kid != 2 * sid - 1 && kid != 2 * sid) {
            return sw(TokenException.WRONG_DATA);
        }
        slot(app, sid).generateKeyPair(usage(kid), kind >> 4 == 1 ? Container.SM2 : Container.RSA, bits);
        return sw(OK);
    }

    /** RSA: 45 len e 4E 00 len(2) n, both numbers least significant byte first; SM2: x || y. */
    private byte[] publicKey(Application app, Command c) throws TokenException {
        int sid = c.cla & 0x1F, kid = c.p2;
        PublicKey k = slot(app, sid).publicKey(usage(kid));
        if (k == null || kid != 2 * sid - 1 && kid != 2 * sid) {
            throw new TokenException(TokenException.NOT_FOUND, "no key " + kid);
        }
        if (k instanceof ECPublicKey) {
            ECPublicKey ec = (ECPublicKey) k;
            byte[] xy = new byte[64];
            put(xy, 0, TokenCrypto.fixed(ec.getW().getAffineX(), 32));
            put(xy, 32, TokenCrypto.fixed(ec.getW().getAffineY(), 32));
            return ok(xy);
        }
        RSAPublicKey rsa = (RSAPublicKey) k;
        byte[] e = reverse(unsigned(rsa.getPublicExponent()));
        byte[] n = reverse(TokenCrypto.fixed(rsa.getModulus(), (rsa.getModulus().bitLength() + 7) / 8));
        byte[] out = new byte[e.length + n.length + 6];
        out[0] = 0x45;
        out[1] = (byte) e.length;
        put(out, 2, e);
        out[2 + e.length] = 0x4E;
        put16(out, 4 + e.length, n.length);
        put(out, 6 + e.length, n);
        return ok(out);
    }

    private byte[] pso(Application app, Command c) throws TokenException {
        byte[] d = c.data;
        if (c.p1 == 0x90 && c.p2 == 0x81) {
            pendingHash = d.clone();
            return sw(OK);
        }
        Container slot = slot(app, d[1] & 0xFF);
        Container.Usage u = usage(d[2] & 0xFF);
        if (c.p1 == 0x9E && c.p2 == 0x00) {
            if (pendingHash == null) {
                return sw(TokenException.CONDITIONS_NOT_SATISFIED);
            }
            byte[] e = pendingHash;
            pendingHash = null;
            return ok(slot.signSm2(u, e));
        }
        if (c.p1 != 0x80 || c.p2 != 0x86) {
            return sw(0x6A86);
        }
        byte[] in = Arrays.copyOfRange(d, 4, d.length);
        switch (d[0] & 0xFF) {
            case 0x80:
            case 0x82:
                // the result is as long as the modulus, leading zeros included
                int length = (slot.keyBits(u) + 7) / 8;
                return ok(TokenCrypto.fixed(new BigInteger(1, slot.rsaPrivate(u, in)), length));
            case 0x83:
                return ok(slot.decryptSm2(u, in));
            default:
                return sw(TokenException.WRONG_DATA);
        }
    }

    // ---- encodings and crypto

    /** An APDU split into header, command data and expected length (short or extended). */
    private static final class Command {
        final int cla, ins, p1, p2, le;
        final byte[] data;

        Command(byte[] a) throws TokenException {
            if (a == null || a.length < 4) {
                throw new TokenException(TokenException.WRONG_LENGTH, "short APDU");
            }
            cla = a[0] & 0xFF;
            ins = a[1] & 0xFF;
            p1 = a[2] & 0xFF;
            p2 = a[3] & 0xFF;
            int n = a.length, lc = 0, at = 5, le = 0;
            if (n == 5) {
                le = a[4] == 0 ? 256 : a[4] & 0xFF;
            } else if (n > 5 && a[4] == 0 && n >= 7) {
                int x = u16(a, 5);
                at = 7;
                if (n == 7) {
                    le = x == 0 ? 65536 : x;
                } else {
                    lc = x;
                }
            } else if (n > 5) {
                lc = a[4] & 0xFF;
            }
            int rest = n - at - lc;
            if (n > 5 && (rest < 0 || rest > (at == 7 ? 2 : 1))) {
                throw new TokenException(TokenException.WRONG_LENGTH, "Lc does not fit the APDU");
            }
            this.le = le;
            this.data = n > 5 && lc > 0 ? Arrays.copyOfRange(a, at, at + lc) : new byte[0];
        }
    }

    private static byte[] fci(int descriptor, int fid, int size) {
        return new byte[] {0x6F, 0x0B, (byte) 0x82, 0x01, (byte) descriptor, (byte) 0x83, 0x02, (byte) (fid >> 8),
                (byte) fid, (byte) 0x80, 0x02, (byte) (size >> 8), (byte) size};
    }

    private static byte[] des(boolean encrypt, byte[] key, byte[] data) throws TokenException {
        try {
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding", TokenCrypto.BC);
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new TokenException(TokenException.WRONG_DATA, "3DES: " + e.getMessage());
        }
    }

    /** A 3DES key K1 K2 K1 from a 16-byte hash. */
    private static byte[] key(byte[] hash) {
        byte[] k = Arrays.copyOf(hash, 24);
        System.arraycopy(hash, 0, k, 16, 8);
        return k;
    }

    private static byte[] md5(String pin) {
        try {
            return MessageDigest.getInstance("MD5").digest(pin.getBytes());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] random(int n) {
        byte[] r = new byte[n];
        RANDOM.nextBytes(r);
        return r;
    }

    private static String name(int fid) {
        return String.format("%04X", fid);
    }

    private static String text(byte[] b, int off, int max) {
        int end = off;
        while (end < off + max && b[end] != 0) {
            end++;
        }
        return new String(b, off, end - off);
    }

    private static byte[] unsigned(BigInteger v) {
        return TokenCrypto.fixed(v, (v.bitLength() + 7) / 8);
    }

    private static byte[] reverse(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = b[b.length - 1 - i];
        }
        return r;
    }

    private static int u16(byte[] b, int off) {
        return (b[off] & 0xFF) << 8 | b[off + 1] & 0xFF;
    }

    private static void put16(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    private static void put(byte[] dst, int off, byte[] src) {
        System.arraycopy(src, 0, dst, off, Math.min(src.length, dst.length - off));
    }

    private static byte[] ok(byte[] data) {
        byte[] r = Arrays.copyOf(data, data.length + 2);
        r[data.length] = (byte) 0x90;
        return r;
    }

    private static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }
}
