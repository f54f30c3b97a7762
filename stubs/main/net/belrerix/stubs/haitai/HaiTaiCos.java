// Stand-in part: a HaiTai COS emulator on the in-memory software token, answering the APDUs of the HaiTai drivers (USB OTG and Bluetooth).
package net.belrerix.stubs.haitai;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;

import net.belrerix.stubs.token.Application;
import net.belrerix.stubs.token.Container;
import net.belrerix.stubs.token.DataFile;
import net.belrerix.stubs.token.Pin;
import net.belrerix.stubs.token.SoftToken;
import net.belrerix.stubs.token.TokenCrypto;
import net.belrerix.stubs.token.TokenException;

/**
 * One card session on a software token (its first application). The file system:
 * <ul>
 * <li>MF 3F00: 6F03 label (2-byte length, text), 6F08 and 6F10 PIN information (reference, tries left,
 * maximum tries; user then SO), 6F13 data-file index (6-byte records, all FF = free). The label and the
 * index stay with the token across sessions.</li>
 * <li>DF 6F04: the first 8 containers, slot i in order: 7F02 (bit i of byte 0 marks slot i), 7F20+i
 * (little-endian type 0 RSA / 1 SM2 at 0, label length at 20, label at 24), 7F40+i / 7F70+i sign / enc
 * public key (RSA 2048: n || e; RSA 1024: n at 11, e at 142; SM2: 04 || x || y), 7F50+i / 7F80+i their
 * certificates; the private keys 7F30+i / 7F60+i are named by E0 03 (SM2 sign e), E0 06 (SM2 decrypt
 * 04 || x || y || C2 || C3), 80 C6 and 90 C6 (raw RSA).</li>
 * <li>DF 6F11: the application's data files named by their id in 4 hex digits.</li>
 * </ul>
 * PINs (reference 2A user, 6D SO) travel as 6 bytes: the digits-only bytes of an MD5 chain over the
 * PIN text; 84 20 sends them 3DES-ECB encrypted under challenge || serial || challenge. A PIN set by
 * 80 5E or 80 D4 is known only in that form, and the token keeps it as "pincode:" and its hex.
 */
public final class HaiTaiCos {
    private static final int MF = 0x3F00, CSP_DF = 0x6F04, DATA_DF = 0x6F11;
    private static final int LABEL = 0x6F03, PIN_INFO = 0x6F08, PIN_INFO2 = 0x6F10, FILE_INDEX = 0x6F13, CSP = 0x7F02;
    private static final int USER_REF = 0x2A, SO_REF = 0x6D, SLOTS = 8;
    private static final int OK = 0x9000, NO_EF = 0x6986, BAD_P1P2 = 0x6A86, NO_REF = 0x6A88, BAD_INS = 0x6D00;
    private static final String CODE = "pincode:";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** per token: the label file and the data-file index */
    private static final Map<SoftToken, byte[][]> CARDS = new WeakHashMap<SoftToken, byte[][]>();

    private final SoftToken token;
    private final byte[][] card;
    private int df = MF, ef = -1;
    private byte[] challenge;

    public HaiTaiCos(SoftToken token) {
        this.token = token;
        synchronized (CARDS) {
            byte[][] c = CARDS.get(token);
            if (c == null) {
                byte[] label = new byte[64];
                byte[] text = token.label().getBytes(StandardCharsets.UTF_8);
                label[1] = (byte) text.length;
                System.arraycopy(text, 0, label, 2, text.length);
                byte[] index = new byte[32 * 6];
                Arrays.fill(index, (byte) 0xFF);
                c = new byte[][] {label, index};
                CARDS.put(token, c);
            }
            card = c;
        }
    }

    /** A card reset: PINs logged out, MF selected. */
    public synchronized void reset() {
        token.cardReset();
        df = MF;
        ef = -1;
        challenge = null;
    }

