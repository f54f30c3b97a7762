package net.belrerix.pki;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.stubs.natives.NativeState;

import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cipher's CFB, format-preserving and ZUC modes and the ZUC MAC on the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CipherModesTest {

    @After
    public void resetNativeLibrary() {
        // Runs after every test in this class, so no test depends on native state that an earlier
        // test left behind.
        NativeState.reset();
    }

    /** Runs a cipher over data (in two updates and the final call) after set has given it its key and mode parameters. */
    private interface Setup {
        void set(Cipher c) throws PkiException;
    }

    /**
     * The key and mode parameters go in through setup before init, and the output of both updates
     * and doFinal is joined in order. For a 29-byte message h is 14, so the updates take 14 and
     * then 15 bytes, which checks that state carries over between calls.
     */
    private static byte[] run(int algo, boolean enc, Setup setup, byte[] data) throws PkiException {
        Cipher c = new Cipher(algo);
        setup.set(c);
        c.init(enc);
        int h = data.length / 2;
        byte[] a = c.update(data, 0, h), b = c.update(data, h, data.length - h), f = c.doFinal();
        // The three outputs are already held, so the cipher is freed before the result is built.
        c.free();
        // copyOf sizes the result for all three pieces and keeps a at the front; the next two
        // copies append b and f after it.
        byte[] r = Arrays.copyOf(a, a.length + b.length + f.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        System.arraycopy(f, 0, r, a.length + b.length, f.length);
        return r;
    }

    /**
     * Turns a string of decimal digits into one numeral per byte, as the radix-10
     * format-preserving modes take them: "0123456789" becomes the bytes 0 to 9.
     */
    private static byte[] digits(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (s.charAt(i) - '0');
        }
        return b;
    }

    @Test
    public void cfbRoundTripMatchesJca() throws Exception {
        // CFB8 encrypts byte by byte, so the 29-byte message needs no padding and the ciphertext
        // stays 29 bytes long.
        byte[] key = Hex.decode("000102030405060708090a0b0c0d0e0f"), iv = Hex.decode("f0e0d0c0b0a090807060504030201000");
        byte[] p = "CFB8 of an odd length message".getBytes("UTF-8");
        Setup s = c -> {
            c.setKey(key);
            c.setCfbParam(8, iv);
        };
        byte[] ct = run(Cipher.AES_CFB, true, s, p);
        javax.crypto.Cipher jca = javax.crypto.Cipher.getInstance("AES/CFB8/NoPadding");
        jca.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // JCA's AES/CFB8/NoPadding with the same key and IV must give exactly the bytes that the
        // native mode gave.
        assertArrayEquals(jca.doFinal(p), ct);
        // Decrypting with the same Setup must return the plaintext, so setCfbParam(8, iv) has to
        // work for both directions.
        assertArrayEquals(p, run(Cipher.AES_CFB, false, s, ct));
    }

    /** NIST SP 800-38G samples: FF1-AES128 sample 2 and FF3-AES128 sample 1 (numerals, one a byte). */
    @Test
    public void ff1AndFf3MatchNistSamplesAndDecrypt() throws Exception {
        Setup ff1 = c -> {
            c.setKey(Hex.decode("2B7E151628AED2A6ABF7158809CF4F3C"));
            c.setFf1Param(10, Hex.decode("39383736353433323130"));
        };
        // Both directions are checked with one Setup, so the same tweak and radix have to work for
        // encryption and decryption.
        assertArrayEquals(digits("6124200773"), run(Cipher.AES_FF1, true, ff1, digits("0123456789")));
        assertArrayEquals(digits("0123456789"), run(Cipher.AES_FF1, false, ff1, digits("6124200773")));
        Setup ff3 = c -> {
            c.setKey(Hex.decode("EF4359D8D580AA4F7F036D6F04FC6A94"));
            c.setFf3Param(10, Hex.decode("D8E7920AFA330A73"));
        };
        assertArrayEquals(digits("750918814058654607"), run(Cipher.AES_FF3, true, ff3, digits("890121234567890000")));
        assertArrayEquals(digits("890121234567890000"), run(Cipher.AES_FF3, false, ff3, digits("750918814058654607")));
    }

    /** 3GPP/GB/T 33133 test data: 128-EEA3 test set 1 (its first 192 bits) and 128-EIA3 test set 2 (90 bits). */
    @Test
    public void zucCipherAndMacMatchTheStandardsTestSets() throws Exception {
        byte[] p = Hex.decode("6cf65340735552ab0c9752fa6f9025fe0bd675d9005875b2");
        byte[] c = Hex.decode("a6c85fc66afb8533aafc2518dfe784940ee1e4b030238cc8");
        Setup zuc = z -> {
            z.setKey(Hex.decode("173d14ba5003731d7a60049470f00a29"));
            z.setZucParam(0x66035492, 0x0f, 0);
        };
        // The 24-byte vectors are split at 12 bytes by run, so the keystream must continue across
        // the two updates.
        assertArrayEquals(c, run(Cipher.ZUC, true, zuc, p));
        // The same key and parameters decrypt as well, which gives back the plaintext vector.
        assertArrayEquals(p, run(Cipher.ZUC, false, zuc, c));
        Mac mac = Mac.createZUCMac(Hex.decode("47054125561eb2dda94059da05097850"), 0x561eb2dd, 0x14, 0, 6);
        // The message is twelve zero bytes, and only the 4-byte tag that doFinal returns is
        // compared.
        mac.update(new byte[12]);
        assertArrayEquals(Hex.decode("6719a088"), mac.doFinal());
        mac.free();
    }
}
