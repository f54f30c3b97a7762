package net.belrerix.pki.esbluetoothkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.util.Arrays;

import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.pki.crypto.android.device.CertCacheProxyDevice;
import net.belrerix.stubs.natives.NativeState;
import net.belrerix.stubs.token.SoftToken;
import net.belrerix.stubs.token.SoftTokens;
import net.belrerix.testsupport.ProviderSupport;
import net.belrerix.testsupport.RegistrySupport;
import net.belrerix.testsupport.TokenJobs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The ES Bluetooth key, connected through the device registry, over the ES slot-APDU emulator on
 * the software token.
 */
@RunWith(RobolectricTestRunner.class)
public class ESBluetoothKeyDeviceTest {
    private static final String MAC = "00:11:22:33:44:55";

    private Provider provider;

    @After
    public void reset() throws Exception {
        RegistrySupport.stop(provider);
        SoftTokens.reset();
        NativeState.reset();
    }

    @Test
    public void keyAtItsAddressDoesTheTokenJobs() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SoftTokens.defaultToken();
        SoftToken token = SoftTokens.create("ES00000002");
        SoftTokens.bind(MAC, token.serial());
        provider = ProviderSupport.start();
        CertCacheProxyDevice dev = ProviderSupport.offMain(RegistrySupport.bluetooth(provider, MAC, "ES-BLE", "53#"));
        assertEquals("53#ES00000002", dev.getId());
        assertEquals(Arrays.asList("RSA#RSA_2048#S", "RSA#RSA_2048#E", "SM2#SM2_256#S", "SM2#SM2_256#E"),
                dev.getKeyPairNames());
        TokenJobs.run(dev, token);

        // PIN change and unlock prove the old or SO PIN by a MAC: a wrong one is refused and counts
        assertFalse(dev.changePwd(1, "00000000", "55556666"));
        assertEquals(SoftTokens.MAX_RETRIES - 1, dev.getPwdRetryNumber(1));
        assertFalse(dev.unlockPwd(1, "00000000", "55556666"));
        assertEquals(SoftTokens.MAX_RETRIES - 1, dev.getPwdRetryNumber(2));

        // a file longer than one 2048-byte read or write APDU
        assertTrue(dev.verifyPwd(1, "33334444"));
        byte[] data = new byte[3000];
        Arrays.fill(data, 2040, 3000, (byte) 0x5A);
        dev.createData(26, "04000303", data.length);
        dev.writeData(26, 0, data);
        byte[] back = new byte[data.length];
        assertEquals(data.length, dev.readData(26, 0, back, 0, data.length));
        assertArrayEquals(data, back);

        // a new PIN with non-ASCII characters is stored as the bytes that verify later sends
        assertTrue(dev.changePwd(1, "33334444", "口令1234"));
        assertTrue(dev.verifyPwd(1, "口令1234"));
    }
}