    /** The reply to one command APDU: its data, then the status word. */
    public synchronized byte[] transmit(byte[] apdu) {
        try {
            if (apdu.length < 4) {
                throw new TokenException(TokenException.WRONG_LENGTH, "short APDU");
            }
            byte[] data = new byte[0];
            int le = -1, n = apdu.length, b4 = n > 4 ? apdu[4] & 0xFF : 0;
            int ext = n >= 7 ? (apdu[5] & 0xFF) << 8 | apdu[6] & 0xFF : -1;
            if (n == 5) {
                le = b4 == 0 ? 256 : b4;
            } else if (n > 5 && b4 != 0 && n == 5 + b4) {
                data = Arrays.copyOfRange(apdu, 5, n);
            } else if (n == 7 && b4 == 0) {
                le = ext == 0 ? 65536 : ext;
            } else if (n > 7 && b4 == 0 && n == 7 + ext) {
                data = Arrays.copyOfRange(apdu, 7, n);
            } else if (n != 4) {
                throw new TokenException(TokenException.WRONG_LENGTH, "APDU length");
            }
            int p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
            return ok(command((apdu[0] & 0xFF) << 8 | apdu[1] & 0xFF, p1, p2, data, le));
        } catch (TokenException e) {
            return new byte[] {(byte) (e.sw() >> 8), (byte) e.sw()};
        }
    }

    private byte[] command(int claIns, int p1, int p2, byte[] data, int le) throws TokenException {
        Application app = token.applications().get(0);
        switch (claIns) {
            case 0x00A4: // select: P1 00 a DF, 02 an EF of the current DF
                int fid = id(data, 0, 2);
                if (p1 == 0x00) {
                    if (fid != MF && fid != CSP_DF && fid != DATA_DF) {
                        throw new TokenException(TokenException.NOT_FOUND, "no DF " + name(fid));
                    }
                    df = fid;
                    ef = -1;
                    return new byte[0];
                }
                int size = size(app, fid);
                ef = fid;
                return new byte[] {0x01, 0x00, (byte) (fid >> 8), (byte) fid, 0x00, (byte) (size >> 8), (byte) size};
            case 0x00B0: // read binary at offset P1P2
                return read(app, p1 << 8 | p2, le);
            case 0x00D6: // update binary at offset P1P2
                write(app, p1 << 8 | p2, data);
                return new byte[0];
            case 0x80E0: // create a binary EF: id, flag, delete/read/write rights, size
                return create(app, data);
            case 0x00E4: // delete an EF
                if (df != DATA_DF) {
                    throw new TokenException(TokenException.SECURITY_NOT_SATISFIED, "not deletable");
                }
                app.deleteFile(name(id(data, 0, 2)));
                ef = -1;
                return new byte[0];
            case 0x0084: // get challenge
                challenge = new byte[le < 8 ? 8 : le];
                RANDOM.nextBytes(challenge);
                return Arrays.copyOf(challenge, le < 0 ? 8 : le);
            case 0x8420: // verify a PIN sent encrypted
                byte[] c = challenge;
                challenge = null;
                if (c == null || data.length != 8) {
                    throw new TokenException(TokenException.CONDITIONS_NOT_SATISFIED, "no challenge");
                }
                Pin pin = pin(app, p2);
                pin.attempt(Arrays.equals(tripleDes(c, data), Arrays.copyOf(code(pin), 8)));
                return new byte[0];
            case 0x0020: // verify a PIN sent plain
                pin = pin(app, p2);
                pin.attempt(Arrays.equals(data, code(pin)));
                return new byte[0];
            case 0x805E: // change a PIN: old code, FF, new code
                pin = pin(app, p2);
                check(data.length == 13 && p1 == 1);
                pin.attempt(Arrays.equals(Arrays.copyOf(data, 6), code(pin)));
                pin.change(pin.value(), CODE + Hex.toHexString(data, 7, 6));
                return new byte[0];
            case 0x80D4: // unlock the user PIN under the verified SO PIN: reference, retry settings, new code
                check(data.length == 12 && (data[0] & 0xFF) == USER_REF);
                Pin so = app.pin(Application.SO);
                if (!so.isVerified()) {
                    throw new TokenException(TokenException.SECURITY_NOT_SATISFIED, "SO PIN not verified");
                }
                app.unblock(so.value(), CODE + Hex.toHexString(data, 6, 6));
                return new byte[0];
            case 0x80CA: // get data: serial, algorithms, tries left
                if (p1 == USER_REF || p1 == SO_REF) {
                    return new byte[] {(byte) pin(app, p1).remaining()};
                }
                if (p1 == 0 && p2 == 0x01) {
                    return serial();
                }
                if (p1 == 0 && p2 == 0x06) {
                    return new byte[] {0x30}; // RSA 1024 and 2048
                }
                if (p1 == 0 && p2 == 0x1D) {
                    return new byte[] {0x0C}; // SM2, SM3
                }
                throw new TokenException(BAD_P1P2, "no such data");
            case 0x8085: // device information: tag, length, serial text
                byte[] sn = token.serial().getBytes(StandardCharsets.US_ASCII);
                byte[] info = new byte[2 + sn.length];
                info[0] = 0x01;
                info[1] = (byte) sn.length;
                System.arraycopy(sn, 0, info, 2, sn.length);
                return info;
            case 0xE003: // SM2 signature over e: r || s
                check(data.length == 32);
                return key(app, p1 << 8 | p2).signSm2(usage(p1 << 8 | p2), data);
            case 0xE006: // SM2 decryption of C1 || C2 || C3, the raw form the drivers get from Util.sm2CipherFromDer
                check(data.length >= 97);
                byte[] c1c3c2 = Arrays.copyOf(data, data.length);
                System.arraycopy(data, data.length - 32, c1c3c2, 65, 32);
                System.arraycopy(data, 65, c1c3c2, 97, data.length - 97);
                return key(app, p1 << 8 | p2).decryptSm2(usage(p1 << 8 | p2), c1c3c2);
            case 0x80C6: // raw RSA private operation, 1024 bits
            case 0x90C6: // the same, 2048 bits with an extended Lc
                Container k = key(app, p1 << 8 | p2);
                int bytes = k.keyBits(usage(p1 << 8 | p2)) / 8;
                check(data.length == bytes);
                return TokenCrypto.fixed(new BigInteger(1, k.rsaPrivate(usage(p1 << 8 | p2), data)), bytes);
            default:
                throw new TokenException(BAD_INS, "instruction not supported");
        }
    }

