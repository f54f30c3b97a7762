package net.belrerix.pki.feitianbluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.PkiException;
import net.belrerix.stubs.token.SoftTokens;
import net.belrerix.testsupport.BleKeyCrypto;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The FeiTian Bluetooth key, made by its factory as the device registry makes it, over the FTInterface stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeiTianBluetoothDeviceTest {
    private static final String MAC = "66:55:44:33:22:11";

    @After
    public void reset() {
        SoftTokens.reset();
    }

    @Test
    public void keyListsSignsDecryptsAndChangesItsPin() throws Exception {
        SoftTokens.create("FT0001");
        SoftTokens.bind(MAC, "FT0001");
        List<GeneralDevice> found = new FeiTianBluetoothDeviceFactory(RuntimeEnvironment.getApplication(), MAC, "FT-BLE")
                .getAllDevices();
        FeiTianBluetoothDevice dev = (FeiTianBluetoothDevice) found.get(0);
        assertEquals("50#FT0001", dev.getId());
        Map<String, Certificate> bySubject = new HashMap<String, Certificate>();
        for (String name : dev.getKeyPairNames()) {
            Certificate c = dev.getCerts(name).get(0);
            assertEquals(name, dev.getKeyPairName(c));
            String subject = BleKeyCrypto.x509(c.derEncode()).getSubjectX500Principal().getName();
            bySubject.put(subject.replaceAll(".*CN=([^,]*).*", "$1"), c);
        }
        assertEquals(4, bySubject.size());

        assertFalse(dev.verifyPwd(1, "00000000"));
        assertEquals(9, dev.getPwdRetryNumber(1));
        assertTrue(dev.verifyPwd(1, SoftTokens.USER_PIN));
        assertEquals(10, dev.getPwdRetryNumber(1));

        byte[] msg = "signed by the FeiTian key".getBytes();
        Certificate rsaSign = bySubject.get("SoftToken RSA Sign");
        byte[] sig = dev.getSignHashObject().sign(rsaSign, 4, null, MessageDigest.getInstance("SHA-256").digest(msg));
        assertTrue(BleKeyCrypto.verify(rsaSign.derEncode(), msg, sig));
        Certificate sm2Sign = bySubject.get("SoftToken SM2 Sign");
        sig = dev.getSignHashObject().sign(sm2Sign, 25, null, BleKeyCrypto.sm2E(sm2Sign.derEncode(), msg));
        assertTrue(BleKeyCrypto.verify(sm2Sign.derEncode(), msg, sig));

        byte[] secret = "a 17-byte secret!".getBytes();
        for (String alg : new String[] {"RSA", "SM2"}) {
            Certificate enc = bySubject.get("SoftToken " + alg + " Enc");
            byte[] c = BleKeyCrypto.encrypt(enc.derEncode(), secret);
            assertArrayEquals(alg, secret, dev.getPrivateKeyDecryptObject(dev.getKeyPairName(enc))
                    .decrypt(alg.equals("RSA") ? 16 : 64, null, c, 0, c.length));
        }

        try {
            dev.changePwd(1, "00000000", "11112222");
            fail("a wrong old PIN changed the PIN");
        } catch (PkiException expected) {
        }
        assertEquals(9, dev.getPwdRetryNumber(1));
        assertTrue(dev.changePwd(1, SoftTokens.USER_PIN, "11112222"));
        assertTrue(dev.verifyPwd(1, "11112222"));
        dev.free();
    }
}
