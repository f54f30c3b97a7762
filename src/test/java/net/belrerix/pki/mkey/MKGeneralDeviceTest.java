/*
 * Tests the mobile key device that the registry creates against a local MKeyServer. Before each
 * test a fresh server and provider are started. After it the registry is stopped, the server
 * closed and the SoftTokens state reset, so no keys, PINs or files carry over. One test walks the
 * whole life of a device: PIN, enrolment, signing, decryption, data files and PIN recovery through
 * the server. The other checks that bad input is refused with PkiException.
 */
package net.belrerix.pki.mkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.DecryptKeyProvider;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.PublicKey;
import net.belrerix.pki.Signature;
import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.pki.crypto.android.device.CertCacheProxyDevice;
import net.belrerix.stubs.mkey.MKeyServer;
import net.belrerix.stubs.token.SoftTokens;
import net.belrerix.stubs.token.TokenCrypto;
import net.belrerix.testsupport.ProviderSupport;
import net.belrerix.testsupport.RegistrySupport;
import net.belrerix.testsupport.Sm2Ca;

import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mobile key as the device registry makes and lists it, over the natives' stand-in and its local server. */
@RunWith(RobolectricTestRunner.class)
public class MKGeneralDeviceTest {
    /**
     * This must match the id the server is built with; refusals passes "unknown" instead to get a
     * device creation that fails.
     */
    private static final String APP_ID = "app-1";
    private static final int SIGN_USAGE = 0xC0, ENC_USAGE = 0x38; // digitalSignature|nonRepudiation, keyEncipherment|dataEncipherment|keyAgreement

    private MKeyServer server;
    private Provider provider;

    @Before
    public void startServer() throws Exception {
        server = new MKeyServer(APP_ID);
        provider = ProviderSupport.start();
    }

    @After
    public void stop() throws Exception {
        // The registry is stopped before the server it talks to is closed, and SoftTokens is reset
        // last.
        RegistrySupport.stop(provider);
        server.close();
        SoftTokens.reset();
    }

    /** The registry's createDevice calls the configured static method with the set config; a refresh then lists the key. */
    private CertCacheProxyDevice create(String pin) throws Exception {
        // The JSON config carries the server URL under "u" and the app id under "id". The pin
        // given here is the creation password, and it becomes the user PIN.
        return RegistrySupport.mobileKey(provider, "{\"u\":\"" + server.url() + "\",\"id\":\"" + APP_ID + "\"}", pin);
    }

    @Test
    public void enrolSignDecryptFilesAndPins() throws Exception {
        CertCacheProxyDevice dev = create("111111");
        // The id must be "67#MK" followed by exactly eight digits.
        assertTrue(dev.getId().matches("67#MK\\d{8}"));
        assertTrue(dev.getKeyPairNames().isEmpty());

        // PIN: the creation password is the user PIN; a wrong one counts down
        assertFalse(dev.verifyPwd(1, "000000"));
        // One wrong PIN lowers the count from 10 to 9.
        assertEquals(9, dev.getPwdRetryNumber(1));
        assertTrue(dev.changePwd(1, "111111", "222222"));
        assertTrue(dev.verifyPwd(1, "222222"));
        // A correct verify restores the retry count to 10.
        assertEquals(10, dev.getPwdRetryNumber(1));

        // key pair, PKCS#10, sign certificate
        String name = dev.generateKeyPair(4);
        PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(
                dev.generatePKCS10CertReq("CN=mkey user,C=CN", name, Signature.SM3WITHSM2, null));
        SubjectPublicKeyInfo signSpki = p10.getSubjectPublicKeyInfo();
        // The request is signed with the device's new key, so its signature must verify against
        // the public key it carries.
        assertTrue(p10.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(TokenCrypto.BC).build(signSpki)));
        Sm2Ca ca = new Sm2Ca();
        Certificate signCert = new Certificate(ca.issue("CN=mkey user,C=CN", signSpki, SIGN_USAGE));
        dev.installCert(signCert);
        // installCert attaches the certificate to the key pair whose public key it holds, so the
        // list gains no new name.
        assertEquals(Arrays.asList(name), dev.getKeyPairNames());
        assertArrayEquals(signCert.derEncode(), dev.getCerts(name).get(0).derEncode());

        // sign, checked with the certificate's key
        byte[] data = "to be signed".getBytes(StandardCharsets.UTF_8);
        Signature s = dev.getSignatureObjectForSign(signCert, Signature.SM3WITHSM2, null);
        s.update(data);
        byte[] der = s.sign();
        SM2Signer verifier = new SM2Signer();
        java.security.PublicKey signKey = KeyFactory.getInstance("EC", TokenCrypto.BC)
                .generatePublic(new X509EncodedKeySpec(signSpki.getEncoded()));
        // BouncyCastle's SM2Signer with no user id given checks the DER signature made by the
        // device.
        verifier.init(false, ECUtil.generatePublicKeyParameter(signKey));
        verifier.update(data, 0, data.length);
        assertTrue(verifier.verifySignature(der));