    private int size(Application app, int fid) throws TokenException {
        if (df == DATA_DF) {
            return app.file(name(fid)).size();
        }
        byte[] f = fixed(app, fid);
        if (f == null) {
            throw new TokenException(TokenException.NOT_FOUND, "no EF " + name(fid));
        }
        return f.length;
    }

    private byte[] read(Application app, int offset, int le) throws TokenException {
        if (ef < 0) {
            throw new TokenException(NO_EF, "no EF selected");
        }
        check(le > 0);
        if (df == DATA_DF) {
            return app.file(name(ef)).read(offset, le);
        }
        byte[] f = fixed(app, ef);
        if (offset + le > f.length) {
            throw new TokenException(TokenException.WRONG_OFFSET, "outside EF " + name(ef));
        }
        return Arrays.copyOfRange(f, offset, offset + le);
    }

    private void write(Application app, int offset, byte[] data) throws TokenException {
        if (ef < 0) {
            throw new TokenException(NO_EF, "no EF selected");
        }
        if (df == DATA_DF) {
            app.file(name(ef)).write(offset, data);
            return;
        }
        boolean index = df == MF && ef == FILE_INDEX;
        if (!(df == MF && ef == LABEL) && !(index && (app.pin(Application.USER).isVerified()
                || app.pin(Application.SO).isVerified()))) {
            throw new TokenException(TokenException.SECURITY_NOT_SATISFIED, "EF " + name(ef) + " not writable");
        }
        byte[] f = card[index ? 1 : 0];
        if (offset + data.length > f.length) {
            throw new TokenException(TokenException.WRONG_OFFSET, "outside EF " + name(ef));
        }
        System.arraycopy(data, 0, f, offset, data.length);
    }

