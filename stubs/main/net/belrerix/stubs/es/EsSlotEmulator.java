// Stand-in part: an emulator of the ES key's slot APDUs (SKF-style, CLA 80/84) answering on the in-memory software token.
package net.belrerix.stubs.es;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.stubs.token.Application;
import net.belrerix.stubs.token.Container;
import net.belrerix.stubs.token.DataFile;
import net.belrerix.stubs.token.Pin;
import net.belrerix.stubs.token.SoftToken;
import net.belrerix.stubs.token.SoftTokens;
import net.belrerix.stubs.token.TokenCrypto;
import net.belrerix.stubs.token.TokenException;

/**
 * One link to a key. Commands are CLA INS P1 P2 00 Lc(2) data (or 00 Le(2)); the answer is the
 * response data, a refusal a {@link TokenException} with the status word. Applications and the
 * containers of an application are numbered from 1 in token order; files are named by their id in
 * decimal. PIN type (P2 of 80 14 / 80 18 / 84 16): 01 user, 00 SO. A PIN is proved with a
 * cryptogram under K = first 16 bytes of SHA-1(PIN), SM4: VERIFY sends SM4-ECB(K, 08 00 R 80 00..)
 * for the last 8-byte challenge R (80 50); CHANGE and UNBLOCK send SM4-ECB(K, lenLE(2) new PIN
 * 80 00..) and a 4-byte SM4-CBC MAC (IV R 00*8, ISO 9797-1 padding 2) over the command; a wrong
 * cryptogram or MAC counts as a wrong PIN.
 *
 * <pre>
 * 80 04 device info          80 14 PIN info (max, left, default)   80 18 verify PIN
 * 84 16 change PIN           84 1A unblock user PIN (SO PIN)       80 22 applications
 * 80 26 open application     80 30/32/34/36/38/3A create/delete/list/info/read/write file
 * 80 42 open container       80 46 containers   80 4A container info   80 4E export certificate
 * 80 50 challenge            80 88 export public key   80 33 ED.. private-key operation
 * </pre>
 */
public final class EsSlotEmulator {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SoftToken token;
    private byte[] challenge;

    public EsSlotEmulator(SoftToken token) {
        this.token = token;
    }

    /** The link is gone: the key forgets its verified PINs. */
    public void close() {
        token.cardReset();
    }

    public byte[] process(byte[] apdu) throws TokenException {
        if (apdu.length < 7 || apdu[4] != 0) {
            throw new TokenException(TokenException.WRONG_LENGTH, "not an extended APDU");
        }
        int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        int lc = u16(apdu, 5);
        if (ins == 0x50) {
            challenge = new byte[lc];
            RANDOM.nextBytes(challenge);
            return challenge.clone();
        }
        if (apdu.length != 7 + lc) {
            throw new TokenException(TokenException.WRONG_LENGTH, "Lc " + lc + " for " + (apdu.length - 7) + " bytes");
        }
        byte[] d = Arrays.copyOfRange(apdu, 7, apdu.length);
        switch (cla << 8 | ins) {
            case 0x8004:
                return deviceInfo();
            case 0x8022:
                return names(token.applications());
            case 0x8026:
                return openApplication(new String(d));
            case 0x8014: {
                Pin pin = app(d, 0).pin(p2);
                String initial = p2 == Application.USER ? SoftTokens.USER_PIN : SoftTokens.SO_PIN;
                return new byte[] {(byte) pin.max(), (byte) pin.remaining(), (byte) (pin.value().equals(initial) ? 1 : 0)};
            }
            case 0x8018:
                verifyPin(app(d, 0).pin(p2), Arrays.copyOfRange(d, 2, d.length));
                return new byte[0];
            case 0x8416:
            case 0x841A:
                changePin(apdu, app(d, 0), ins == 0x16 ? p2 : Application.SO, ins == 0x1A);
                return new byte[0];
            case 0x8030:
                app(p1, p2).createFile(cString(d, 0, 64), s32(d, 64), s32(d, 68), s32(d, 72));
                return new byte[0];
            case 0x8032:
                app(p1, p2).deleteFile(new String(d));
                return new byte[0];
            case 0x8034:
                return names(app(p1, p2).files());
            case 0x8036: {
                DataFile f = app(p1, p2).file(new String(d));
                return cat(be(f.size(), 4), be(f.readRight(), 4), be(f.writeRight(), 4));
            }
            case 0x8038: {
                int nameLen = u16(d, 6);
                return app(d, 0).file(new String(d, 8, nameLen)).read(u16(d, 2), u16(d, 4));
            }
            case 0x803A: {
                int nameLen = u16(d, 4);
                int len = u16(d, 6 + nameLen);
                app(d, 0).file(new String(d, 6, nameLen)).write(u16(d, 2), Arrays.copyOfRange(d, 8 + nameLen, 8 + nameLen + len));
                return new byte[0];
            }
            case 0x8042:
                return be(app(d, 0).containers().indexOf(app(d, 0).container(new String(d, 2, d.length - 2))) + 1, 2);
            case 0x8046:
                return names(app(d, 0).containers());
            case 0x804A:
                return containerInfo(app(d, 0).container(new String(d, 2, d.length - 2)));
            case 0x804E: {
                byte[] cert = container(d).certificate(p1 == 1 ? Container.Usage.SIGN : Container.Usage.ENC);
                if (cert == null) {
                    throw new TokenException(TokenException.NOT_FOUND, "no certificate");
                }
                return cat(be(cert.length, 4), cert);
            }
            case 0x8088:
                return publicKeyBlob(container(d).publicKey(p1 == 0 ? Container.Usage.SIGN : Container.Usage.ENC));
            case 0x8033:
                return privateKeyOperation(d);
            default:
                throw new TokenException(0x6D00, String.format("no command %02X %02X", cla, ins));
        }
    }

