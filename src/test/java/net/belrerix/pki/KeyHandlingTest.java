package net.belrerix.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.BelrerixKDF;
import net.belrerix.pki.encoding.asn1.pki.BelrerixKeyUnwrap;
import net.belrerix.pki.encoding.asn1.pki.BelrerixKeyWrap;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEJWEKDF;
import net.belrerix.pki.encoding.json.jose.impl.netcajni.BelrerixJWEKDF;
import net.belrerix.stubs.natives.NativeState;
import net.belrerix.testsupport.TestPki;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cms.CMSEncryptedData;
import org.bouncycastle.cms.CMSEncryptedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.RFC3394WrapEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Util's key handling on the native stand-in: key wrap, KDFs, password-based encryption, the poker test. */
@RunWith(RobolectricTestRunner.class)
public class KeyHandlingTest {

    /** The password UI that Util.setVerifyPwdUIClass makes. */
    public static class Pwd implements VerifyPwdUIObject {
        /**
         * Always hands back the password that the encrypt and decrypt checks below also use.
         */
        public String getPassword() {
            return "s3cret";
        }

        /**
         * Returns 0 for any device, type and password.
         */
        public int verifyPassword(GeneralDevice dev, int type, String pwd) {
            return 0;
        }
    }

    @After
    public void resetNativeLibrary() {
        NativeState.reset();
    }

    @Test
    public void aesKeyWrapIsRfc3394AndAnHmacKeyIsWrappedWithItsLength() throws Exception {
        byte[] kek = Hex.decode("000102030405060708090A0B0C0D0E0F");
        byte[] key = Hex.decode("00112233445566778899AABBCCDDEEFF");
        // 2.16.840.1.101.3.4.1.5 is the NIST OID for AES-128 key wrap.
        AlgorithmIdentifier aesWrap = AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.1.5");
        byte[] wrapped = new BelrerixKeyWrap().keywrap(aesWrap, kek, key);
        assertArrayEquals(Hex.decode("1FA68B0A8112B447AEF34BD8FB5A7B829D3E862371D2CFE5"), wrapped); // RFC 3394 4.1
        assertArrayEquals(key, new BelrerixKeyUnwrap().keyunwrap(aesWrap, kek, wrapped));

        AlgorithmIdentifier hmacWrap = AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.113549.1.9.16.3.12");
        // The first 16 bytes of key are followed by four zeros, giving 20 bytes, which is not a
        // multiple of the wrap's 8-byte block.
        byte[] hmacKey = Arrays.copyOf(key, 20);
        byte[] hw = new BelrerixKeyWrap().keywrap(hmacWrap, kek, hmacKey);
        // Bouncy Castle's plain RFC 3394 unwrap shows the inner layout without going through the
        // library's own unwrap code.
        RFC3394WrapEngine bc = new RFC3394WrapEngine(AESEngine.newInstance());
        bc.init(false, new KeyParameter(kek));
        byte[] lkeypad = bc.unwrap(hw, 0, hw.length); // RFC 3537: LENGTH || KEY || PAD
        // 1 length byte plus 20 key bytes is 21, padded to the next multiple of 8, which is 24.
        assertEquals(24, lkeypad.length);
        assertEquals(20, lkeypad[0]);
        assertArrayEquals(hmacKey, Arrays.copyOfRange(lkeypad, 1, 21));
        // The library's unwrap removes the length byte and the padding, leaving only the 20-byte
        // key.
        assertArrayEquals(hmacKey, new BelrerixKeyUnwrap().keyunwrap(hmacWrap, kek, hw));
    }

    @Test
    public void eccKdfIsX963ForCmsAndTheConcatenationKdfForJwe() throws Exception {
        byte[] z = Hex.decode("0a0b0c0d0e0f"), info = "other info".getBytes("UTF-8");
        // The expected value is built by hand: SHA-256 over Z, a 4-byte big-endian counter 1 and
        // the shared info.
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(z);
        sha.update(new byte[] {0, 0, 0, 1});
        AlgorithmIdentifier sha256Kdf = AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.132.1.11.1");
        // 16 bytes fit in one 32-byte SHA-256 output, so one counter block is enough and the
        // digest is cut to 16.
        assertArrayEquals(Arrays.copyOf(sha.digest(info), 16), new BelrerixKDF().kdf(sha256Kdf, z, info, 16));
        // 40 bytes are more than one 32-byte digest, so both JWE KDFs must agree across a second
        // block.
        assertArrayEquals(new JCEJWEKDF().eccKDF("SHA256", z, info, 40), new BelrerixJWEKDF().eccKDF("SHA256", z, info, 40));
    }

    @Test
    public void passwordEncryptedDataIsDecryptedAndRefusedWithAWrongPassword() throws Exception {
        // pkcs5EncryptedDataEncrypt takes no password, and the BC decryption with "s3cret" below
        // works only because the password comes from this Pwd class.
        Util.setVerifyPwdUIClass(Pwd.class);
        Device dev = Device.getPseudoDevice();
        byte[] plain = "secret data".getBytes("UTF-8");
        byte[] blob = dev.pkcs5EncryptedDataEncrypt(Cipher.AES_CBC, 16, 0, 1000, 4 << 12, Hex.decode("0102030405060708"), plain);
        // Bouncy Castle opens the library's blob with the same password, so the output is standard
        // CMS EncryptedData.
        assertArrayEquals(plain, new CMSEncryptedData(blob).getContent(
                new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(TestPki.BC).build("s3cret".toCharArray())));

        SecureRandom fixed = SecureRandom.getInstance("SHA1PRNG"); // a fixed blob: the wrong password fails every time
        fixed.setSeed(7);
        byte[] bcBlob = new CMSEncryptedDataGenerator().generate(new CMSProcessableByteArray(plain),
                new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes128_CBC).setProvider(TestPki.BC)
                        .setRandom(fixed).build("s3cret".toCharArray())).toASN1Structure().getEncoded();
        // Going the other way, a blob made by BC is opened by the device with the password given
        // directly as UTF-8 bytes.
        assertArrayEquals(plain, dev.encryptedDataDecryptByPwd(bcBlob, "s3cret".getBytes("UTF-8")));
        try {
            // Any exception counts as refusal; fail throws an AssertionError, which is not an
            // Exception, so the catch does not hide it.
            dev.encryptedDataDecryptByPwd(bcBlob, "wrong".getBytes("UTF-8"));
            fail("a wrong password decrypted");
        } catch (Exception expected) {
        }
    }

    @Test
    public void pokerTestComparesTheChiSquarePValueWithTheLevel() {
        // 16 two-bit samples counted (9, 3, 2, 2): V = 8.5, P = 0.0367; (5, 4, 4, 3): V = 0.5, P = 0.9189
        byte[] skewed = {0, 0, 0x15, (byte) 0xAF}, even = {0, 0x15, 0x6A, (byte) 0xBF};
        // A sample passes only when its P value is at least the level. Skewed P is 0.0367, so it
        // passes at 0.036 and fails at 0.038; even P is 0.9189, so it passes at 0.918 and fails at
        // 0.92. The four data bytes hold the 32 bits of the 16 two-bit samples.
        assertTrue(Util.pokerTest(skewed, 16, 2, 4, 0.036));
        assertFalse(Util.pokerTest(skewed, 16, 2, 4, 0.038));
        assertTrue(Util.pokerTest(even, 16, 2, 4, 0.918));
        assertFalse(Util.pokerTest(even, 16, 2, 4, 0.92));
    }
}
