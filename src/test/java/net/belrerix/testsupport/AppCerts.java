package net.belrerix.testsupport;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.KeyUsage;

import net.belrerix.pki.CertStore;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.pki.keyx.BelrerixApplication;

/** The started app's file device (type 52) with keys imported from PKCS#12 files made at test time. */
public final class AppCerts {
    public static final String PIN = "12345678";
    public static final String BELRERIX_ID = "1.3.6.1.4.1.18760.1.14";

    private AppCerts() {
    }

    public static Provider provider() {
        return BelrerixApplication.getInstance().getCryptoService();
    }

    /** The file device, created through the device manager as the self-service page does (after the start's refresh). */
    public static Device2 fileDevice() throws Exception {
        return ProviderSupport.fileDevice(provider());
    }

    /**
     * A new key (kind RSA, EC or SM2) with a certificate (BELRERIX-ID "BX-" + cn), imported through a PFX as the Setting
     * screen does: usage 2 a signing key, 1 an encryption key.
     */
    public static KeyStore.PrivateKeyEntry importNew(Device2 device, String cn, int usage, String kind) throws Exception {
        KeyPair kp = TestCerts.keyPair(kind);
        int ku = usage == 2 ? TestPki.SIGN_USAGE : TestPki.ENC_USAGE;
        X509Certificate x = TestCerts.x509(TestCerts.cert("CN=" + cn, kp.getPublic(), "CN=" + cn, kp.getPrivate(),
                "2.5.29.15", true, new KeyUsage(ku), BELRERIX_ID, false, new DERUTF8String("BX-" + cn)));
        CertStore pfx = CertStore.loadPfx(TestPki.pfx("key", kp.getPrivate(), x, "pfx-pwd"), "pfx-pwd");
        Certificate c = pfx.getCertificate(0);
        device.importKeyPair(PIN, usage, "k" + x.getSerialNumber(), c, c.getKeyPair(0, usage, "pfx-pwd").export());
        return new KeyStore.PrivateKeyEntry(kp.getPrivate(), new java.security.cert.Certificate[] {x});
    }
}
