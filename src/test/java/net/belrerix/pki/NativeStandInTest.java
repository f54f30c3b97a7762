/*
 * Tests the Java PKI API on the native library as the test build supplies it: certificates, PFX
 * stores, CMS signed and enveloped data, file-device PINs and keys, ciphers, key derivation and
 * Base64. Most results are checked against the JCA or BouncyCastle, so both sides must agree on
 * the bytes. Device tests point the file device at a fresh temporary file through an environment
 * variable and reopen it after NativeState.reset() to prove that state persists in the file. The
 * @After reset runs after every test, so no device, variable or PIN state carries into the next
 * test.
 */
package net.belrerix.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import net.belrerix.pki.crypto.android.err.InnerDeviceError;

import net.belrerix.stubs.natives.NativeState;
import net.belrerix.testsupport.TestPki;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of the Java API over the native library, run on its stand-in (stubs/test .../natives). */
@RunWith(RobolectricTestRunner.class)
public class NativeStandInTest {

    /**
     * User PIN that a device file from TestPki.deviceFile accepts; the tests below verify it
     * first, and later change, block and unlock it.
     */
    private static final String USER_PIN = "12345678";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void resetNativeLibrary() {
        // Clears the native library's state, including the device file variable, so each test
        // starts from nothing.
        NativeState.reset();
    }

    /** The file device (type 52) over a device file as Setting creates it. */
    private Device fileDevice(File f) throws Exception {
        // The variable must be set before the DeviceSet is built, because the device file is
        // located from it when the set is enumerated.
        Util.setEnv("BELRERIX_SOFTDEVICE_FILENAME", f.getPath());
        DeviceSet set = new DeviceSet(52, 256);
        try {
            // Exactly one device of type 52 is expected; a count other than 1 fails here rather
            // than returning the wrong device.
            assertEquals(1, set.count());
            return set.get(0);
        } finally {
            // The set is freed in finally even when the assertion fails; the Device returned from
            // get(0) stays usable afterwards, as every caller relies on.
            set.free();
        }
    }

    /** Imports a PFX key pair and its certificate into a device as Setting's PFX import does (importKeyPair). */
    private static void importPfx(Device dev, Certificate pfxCert, String pfxPwd, int usage, String label) throws Exception {
        // The key pair is read out of the PFX with its password, exported, and imported under the
        // label; the device's copy then gets the certificate attached, and both handles are freed.
        KeyPair key = pfxCert.getKeyPair(0, usage, pfxPwd);
        KeyPair imported = dev.importKeyPair(usage, label, key.export());
        imported.updateCertificate(pfxCert);
        imported.free();
        key.free();
    }

