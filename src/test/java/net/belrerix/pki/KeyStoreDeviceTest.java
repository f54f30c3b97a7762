/*
 * Builds a PKCS#12 file with an RSA-2048 key pair and a P-256 key pair, each with a self-signed
 * certificate, and opens it as a KeyStoreDevice. The first test covers the password rules: a wrong
 * password throws while the store is closed and returns false once it is open. It also covers key
 * pair listing and types, RSA decryption, and a password change that a second device over the same
 * file must see. The second test lists the certificates, signs a precomputed SHA-256 hash through
 * SignHash and checks the result with JCA, then makes a detached SignedData with the device.
 */
package net.belrerix.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.spec.ECGenParameterSpec;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import net.belrerix.stubs.natives.NativeState;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs of KeyStoreDevice over a PKCS#12 file made here; Certificate objects, and so certificate
 * listing and hash signing, run on the native library's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyStoreDeviceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * An Integer spec is an RSA key size and anything else must be an EC curve spec. The
     * certificate is self-signed, since the subject and issuer are both the same dn, its serial is
     * the current time in milliseconds, and it is valid from an hour before now to a day after.
     */
    private static java.security.KeyPair entry(KeyStore ks, String alias, String alg, Object spec, String sigAlg,
            char[] pwd) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance(alg);
        if (spec instanceof Integer) {
            g.initialize((Integer) spec);
        } else {
            g.initialize((ECGenParameterSpec) spec);
        }
        java.security.KeyPair kp = g.generateKeyPair();
        long now = System.currentTimeMillis();
        X500Name dn = new X500Name("CN=" + alias);
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(dn,
                BigInteger.valueOf(now), new Date(now - 3600000L), new Date(now + 86400000L), dn, kp.getPublic())
                .build(new JcaContentSignerBuilder(sigAlg).build(kp.getPrivate())));
        // The private key entry gets the same password as the store, so a single password opens
        // both.
        ks.setKeyEntry(alias, kp.getPrivate(), pwd, new java.security.cert.Certificate[] {cert});
        return kp;
    }

    @After
    public void resetNativeLibrary() {
        NativeState.reset();
    }

    @Test
    public void pkcs12KeyPairsAreListedAndDecryptAndNewPasswordIsStored() throws Exception {
        char[] pwd = "123456".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        java.security.KeyPair rsa = entry(ks, "rsa", "RSA", 2048, "SHA256withRSA", pwd);
        entry(ks, "ec", "EC", new ECGenParameterSpec("secp256r1"), "SHA256withECDSA", pwd);
        File file = tmp.newFile("user.p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            ks.store(out, pwd);
        }

        // Opening the device does not read any keys; until verifyPwd succeeds nothing is listed.
        KeyStoreDevice device = new KeyStoreDevice("pfx#1", file.getPath(), "PKCS12");
        try {
            // While the store is still closed, a wrong password throws a CryptoException instead
            // of returning false.
            device.verifyPwd(1, "654321");
            fail("wrong password opened the store");
        } catch (CryptoException expected) {
        }
        // After the failed attempt the store stays closed, so no key pair names are listed.
        assertTrue(device.getKeyPairNames().isEmpty());
        assertTrue(device.verifyPwd(1, "123456"));
        // Once the store is open, a wrong password only returns false.
        assertFalse(device.verifyPwd(1, "654321"));

        // The names are sorted because only the set of aliases is checked, not the order they are
        // listed in.
        assertEquals(Arrays.asList("ec", "rsa"), device.getKeyPairNames().stream().sorted()
                .collect(java.util.stream.Collectors.toList()));
        assertEquals(GeneralDevice.KEYPAIR_TYPE_RSA, device.getKeyPairType("rsa"));
        assertEquals(2048, device.getKeyPairBits("rsa"));
        assertEquals(GeneralDevice.KEYPAIR_TYPE_P256, device.getKeyPairType("ec"));
        assertEquals(256, device.getKeyPairBits("ec"));
        try {
            // An alias that is not in the store throws NonExistentException instead of returning a
            // type.
            device.getKeyPairType("none");
            fail();
        } catch (NonExistentException expected) {
        }

        byte[] secret = "session key 0123".getBytes("UTF-8");
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
        // Data encrypted by JCA with PKCS#1 v1.5 padding comes back through padding value 16.
        assertArrayEquals(secret, device.privateKeyDecrypt("rsa", 16, c.doFinal(secret)));
        try {
            // An unknown padding value throws a PkiException; the 256 zero bytes are never
            // decrypted.
            device.privateKeyDecrypt("rsa", 99, new byte[256]);
            fail("unknown padding decrypted");
        } catch (PkiException expected) {
        }

        assertTrue(device.changePwd(1, "123456", "abcdef"));
        // A new device over the same path must load the rewritten file, which shows that changePwd
        // saved the new password to disk.
        KeyStoreDevice reopened = new KeyStoreDevice("pfx#1", file.getPath(), "PKCS12");
        try {
            reopened.verifyPwd(1, "123456");
            fail("old password still opens the file");
        } catch (CryptoException expected) {
        }
        assertTrue(reopened.verifyPwd(1, "abcdef"));
        // doFinal makes a fresh ciphertext, with new random PKCS#1 padding, and the reopened store
        // still decrypts it.
        assertArrayEquals(secret, reopened.privateKeyDecrypt("rsa", 16, c.doFinal(secret)));
    }

    @Test
    public void certificatesAreListedAndHashesSignedThroughSignHash() throws Exception {
        char[] pwd = "123456".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        entry(ks, "rsa", "RSA", 2048, "SHA256withRSA", pwd);
        entry(ks, "ec", "EC", new ECGenParameterSpec("secp256r1"), "SHA256withECDSA", pwd);
        File file = tmp.newFile("user.p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            ks.store(out, pwd);
        }
        KeyStoreDevice device = new KeyStoreDevice("pfx#1", file.getPath(), "PKCS12");
        assertTrue(device.verifyPwd(1, "123456"));

        // The two certificates come from the two key entries; getKeyPairName maps each one back to
        // its alias.
        java.util.List<Certificate> certs = device.getCerts();
        assertEquals(2, certs.size());
        byte[] data = "hash me".getBytes("UTF-8");
        byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(data);
        SignHash signHash = device.getSignHashObject();
        for (Certificate cert : certs) {
            boolean rsa = device.getKeyPairName(cert).equals("rsa");
            assertEquals(rsa ? "CN=rsa" : "CN=ec", cert.getSubject());
            // Only the 32-byte digest is given, and JCA checks the result over the original data,
            // so sign signs the hash as it is without hashing again.
            byte[] sig = signHash.sign(cert, rsa ? Signature.SHA256WITHRSA : Signature.ECDSAWITHSHA256, null, hash);
            java.security.Signature v = java.security.Signature.getInstance(rsa ? "SHA256withRSA" : "SHA256withECDSA");
            v.initVerify(cert.toX509Certificate());
            v.update(data);
            assertTrue(cert.getSubject(), v.verify(sig));

            SignedData sd = new SignedData(true);
            sd.setSignCertificate(cert);
            // The signing key comes from the device, since the certificate does not hold a private
            // key.
            sd.setDevice((GeneralDevice) device);
            sd.setDetached(true);
            // A detached signature does not contain the data, so the verifier is given data
            // separately.
            assertTrue(new SignedData(false).detachedVerify(data, sd.sign(data)));
        }
    }
}
