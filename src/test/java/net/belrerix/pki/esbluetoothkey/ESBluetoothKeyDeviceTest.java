package net.belrerix.pki.esbluetoothkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.DecryptKeyProvider;
import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.PkiException;
import net.belrerix.stubs.token.SoftTokens;
import net.belrerix.testsupport.BleKeyCrypto;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ES Bluetooth key, made by its factory as the device registry makes it, over the ES slot-APDU emulator. */
@RunWith(RobolectricTestRunner.class)
public class ESBluetoothKeyDeviceTest {
    private static final String MAC = "00:11:22:33:44:55";

    @After
    public void reset() {
        SoftTokens.reset();
    }

    @Test
    public void keyListsSignsDecryptsAndKeepsItsPinsAndData() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SoftTokens.create("ES0001");
        SoftTokens.bind(MAC, "ES0001");
        List<GeneralDevice> found = new ESBluetoothKeyDeviceFactory(RuntimeEnvironment.getApplication(), MAC, "ES-BLE")
                .getAllDevices();
        ESBluetoothKeyDevice dev = (ESBluetoothKeyDevice) found.get(0);
        assertEquals("53#ES0001", dev.getId());
        assertEquals(Arrays.asList("RSA#RSA_2048#S", "RSA#RSA_2048#E", "SM2#SM2_256#S", "SM2#SM2_256#E"),
                dev.getKeyPairNames());
        Certificate rsaSign = dev.getCerts("RSA#RSA_2048#S").get(0);
        Certificate sm2Sign = dev.getCerts("SM2#SM2_256#S").get(0);
        assertEquals("SM2#SM2_256#S", dev.getKeyPairName(sm2Sign));
        assertEquals(GeneralDevice.KEYPAIR_TYPE_SM2, dev.getKeyPairType("SM2#SM2_256#E"));

        assertFalse(dev.verifyPwd(1, "00000000"));
        assertEquals(9, dev.getPwdRetryNumber(1));
        assertTrue(dev.verifyPwd(1, SoftTokens.USER_PIN));
        assertEquals(10, dev.getPwdRetryNumber(1));

        byte[] msg = "signed by the ES key".getBytes();
        byte[] sig = dev.getSignHashObject().sign(rsaSign, 4, null, MessageDigest.getInstance("SHA-256").digest(msg));
        assertTrue(BleKeyCrypto.verify(rsaSign.derEncode(), msg, sig));
        sig = dev.getSignHashObject().sign(sm2Sign, 25, null, BleKeyCrypto.sm2E(sm2Sign.derEncode(), msg));
        assertTrue(BleKeyCrypto.verify(sm2Sign.derEncode(), msg, sig));

        byte[] secret = "a 17-byte secret!".getBytes();
        byte[] rsaEnc = dev.getCerts("RSA#RSA_2048#E").get(0).derEncode();
        byte[] c = BleKeyCrypto.encrypt(rsaEnc, secret);
        assertArrayEquals(secret, dev.getPrivateKeyDecryptObject("RSA#RSA_2048#E").decrypt(16, null, c, 0, c.length));
        byte[] sm2Enc = dev.getCerts("SM2#SM2_256#E").get(0).derEncode();
        DecryptKeyProvider envelopeKey = dev.getEnvelopedDataDecryptKeyObject();
        assertArrayEquals(secret, envelopeKey.decrypt(2, BleKeyCrypto.ski(sm2Enc), 64, null, BleKeyCrypto.sm2Der(sm2Enc, secret)));
        assertArrayEquals(sm2Enc, envelopeKey.getDecryptCertificate().derEncode());

        byte[] data = new byte[3000];
        Arrays.fill(data, 2500, 3000, (byte) 0x5A);
        dev.createData(25, "04000303", data.length);
        dev.writeData(25, 0, data);
        byte[] back = new byte[data.length];
        assertEquals(data.length, dev.getDataLength(25));
        assertEquals(data.length, dev.readData(25, 0, back, 0, data.length));
        assertArrayEquals(data, back);
        dev.deleteData(25);
        try {
            dev.getDataLength(25);
            fail("a deleted file has a length");
        } catch (PkiException expected) {
        }

        assertFalse(dev.changePwd(1, "00000000", "11112222"));
        assertEquals(9, dev.getPwdRetryNumber(1));
        assertTrue(dev.changePwd(1, SoftTokens.USER_PIN, "11112222"));
        assertTrue(dev.verifyPwd(1, "11112222"));

        for (int i = 0; i < 10; i++) {
            dev.verifyPwd(1, "00000000");
        }
        assertFalse(dev.verifyPwd(1, "11112222"));
        assertEquals(0, dev.getPwdRetryNumber(1));
        assertFalse(dev.unlockPwd(1, "00000000", "33334444"));
        assertEquals(9, dev.getPwdRetryNumber(2));
        assertTrue(dev.unlockPwd(1, SoftTokens.SO_PIN, "33334444"));
        assertTrue(dev.verifyPwd(1, "33334444"));
        dev.free();
    }
}