    private byte[] create(Application app, byte[] data) throws TokenException {
        check(data.length == 8);
        if (df != DATA_DF) {
            throw new TokenException(TokenException.SECURITY_NOT_SATISFIED, "no EF may be made here");
        }
        String name = name(id(data, 0, 2));
        try {
            app.file(name);
            throw new TokenException(TokenException.WRONG_DATA, "EF " + name + " exists");
        } catch (TokenException e) {
            if (e.sw() != TokenException.NOT_FOUND) {
                throw e;
            }
        }
        app.createFile(name, id(data, 6, 2), right(data[4]), right(data[5]));
        return new byte[0];
    }

    /** The files of MF and DF 6F04, made from the token; null where there is none. */
    private byte[] fixed(Application app, int fid) throws TokenException {
        if (df == MF) {
            if (fid == LABEL || fid == FILE_INDEX) {
                return card[fid == LABEL ? 0 : 1];
            }
            if (fid == PIN_INFO || fid == PIN_INFO2) {
                Pin u = app.pin(Application.USER), s = app.pin(Application.SO);
                return new byte[] {USER_REF, (byte) u.remaining(), (byte) u.max(), SO_REF, (byte) s.remaining(), (byte) s.max()};
            }
            return null;
        }
        if (df != CSP_DF) {
            return null;
        }
        List<Container> slots = app.containers();
        if (fid == CSP) {
            byte[] f = new byte[40];
            for (int i = 0; i < Math.min(slots.size(), SLOTS); i++) {
                f[0] |= 1 << i;
            }
            return f;
        }
        int i = fid & 0x0F, base = fid & 0xFFF0;
        if (i >= SLOTS || i >= slots.size()) {
            return null;
        }
        Container c = slots.get(i);
        Container.Usage u = base == 0x7F40 || base == 0x7F50 ? Container.Usage.SIGN : Container.Usage.ENC;
        switch (base) {
            case 0x7F20:
                byte[] label = c.name().getBytes(StandardCharsets.UTF_8);
                byte[] f = new byte[24 + label.length];
                f[0] = (byte) (c.type() == Container.SM2 ? 1 : 0);
                f[20] = (byte) label.length;
                System.arraycopy(label, 0, f, 24, label.length);
                return f;
            case 0x7F40:
            case 0x7F70:
                return publicKey(c.publicKey(u));
            case 0x7F50:
            case 0x7F80:
                return c.certificate(u);
            default:
                return null;
        }
    }

    private static byte[] publicKey(PublicKey k) {
        if (k instanceof ECPublicKey) {
            byte[] f = new byte[65];
            f[0] = 0x04;
            System.arraycopy(TokenCrypto.fixed(((ECPublicKey) k).getW().getAffineX(), 32), 0, f, 1, 32);
            System.arraycopy(TokenCrypto.fixed(((ECPublicKey) k).getW().getAffineY(), 32), 0, f, 33, 32);
            return f;
        }
        if (!(k instanceof RSAPublicKey)) {
            return null;
        }
        RSAPublicKey r = (RSAPublicKey) k;
        byte[] e = TokenCrypto.fixed(r.getPublicExponent(), 4);
        int bits = r.getModulus().bitLength();
        if (bits == 2048) {
            byte[] f = Arrays.copyOf(TokenCrypto.fixed(r.getModulus(), 256), 260);
            System.arraycopy(e, 0, f, 256, 4);
            return f;
        }
        if (bits == 1024) {
            byte[] f = new byte[146];
            System.arraycopy(TokenCrypto.fixed(r.getModulus(), 128), 0, f, 11, 128);
            System.arraycopy(e, 0, f, 142, 4);
            return f;
        }
        return null;
    }