        // the encryption key pair, enveloped to the sign key, then decrypting an envelope's key
        KeyPair enc = Sm2Ca.keyPair();
        byte[] encDer = ca.issue("CN=mkey user,C=CN", SubjectPublicKeyInfo.getInstance(enc.getPublic().getEncoded()), ENC_USAGE);
        dev.installCert(new Certificate(encDer), signCert, 5, Sm2Ca.envelope(signKey, enc));
        assertEquals(2, dev.getKeyPairNames().size());
        byte[] sessionKey = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        X509CertificateHolder encHolder = new X509CertificateHolder(encDer);
        byte[] ias = new IssuerAndSerialNumber(encHolder.getIssuer(), encHolder.getSerialNumber()).getEncoded();
        DecryptKeyProvider decrypter = dev.getEnvelopedDataDecryptKeyObject();
        // The IssuerAndSerialNumber picks the encryption certificate, and the device must turn the
        // SM2 ciphertext back into the same 16-byte session key.
        assertArrayEquals(sessionKey, decrypter.decrypt(1, ias, 0, null, Sm2Ca.encrypt(enc.getPublic(), sessionKey)));
        assertArrayEquals(encDer, decrypter.getDecryptCertificate().derEncode());

        // data files: readable by anyone, written with the user PIN
        dev.createData(7, "04010200", 16);
        // Writing 3 bytes at offset 4 of the 16-byte file fills positions 4 to 6 with 1, 2, 3.
        dev.writeData(7, 4, new byte[] { 1, 2, 3 });
        byte[] read = new byte[5];
        // Reading 5 bytes from offset 3 covers positions 3 to 7, which gives 0, 1, 2, 3, 0.
        assertEquals(5, dev.readData(7, 3, read, 0, 5));
        assertArrayEquals(new byte[] { 0, 1, 2, 3, 0 }, read);
        assertEquals(16, dev.getDataLength(7));
        dev.deleteData(7);
        try {
            // Once the file is deleted, even asking for its length throws PkiException.
            dev.getDataLength(7);
            fail();
        } catch (PkiException expected) {
        }

        // encrypted SO PIN, escrowed to the server's key; the server opens it to reset the user PIN
        ECPublicKey serverKey = (ECPublicKey) server.publicKey();
        // The SO PIN is encrypted to the server's SM2 public key, given as the affine x and y of
        // its point.
        byte[] escrow = dev.createEncryptedSoPin(PublicKey.getSM2PublicKey(serverKey.getW().getAffineX(),
                serverKey.getW().getAffineY()), "87654321");
        for (int i = 0; i < 10; i++) {
            dev.verifyPwd(1, "wrong");
        }
        // Ten wrong tries take the count from 10 to 0.
        assertEquals(0, dev.getPwdRetryNumber(1));
        // The server opens the escrow, and the device then sets the new user PIN even though the
        // PIN is locked at 0 tries.
        dev.resetUserPin(escrow, "333333");
        assertTrue(dev.verifyPwd(1, "333333"));
    }

    @Test
    public void refusals() throws Exception {
        try {
            // The server rejects an app id it was not built with, so device creation fails.
            RegistrySupport.mobileKey(provider, "{\"u\":\"" + server.url() + "\",\"id\":\"unknown\"}", "111111");
            fail("the server knows no such app");
        } catch (PkiException expected) {
        }
        CertCacheProxyDevice dev = create("111111");
        assertTrue(dev.verifyPwd(1, "111111"));
        String name = dev.generateKeyPair(4);
        Sm2Ca ca = new Sm2Ca();
        KeyPair other = Sm2Ca.keyPair();
        SubjectPublicKeyInfo otherSpki = SubjectPublicKeyInfo.getInstance(other.getPublic().getEncoded());
        try {
            // The certificate's key belongs to a pair made off the device, so it matches no key
            // pair the device holds.
            dev.installCert(new Certificate(ca.issue("CN=other,C=CN", otherSpki, SIGN_USAGE)));
            fail("no key pair on the device for that certificate");
        } catch (PkiException expected) {
        }
        try {
            // The envelope is made to a public key whose private key the device does not hold.
            dev.installEncCert(ca.issue("CN=other,C=CN", otherSpki, ENC_USAGE), 5, Sm2Ca.envelope(other.getPublic(), Sm2Ca.keyPair()));
            fail("enveloped to a key the device does not hold");
        } catch (PkiException expected) {
        }
        // Neither refused install added a key pair.
        assertEquals(Arrays.asList(name), dev.getKeyPairNames());
        try {
            // A blob that createEncryptedSoPin never produced makes resetUserPin throw.
            dev.resetUserPin(new byte[120], "333333");
            fail("the server cannot open that");
        } catch (PkiException expected) {
        }
    }
}
