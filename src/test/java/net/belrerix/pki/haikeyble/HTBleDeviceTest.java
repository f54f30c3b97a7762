/*
 * Connects a simulated HaiTai Bluetooth key through the registry and drives it end to end. It
 * lists the four key pairs, signs with RSA and SM2 once a PIN verifier is set, and decrypts with
 * both encryption keys. It creates, writes and deletes a data file, checked on the soft token,
 * then exercises PIN changes, retry counts and unlocking. A second test calls the HTLibs entry
 * points with no connection. The steps share the device's PIN state, so their order matters.
 */
package net.belrerix.pki.haikeyble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradevel.htclib.HTLibs;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.belrerix.pki.AccessDeniedException;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.PwdVerifier;
import net.belrerix.pki.SignHash;
import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.pki.crypto.android.device.CertCacheProxyDevice;
import net.belrerix.stubs.token.Application;
import net.belrerix.stubs.token.SoftTokens;
import net.belrerix.testsupport.HaiTaiSupport;
import net.belrerix.testsupport.ProviderSupport;
import net.belrerix.testsupport.RegistrySupport;

/** The HaiTai Bluetooth key, connected through the device registry and answered by the HaiTai COS emulator. */
@RunWith(RobolectricTestRunner.class)
public class HTBleDeviceTest {
    private static final String MAC = "00:11:22:33:44:55";

    private Provider provider;

    @After
    public void tearDown() throws Exception {
        RegistrySupport.stop(provider);
        SoftTokens.reset();
    }

    @Test
    public void bleKeyListsSignsDecryptsAndKeepsPinsAndDataFiles() throws Exception {
        provider = ProviderSupport.start();
        CertCacheProxyDevice dev = ProviderSupport.offMain(RegistrySupport.bluetooth(provider, MAC, "HT-KEY", "4#"));
        assertTrue(dev.getId().startsWith("4#"));
        // Both sides go into TreeSets, so the order in which the key reports its pairs is not
        // checked here.
        assertEquals(new TreeSet<String>(Arrays.asList("RSA#RSA_2048#S", "RSA#RSA_2048#E", "SM2#SM2_256#S", "SM2#SM2_256#E")),
                new TreeSet<String>(dev.getKeyPairNames()));

        // the key refuses its private keys until the user PIN is verified; the app's verifier then supplies it
        byte[] msg = "signed on the key".getBytes("UTF-8");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(msg);
        byte[] rsa = dev.getCerts("RSA#RSA_2048#S").get(0).derEncode();
        byte[] sm2 = dev.getCerts("SM2#SM2_256#S").get(0).derEncode();
        SignHash signer = dev.getSignHashObject();
        // With no PIN verified and no verifier set, signing must throw AccessDeniedException; any
        // other outcome fails the test.
        try {
            signer.sign(new Certificate(rsa), 4, null, digest);
            fail("signed without the PIN");
        } catch (AccessDeniedException expected) {
        }
        dev.setVerifyPwdUIObject(new PwdVerifier() {
            public String getPassword() {
                return SoftTokens.USER_PIN;
            }

            public int verifyPassword(GeneralDevice d, int type, String pwd) {
                return 0;
            }
        });
        // The same call that failed above now returns a signature that verifies with SHA256withRSA
        // against the certificate.
        assertTrue(HaiTaiSupport.verify("SHA256withRSA", rsa, msg, signer.sign(new Certificate(rsa), 4, null, digest)));
        byte[] sig = signer.sign(new Certificate(sm2), 25, null, HaiTaiSupport.sm2E(sm2, msg));
        assertTrue(HaiTaiSupport.verify("SM3withSM2", sm2, msg, sig));

        byte[] plain = "a 16-byte secret".getBytes("UTF-8");
        for (String name : new String[] {"RSA#RSA_2048#E", "SM2#SM2_256#E"}) {
            // Each encryption certificate's public key encrypts the 16-byte text, and the matching
            // private key on the device must return it unchanged.
            byte[] c = HaiTaiSupport.encrypt(dev.getCerts(name).get(0).derEncode(), plain);
            assertArrayEquals(plain, dev.getPrivateKeyDecryptObject(name).decrypt(name.startsWith("RSA") ? 16 : 64, null,
                    c, 0, c.length));
        }

        // a data file anyone reads and the user writes, seen on the token itself
        byte[] data = "data on the key".getBytes("UTF-8");
        dev.createData(0x1A, "04010600", data.length);
        dev.writeData(0x1A, 0, data);
        Application app = SoftTokens.defaultToken().applications().get(0);
        // Data file 0x1A appears on the soft token's first application as file "001A", the id in
        // four hex digits, holding the written bytes.
        assertArrayEquals(data, app.file("001A").read(0, data.length));
        assertEquals(data.length, dev.getDataLength(0x1A));
        dev.deleteData(0x1A);
        // After the delete the application has no files, so the test's own file was the only one.
        assertTrue(app.files().isEmpty());

        // PINs: a wrong one counts down, a change takes, the SO PIN sets a new user PIN
        assertFalse(dev.verifyPwd(1, "00000000"));
        assertEquals(SoftTokens.MAX_RETRIES - 1, dev.getPwdRetryNumber(1));
        assertTrue(dev.changePwd(1, SoftTokens.USER_PIN, "24681357"));
        assertFalse(dev.verifyPwd(1, SoftTokens.USER_PIN));
        assertTrue(dev.verifyPwd(1, "24681357"));
        assertFalse(dev.unlockPwd(1, "00000000", "11223344"));
        // The failed unlock is counted against PIN type 2, whose retries drop by one.
        assertEquals(SoftTokens.MAX_RETRIES - 1, dev.getPwdRetryNumber(2));
        // The correct SO PIN sets the new user PIN, which then verifies.
        assertTrue(dev.unlockPwd(1, SoftTokens.SO_PIN, "11223344"));
        assertTrue(dev.verifyPwd(1, "11223344"));
    }

    @Test
    public void htLibsBeforeAnyConnectFailsWithoutCrashing() {
        // With no connection, Connect(null) returns -1, DisConnect returns 0 and Transmit returns
        // null rather than throwing.
        assertEquals(-1, HTLibs.Connect(null));
        assertEquals(0, HTLibs.DisConnect());
        assertNull(HTLibs.Transmit(new byte[] {0x00, (byte) 0x84, 0x00, 0x00, 0x08}));
    }
}