    @Test
    public void certificateMadeNowShowsItsSubjectValidityAndKey() throws Exception {
        java.security.KeyPair kp = TestPki.keys("RSA");
        // Start is cut to whole seconds because certificate times keep no milliseconds:
        // 1700000000123 ms becomes 1700000000 s, minus 3600, times 1000, so the getValidityStart
        // comparison can be exact.
        Date from = new Date((System.currentTimeMillis() / 1000 - 3600) * 1000);
        X509Certificate x = TestPki.cert("C=CN,O=Belrerix Test,OU=PKI,CN=Alice", kp.getPublic(), null, kp.getPrivate(),
                TestPki.SIGN_USAGE, from, 30, "SHA256withRSA");

        Certificate cert = new Certificate(x.getEncoded());
        assertEquals("C=CN,O=Belrerix Test,OU=PKI,CN=Alice", cert.getSubject());
        assertEquals("Alice", cert.getSubjectCN());
        assertEquals("PKI", cert.getSubjectOU());
        assertEquals(from, cert.getValidityStart());
        assertEquals(new Date(from.getTime() + 30 * TestPki.DAY), cert.getValidityEnd());
        assertTrue(cert.isInValidity());
        // getSerialNumber gives the serial as a hex string, so it is parsed with radix 16 to
        // compare with the JCA value.
        assertEquals(x.getSerialNumber(), new java.math.BigInteger(cert.getSerialNumber(), 16));
        assertEquals(Certificate.KEYUSAGE_DIGITALSIGNATURE | Certificate.KEYUSAGE_NONREPUDIATION, cert.getKeyUsage());
        assertEquals(2048, cert.getPublicKeyBits());
        // The SHA-1 thumbprint must be the SHA-1 of the whole DER encoding.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(x.getEncoded()), cert.computeThumbprint(Hash.SHA1));
        assertTrue(cert.match("Algorithm='RSA'"));
        assertFalse(cert.match("Algorithm='SM2'"));
        assertFalse(cert.hasPrivateKey());
        // A PEM round trip must give back the original DER bytes.
        assertArrayEquals(x.getEncoded(), new Certificate(cert.pemEncode()).derEncode());
        try {
            // A SEQUENCE tag with length 3 and three meaningless content bytes must be refused
            // with PkiException.
            new Certificate(new byte[] {0x30, 0x03, 1, 2, 3});
            fail("garbage decoded");
        } catch (PkiException expected) {
        }
        cert.free();
        // With no key imported into any device in this test, no user signing certificate is found.
        assertNull(Certificate.getUserCert(Certificate.USERCERT_TYPE_SIGN));
    }

