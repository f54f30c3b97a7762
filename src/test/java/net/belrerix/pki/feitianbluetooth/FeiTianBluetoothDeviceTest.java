/*
 * Drives a Bluetooth key reached through the device registry, with a software token bound to the
 * key's address answering its calls. Order matters in setup: the token is created and bound to the
 * MAC before the provider starts and the registry connects. The first test covers PIN retries,
 * signing and decryption with each container's keys, and a PIN change. The second checks that the
 * vendor algorithm enums map each code back to its own constant.
 */
package net.belrerix.pki.feitianbluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ft.keyinterface.FTEncDecAlg;
import com.ft.keyinterface.FTSignAlg;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Signature;
import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.stubs.natives.NativeState;
import net.belrerix.stubs.token.Application;
import net.belrerix.stubs.token.Container.Usage;
import net.belrerix.stubs.token.SoftToken;
import net.belrerix.stubs.token.SoftTokens;
import net.belrerix.testsupport.BleKeyCrypto;
import net.belrerix.testsupport.ProviderSupport;
import net.belrerix.testsupport.RegistrySupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The FeiTian Bluetooth key, connected through the device registry, over the FTInterface stand-in
 * on the software token.
 */
@RunWith(RobolectricTestRunner.class)
public class FeiTianBluetoothDeviceTest {
    private static final String MAC = "66:55:44:33:22:11";

    private Provider provider;

    /**
     * Stops the provider and clears the tokens and native state, so the next test starts with a
     * fresh registry.
     */
    @After
    public void reset() throws Exception {
        RegistrySupport.stop(provider);
        SoftTokens.reset();
        NativeState.reset();
    }

    @Test
    public void keyAtItsAddressListsSignsDecryptsAndChangesItsPin() throws Exception {
        SoftTokens.defaultToken();
        SoftToken token = SoftTokens.create("FT00000002");
        SoftTokens.bind(MAC, token.serial());
        provider = ProviderSupport.start();
        // The device id is the given prefix followed by the token serial, here 50# plus
        // FT00000002.
        GeneralDevice dev = ProviderSupport.offMain(RegistrySupport.bluetooth(provider, MAC, "FTKEY-0002", "50#"));
        assertEquals("50#FT00000002", dev.getId());
        assertEquals(4, dev.getKeyPairNames().size());

        // A wrong PIN lowers the retry count by one, and the right PIN just after restores it to
        // the maximum.
        assertFalse(dev.verifyPwd(1, "00000000"));
        assertEquals(SoftTokens.MAX_RETRIES - 1, dev.getPwdRetryNumber(1));
        assertTrue(dev.verifyPwd(1, SoftTokens.USER_PIN));
        assertEquals(SoftTokens.MAX_RETRIES, dev.getPwdRetryNumber(1));

        // sign with each sign key and verify with the certificate's key; decrypt with each encryption key
        Application app = token.application(SoftTokens.DEFAULT_APPLICATION);
        byte[] data = "signed by the FeiTian key".getBytes();
        for (String c : new String[] {SoftTokens.RSA_CONTAINER, SoftTokens.SM2_CONTAINER}) {
            boolean rsa = c.equals(SoftTokens.RSA_CONTAINER);
            byte[] signDer = app.container(c).certificate(Usage.SIGN);
            // The container decides the algorithm, SHA-256 with RSA for the RSA container and SM3
            // with SM2 for the other. The signature is then checked against the sign certificate's
            // DER.
            Signature s = dev.getSignatureObjectForSign(new Certificate(signDer),
                    rsa ? Signature.SHA256WITHRSA : Signature.SM3WITHSM2, null);
            s.update(data);
            assertTrue(c, BleKeyCrypto.verify(signDer, data, s.sign()));

            byte[] encDer = app.container(c).certificate(Usage.ENC);
            byte[] secret = ("secret of " + c).getBytes();
            // The key pair name is looked up from the encryption certificate, and decryption must
            // give back the secret encrypted to that certificate.
            String kid = dev.getKeyPairName(new Certificate(encDer));
            assertArrayEquals(c, secret, dev.privateKeyDecrypt(kid, rsa ? 16 : 64, null, BleKeyCrypto.encrypt(encDer, secret)));
        }

        try {
            // A wrong old PIN here throws instead of returning false, and it still costs one
            // retry.
            dev.changePwd(1, "00000000", "11112222");
            fail("a wrong old PIN changed the PIN");
        } catch (PkiException expected) {
        }
        assertEquals(SoftTokens.MAX_RETRIES - 1, dev.getPwdRetryNumber(1));
        assertTrue(dev.changePwd(1, SoftTokens.USER_PIN, "11112222"));
        assertTrue(dev.verifyPwd(1, "11112222"));
    }

    @Test
    public void algorithmCodesLookUpTheirAlgorithms() {
        for (FTEncDecAlg alg : FTEncDecAlg.values()) {
            // assertSame on every constant shows each code is unique among its enum's values; if
            // two constants shared a code, one lookup would return the other.
            assertSame(alg, FTEncDecAlg.valueOf(alg.getValue()));
        }
        for (FTSignAlg alg : FTSignAlg.values()) {
            assertSame(alg, FTSignAlg.valueOf(alg.getValue()));
        }
    }
}
