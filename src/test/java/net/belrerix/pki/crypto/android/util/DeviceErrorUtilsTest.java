/*
 * Checks how the cloud key reports its last error through DeviceErrorUtils for device type 71, and
 * how its login works. The first test makes the cloud library record an error by using a freed
 * handle and checks that the error is reported for type 71 only, and that only clearing type 71
 * removes it. The second test gets a login tbs for a certificate and signs it once with an
 * unrelated key and once with the certificate's own key: the wrong signature fails with the login
 * error code, a fresh tbs differs each time, the right signature returns the certificate's details
 * as JSON, and a tbs works only once.
 */
package net.belrerix.pki.crypto.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.alibaba.fastjson.JSON;

import net.belrerix.pki.clouddevice.YSTCloudDevice;
import net.belrerix.stubs.cloud.ShadowYSTCloudDevice;
import net.belrerix.stubs.natives.NativeState;
import net.belrerix.testsupport.TestCerts;

/** The cloud key's last error, as the device error messages read it for device type 71, and the cloud key login. */
@RunWith(RobolectricTestRunner.class)
public class DeviceErrorUtilsTest {
    @After
    public void resetNativeLibrary() {
        NativeState.reset();
    }

    @Test
    public void cloudKeyErrorIsReportedForType71UntilCleared() throws Exception {
        YSTCloudDevice key = YSTCloudDevice.newInstance();
        // The handle is freed first, so the config call below has no valid handle to act on.
        key.free();
        key.setCloudKeyConfig("{}"); // on the freed handle: the cloud library records an error
        // The message is expected to end with the handle error code that the cloud shadow defines.
        String expected = "invalid cloud key handle 0 错误码:" + ShadowYSTCloudDevice.ERROR_INVALID_HANDLE;
        // Type 70 reads back empty, so the recorded error is kept for type 71 only.
        assertEquals("", DeviceErrorUtils.getErrorMessage(70));
        assertEquals(expected, DeviceErrorUtils.getErrorMessage(71));
        // Clearing another type leaves type 71's error in place; only clearing 71 removes it.
        DeviceErrorUtils.clearError(70);
        assertEquals(expected, DeviceErrorUtils.getErrorMessage(71));
        DeviceErrorUtils.clearError(71);
        assertEquals("", DeviceErrorUtils.getErrorMessage(71));
    }

    /**
     * The algorithm comes from TestCerts.sigAlg for the key and runs in the provider named by
     * TestCerts.BC.
     */
    private static byte[] sign(PrivateKey key, byte[] tbs) throws Exception {
        Signature s = Signature.getInstance(TestCerts.sigAlg(key), TestCerts.BC);
        s.initSign(key);
        s.update(tbs);
        return s.sign();
    }

    @Test
    public void cloudKeyLoginNeedsTheCertificatesSignatureOverAFreshTbs() throws Exception {
        KeyPair user = TestCerts.keyPair("SM2");
        // The certificate binds the user's public key and is issued by a throwaway CA key, so only
        // the user's private key can sign a tbs that login accepts.
        byte[] cert = TestCerts.cert("CN=cloud user", user.getPublic(), "CN=cloud CA", TestCerts.keyPair("SM2").getPrivate());
        YSTCloudDevice key = YSTCloudDevice.newInstance();
        key.setCloudKeyConfig("{\"url\":\"https://cloud.example/\"}");
        byte[] tbs = key.getLoginSignTbs(cert);
        // A signature by a new, unrelated SM2 key fails: login returns an empty string and the
        // error for type 71 ends with the login error code.
        assertEquals("", key.loginCloudKey(sign(TestCerts.keyPair("SM2").getPrivate(), tbs)));
        assertTrue(DeviceErrorUtils.getErrorMessage(71).endsWith(" 错误码:" + ShadowYSTCloudDevice.ERROR_LOGIN));

        byte[] fresh = key.getLoginSignTbs(cert);
        // Each request yields a new tbs, so a signature over an earlier one cannot be replayed.
        assertFalse(Arrays.equals(tbs, fresh));
        byte[] good = sign(user.getPrivate(), fresh);
        String info = key.loginCloudKey(good);
        assertEquals("CN=cloud user", JSON.parseObject(info).getString("subject"));
        // The serial number in the JSON is in lowercase hex, as BigInteger.toString(16) gives it.
        assertEquals(TestCerts.x509(cert).getSerialNumber().toString(16), JSON.parseObject(info).getString("serialNumber"));
        assertEquals("", key.loginCloudKey(good)); // the tbs is spent
    }
}
