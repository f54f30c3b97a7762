/*
 * Plugs in a simulated HaiTai OTG token backed by the default soft token and gets its device from
 * the registry. It checks the listed key pairs in order, RSA and SM2 signing after a PIN check,
 * and decryption through a verifier the app sets. It also runs the PIN retry counter down to a
 * block and back through an SO unlock, takes a data file through its life cycle, and checks that a
 * Chinese label survives a reread. Every step runs on one device, so PIN changes carry forward.
 */
package net.belrerix.pki.haitai.otg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.PwdVerifier;
import net.belrerix.pki.SignHash;
import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.pki.crypto.android.device.CertCacheProxyDevice;
import net.belrerix.stubs.token.SoftTokens;
import net.belrerix.stubs.usb.ShadowUsbBulkConnection;
import net.belrerix.testsupport.HaiTaiSupport;
import net.belrerix.testsupport.ProviderSupport;
import net.belrerix.testsupport.RegistrySupport;

/** The HaiTai USB OTG token, loaded by the device registry on its attach broadcast and answered by the HaiTai COS emulator. */
@RunWith(RobolectricTestRunner.class)
public class HaikeyOtgDeviceTest {
    private static final int VID = 0x5448, PID = 0x0001;

    private Provider provider;

    @After
    public void tearDown() throws Exception {
        RegistrySupport.stop(provider);
        SoftTokens.reset();
        ShadowUsbBulkConnection.clear();
    }

    @Test
    public void otgTokenListsSignsDecryptsAndKeepsPinsAndDataFiles() throws Exception {
        provider = ProviderSupport.start();
        HaiTaiSupport.plugOtg(RuntimeEnvironment.getApplication(), VID, PID, SoftTokens.defaultToken());
        CertCacheProxyDevice dev = RegistrySupport.usb("4#");
        assertEquals(SoftTokens.DEFAULT_LABEL, dev.getTypeName());
        // Compared as lists, so the order RSA sign, RSA encrypt, SM2 sign, SM2 encrypt is part of
        // what is checked.
        assertEquals(Arrays.asList("RSA#RSA_2048#S", "RSA#RSA_2048#E", "SM2#SM2_256#S", "SM2#SM2_256#E"),
                new ArrayList<String>(dev.getKeyPairNames()));

        // sign: RSA over a SHA-256 DigestInfo, SM2 over e; both checked with the certificate's key
        byte[] msg = "signed on the token".getBytes("UTF-8");
        byte[] rsa = dev.getCerts("RSA#RSA_2048#S").get(0).derEncode();
        byte[] sm2 = dev.getCerts("SM2#SM2_256#S").get(0).derEncode();
        SignHash signer = dev.getSignHashObject();
        // The user PIN is verified first, and both sign calls below rely on that.
        assertTrue(dev.verifyPwd(1, SoftTokens.USER_PIN));
        byte[] sig = signer.sign(new Certificate(rsa), 4, null, MessageDigest.getInstance("SHA-256").digest(msg));
        assertTrue(HaiTaiSupport.verify("SHA256withRSA", rsa, msg, sig));
        sig = signer.sign(new Certificate(sm2), 25, null, HaiTaiSupport.sm2E(sm2, msg));
        assertTrue(HaiTaiSupport.verify("SM3withSM2", sm2, msg, sig));

        // decrypt with the enc keys, the PIN coming from the verifier the app sets
        dev.setVerifyPwdUIObject(new PwdVerifier() {
            public String getPassword() {
                return SoftTokens.USER_PIN;
            }

            public int verifyPassword(GeneralDevice d, int type, String pwd) {
                // This verifier passes the PIN to the device itself and turns a PkiException into
                // 0, so a failing check never escapes the callback.
                try {
                    return d.verifyPwd(type, pwd) ? 1 : 0;
                } catch (PkiException e) {
                    return 0;
                }
            }
        });
        byte[] plain = "a 16-byte secret".getBytes("UTF-8");
        for (String name : new String[] {"RSA#RSA_2048#E", "SM2#SM2_256#E"}) {
            byte[] c = HaiTaiSupport.encrypt(dev.getCerts(name).get(0).derEncode(), plain);
            assertArrayEquals(plain, dev.getPrivateKeyDecryptObject(name).decrypt(name.startsWith("RSA") ? 16 : 64, null,
                    c, 0, c.length));
        }
        // The verifier is removed so the PIN checks below run with no callback set.
        dev.setVerifyPwdUIObject(null);

        // PINs: a wrong one counts down, a change takes, a blocked user PIN is unlocked with the SO PIN
        assertFalse(dev.verifyPwd(1, "00000000"));
        assertEquals(SoftTokens.MAX_RETRIES - 1, dev.getPwdRetryNumber(1));
        assertTrue(dev.changePwd(1, SoftTokens.USER_PIN, "24681357"));
        assertFalse(dev.verifyPwd(1, SoftTokens.USER_PIN));
        assertTrue(dev.verifyPwd(1, "24681357"));
        // A correct PIN puts the counter back to MAX_RETRIES after the earlier miss.
        assertEquals(SoftTokens.MAX_RETRIES, dev.getPwdRetryNumber(1));
        // MAX_RETRIES wrong tries take the counter to 0, after which even the right PIN is
        // refused.
        for (int i = 0; i < SoftTokens.MAX_RETRIES; i++) {
            dev.verifyPwd(1, "00000000");
        }
        assertEquals(0, dev.getPwdRetryNumber(1));
        assertFalse(dev.verifyPwd(1, "24681357"));
        assertFalse(dev.unlockPwd(1, "00000000", "11223344"));
        // Only the correct SO PIN unblocks the user PIN and sets the new one.
        assertTrue(dev.unlockPwd(1, SoftTokens.SO_PIN, "11223344"));
        assertTrue(dev.verifyPwd(1, "11223344"));

        // a data file anyone reads and the user writes
        byte[] data = "data on the token".getBytes("UTF-8");
        dev.createData(0x19, "04010600", data.length);
        dev.writeData(0x19, 0, data);
        byte[] back = new byte[data.length];
        // readData returns the number of bytes read, here the full length.
        assertEquals(data.length, dev.readData(0x19, 0, back, 0, back.length));
        assertArrayEquals(data, back);
        assertEquals(data.length, dev.getDataLength(0x19));
        dev.deleteData(0x19);
        try {
            // Once the file is deleted, asking for its length must throw PkiException.
            dev.getDataLength(0x19);
            fail("deleted file still there");
        } catch (PkiException expected) {
        }

        // a label in Chinese is stored whole and read back after the token is read again
        dev.setTypeName("海泰密钥");
        // update() reads the token again, so the label checked below comes from the token, and all
        // four Chinese characters must come back.
        assertTrue(((HaikeyOtgDevice) dev.getDevice()).update());
        assertEquals("海泰密钥", dev.getTypeName());
    }
}
