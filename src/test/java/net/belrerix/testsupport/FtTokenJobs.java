/*
 * Runs one fixed script of token jobs on dev and checks each answer against an independent source:
 * the default software token's application read directly, or JCA verification and encryption with
 * the certificates' public keys. The steps share the token's state and run in order: the user PIN
 * is verified before signing and decrypting, and the script ends with the user PIN changed to
 * 55667788.
 */
package net.belrerix.testsupport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.PublicKey;
import java.util.Arrays;
import java.util.HashSet;

import javax.crypto.Cipher;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.DataDevice;
import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.PkiException;
import net.belrerix.stubs.token.Application;
import net.belrerix.stubs.token.Container.Usage;
import net.belrerix.stubs.token.SoftTokens;
import net.belrerix.stubs.token.TokenCrypto;

/**
 * The jobs every FT COS token backend offers, checked on a device that stands for the default
 * software token: enumerate, sign (RSA and SM2), decrypt, PINs (wrong PIN counts down, change,
 * unlock with the SO PIN) and data files.
 */
public final class FtTokenJobs {
    private FtTokenJobs() {
    }

    public static void check(GeneralDevice dev) throws Exception {
        Application app = SoftTokens.defaultToken().application(SoftTokens.DEFAULT_APPLICATION);
        String rsaS = "RSA#RSA_2048#S", rsaE = "RSA#RSA_2048#E", sm2S = "SM2#SM2_256#S", sm2E = "SM2#SM2_256#E";
        assertEquals("47#" + SoftTokens.DEFAULT_SERIAL, dev.getId());
        // Compared as sets, so the order and any repeats in the device's list are ignored, but
        // exactly these four names must be present.
        assertEquals(new HashSet<String>(Arrays.asList(rsaS, rsaE, sm2S, sm2E)), new HashSet<String>(dev.getKeyPairNames()));
        byte[] rsaSign = TokenCerts.der(SoftTokens.RSA_CONTAINER, Usage.SIGN);
        byte[] sm2Sign = TokenCerts.der(SoftTokens.SM2_CONTAINER, Usage.SIGN);
        assertEquals(rsaS, dev.getKeyPairName(new Certificate(rsaSign)));
        assertEquals(1, dev.getCerts(sm2E).size());
        assertEquals(2048, dev.getKeyPairBits(rsaE));
        assertEquals(4, dev.getKeyPairType(sm2S));

        // A wrong user PIN must take the count from 10 to 9, also seen in the token's own counter,
        // and the right PIN must restore it to 10.
        assertEquals(10, dev.getPwdRetryNumber(1));
        assertFalse(dev.verifyPwd(1, "00000000"));
        assertEquals(9, app.pin(Application.USER).remaining());
        assertTrue(dev.verifyPwd(1, SoftTokens.USER_PIN));
        assertEquals(10, dev.getPwdRetryNumber(1));

        byte[] message = "signed on the token".getBytes();
        // Only the SHA-256 hash goes to the device, yet the result must pass an ordinary
        // SHA256withRSA check over the whole message.
        byte[] rsaSig = dev.getSignHashObject().sign(new Certificate(rsaSign), 4, null, TokenCerts.sha256(message));
        java.security.Signature v = java.security.Signature.getInstance("SHA256withRSA", TokenCrypto.BC);
        v.initVerify(TokenCerts.key(rsaSign));
        v.update(message);
        assertTrue(v.verify(rsaSig));
        PublicKey sm2Key = TokenCerts.key(sm2Sign);
        // For SM2 the device is handed the result of Sm2Kit.e for the key and message, while the
        // check below runs SM3withSM2 over the plain message.
        byte[] sm2Sig = dev.getSignHashObject().sign(new Certificate(sm2Sign), 25, null, Sm2Kit.e(sm2Key, message));
        v = java.security.Signature.getInstance("SM3withSM2", TokenCrypto.BC);
        v.initVerify(sm2Key);
        v.update(message);
        assertTrue(v.verify(sm2Sig));

        byte[] secret = "a 16-byte secret".getBytes();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", TokenCrypto.BC);
        rsa.init(Cipher.ENCRYPT_MODE, TokenCerts.key(TokenCerts.der(SoftTokens.RSA_CONTAINER, Usage.ENC)));
        byte[] c = rsa.doFinal(secret);
        // The secret is encrypted outside the device with the certificate's public key, and
        // decrypting through the device must give back all 16 bytes.
        assertArrayEquals(secret, dev.getPrivateKeyDecryptObject(rsaE).decrypt(16, null, c, 0, c.length));
        c = Sm2Kit.encrypt(TokenCerts.key(TokenCerts.der(SoftTokens.SM2_CONTAINER, Usage.ENC)), secret);
        assertArrayEquals(secret, dev.getPrivateKeyDecryptObject(sm2E).decrypt(64, null, c, 0, c.length));

        DataDevice files = (DataDevice) dev;
        byte[] data = "seal image".getBytes();
        files.createData(5, "04070707", 64);
        files.writeData(5, 3, data);
        byte[] back = new byte[data.length];
        assertEquals(data.length, files.readData(5, 3, back, 0, data.length));
        assertArrayEquals(data, back);
        // The bytes written through file 5 at offset 3 must also be found at offset 3 of the
        // token's file 8005.
        assertArrayEquals(data, app.file("8005").read(3, data.length));
        // The length is the 64 given at creation, not the 10 bytes written.
        assertEquals(64, files.getDataLength(5));
        files.deleteData(5);
        try {
            files.getDataLength(5);
            fail("deleted file still there");
        } catch (PkiException expected) {
        }

        assertTrue(dev.changePwd(1, SoftTokens.USER_PIN, "11223344"));
        assertFalse(dev.verifyPwd(1, SoftTokens.USER_PIN));
        assertTrue(dev.verifyPwd(1, "11223344"));
        // A failed unlock lowers the counter read with 2 from 10 to 9; the successful unlock
        // restores it to 10 and replaces the user PIN, so the changed PIN stops working.
        assertFalse(dev.unlockPwd(1, "00000000", "55667788"));
        assertEquals(9, dev.getPwdRetryNumber(2));
        assertTrue(dev.unlockPwd(1, SoftTokens.SO_PIN, "55667788"));
        assertEquals(10, dev.getPwdRetryNumber(2));
        assertFalse(dev.verifyPwd(1, "11223344"));
        assertTrue(dev.verifyPwd(1, "55667788"));
    }
}