    /** The container whose private key the id 7F30+i (sign) or 7F60+i (enc) names; its DF must be selected. */
    private Container key(Application app, int fid) throws TokenException {
        List<Container> slots = app.containers();
        int i = fid & 0x0F;
        if (df != CSP_DF || (fid & 0xFFF0) != 0x7F30 && (fid & 0xFFF0) != 0x7F60 || i >= Math.min(slots.size(), SLOTS)) {
            throw new TokenException(TokenException.NOT_FOUND, "no private key " + name(fid));
        }
        return slots.get(i);
    }

    private static Container.Usage usage(int fid) {
        return (fid & 0xFFF0) == 0x7F30 ? Container.Usage.SIGN : Container.Usage.ENC;
    }

    private static int right(byte r) throws TokenException {
        switch (r & 0xFF) {
            case 0x0F:
                return DataFile.ANYONE;
            case 0x1F:
                return DataFile.USER;
            case 0x3F:
                return DataFile.ADMIN;
            default:
                throw new TokenException(TokenException.WRONG_DATA, "access right " + (r & 0xFF));
        }
    }

    private static Pin pin(Application app, int ref) throws TokenException {
        if (ref != USER_REF && ref != SO_REF) {
            throw new TokenException(NO_REF, "no PIN " + ref);
        }
        return app.pin(ref == USER_REF ? Application.USER : Application.SO);
    }

    /** The 6 PIN bytes the card holds for that PIN. */
    private static byte[] code(Pin pin) throws TokenException {
        String v = pin.value();
        if (v.startsWith(CODE)) {
            return Hex.decode(v.substring(CODE.length()));
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] code = new byte[6], h = v.getBytes(StandardCharsets.UTF_8);
            for (int n = 0;;) {
                h = md5.digest(h);
                for (byte b : h) {
                    if ((b & 0x0F) <= 9 && (b & 0xF0) >> 4 <= 9) {
                        code[n++] = b;
                        if (n == 6) {
                            return code;
                        }
                    }
                }
            }
        } catch (GeneralSecurityException e) {
            throw new TokenException(TokenException.WRONG_DATA, "MD5: " + e.getMessage());
        }
    }

    private byte[] tripleDes(byte[] challenge, byte[] block) throws TokenException {
        byte[] key = new byte[24];
        System.arraycopy(challenge, 0, key, 0, 8);
        System.arraycopy(serial(), 0, key, 8, 8);
        System.arraycopy(challenge, 0, key, 16, 8);
        try {
            Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
            des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
            return des.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new TokenException(TokenException.WRONG_DATA, "3DES: " + e.getMessage());
        }
    }

    /** The 8-byte card serial: the token serial's last 8 characters, zero-padded on the left. */
    private byte[] serial() {
        byte[] s = token.serial().getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[8];
        int n = Math.min(8, s.length);
        System.arraycopy(s, s.length - n, out, 8 - n, n);
        return out;
    }

    private static void check(boolean wellFormed) throws TokenException {
        if (!wellFormed) {
            throw new TokenException(TokenException.WRONG_LENGTH, "malformed command data");
        }
    }

    private static int id(byte[] data, int off, int len) throws TokenException {
        check(data.length >= off + len);
        return (data[off] & 0xFF) << 8 | data[off + 1] & 0xFF;
    }

    private static String name(int fid) {
        return String.format("%04X", fid);
    }

    private static byte[] ok(byte[] data) {
        byte[] out = Arrays.copyOf(data, data.length + 2);
        out[data.length] = (byte) (OK >> 8);
        out[data.length + 1] = (byte) OK;
        return out;
    }

    public static String hex(byte[] b) {
        return Hex.toHexString(b).toUpperCase();
    }

    /** The bytes of a hex text; a malformed text gives an empty array (which the card refuses as too short). */
    public static byte[] unhex(String s) {
        try {
            return Hex.decode(s);
        } catch (RuntimeException e) {
            return new byte[0];
        }
    }
}