    @Test
    public void pfxKeySignsDataThatSignedDataVerifyAcceptsAndRejectsWhenChanged() throws Exception {
        java.security.KeyPair kp = TestPki.keys("RSA");
        X509Certificate x = TestPki.cert("C=CN,CN=Signer", kp, TestPki.SIGN_USAGE, "SHA256withRSA");
        byte[] pfx = TestPki.pfx("signer", kp.getPrivate(), x, "pfx-pass");
        // A wrong PFX password returns null rather than throwing.
        assertNull(CertStore.loadPfx(pfx, "wrong"));
        CertStore store = CertStore.loadPfx(pfx, "pfx-pass");
        assertEquals(1, store.getCertificateCount());
        Certificate cert = store.getCertificate(0);
        // A certificate taken from a PFX has its private key with it, which lets it sign directly
        // below.
        assertEquals(1, cert.getIntegerAttribute(Certificate.ATTRIBUTE_HAS_PRIVKEY));
        byte[] data = "contract text".getBytes("UTF-8");

        SignedData signer = new SignedData(true);
        signer.setSignCertificate(cert);
        signer.setSignAlgorithm(0, Signature.SHA256WITHRSA);
        byte[] attached = signer.sign(data);
        // The same signer object signs again in detached mode, giving a signature without the
        // content.
        signer.setDetached(true);
        byte[] detached = signer.sign(data);

        SignedData verifier = new SignedData(false);
        assertArrayEquals(data, verifier.verify(attached));
        assertEquals(1, verifier.getSignerCount());
        assertArrayEquals(x.getEncoded(), verifier.getSignCertificate(0).derEncode());
        assertTrue(new SignedData(false).detachedVerify(data, detached));
        assertFalse(new SignedData(false).detachedVerify("contract text!".getBytes("UTF-8"), detached));
        byte[] changed = attached.clone();
        // Flips the lowest bit of the first byte of each place where the content appears in the
        // encoding, so only the embedded content changes. copyOfRange pads with zeros past the
        // end, so the window near the end never throws.
        for (int i = 0; i < changed.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(changed, i, i + data.length), data)) {
                changed[i] ^= 1;
            }
        }
        try {
            new SignedData(false).verify(changed);
            fail("changed content verified");
        } catch (Exception expected) {
            // Any exception counts, but it must be a PkiException.
            assertTrue(expected instanceof PkiException);
        }
        SignerInformation si = new CMSSignedData(attached).getSignerInfos().getSigners().iterator().next();
        assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(TestPki.BC).build(x)));

        // imported into the file device, the key signs through the device's SignHash (the app's path)
        Device dev = fileDevice(TestPki.deviceFile(tmp.newFile("soft.key")));
        assertTrue(dev.verifyPwd(Device.USER_PWD, USER_PIN));
        importPfx(dev, cert, "pfx-pass", KeyPair.SIGNATURE, "signer");
        // The device lists the imported pair as the label with "#S" appended for signature usage.
        assertEquals(Arrays.asList("signer#S"), dev.getKeyPairNames());
        SignedData viaDevice = new SignedData(true);
        viaDevice.setSignCertificate(cert);
        viaDevice.setSignHashObject(dev.getSignHashObject());
        viaDevice.setDetached(true);
        assertTrue(new SignedData(false).detachedVerify(data, viaDevice.sign(data)));
        // After the import, the signing user certificate is found and equals the PFX certificate;
        // the SM2 filter excludes it since its key is RSA.
        assertArrayEquals(x.getEncoded(), Certificate.getUserCert(Certificate.USERCERT_TYPE_SIGN).derEncode());
        assertNull(Certificate.getUserCert(Certificate.USERCERT_TYPE_SIGN, "Algorithm='SM2'"));

        // the time stamp path: the signature value goes to the TSA, its token back as an unsigned attribute
        String tst = "1.2.840.113549.1.9.16.2.14";
        viaDevice.addUnsignedAttribute(0, tst, Util.encodeSetOf(x.getEncoded()));
        si = new CMSSignedData(new org.bouncycastle.cms.CMSProcessableByteArray(data), viaDevice.encode())
                .getSignerInfos().getSigners().iterator().next();
        // The hex string read back from the signer must equal the signature bytes BouncyCastle
        // parses out of the encoding.
        assertArrayEquals(si.getSignature(), Util.fromHex(viaDevice.getStringAttribute(22, 0)));
        // The first value of the unsigned attribute must be the certificate DER that encodeSetOf
        // wrapped.
        assertArrayEquals(x.getEncoded(), si.getUnsignedAttributes().get(new org.bouncycastle.asn1.ASN1ObjectIdentifier(tst))
                .getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded());
        assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(TestPki.BC).build(x)));
    }

    @Test
    public void signatureOverACertReqSignHashSignsThroughIt() throws Exception {
        Device dev = fileDevice(TestPki.deviceFile(tmp.newFile("soft.key")));
        assertTrue(dev.verifyPwd(Device.USER_PWD, USER_PIN));
        // generateKeyPair returns the new pair's name, which getKeyPair resolves.
        KeyPair kp = dev.getKeyPair(dev.generateKeyPair(GeneralDevice.KEYPAIR_TYPE_RSA));
        byte[] data = "certificate request".getBytes("UTF-8");
        Signature direct = new Signature(Signature.SHA256WITHRSA, kp);
        direct.update(data);
        // The same key cast to CertReqSignHash drives the signature through the callback instead.
        Signature viaCallback = new Signature((CertReqSignHash) kp, Signature.SHA256WITHRSA, null);
        viaCallback.update(data);
        byte[] expected = direct.sign();
        // Equal bytes rely on RSA with SHA-256 giving one signature for one hash, so the direct,
        // callback and pre-hashed paths must match.
        assertArrayEquals(expected, viaCallback.sign());
        assertArrayEquals(expected, viaCallback.signHash(MessageDigest.getInstance("SHA-256").digest(data)));
    }

    @Test
    public void filePinCountsDownPersistsAndBlocks() throws Exception {
        File f = TestPki.deviceFile(tmp.newFile("soft.key"));
        Device dev = fileDevice(f);
        // Util.setEnv must change what System.getenv returns, since that is where the path is
        // read.
        assertEquals(f.getPath(), System.getenv("BELRERIX_SOFTDEVICE_FILENAME")); // ConfigManager reads it so
        assertEquals(52, dev.getType());
        // A new device file starts with 10 user PIN tries; one wrong PIN leaves 9.
        assertEquals(10, dev.getPwdRetryNumber(Device.USER_PWD, false));
        assertFalse(dev.verifyPwd(Device.USER_PWD, "00000000"));
        assertEquals(9, dev.getPwdRetryNumber(Device.USER_PWD, false));
        // The first describeError call after the failed verify gives the PIN error text, and a
        // second call gives nothing, so the text is handed out once.
        assertEquals("设备错误:PIN错误", InnerDeviceError.describeError(52));
        assertEquals("", InnerDeviceError.describeError(52));

        NativeState.reset();
        // The reset also removes the environment variable, so fileDevice must set it again.
        assertNull(System.getenv("BELRERIX_SOFTDEVICE_FILENAME"));
        dev = fileDevice(f);
        // The count of 9 was kept in the file, not in memory.
        assertEquals(9, dev.getPwdRetryNumber(Device.USER_PWD, false));
        assertTrue(dev.verifyPwd(Device.USER_PWD, USER_PIN));
        // A correct PIN restores the full 10 tries.
        assertEquals(10, dev.getPwdRetryNumber(Device.USER_PWD, false));
        String name = dev.generateKeyPair(GeneralDevice.KEYPAIR_TYPE_SM2);
        // Creates data object 7 of 4 bytes, then writes 2 bytes at offset 1.
        dev.createData(7, "04070707", 4);
        dev.writeData(7, 1, new byte[] {5, 6});
        assertTrue(dev.changePwd(Device.USER_PWD, USER_PIN, "24680000"));

        NativeState.reset();
        dev = fileDevice(f);
        assertEquals(Arrays.asList(name), dev.getKeyPairNames());
        assertEquals(GeneralDevice.KEYPAIR_TYPE_SM2, dev.getKeyPairType(name));
        byte[] seal = new byte[4];
        assertEquals(4, dev.readData(7, 0, seal, 0, 4));
        // Bytes never written read as zero: {0, 5, 6, 0}.
        assertArrayEquals(new byte[] {0, 5, 6, 0}, seal);
        KeyPair kp = dev.getKeyPair(name);
        // After reopening, no PIN is verified, so using the private key must be refused with
        // AccessDeniedException even though the key exists.
        try {
            kp.export();
            fail("private key used without the PIN");
        } catch (Exception expected) {
            assertTrue(expected instanceof AccessDeniedException);
        }
        // changePwd persisted: the old PIN now fails and the new one works.
        assertFalse(dev.verifyPwd(Device.USER_PWD, USER_PIN));
        assertTrue(dev.verifyPwd(Device.USER_PWD, "24680000"));
        assertTrue(kp.export().length > 0);
        File exported = tmp.newFile("export.key");
        // Copies the device file while the new PIN is current and the count is at 10, to restore
        // it later.
        java.nio.file.Files.copy(f.toPath(), exported.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Ten wrong PINs use up every try; the count reaches 0.
        for (int i = 0; i < 10; i++) {
            assertFalse(dev.verifyPwd(Device.USER_PWD, "11111111"));
        }
        assertEquals(0, dev.getPwdRetryNumber(Device.USER_PWD, false));
        // Once blocked, even the correct PIN is refused.
        assertFalse("a blocked PIN opened", dev.verifyPwd(Device.USER_PWD, "24680000"));
        // The SO password unblocks the user PIN and sets it to USER_PIN, which then verifies.
        assertTrue(dev.unlockPwd(Device.SO_PWD, "87654321", USER_PIN));
        assertTrue(dev.verifyPwd(Device.USER_PWD, USER_PIN));

        // Setting's import copies a device file over the current one: the device reads it again
        java.nio.file.Files.copy(exported.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The same Device object, without reopening, reads the copied file: tries are back to 10,
        // the PIN is the one current at copy time, and the key is still listed.
        assertEquals(10, dev.getPwdRetryNumber(Device.USER_PWD, false));
        assertFalse(dev.verifyPwd(Device.USER_PWD, USER_PIN));
        assertTrue(dev.verifyPwd(Device.USER_PWD, "24680000"));
        assertEquals(Arrays.asList(name), dev.getKeyPairNames());
    }

    @Test
    public void pwdRetryNumberIsReadForEachTypeAfterAFailedVerify() throws Exception {
        Device dev = fileDevice(TestPki.deviceFile(tmp.newFile("soft.key")));
        // The overload without the boolean also reads the count; a failed user PIN leaves the SO
        // count at 10.
        assertEquals(10, dev.getPwdRetryNumber(Device.USER_PWD));
        assertFalse(dev.verifyPwd(Device.USER_PWD, "00000000"));
        assertEquals(9, dev.getPwdRetryNumber(Device.USER_PWD));
        assertEquals(10, dev.getPwdRetryNumber(Device.SO_PWD));
    }

    @Test
    public void envelopesForRsaAndSm2KeysOnTheFileDeviceDecryptBackToTheInput() throws Exception {
        final Device dev = fileDevice(TestPki.deviceFile(tmp.newFile("soft.key")));
        assertTrue(dev.verifyPwd(Device.USER_PWD, USER_PIN));
        java.security.KeyPair rsa = TestPki.keys("RSA");
        X509Certificate rsaCert = TestPki.cert("C=CN,CN=Reader", rsa, TestPki.ENC_USAGE, "SHA256withRSA");
        // The RSA pair and certificate go into the device with encryption usage under the label
        // "reader".
        importPfx(dev, CertStore.loadPfx(TestPki.pfx("r", rsa.getPrivate(), rsaCert, "p"), "p").getCertificate(0), "p",
                KeyPair.ENCRYPT, "reader");
        String sm2Name = dev.generateKeyPair(GeneralDevice.KEYPAIR_TYPE_SM2);
        java.security.KeyPair ca = TestPki.keys("sm2p256v1");
        X509Certificate caCert = TestPki.cert("C=CN,CN=SM2 CA", ca, TestPki.SIGN_USAGE, "SM3withSM2");
        KeyPair sm2 = dev.getKeyPair(sm2Name);
        // The device's SM2 public key is encoded as X.509 SubjectPublicKeyInfo, turned into a
        // BouncyCastle EC key and certified by a new SM2 CA, so the device holds an SM2 encryption
        // certificate.
        X509Certificate sm2Cert = TestPki.cert("C=CN,CN=SM2 Reader", java.security.KeyFactory.getInstance("EC", TestPki.BC)
                .generatePublic(new java.security.spec.X509EncodedKeySpec(sm2.getPublicKey().encode())), caCert,
                ca.getPrivate(), TestPki.ENC_USAGE, new Date(System.currentTimeMillis() - TestPki.DAY), 30, "SM3withSM2");
        // Installing the certificate ties it to the device key so decryption can find it.
        dev.installCert(sm2Cert.getEncoded());
        assertTrue(new Certificate(sm2Cert.getEncoded()).match("Algorithm='SM2'"));

        NativeState.reset();
        // The temporary folder holds only soft.key at this point, so its first entry is the same
        // device file.
        final Device reopened = fileDevice(tmp.getRoot().listFiles()[0]);
        // Registers a PIN callback on the reopened device, whose PIN is not verified after the
        // reset; verifyPassword answers 1 on success and 0 on failure, wrapping PkiException in
        // CryptoException.
        reopened.setVerifyPwdUIObject(new PwdVerifier() {
            @Override
            public String getPassword() {
                return USER_PIN;
            }

            @Override
            public int verifyPassword(GeneralDevice d, int type, String title) throws CryptoException {
                try {
                    return d.verifyPwd(type, USER_PIN) ? 1 : 0;
                } catch (PkiException e) {
                    throw new CryptoException(e);
                }
            }
        });
        byte[] data = "a sealed message".getBytes("UTF-8");
        for (X509Certificate to : new X509Certificate[] {rsaCert, sm2Cert}) {
            EnvelopedData enc = new EnvelopedData(true);
            enc.addCertificate(new Certificate(to.getEncoded()), false);
            byte[] env = enc.encrypt(data);
            // The content cipher follows the recipient key: AES128CBC for the RSA certificate,
            // SM4CBC for the SM2 one.
            assertEquals(to == rsaCert ? EnvelopedData.AES128CBC : EnvelopedData.SM4CBC, enc.getEncryptAlgorithm());

            EnvelopedData dec = new EnvelopedData(false);
            dec.setDevice((GeneralDevice) reopened);
            dec.decryptInit();
            // The envelope is fed in two halves: for 301 bytes, 150 then 151. The outputs are
            // joined before decryptFinal.
            byte[] plain = dec.decryptUpdate(env, 0, env.length / 2);
            plain = concat(plain, dec.decryptUpdate(env, env.length / 2, env.length - env.length / 2));
            dec.decryptFinal();
            assertArrayEquals(data, plain);
            // The decryptor reports which certificate's key opened the envelope.
            assertArrayEquals(to.getEncoded(), dec.getDecryptCertificate().derEncode());
        }
    }

    @Test
    public void pinBackupCipherAndKeyDerivationMatchJca() throws Exception {
        byte[] salt = "install-material".getBytes("UTF-8");
        byte[] secret = "1700000000000".getBytes("UTF-8");
        // Key and IV come from the same PBKDF2 inputs with only the length differing.
        byte[] key = Util.pkcs5PBKDF2(Hash.SHA256, secret, salt, 1000, 32);
        byte[] iv = Util.pkcs5PBKDF2(Hash.SHA256, secret, salt, 1000, 16);
        javax.crypto.SecretKeyFactory f = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        assertArrayEquals(f.generateSecret(new javax.crypto.spec.PBEKeySpec("1700000000000".toCharArray(),
                salt, 1000, 256)).getEncoded(), key);
        // The IV equals the key's first 16 bytes, since PBKDF2 output blocks do not depend on the
        // requested length.
        assertArrayEquals(Arrays.copyOf(key, 16), iv);

        byte[] p = "0123456789abcdef-password".getBytes("UTF-8");
        Cipher cipher = new Cipher(Cipher.AES_CBC);
        cipher.setKey(key);
        cipher.setIV(iv);
        cipher.setPadding(Cipher.PADDING_PKCS5);
        cipher.init(true);
        // The 25-byte input is encrypted as 20 bytes and then 5, with doFinal adding PKCS5 padding
        // to 32 bytes; the pieces joined must equal one JCA doFinal.
        byte[] c = concat(cipher.update(p, 0, 20), concat(cipher.update(p, 20, p.length - 20), cipher.doFinal()));
        cipher.free();
        javax.crypto.Cipher jca = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        jca.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"),
                new javax.crypto.spec.IvParameterSpec(iv));
        assertArrayEquals(jca.doFinal(p), c);
        cipher = new Cipher(Cipher.AES_CBC);
        cipher.setKey(key);
        cipher.setIV(iv);
        cipher.setPadding(Cipher.PADDING_PKCS5);
        cipher.init(false);
        // Decrypting all 32 bytes in one update plus doFinal must remove the padding and give back
        // the input.
        assertArrayEquals(p, concat(cipher.update(c), cipher.doFinal()));

        // ENCODE_NO_NL must match standard Base64 with padding and no line breaks.
        assertEquals(java.util.Base64.getEncoder().encodeToString(c), Base64.encode(Base64.ENCODE_NO_NL, c));
        // URL-safe output without padding (43 characters for 32 bytes), with '-' and '_' mapped
        // back, must still decode with flag 0, so the decoder accepts missing padding.
        assertArrayEquals(c, Base64.decode(0, Base64.encode(Base64.BASE64URL | Base64.NOPADDING, c).replace('-', '+')
                .replace('_', '/')));
    }

    /**
     * Joins two arrays, a first.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