    /** SKF DEVINFO: version(4), manufacturer(64) at 4, issuer(64) at 68, label(32) at 132, serial(32) at 164, ... */
    private byte[] deviceInfo() {
        byte[] info = new byte[300];
        info[0] = 1;
        put(info, 4, "SoftToken");
        put(info, 68, "SoftToken Test");
        put(info, 132, token.label());
        put(info, 164, token.serial());
        return info;
    }

    /** SO max tries(4), user max tries(4), application id(2). */
    private byte[] openApplication(String name) throws TokenException {
        Application a = token.application(name);
        return cat(be(a.pin(Application.SO).max(), 4), be(a.pin(Application.USER).max(), 4),
                be(token.applications().indexOf(a) + 1, 2));
    }

    /** Type(1), sign key bits(4), encryption key bits(4), sign certificate present(1), encryption one(1). */
    private static byte[] containerInfo(Container c) {
        return cat(new byte[] {(byte) c.type()}, be(c.keyBits(Container.Usage.SIGN), 4), be(c.keyBits(Container.Usage.ENC), 4),
                new byte[] {(byte) (c.certificate(Container.Usage.SIGN) == null ? 0 : 1),
                        (byte) (c.certificate(Container.Usage.ENC) == null ? 0 : 1)});
    }

    private void verifyPin(Pin pin, byte[] cryptogram) throws TokenException {
        byte[] r = takeChallenge();
        byte[] block = new byte[16];
        block[0] = 8;
        System.arraycopy(r, 0, block, 2, 8);
        block[10] = (byte) 0x80;
        pin.attempt(MessageDigest.isEqual(sm4(true, key(pin), block), cryptogram));
    }

    /** 84 16 (change the PIN of type) or 84 1A (set the user PIN, proved with the SO PIN). */
    private void changePin(byte[] apdu, Application a, int type, boolean unblock) throws TokenException {
        byte[] r = takeChallenge();
        Pin pin = a.pin(type);
        byte[] k = key(pin);
        int macOff = apdu.length - 4;
        byte[] iv = Arrays.copyOf(r, 16);
        byte[] padded = Arrays.copyOf(Arrays.copyOf(apdu, macOff), (macOff / 16 + 1) * 16);
        padded[macOff] = (byte) 0x80;
        byte[] mac = Arrays.copyOf(sm4Cbc(k, iv, padded), 4);
        pin.attempt(MessageDigest.isEqual(mac, Arrays.copyOfRange(apdu, macOff, apdu.length)));
        byte[] plain = sm4(false, k, Arrays.copyOfRange(apdu, 9, macOff));
        int len = (plain[0] & 0xFF) | (plain[1] & 0xFF) << 8;
        if (len > plain.length - 2) {
            throw new TokenException(TokenException.WRONG_DATA, "new PIN length");
        }
        String newPin = new String(plain, 2, len);
        if (unblock) {
            a.unblock(pin.value(), newPin);
        } else {
            pin.change(pin.value(), newPin);
        }
    }

    /**
     * ED len(2) appid(2) contid(2) 00 key(1: sign, 0: encryption), then for RSA len(4) block (the
     * raw private operation), for SM2 00000000 len(4) e (sign) or 00000100 C1 x||y(64) C3(32)
     * len(4) C2 (decrypt). Answer: len(4) result.
     */
    private byte[] privateKeyOperation(byte[] d) throws TokenException {
        if ((d[0] & 0xFF) != 0xED || u16(d, 1) != d.length - 3) {
            throw new TokenException(TokenException.WRONG_DATA, "bad ED wrapper");
        }
        Container c = container(Arrays.copyOfRange(d, 3, 7));
        Container.Usage u = d[8] == 1 ? Container.Usage.SIGN : Container.Usage.ENC;
        byte[] out;
        if (c.type() == Container.RSA) {
            // as long as the modulus (the token drops leading zero bytes)
            out = TokenCrypto.fixed(new BigInteger(1, c.rsaPrivate(u, Arrays.copyOfRange(d, 13, 13 + s32(d, 9)))), c.keyBits(u) / 8);
        } else if (s32(d, 9) == 0) {
            out = c.signSm2(u, Arrays.copyOfRange(d, 17, 17 + s32(d, 13)));
        } else {
            byte[] c1c3c2 = cat(new byte[] {4}, Arrays.copyOfRange(d, 13, 109), Arrays.copyOfRange(d, 113, 113 + s32(d, 109)));
            out = c.decryptSm2(u, c1c3c2);
        }
        return cat(be(out.length, 4), out);
    }

