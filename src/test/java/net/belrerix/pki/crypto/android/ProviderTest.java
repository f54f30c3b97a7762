package net.belrerix.pki.crypto.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.belrerix.pki.CertStore;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.Signature;
import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.pki.crypto.android.api.DeviceManager2;
import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.pki.crypto.android.api.SignOperator;
import net.belrerix.stubs.natives.NativeState;
import net.belrerix.stubs.token.SoftTokens;
import net.belrerix.testsupport.ProviderSupport;
import net.belrerix.testsupport.TestPki;

/** The service layer as the Application starts it (ProviderFactory.createProvider(2)), over the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    static final String PIN = "12345678";

    @After
    public void tearDown() {
        NativeState.reset();
        SoftTokens.reset();
    }

    /** The file device (type 52), created through the device manager as the self-service page does. */
    static Device2 fileDevice(Provider provider) throws Exception {
        DeviceManager2 dm = provider.getDeviceManager();
        dm.setDeviceProperty(52, PIN);
        dm.refreshDevices();
        for (Device2 d : dm.getDevices()) {
            if (d.getContainerCount() == 52) {
                return d;
            }
        }
        throw new AssertionError("no file device");
    }

    /** Imports a PKCS#12 into the device as the Setting screen does: each certificate with its key, under its usage. */
    static Certificate importPfx(Device2 device, KeyPair kp, X509Certificate x, int usage) throws Exception {
        CertStore pfx = CertStore.loadPfx(TestPki.pfx("key", kp.getPrivate(), x, "pfx-pwd"), "pfx-pwd");
        Certificate c = pfx.getCertificate(0);
        device.importCert(PIN, usage, "k" + x.getSerialNumber(), c, c.getKeyPair(0, usage, "pfx-pwd").export());
        return c;
    }

    static boolean contains(List<Certificate> certs, X509Certificate x) throws Exception {
        for (Certificate c : certs) {
            if (java.util.Arrays.equals(c.derEncode(), x.getEncoded())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void providerListsTheFileDeviceAndAnImportedPfxAndSignsWithIt() throws Exception {
        Provider provider = ProviderSupport.start();
        Device2 file = fileDevice(provider);
        assertTrue(file.getId().startsWith("52#"));
        assertTrue(file.getAllCerts().isEmpty());

        KeyPair kp = TestPki.keys("RSA");
        X509Certificate x = TestPki.cert("CN=PFX Signer", kp, TestPki.SIGN_USAGE, "SHA256withRSA");
        importPfx(file, kp, x, 2);
        assertEquals(1, file.getAllCerts().size());
        assertArrayEquals(x.getEncoded(), file.getAllCerts().get(0).derEncode());
        assertTrue(contains(provider.getCertificateService().getSignCertificates(), x));

        SignOperator signer = provider.getSignOperator();
        signer.setCertificate(Signature.SHA256WITHRSA, new Certificate(x.getEncoded()), PIN);
        byte[] data = "data signed on the file device".getBytes("UTF-8");
        signer.update(data, 0, data.length);
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withRSA");
        verifier.initVerify(kp.getPublic());
        verifier.update(data);
        assertTrue(verifier.verify(signer.getSignature()));
    }
}