    /** SKF RSAPUBLICKEYBLOB (alg, bits, modulus[256], exponent[4]) or ECCPUBLICKEYBLOB (bits, x[64], y[64]). */
    private static byte[] publicKeyBlob(PublicKey k) throws TokenException {
        if (k instanceof RSAPublicKey) {
            RSAPublicKey r = (RSAPublicKey) k;
            return cat(be(0x10000, 4), be(r.getModulus().bitLength(), 4), TokenCrypto.fixed(r.getModulus(), 256),
                    TokenCrypto.fixed(r.getPublicExponent(), 4));
        }
        if (k instanceof ECPublicKey) {
            ECPublicKey e = (ECPublicKey) k;
            return cat(be(256, 4), TokenCrypto.fixed(e.getW().getAffineX(), 64), TokenCrypto.fixed(e.getW().getAffineY(), 64));
        }
        throw new TokenException(TokenException.NOT_FOUND, "no key");
    }

    private byte[] takeChallenge() throws TokenException {
        byte[] r = challenge;
        challenge = null;
        if (r == null || r.length < 8) {
            throw new TokenException(TokenException.CONDITIONS_NOT_SATISFIED, "no challenge");
        }
        return r;
    }

    private Application app(int hi, int lo) throws TokenException {
        List<Application> apps = token.applications();
        int id = hi << 8 | lo;
        if (id < 1 || id > apps.size()) {
            throw new TokenException(0x6A88, "no application " + id);
        }
        return apps.get(id - 1);
    }

    private Application app(byte[] d, int off) throws TokenException {
        return app(d[off] & 0xFF, d[off + 1] & 0xFF);
    }

    /** appid(2) contid(2) at the start of d. */
    private Container container(byte[] d) throws TokenException {
        List<Container> cs = app(d, 0).containers();
        int id = u16(d, 2);
        if (id < 1 || id > cs.size()) {
            throw new TokenException(0x6A88, "no container " + id);
        }
        return cs.get(id - 1);
    }

    /** Names, each followed by 00, then one more 00. */
    private static byte[] names(List<?> list) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object o : list) {
            byte[] n = (o instanceof Application ? ((Application) o).name()
                    : o instanceof Container ? ((Container) o).name() : ((DataFile) o).name()).getBytes();
            out.write(n, 0, n.length);
            out.write(0);
        }
        out.write(0);
        return out.toByteArray();
    }

    private static byte[] key(Pin pin) throws TokenException {
        try {
            return Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(pin.value().getBytes()), 16);
        } catch (GeneralSecurityException e) {
            throw new TokenException(TokenException.WRONG_DATA, e.getMessage());
        }
    }

    private static byte[] sm4(boolean encrypt, byte[] key, byte[] in) throws TokenException {
        try {
            Cipher c = Cipher.getInstance("SM4/ECB/NoPadding", TokenCrypto.BC);
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "SM4"));
            return c.doFinal(in);
        } catch (GeneralSecurityException e) {
            throw new TokenException(TokenException.WRONG_DATA, "SM4: " + e.getMessage());
        }
    }

    /** The last block of SM4-CBC over padded data with the given IV. */
    private static byte[] sm4Cbc(byte[] key, byte[] iv, byte[] padded) throws TokenException {
        byte[] chain = iv.clone();
        for (int off = 0; off < padded.length; off += 16) {
            for (int i = 0; i < 16; i++) {
                chain[i] ^= padded[off + i];
            }
            chain = sm4(true, key, chain);
        }
        return chain;
    }

    private static void put(byte[] buf, int off, String s) {
        byte[] b = s.getBytes();
        System.arraycopy(b, 0, buf, off, Math.min(b.length, 31));
    }

    private static String cString(byte[] d, int off, int max) {
        int end = off;
        while (end < off + max && d[end] != 0) {
            end++;
        }
        return new String(d, off, end - off);
    }

    private static int u16(byte[] b, int off) {
        return (b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF);
    }

    private static int s32(byte[] b, int off) {
        return new BigInteger(1, Arrays.copyOfRange(b, off, off + 4)).intValue();
    }

    private static byte[] be(int v, int len) {
        return TokenCrypto.fixed(BigInteger.valueOf(v & 0xFFFFFFFFL), len);
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
